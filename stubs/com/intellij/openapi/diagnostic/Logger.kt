// Stand-in for the host IDE.
package com.intellij.openapi.diagnostic

public typealias Logger = java.util.logging.Logger

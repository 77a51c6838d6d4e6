// Stand-in for the host IDE.
package com.intellij.openapi.vfs

public typealias VirtualFile = java.io.File

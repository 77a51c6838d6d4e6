// Stand-in for the host IDE.
package com.intellij.psi.util

public typealias CachedValueProvider<T> = () -> T

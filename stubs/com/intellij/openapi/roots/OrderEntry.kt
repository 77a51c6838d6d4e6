// Stand-in for the host IDE.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module

public abstract class OrderEntry

/**
 * IntelliJ uses DependencyScope, not Boolean.
 */
public class ModuleOrderEntry(val module: Module, val isTestScope: Boolean = false) : OrderEntry()

public class LibraryOrderEntry(val libraryName: String) : OrderEntry()

// Stand-in for the host IDE.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module

public class Project {
    val modules = mutableListOf<Module>()
}

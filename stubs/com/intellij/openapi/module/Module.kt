// Stand-in for the host IDE.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEntry
import java.io.File

public class Module(val name: String, val project: Project, val sourceRoots: List<File>, val testRoots: List<File>) {
    val orderEntries = mutableListOf<OrderEntry>()
    val userData = HashMap<Any, Any?>()

    init {
        // Creation registers here; IntelliJ uses ModuleManager.
        project.modules += this
    }
}

/*
 * Builds small projects and PSI trees by hand, then checks how module source infos and their
 * dependencies come out, and that a Kotlin declaration and a Java field resolve to the expected
 * module and descriptor.
 */
package org.jetbrains.kotlin.idea.caches.resolve

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleOrderEntry
import com.intellij.psi.*
import org.jetbrains.kotlin.psi.*
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

public class ResolvePackageTest {
    @Test fun moduleInfos() {
        val project = Project()
        val a = Module("a", project, listOf(), listOf())
        val b = Module("b", project, listOf(), listOf())
        // Test scope only: the asserts expect b's list to hold just its own production info, and
        // a's production info to have the test infos of a and b as dependents.
        b.orderEntries += ModuleOrderEntry(a, isTestScope = true)
        assertEquals(listOf(b.productionSourceInfo()), ideaModelDependencies(b, true))
        assertEquals(setOf(a.testSourceInfo(), b.testSourceInfo()), a.productionSourceInfo().getDependentModules())
    }

    @Test fun resolution() {
        val project = Project()
        val module = Module("m", project, listOf(File("src")), listOf())
        assertEquals(module.productionSourceInfo().name, JetDeclaration(JetFile(project, File("src/A.kt"))).findModuleDescriptor().name)
        val psiClass = PsiClass(project, null)
        PsiMethod(psiClass)
        val field = PsiField(psiClass)
        assertEquals(field, field.getJavaFieldDescriptor().source)
    }
}

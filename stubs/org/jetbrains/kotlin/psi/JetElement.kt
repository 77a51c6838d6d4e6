// Stand-in for the compiler.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import java.io.File

public open class JetElement(parent: JetElement?) : PsiElement(parent) {
    val containingFile: JetFile get() = this as? JetFile ?: (parent as JetElement).containingFile
}

/**
 * Built from project and file; Kotlin's JetFile takes a FileViewProvider.
 */
public class JetFile(override val project: Project, override val virtualFile: File?) : JetElement(null)

public class JetDeclaration(parent: JetElement) : JetElement(parent)

public class JetBlockExpression(parent: JetElement) : JetElement(parent)

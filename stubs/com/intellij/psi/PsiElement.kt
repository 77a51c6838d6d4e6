// Stand-in for the host IDE.
package com.intellij.psi

import com.intellij.openapi.project.Project
import java.io.File

public open class PsiElement(val parent: PsiElement?) {
    open val project: Project get() = parent!!.project
    open val virtualFile: File? get() = parent?.virtualFile
    val children = mutableListOf<PsiElement>()

    init {
        // Constructing attaches it to the parent; IntelliJ PSI comes from parsing.
        parent?.children?.add(this)
    }
}

public typealias PsiMember = PsiElement

public class PsiClass(override val project: Project, override val virtualFile: File?) : PsiElement(null)

public class PsiField(containingClass: PsiClass) : PsiElement(containingClass)

public class PsiMethod(containingClass: PsiClass, val isConstructor: Boolean = false) : PsiElement(containingClass)

// Stand-in for the compiler.
package org.jetbrains.kotlin.load.java.structure

import com.intellij.psi.*

public typealias JavaElement = PsiElement
public typealias JavaMember = PsiMember
public typealias JavaField = PsiField
public typealias JavaMethod = PsiMethod
/**
 * Same type as JavaMethod here, unlike Kotlin.
 */
public typealias JavaConstructor = PsiMethod

// Stand-in for the compiler.
package org.jetbrains.kotlin.asJava

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.JetDeclaration

/**
 * Unlike Kotlin's, not a PsiElement.
 */
public class KotlinLightElement<T : JetDeclaration, D : PsiElement>(val origin: T?, val delegate: D)

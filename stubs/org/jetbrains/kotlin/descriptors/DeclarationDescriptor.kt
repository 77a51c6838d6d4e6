// Stand-in for the compiler.
package org.jetbrains.kotlin.descriptors

import com.intellij.psi.PsiElement

public open class DeclarationDescriptor

public open class DeclarationDescriptorWithSource(val source: PsiElement) : DeclarationDescriptor() {
    val memberScope get() = source.children.map { DeclarationDescriptorWithSource(it) }
}

public class ModuleDescriptor(val name: String)

/**
 * All four are one class here; Kotlin keeps them distinct interfaces.
 */
public typealias ClassDescriptor = DeclarationDescriptorWithSource
public typealias ConstructorDescriptor = DeclarationDescriptorWithSource
public typealias FunctionDescriptor = DeclarationDescriptorWithSource
public typealias PropertyDescriptor = DeclarationDescriptorWithSource

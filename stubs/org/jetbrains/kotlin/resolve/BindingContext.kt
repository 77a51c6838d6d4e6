// Stand-in for the compiler.
package org.jetbrains.kotlin.resolve

import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.psi.JetDeclaration

/**
 * Plain map; Kotlin's uses typed slices.
 */
public typealias BindingContext = Map<JetDeclaration, DeclarationDescriptor>

// Stand-in for the compiler.
package org.jetbrains.kotlin.resolve.scopes

import org.jetbrains.kotlin.descriptors.DeclarationDescriptorWithSource

public typealias JetScope = List<DeclarationDescriptorWithSource>

// Stand-in for the compiler.
package org.jetbrains.kotlin.resolve.lazy

public enum class BodyResolveMode { FULL, PARTIAL }

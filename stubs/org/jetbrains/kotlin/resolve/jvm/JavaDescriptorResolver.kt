// Stand-in for the compiler.
package org.jetbrains.kotlin.resolve.jvm

import com.intellij.psi.PsiClass
import org.jetbrains.kotlin.analyzer.*
import org.jetbrains.kotlin.context.GlobalContextImpl
import org.jetbrains.kotlin.descriptors.*

public class JvmPlatformParameters

public class JavaDescriptorResolver {
    /**
     * Never null here; Kotlin's resolveClass can return null.
     */
    fun resolveClass(javaClass: PsiClass) = ClassDescriptor(javaClass)
}

public object JvmAnalyzerFacade : AnalyzerFacade<ResolverForModule, JvmPlatformParameters> {
    override fun createResolverForModule(moduleDescriptor: ModuleDescriptor, platformParameters: JvmPlatformParameters, globalContext: GlobalContextImpl) =
            ResolverForModule(moduleDescriptor)
}

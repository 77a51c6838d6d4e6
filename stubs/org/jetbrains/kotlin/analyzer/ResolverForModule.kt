// Stand-in for the compiler.
package org.jetbrains.kotlin.analyzer

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.context.GlobalContextImpl
import org.jetbrains.kotlin.descriptors.*
import org.jetbrains.kotlin.psi.*
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

public class ResolverForModule(val moduleDescriptor: ModuleDescriptor) {
    /**
     * Mode is ignored, whereas Kotlin resolves less under PARTIAL; each declaration's descriptor
     * points back to it.
     */
    fun analyze(files: Collection<JetFile>, bodyResolveMode: BodyResolveMode): AnalysisResult {
        fun all(element: PsiElement): List<PsiElement> = listOf(element) + element.children.flatMap(::all)
        return AnalysisResult(files.flatMap(::all).filterIsInstance<JetDeclaration>().associateWith(::DeclarationDescriptorWithSource))
    }
}

public interface AnalyzerFacade<out A : ResolverForModule, in P> {
    fun createResolverForModule(moduleDescriptor: ModuleDescriptor, platformParameters: P, globalContext: GlobalContextImpl): A
}

public class AnalysisResult(val bindingContext: BindingContext)

/*
 * Maps an IDE project's modules, libraries and files to module infos, and builds resolvers and
 * analysis results for Kotlin and Java elements from those infos. The public top-level functions
 * and extensions only forward to the singleton objects further down, which hold the logic. A PSI
 * element or virtual file becomes a ModuleSourceInfo or a fallback info through getModuleInfo.
 * dependencies() then expands it to the infos it can see, and ModuleDependencyMapper or
 * resolutionApi creates a ResolverForModule per info. Apart from the resolver map held by the
 * lambda from createModuleResolverProvider, the only shared state is the per-module cache in
 * IdeaModuleInfos.cached and the completion counter.
 */
package org.jetbrains.kotlin.idea.caches.resolve

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.*
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.CachedValueProvider
import org.jetbrains.kotlin.analyzer.AnalysisResult
import org.jetbrains.kotlin.analyzer.AnalyzerFacade
import org.jetbrains.kotlin.analyzer.ResolverForModule
import org.jetbrains.kotlin.asJava.KotlinLightElement
import org.jetbrains.kotlin.context.ExceptionTracker
import org.jetbrains.kotlin.context.GlobalContextImpl
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ConstructorDescriptor
import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.descriptors.DeclarationDescriptorWithSource
import org.jetbrains.kotlin.descriptors.FunctionDescriptor
import org.jetbrains.kotlin.descriptors.ModuleDescriptor
import org.jetbrains.kotlin.descriptors.PropertyDescriptor
import org.jetbrains.kotlin.load.java.structure.JavaConstructor
import org.jetbrains.kotlin.load.java.structure.JavaElement
import org.jetbrains.kotlin.load.java.structure.JavaField
import org.jetbrains.kotlin.load.java.structure.JavaMember
import org.jetbrains.kotlin.load.java.structure.JavaMethod
import org.jetbrains.kotlin.psi.JetBlockExpression
import org.jetbrains.kotlin.psi.JetDeclaration
import org.jetbrains.kotlin.psi.JetElement
import org.jetbrains.kotlin.psi.JetFile
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.jvm.JavaDescriptorResolver
import org.jetbrains.kotlin.resolve.jvm.JvmAnalyzerFacade
import org.jetbrains.kotlin.resolve.jvm.JvmPlatformParameters
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.resolve.scopes.JetScope
import java.util.concurrent.CancellationException

/**
 * Read through a getter on each access, so it always matches the value in IdeaModuleInfos.
 */
public val LIBRARY_NAME_PREFIX: String
    get() = IdeaModuleInfos.LIBRARY_NAME_PREFIX

public val LOG: Logger
    get() = KotlinCacheService.LOG

public fun GlobalContext(logProcessCanceled: Boolean): GlobalContextImpl = globalContextUtils.GlobalContext(logProcessCanceled)

public fun collectAllModuleInfosFromIdeaModel(project: Project): List<IdeaModuleInfo> = ModuleDependencyMapper.collectAllModuleInfosFromIdeaModel(project)

public fun createModuleResolverProvider(
        project: Project,
        globalContext: GlobalContextImpl,
        analyzerFacade: AnalyzerFacade<out ResolverForModule, in JvmPlatformParameters>,
        syntheticFiles: Collection<JetFile>,
        delegateProvider: ModuleResolverProvider,
        moduleFilter: (IdeaModuleInfo) -> Boolean
): ModuleResolverProvider =
        ModuleDependencyMapper.createModuleResolverProvider(project, globalContext, analyzerFacade, syntheticFiles, delegateProvider, moduleFilter)

public fun getDependents(module: Module): Set<Module> = moduleDependents.getDependents(module)

public fun getModuleIndex(project: Project): ModuleIndex = moduleDependents.getModuleIndex(project)

public fun getModuleInfoByVirtualFile(project: Project, virtualFile: VirtualFile, isDecompiledFile: Boolean): IdeaModuleInfo = getModuleInfo.getModuleInfoByVirtualFile(project, virtualFile, isDecompiledFile)

public fun ideaModelDependencies(module: Module, productionOnly: Boolean): List<IdeaModuleInfo> = IdeaModuleInfos.ideaModelDependencies(module, productionOnly)

public fun orderEntryToModuleInfo(project: Project, orderEntry: OrderEntry, productionOnly: Boolean): List<IdeaModuleInfo> = IdeaModuleInfos.orderEntryToModuleInfo(project, orderEntry, productionOnly)

public fun performCompletionWithOutOfBlockTracking(completionPosition: PsiElement, body: () -> Unit): Unit = KotlinOutOfBlockCompletionModificationTracker.performCompletionWithOutOfBlockTracking(completionPosition, body)

/**
 * Defaults to BodyResolveMode.FULL, so callers that pass nothing get full body resolution of the
 * containing file.
 */
public fun JetElement.analyze(bodyResolveMode: BodyResolveMode = BodyResolveMode.FULL): BindingContext = resolutionApi.analyze(this, bodyResolveMode)

public fun JetElement.analyzeAndGetResult(): AnalysisResult = resolutionApi.analyzeAndGetResult(this)

public fun JetElement.analyzeFully(): BindingContext = resolutionApi.analyzeFully(this)

public fun JetElement.analyzeFullyAndGetResult(vararg extraFiles: JetFile): AnalysisResult = resolutionApi.analyzeFullyAndGetResult(this, *extraFiles)

public fun <T> Module.cached(provider: CachedValueProvider<T>): T = IdeaModuleInfos.cached(this, provider)

public fun <T : DeclarationDescriptorWithSource> Collection<T>.findByJavaElement(javaElement: JavaElement): T? = JavaResolveExtension.findByJavaElement(this, javaElement)

public fun JetElement.findModuleDescriptor(): ModuleDescriptor = resolutionApi.findModuleDescriptor(this)

public fun JavaDescriptorResolver.getContainingScope(member: JavaMember): JetScope? = JavaResolveExtension.getContainingScope(this, member)

public fun ModuleSourceInfo.getDependentModules(): Set<ModuleSourceInfo> = moduleDependents.getDependentModules(this)

public fun PsiClass.getJavaClassDescriptor(): ClassDescriptor = JavaResolveExtension.getJavaClassDescriptor(this)

public fun PsiField.getJavaFieldDescriptor(): PropertyDescriptor = JavaResolveExtension.getJavaFieldDescriptor(this)

public fun PsiMember.getJavaMemberDescriptor(): DeclarationDescriptor? = JavaResolveExtension.getJavaMemberDescriptor(this)

public fun PsiMethod.getJavaMethodDescriptor(): FunctionDescriptor = JavaResolveExtension.getJavaMethodDescriptor(this)

public fun PsiElement.getModuleInfo(): IdeaModuleInfo = getModuleInfo.getModuleInfo(this)

public fun KotlinLightElement<*, *>.getModuleInfoForLightElement(): IdeaModuleInfo = getModuleInfo.getModuleInfoForLightElement(this)

public fun JetElement.getResolutionFacade(): ResolutionFacade = resolutionApi.getResolutionFacade(this)

public fun IdeaModuleInfo.isLibraryClasses(): Boolean = IdeaModuleInfos.isLibraryClasses(this)

public fun ModuleSourceInfo.isTests(): Boolean = IdeaModuleInfos.isTests(this)

public fun Module.productionSourceInfo(): ModuleProductionSourceInfo = IdeaModuleInfos.productionSourceInfo(this)

public fun JavaDescriptorResolver.resolveConstructor(constructor: JavaConstructor): ConstructorDescriptor? = JavaResolveExtension.resolveConstructor(this, constructor)

public fun JavaDescriptorResolver.resolveField(field: JavaField): PropertyDescriptor? = JavaResolveExtension.resolveField(this, field)

public fun JavaDescriptorResolver.resolveMethod(method: JavaMethod): FunctionDescriptor? = JavaResolveExtension.resolveMethod(this, method)

public fun JetDeclaration.resolveToDescriptor(): DeclarationDescriptor = resolutionApi.resolveToDescriptor(this)

public fun Module.testSourceInfo(): ModuleTestSourceInfo = IdeaModuleInfos.testSourceInfo(this)

public fun GlobalContextImpl.withCompositeExceptionTrackerUnderSameLock(): GlobalContextImpl = globalContextUtils.withCompositeExceptionTrackerUnderSameLock(this)

/**
 * Base info whose dependencies are just itself; LibraryInfo and NotUnderContentRootModuleInfo keep
 * this, so each of them sees only itself.
 */
public open class IdeaModuleInfo(val name: String) {
    open fun dependencies() = listOf(this)
}

/**
 * Being a data class, two infos for the same module and flag are equal, which lets distinct() and
 * map lookups merge them; the name reads like "<test sources for module core>".
 */
public data class ModuleSourceInfo(val module: Module, val isTests: Boolean) :
        IdeaModuleInfo("<${if (isTests) "test" else "production"} sources for module ${module.name}>") {
    /**
     * Test sources pass productionOnly = false, so they see test and production infos of
     * themselves and their module dependencies; production sources see production infos only.
     */
    override fun dependencies() = ideaModelDependencies(module, productionOnly = !isTests)
}

/**
 * Both aliases name the same class, so the type does not tell production from test; only the
 * isTests flag does.
 */
public typealias ModuleProductionSourceInfo = ModuleSourceInfo

public typealias ModuleTestSourceInfo = ModuleSourceInfo

/**
 * The name is built from the prefix, for example "<library guava>" for a library entry named
 * guava.
 */
public data class LibraryInfo(val project: Project, val library: LibraryOrderEntry) :
        IdeaModuleInfo("<$LIBRARY_NAME_PREFIX${library.libraryName}>")

public object NotUnderContentRootModuleInfo : IdeaModuleInfo("<not under content root>")

/**
 * As built by getModuleIndex, each key maps to the modules that list it directly as a module
 * dependency, not transitively.
 */
public typealias ModuleIndex = Map<Module, Set<Module>>

public object IdeaModuleInfos {
    val LIBRARY_NAME_PREFIX = "library "

    /**
     * A ModuleOrderEntry for the module itself is put first, so the module's own source infos lead
     * the list ahead of its order entries; distinct() drops repeats such as a library reached
     * twice.
     */
    fun ideaModelDependencies(module: Module, productionOnly: Boolean) =
            (listOf(ModuleOrderEntry(module)) + module.orderEntries).flatMap { orderEntryToModuleInfo(module.project, it, productionOnly) }.distinct()

    /**
     * For a module B entry with productionOnly false this yields [B production, B test]; with
     * productionOnly true it yields [B production], or nothing if the entry is test-scoped.
     */
    fun orderEntryToModuleInfo(project: Project, orderEntry: OrderEntry, productionOnly: Boolean): List<IdeaModuleInfo> = when {
        orderEntry is LibraryOrderEntry -> listOf(LibraryInfo(project, orderEntry))
        // Entries that are neither library nor module entries contribute nothing.
        orderEntry !is ModuleOrderEntry || productionOnly && orderEntry.isTestScope -> listOf()
        else -> listOfNotNull(productionSourceInfo(orderEntry.module), testSourceInfo(orderEntry.module).takeUnless { productionOnly })
    }

    /**
     * The cache key is the provider's runtime class, so the value is computed once per module and
     * provider class, and later providers of that class get the first value back.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> cached(module: Module, provider: CachedValueProvider<T>) = module.userData.getOrPut(provider.javaClass) { provider() } as T

    fun isLibraryClasses(info: IdeaModuleInfo) = info is LibraryInfo

    fun isTests(info: ModuleSourceInfo) = info.isTests

    fun productionSourceInfo(module: Module) = ModuleSourceInfo(module, false)

    fun testSourceInfo(module: Module) = ModuleSourceInfo(module, true)
}

public object getModuleInfo {
    /**
     * Modules are scanned in project order and, within each, test roots before source roots; the
     * first pair with a root that is a prefix of the file wins, so a test root nested inside a
     * source root takes priority.
     */
    fun getModuleInfoByVirtualFile(project: Project, virtualFile: VirtualFile, isDecompiledFile: Boolean) =
            if (isDecompiledFile) NotUnderContentRootModuleInfo
            else project.modules.flatMap { listOf(it.testSourceInfo() to it.testRoots, it.productionSourceInfo() to it.sourceRoots) }
                    .firstOrNull { (_, roots) -> roots.any { virtualFile.startsWith(it) } }?.first ?: NotUnderContentRootModuleInfo

    /**
     * Elements without a virtual file, such as in-memory PSI, fall back to
     * NotUnderContentRootModuleInfo.
     */
    fun getModuleInfo(element: PsiElement) =
            element.virtualFile?.let { getModuleInfoByVirtualFile(element.project, it, false) } ?: NotUnderContentRootModuleInfo

    /**
     * Uses the light element's origin when it has one, otherwise its delegate.
     */
    fun getModuleInfoForLightElement(element: KotlinLightElement<*, *>) = getModuleInfo(element.origin ?: element.delegate)
}

public object moduleDependents {
    /**
     * Rebuilt in full on every call by checking every module's order entries against every module,
     * so the cost grows with the square of the module count.
     */
    fun getModuleIndex(project: Project) = project.modules.associateWith { module ->
        project.modules.filter { it.orderEntries.any { entry -> entry is ModuleOrderEntry && entry.module == module } }.toSet()
    }

    /**
     * getValue throws NoSuchElementException if the module is not among project.modules, since
     * only those are keys.
     */
    fun getDependents(module: Module) = getModuleIndex(module.project).getValue(module)

    /**
     * Candidates are the module itself plus its direct dependents, each as production and test
     * info; only those whose dependencies() contain info are kept, and info itself is excluded.
     * For A production with B depending on A, the result holds A test and B test, plus B
     * production unless B's entry for A is test-scoped.
     */
    fun getDependentModules(info: ModuleSourceInfo) = (getDependents(info.module) + info.module)
            .flatMap { listOf(it.productionSourceInfo(), it.testSourceInfo()) }
            .filter { it != info && info in it.dependencies() }.toSet()
}

public object ModuleDependencyMapper {
    /**
     * Test infos are expanded because their dependencies include both production and test infos
     * plus libraries, so this gathers every info reachable from any module.
     */
    fun collectAllModuleInfosFromIdeaModel(project: Project) = project.modules.flatMap { it.testSourceInfo().dependencies() }.distinct()

    fun createModuleResolverProvider(
            project: Project,
            globalContext: GlobalContextImpl,
            analyzerFacade: AnalyzerFacade<out ResolverForModule, in JvmPlatformParameters>,
            syntheticFiles: Collection<JetFile>,
            delegateProvider: ModuleResolverProvider,
            moduleFilter: (IdeaModuleInfo) -> Boolean
    ): ModuleResolverProvider {
        // Infos for synthetic files are added before filtering; a resolver is created eagerly for
        // each kept info at this call, and equal infos share one map key.
        val resolvers = (collectAllModuleInfosFromIdeaModel(project) + syntheticFiles.map { it.getModuleInfo() }).filter(moduleFilter)
                .associateWith { analyzerFacade.createResolverForModule(ModuleDescriptor(it.name), JvmPlatformParameters(), globalContext) }
        // Infos that were filtered out or never collected are resolved by the delegate provider.
        return { resolvers[it] ?: delegateProvider(it) }
    }
}

public typealias ModuleResolverProvider = (IdeaModuleInfo) -> ResolverForModule

public typealias ResolutionFacade = ResolverForModule

public object KotlinCacheService {
    /**
     * Shared logger; the top-level LOG forwards here and GlobalContext's tracker writes to it.
     */
    val LOG = Logger.getLogger(KotlinCacheService::class.java.name)
}

public object globalContextUtils {
    /**
     * Each context gets a fresh lock object, so two contexts made here never share a lock.
     */
    fun GlobalContext(logProcessCanceled: Boolean) = GlobalContextImpl(Any(), object : ExceptionTracker() {
        override fun handleException(throwable: Throwable) {
            // When logProcessCanceled is set, cancellations are logged at info level; every
            // throwable is still passed on to the base tracker.
            if (logProcessCanceled && throwable is CancellationException) LOG.info("$throwable")
            super.handleException(throwable)
        }
    })

    fun withCompositeExceptionTrackerUnderSameLock(context: GlobalContextImpl) = GlobalContextImpl(context.lock, object : ExceptionTracker() {
        // Reports the sum of its own count and the wrapped context's count, so a change in either
        // one raises it while both contexts share the same lock.
        override val modificationCount get() = super.modificationCount + context.exceptionTracker.modificationCount
    })
}

public object resolutionApi {
    /**
     * A new resolver and global context are created on every call; nothing is cached, so repeated
     * analysis of one element repeats the work.
     */
    fun getResolutionFacade(element: JetElement) = JvmAnalyzerFacade.createResolverForModule(
            ModuleDescriptor(element.getModuleInfo().name), JvmPlatformParameters(), GlobalContext(logProcessCanceled = true))

    /**
     * Analyzes the element's whole containing file and returns only its binding context.
     */
    fun analyze(element: JetElement, bodyResolveMode: BodyResolveMode) =
            getResolutionFacade(element).analyze(listOf(element.containingFile), bodyResolveMode).bindingContext

    /**
     * The containing file is passed first, then any extra files, always in FULL mode.
     */
    fun analyzeFullyAndGetResult(element: JetElement, vararg extraFiles: JetFile) =
            getResolutionFacade(element).analyze(listOf(element.containingFile, *extraFiles), BodyResolveMode.FULL)

    fun analyzeFully(element: JetElement) = analyzeFullyAndGetResult(element).bindingContext

    /**
     * Same as full analysis; there is no partial variant here.
     */
    fun analyzeAndGetResult(element: JetElement) = analyzeFullyAndGetResult(element)

    fun findModuleDescriptor(element: JetElement) = getResolutionFacade(element).moduleDescriptor

    /**
     * Uses analyze() with its FULL default and reads the declaration's descriptor from the
     * resulting binding context.
     */
    fun resolveToDescriptor(declaration: JetDeclaration) = declaration.analyze().getValue(declaration)
}

public object JavaResolveExtension {
    /**
     * Returns null whenever the member's parent is not a PsiClass, which makes every resolve
     * method below return null.
     */
    fun getContainingScope(resolver: JavaDescriptorResolver, member: JavaMember) = (member.parent as? PsiClass)?.let { resolver.resolveClass(it).memberScope }

    fun resolveConstructor(resolver: JavaDescriptorResolver, constructor: JavaConstructor) = resolver.getContainingScope(constructor)?.findByJavaElement(constructor)

    fun resolveField(resolver: JavaDescriptorResolver, field: JavaField) = resolver.getContainingScope(field)?.findByJavaElement(field)

    fun resolveMethod(resolver: JavaDescriptorResolver, method: JavaMethod) = resolver.getContainingScope(method)?.findByJavaElement(method)

    /**
     * Matches by equality of the descriptor's source with the Java element and returns the first
     * hit, or null if none matches.
     */
    fun <T : DeclarationDescriptorWithSource> findByJavaElement(descriptors: Collection<T>, javaElement: JavaElement) =
            descriptors.firstOrNull { it.source == javaElement }

    /**
     * A fresh resolver is created per call; classes are resolved directly, other members through
     * their containing class's member scope.
     */
    fun getJavaMemberDescriptor(member: PsiMember) = JavaDescriptorResolver().let { resolver ->
        if (member is PsiClass) resolver.resolveClass(member) else resolver.getContainingScope(member)?.findByJavaElement(member)
    }

    /**
     * The cast throws if the resolved descriptor is null or of another kind; the field and method
     * variants behave the same way.
     */
    fun getJavaClassDescriptor(psiClass: PsiClass) = getJavaMemberDescriptor(psiClass) as ClassDescriptor

    fun getJavaFieldDescriptor(field: PsiField) = getJavaMemberDescriptor(field) as PropertyDescriptor

    fun getJavaMethodDescriptor(method: PsiMethod) = getJavaMemberDescriptor(method) as FunctionDescriptor
}

public object KotlinOutOfBlockCompletionModificationTracker {
    /**
     * Only performCompletionWithOutOfBlockTracking raises this count; others can read it but not
     * set it.
     */
    var modificationCount = 0L
        private set

    /**
     * The counter changes only after body returns, so a completion that throws leaves it as it
     * was.
     */
    fun performCompletionWithOutOfBlockTracking(completionPosition: PsiElement, body: () -> Unit) {
        body()
        // The walk includes completionPosition itself and goes up to the root; completing inside
        // any block expression leaves the count unchanged, while completing at declaration level
        // raises it by one.
        if (generateSequence(completionPosition) { it.parent }.none { it is JetBlockExpression }) modificationCount++
    }
}

package org.jetbrains.kotlin.idea.caches.resolve

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderEntry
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
import org.jetbrains.kotlin.psi.JetDeclaration
import org.jetbrains.kotlin.psi.JetElement
import org.jetbrains.kotlin.psi.JetFile
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.jvm.JavaDescriptorResolver
import org.jetbrains.kotlin.resolve.jvm.JvmPlatformParameters
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.resolve.scopes.JetScope

/**
 * This is a getter, not a stored value, so every read goes to IdeaModuleInfos and sees whatever it
 * holds at that moment.
 */
public val LIBRARY_NAME_PREFIX: String
    get() = IdeaModuleInfos.LIBRARY_NAME_PREFIX

/**
 * Read through a getter on each access, so this always returns the same logger that
 * KotlinCacheService uses.
 */
public val LOG: Logger
    get() = KotlinCacheService.LOG

/**
 * Each call builds a new context through globalContextUtils; none is shared through this function.
 */
public fun GlobalContext(logProcessCanceled: Boolean): GlobalContextImpl = globalContextUtils.GlobalContext(logProcessCanceled)

public fun collectAllModuleInfosFromIdeaModel(project: Project): List<IdeaModuleInfo> = ModuleDependencyMapper.collectAllModuleInfosFromIdeaModel(project)

/**
 * All arguments are forwarded unchanged; moduleFilter is applied by ModuleDependencyMapper to
 * choose which module infos get resolvers.
 */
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

/**
 * productionOnly is forwarded as given and decides whether only production dependencies are
 * collected.
 */
public fun ideaModelDependencies(module: Module, productionOnly: Boolean): List<IdeaModuleInfo> = IdeaModuleInfos.ideaModelDependencies(module, productionOnly)

public fun orderEntryToModuleInfo(project: Project, orderEntry: OrderEntry, productionOnly: Boolean): List<IdeaModuleInfo> = IdeaModuleInfos.orderEntryToModuleInfo(project, orderEntry, productionOnly)

public fun performCompletionWithOutOfBlockTracking(completionPosition: PsiElement, body: () -> Unit): Unit = KotlinOutOfBlockCompletionModificationTracker.performCompletionWithOutOfBlockTracking(completionPosition, body)

/**
 * The default of BodyResolveMode.FULL means a bare analyze() call resolves bodies fully; callers
 * that only need declarations must pass a narrower mode themselves.
 */
public fun JetElement.analyze(bodyResolveMode: BodyResolveMode = BodyResolveMode.FULL): BindingContext = resolutionApi.analyze(this, bodyResolveMode)

public fun JetElement.analyzeAndGetResult(): AnalysisResult = resolutionApi.analyzeAndGetResult(this)

public fun JetElement.analyzeFully(): BindingContext = resolutionApi.analyzeFully(this)

/**
 * The extra files are spread back into a vararg, so passing none forwards an empty array rather
 * than null.
 */
public fun JetElement.analyzeFullyAndGetResult(vararg extraFiles: JetFile): AnalysisResult = resolutionApi.analyzeFullyAndGetResult(this, *extraFiles)

public fun <T> Module.cached(provider: CachedValueProvider<T>): T = IdeaModuleInfos.cached(this, provider)

/**
 * The result is nullable, so callers must allow for no element in the collection matching the Java
 * element.
 */
public fun <T : DeclarationDescriptorWithSource> Collection<T>.findByJavaElement(javaElement: JavaElement): T? = JavaResolveExtension.findByJavaElement(this, javaElement)

public fun JetElement.findModuleDescriptor(): ModuleDescriptor = resolutionApi.findModuleDescriptor(this)

public fun JavaDescriptorResolver.getContainingScope(member: JavaMember): JetScope? = JavaResolveExtension.getContainingScope(this, member)

public fun ModuleSourceInfo.getDependentModules(): Set<ModuleSourceInfo> = moduleDependents.getDependentModules(this)

public fun PsiClass.getJavaClassDescriptor(): ClassDescriptor = JavaResolveExtension.getJavaClassDescriptor(this)

public fun PsiField.getJavaFieldDescriptor(): PropertyDescriptor = JavaResolveExtension.getJavaFieldDescriptor(this)

/**
 * Unlike the class, field and method variants, this one returns a nullable descriptor, so callers
 * must handle a member that has no descriptor.
 */
public fun PsiMember.getJavaMemberDescriptor(): DeclarationDescriptor? = JavaResolveExtension.getJavaMemberDescriptor(this)

public fun PsiMethod.getJavaMethodDescriptor(): FunctionDescriptor = JavaResolveExtension.getJavaMethodDescriptor(this)

public fun PsiElement.getModuleInfo(): IdeaModuleInfo = getModuleInfo.getModuleInfo(this)

public fun KotlinLightElement<*, *>.getModuleInfoForLightElement(): IdeaModuleInfo = getModuleInfo.getModuleInfoForLightElement(this)

public fun JetElement.getResolutionFacade(): ResolutionFacade = resolutionApi.getResolutionFacade(this)

public fun IdeaModuleInfo.isLibraryClasses(): Boolean = IdeaModuleInfos.isLibraryClasses(this)

public fun ModuleSourceInfo.isTests(): Boolean = IdeaModuleInfos.isTests(this)

public fun Module.productionSourceInfo(): ModuleProductionSourceInfo = IdeaModuleInfos.productionSourceInfo(this)

/**
 * The resolve functions return nullable descriptors; a null result has to be handled by the
 * caller, not treated as an error here.
 */
public fun JavaDescriptorResolver.resolveConstructor(constructor: JavaConstructor): ConstructorDescriptor? = JavaResolveExtension.resolveConstructor(this, constructor)

public fun JavaDescriptorResolver.resolveField(field: JavaField): PropertyDescriptor? = JavaResolveExtension.resolveField(this, field)

public fun JavaDescriptorResolver.resolveMethod(method: JavaMethod): FunctionDescriptor? = JavaResolveExtension.resolveMethod(this, method)

public fun JetDeclaration.resolveToDescriptor(): DeclarationDescriptor = resolutionApi.resolveToDescriptor(this)

public fun Module.testSourceInfo(): ModuleTestSourceInfo = IdeaModuleInfos.testSourceInfo(this)

/**
 * The returned context comes from globalContextUtils; as its name says, it is meant to keep using
 * the lock of the receiver.
 */
public fun GlobalContextImpl.withCompositeExceptionTrackerUnderSameLock(): GlobalContextImpl = globalContextUtils.withCompositeExceptionTrackerUnderSameLock(this)

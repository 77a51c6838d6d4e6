// Stand-in for the compiler.
package org.jetbrains.kotlin.context

public open class ExceptionTracker {
    private var count = 0L
    open val modificationCount get() = count

    open fun handleException(throwable: Throwable) {
        count++
    }
}

/**
 * Holds a bare lock, not Kotlin's StorageManager.
 */
public class GlobalContextImpl(val lock: Any, val exceptionTracker: ExceptionTracker)

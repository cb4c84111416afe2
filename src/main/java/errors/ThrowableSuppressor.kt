/*
 * Adds one throwable to another's suppressed list through the Throwable method found by
 * reflection, and builds a Kotlin Random backed by java.util.Random. The method lookup runs once,
 * on first use of the nested object.
 */
package errors

import java.lang.reflect.Method
import kotlin.random.Random
import kotlin.random.asKotlinRandom

/// Adds suppressed exceptions through reflection, so it also runs where
/// [Throwable.addSuppressed] is not available.
open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no matching method was found, the safe call skips the invoke and nothing is recorded.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createFallback(): Random {
        return java.util.Random().asKotlinRandom()
    }

    private object SuppressedMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods

            addSuppressedMethod =
                methods.firstOrNull {
                    it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
                }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}

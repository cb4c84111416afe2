package errors

import ia.g_2
import java.lang.reflect.Method
import va.b_2
import va.c_2

/// Adds suppressed exceptions through reflection, so it also runs where
/// [Throwable.addSuppressed] is not available.
open class ThrowableSuppressor {

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // Does nothing when no addSuppressed method taking a Throwable was found.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createFallback(): c_2 {
        return b_2()
    }

    private object SuppressedMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            // Looked up once, on first use; public methods only, inherited ones included.
            val methods = Throwable::class.java.methods

            addSuppressedMethod =
                methods.firstOrNull {
                    // Matches on name and parameter type.
                    it.name == "addSuppressed" && g_2.Z(it.parameterTypes) == Throwable::class.java
                }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}

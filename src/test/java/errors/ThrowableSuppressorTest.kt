/*
 * Checks that ThrowableSuppressor.addSuppressed attaches the second throwable to the first, and
 * that createFallback yields a generator whose bounded draws stay in range.
 */
package errors

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ThrowableSuppressorTest {
    @Test
    fun addSuppressedAddsTheExceptionToTheCause() {
        val cause = RuntimeException("cause")
        val exception = IllegalStateException("suppressed")

        ThrowableSuppressor().addSuppressed(cause, exception)

        assertArrayEquals(arrayOf<Throwable>(exception), cause.suppressed)
    }

    @Test
    fun createFallbackGivesAWorkingRandom() {
        // Each of the 50 draws uses a new instance, and every nextInt(3) must give 0, 1 or 2.
        val values = List(50) { ThrowableSuppressor().createFallback().nextInt(3) }

        assertTrue(values.all { it in 0..2 })
    }
}

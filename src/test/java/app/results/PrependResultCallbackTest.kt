package app.results

import messaging.MessageCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test

class PrependResultCallbackTest {
    private val replies = mutableListOf<Any?>()
    private val reply = MessageCallbacks.ReplyCallback { replies.add(it) }

    @Test
    fun successPutsTheResultInFrontOfTheListAndReplies() {
        val result = ChannelResults.ResponseOne()
        PrependResultCallbackCA(arrayListOf<Any?>("a", "b"), reply).success(result)

        assertEquals(listOf(listOf(result, "a", "b")), replies)
    }

    @Test
    fun voidSuccessPutsNullInFront() {
        PrependVoidResultCallbackCE(arrayListOf<Any?>("a", "b"), reply).onVoidSuccess()

        assertEquals(listOf(listOf(null, "a", "b")), replies)
    }

    @Test
    fun failureRepliesWithTheErrorListAlone() {
        val held = arrayListOf<Any?>("a")
        PrependResultCallbackCI(held, reply)
            .onFailure(IllegalStateException("broken", RuntimeException("root")))

        assertEquals(
            listOf(listOf("java.lang.IllegalStateException", "broken", "java.lang.RuntimeException: root")),
            replies)
        assertNotSame(held, replies[0])
        assertEquals(listOf("a"), held)
    }
}

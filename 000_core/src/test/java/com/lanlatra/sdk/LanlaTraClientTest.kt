/*
 * Tests LanlaTraClient over UrlConnectionTransport against a local HTTP chat service, with an
 * in-memory outbox and attachment store that the assertions read and tamper with. A send that
 * fails must keep its text and attachment bytes until a later send with the same idempotency key
 * succeeds. That later send must clear both stores. Messages are kept per scope, and attachments
 * whose size differs from the declared size, or an outbox that cannot be read, must fail with
 * their own error codes.
 */
package com.lanlatra.sdk

import com.lanlatra.sdk.stubs.ChatServiceStandIn
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class LanlaTraClientTest {
    private val service = ChatServiceStandIn()
    /**
     * Keeps the outbox bytes in a plain field so tests can check that they are cleared, or
     * overwrite them with bytes the client cannot read.
     */
    private val outbox = object : LanlaTraDurableStateStore {
        var bytes: ByteArray? = null
        override fun read() = bytes
        override fun write(bytes: ByteArray) { this.bytes = bytes }
        override fun delete() { bytes = null }
    }
    private val files = mutableMapOf<String, ByteArray>()
    private val attachmentStore = object : LanlaTraAttachmentStore {
        override fun read(clientId: String) = files[clientId]
        override fun write(clientId: String, bytes: ByteArray) { files[clientId] = bytes }
        override fun delete(clientId: String) { files.remove(clientId) }
    }

    /**
     * Each call builds a fresh client on the same stores; the scope argument lets a test check
     * that one scope sees none of another's messages.
     */
    private fun client(scope: String = "scope-a") = LanlaTraConfiguration(service.origin, "integration_1", scope)
        .let { LanlaTraClient(it, UrlConnectionTransport(it), outbox, attachmentStore) }

    /**
     * declared lets a test claim a size other than the content's real byte count.
     */
    private fun attachment(content: String, declared: Long = content.length.toLong()) =
        LanlaTraAttachment("c1", "a.txt", "text/plain", declared, "file", null) { ByteArrayInputStream(content.toByteArray()) }

    @After
    fun close() = service.close()

    @Test
    fun failedSendStaysInTheOutboxAndItsResendIsIdempotent() = runBlocking {
        val client = client()
        // Makes the service reject sends, so the first attempt throws after the client has stored
        // the outbox entry.
        service.refuseSends = true
        assertThrows(LanlaTraException::class.java) { runBlocking { client.sendMessage("hi", "key-1", listOf(attachment("abc"))) } }
        // The attachment bytes outlived the failed send under their client id.
        assertEquals(setOf("c1"), files.keys)
        service.refuseSends = false
        // The resend takes the text and bytes the outbox kept, whatever it is handed now.
        val sent = client.sendMessage("other", "key-1")
        assertEquals("hi", sent.text)
        // Repeating key-1 returns the same message, and the transcript below holds one visitor
        // "hi" only.
        assertEquals(sent, client.sendMessage("hi", "key-1"))
        assertEquals(listOf("hi"), client.messages().filter { it.author == "visitor" }.map { it.text })
        // A successful send removes the stored attachment bytes and the outbox entry.
        assertEquals(emptyMap<String, ByteArray>(), files)
        assertEquals(null, outbox.bytes)
        assertEquals("abc", String(client.downloadAttachment(sent.attachments.single())))
        assertEquals(emptyList<ConversationMessage>(), client("scope-b").messages())
    }

    @Test
    fun attachmentsOfAnotherSizeAndACorruptOutboxAreRefused() {
        val client = client()
        // Four bytes of content declared as three are refused with ATTACHMENT_POLICY_FAILED.
        val changed = assertThrows(LanlaTraException::class.java) { runBlocking { client.sendMessage("hi", "k", listOf(attachment("abcd", declared = 3))) } }
        assertEquals(SdkErrorCode.ATTACHMENT_POLICY_FAILED, changed.code)
        // Outbox bytes that do not parse make the next send fail with OUTBOX_CORRUPT.
        outbox.bytes = "not json".toByteArray()
        assertEquals(SdkErrorCode.OUTBOX_CORRUPT, assertThrows(LanlaTraException::class.java) { runBlocking { client.sendMessage("hi", "k2") } }.code)
    }
}

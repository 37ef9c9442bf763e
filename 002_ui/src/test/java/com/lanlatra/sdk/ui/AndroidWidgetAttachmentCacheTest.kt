package com.lanlatra.sdk.ui

import com.lanlatra.sdk.LanlaTraAttachment
import com.lanlatra.sdk.LanlaTraException
import com.lanlatra.sdk.SdkErrorCode
import com.lanlatra.sdk.stubs.AndroidKeyStoreStandIn
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidWidgetAttachmentCacheTest {
    init {
        AndroidKeyStoreStandIn.install()
    }

    private val root = RuntimeEnvironment.getApplication().noBackupFilesDir

    private fun refused(block: () -> Unit) =
        assertEquals(SdkErrorCode.ATTACHMENT_POLICY_FAILED, assertThrows(LanlaTraException::class.java, block).code)

    private fun stream(size: Int) = ByteArrayInputStream(ByteArray(size) { it.toByte() })

    @Test
    fun snapshotsMustMatchTheirDeclaredSizeWithinTheLimit() {
        assertEquals(5, readWidgetAttachmentSnapshot(stream(5), 5).size)
        refused { readWidgetAttachmentSnapshot(stream(4), 5) }
        refused { readWidgetAttachmentSnapshot(stream(6), 5) }
        refused { readWidgetAttachmentSnapshot(stream(0), 0) }
        refused { validateWidgetAttachmentSize(MAX_WIDGET_ATTACHMENT_BYTES + 1) }
        validateWidgetAttachmentSize(MAX_WIDGET_ATTACHMENT_BYTES)
    }

    @Test
    fun onlyDurableSnapshotsOfTheSameScopeRestore() = runBlocking {
        val cache = AndroidWidgetAttachmentCache(root, "scope-a")
        val source = LanlaTraAttachment("c1", "a.bin", "application/octet-stream", 3, "file", "content://picked/1") { stream(3) }
        val stored = cache.snapshot(source)
        val descriptor = PendingWidgetAttachment("c1", "a.bin", "application/octet-stream", 3, "file", stored.sourceUri)
        assertEquals(3, cache.restore(descriptor)!!.openStream().readBytes().size)
        assertNull(cache.restore(descriptor.copy(sourceUri = "content://picked/1")))
        assertNull(cache.restore(descriptor.copy(clientId = "c2")))
        assertNull(AndroidWidgetAttachmentCache(root, "scope-b").restore(descriptor))
        refused { cache.restore(descriptor.copy(sizeBytes = 4))!!.openStream() }
        cache.remove("c1")
        assertNull(cache.restore(descriptor))
    }
}

package com.lanlatra.sdk

import java.io.File
import java.security.MessageDigest

/** Where the client finds its service and whose conversation it keeps. */
public data class LanlaTraConfiguration(
    public val serviceOrigin: String,
    public val integrationId: String,
    public val accountScope: String,
)

/** Durable bytes of the client's outbox. */
public interface LanlaTraDurableStateStore {
    public fun read(): ByteArray?

    public fun write(bytes: ByteArray)

    public fun delete()
}

/** Durable attachment bytes of unsent messages, by client id. */
public interface LanlaTraAttachmentStore {
    public fun read(clientId: String): ByteArray?

    public fun write(clientId: String, bytes: ByteArray)

    public fun delete(clientId: String)
}

public class AndroidKeystoreJsonStore(file: File) : LanlaTraDurableStateStore {
    private val protectedFile = AndroidKeystoreProtectedFile(file)

    override fun read(): ByteArray? = protectedFile.read()

    override fun write(bytes: ByteArray): Unit = protectedFile.write(bytes)

    override fun delete(): Unit = protectedFile.delete()
}

public class AndroidKeystoreAttachmentStore(private val root: File) : LanlaTraAttachmentStore {
    private fun file(clientId: String) =
        AndroidKeystoreProtectedFile(File(root, "lanlatra-outbox-attachments/${LanlaTraBridgeCodec.digest(clientId)}.bin"), "lanlatra-outbox-attachments")

    override fun read(clientId: String): ByteArray? = file(clientId).read()

    override fun write(clientId: String, bytes: ByteArray): Unit = file(clientId).write(bytes)

    override fun delete(clientId: String): Unit = file(clientId).delete()
}

public object LanlaTraBridgeCodec {
    /** One outbox file per account scope, named by the scope's digest so the raw scope is never in the path. */
    public fun outboxFile(root: File, accountScope: String): File = File(root, "lanlatra/outbox-${digest(accountScope)}.bin")

    internal fun digest(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

/** The widget's way to the service. */
public class LanlaTraClient(
    private val configuration: LanlaTraConfiguration,
    private val transport: LanlaTraTransport,
    private val stateStore: LanlaTraDurableStateStore,
    private val attachmentStore: LanlaTraAttachmentStore,
) {
    public fun currentConfiguration(): LanlaTraConfiguration = configuration
}

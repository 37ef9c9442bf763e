/*
 * Builds a LanlaTraClient wired to Android storage. Durable client state goes to a keystore-backed
 * JSON store at the account-scoped outbox path under noBackupFilesDir. Attachments go to a
 * keystore-backed store rooted in that same directory. The transport defaults to a
 * UrlConnectionTransport built from the same configuration.
 */
package com.lanlatra.sdk.ui

import android.content.Context
import com.lanlatra.sdk.AndroidKeystoreAttachmentStore
import com.lanlatra.sdk.AndroidKeystoreJsonStore
import com.lanlatra.sdk.LanlaTraAttachmentStore
import com.lanlatra.sdk.LanlaTraBridgeCodec
import com.lanlatra.sdk.LanlaTraClient
import com.lanlatra.sdk.LanlaTraConfiguration
import com.lanlatra.sdk.LanlaTraDurableStateStore
import com.lanlatra.sdk.LanlaTraTransport
import com.lanlatra.sdk.UrlConnectionTransport

object LanlaTraAndroidClientFactory {
    /**
     * JvmStatic and JvmOverloads give Java callers a static create with a two-argument overload
     * that uses the default transport.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
        context: Context,
        configuration: LanlaTraConfiguration,
        transport: LanlaTraTransport = UrlConnectionTransport(configuration)
    ): LanlaTraClient =
        LanlaTraClient(
            configuration = configuration,
            transport = transport,
            stateStore = AndroidKeystoreJsonStore(
                LanlaTraBridgeCodec.outboxFile(
                    context.applicationContext.noBackupFilesDir,
                    configuration.accountScope
                )
            ),
            attachmentStore = AndroidKeystoreAttachmentStore(
                context.applicationContext.noBackupFilesDir
            )
        )
}

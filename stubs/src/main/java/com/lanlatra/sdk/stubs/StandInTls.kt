/*
 * The stand-ins' TLS: a certificate for localhost made on this machine by okhttp-tls, and a client
 * side that trusts it, so the SDK's HTTPS and WSS clients can reach the stand-ins.
 */
package com.lanlatra.sdk.stubs

import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandInTls {
    private val certificate = HeldCertificate.Builder()
        .addSubjectAlternativeName("localhost")
        .build()

    val server: HandshakeCertificates = HandshakeCertificates.Builder().heldCertificate(certificate).build()

    private val client: HandshakeCertificates =
        HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()

    /** An OkHttpClient that trusts the stand-ins' certificate. */
    fun trustingClient(): OkHttpClient =
        OkHttpClient.Builder().sslSocketFactory(client.sslSocketFactory(), client.trustManager).build()
}

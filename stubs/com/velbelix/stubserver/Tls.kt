// Stand-in servers: a self-signed TLS certificate made at start with plain JDK APIs, and the trust the run gives it.
package com.velbelix.stubserver

import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

internal class Tls(hostNames: List<String>) {
    private val password = "stubserver".toCharArray()
    val serverContext: SSLContext
    val certificate: X509Certificate
    private val trustStore: KeyStore

    init {
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        certificate = selfSigned(keyPair, hostNames)
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("stubserver", keyPair.private, password, arrayOf(certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        trustStore = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stubserver", certificate)
        }
        serverContext = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * Makes this JVM trust the certificate: the trust store file is named by javax.net.ssl.trustStore (read by
     * OkHttp's platform trust manager each time a client is built) and the default SSLContext trusts it too
     * (HttpsURLConnection, as ExoPlayer's data sources use).
     */
    fun trustInThisJvm(dir: File) {
        val file = File(dir, "stubserver-trust.p12")
        file.outputStream().use { trustStore.store(it, password) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", String(password))
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore) }
        val client = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        SSLContext.setDefault(client)
        HttpsURLConnection.setDefaultSSLSocketFactory(client.socketFactory)
    }

    private fun selfSigned(keyPair: java.security.KeyPair, hostNames: List<String>): X509Certificate {
        val sha256WithRsa = seq(oid(1, 2, 840, 113549, 1, 1, 11), byteArrayOf(0x05, 0x00))
        val name = seq(set(seq(oid(2, 5, 4, 3), tlv(0x0c, "stubserver".toByteArray()))))
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'")
        val validity = seq(tlv(0x17, utc.format(now.minusDays(1)).toByteArray()), tlv(0x17, utc.format(now.plusDays(30)).toByteArray()))
        // subjectAltName: every mapped host name, and 127.0.0.1
        val altNames = hostNames.map { tlv(0x82, it.toByteArray()) } + tlv(0x87, byteArrayOf(127, 0, 0, 1))
        val extensions = tlv(0xa3, seq(seq(oid(2, 5, 29, 17), tlv(0x04, seq(*altNames.toTypedArray())))))
        val tbs = seq(
            tlv(0xa0, tlv(0x02, byteArrayOf(2))),
            tlv(0x02, BigInteger(63, SecureRandom()).toByteArray()),
            sha256WithRsa, name, validity, name, keyPair.public.encoded, extensions
        )
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyPair.private); update(tbs); sign()
        }
        val der = seq(tbs, sha256WithRsa, tlv(0x03, byteArrayOf(0) + signature))
        return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
    }

    private fun tlv(tag: Int, value: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(tag)
        when {
            value.size < 0x80 -> out.write(value.size)
            value.size < 0x100 -> { out.write(0x81); out.write(value.size) }
            else -> { out.write(0x82); out.write(value.size shr 8); out.write(value.size and 0xff) }
        }
        out.write(value)
        return out.toByteArray()
    }

    private fun seq(vararg parts: ByteArray) = tlv(0x30, parts.fold(ByteArray(0)) { a, b -> a + b })
    private fun set(vararg parts: ByteArray) = tlv(0x31, parts.fold(ByteArray(0)) { a, b -> a + b })

    private fun oid(vararg arcs: Int): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(arcs[0] * 40 + arcs[1])
        for (arc in arcs.drop(2)) {
            var shift = 28
            while (shift > 0 && (arc shr shift) == 0) shift -= 7
            while (shift > 0) { out.write(0x80 or ((arc shr shift) and 0x7f)); shift -= 7 }
            out.write(arc and 0x7f)
        }
        return tlv(0x06, out.toByteArray())
    }
}

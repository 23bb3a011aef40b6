package com.solnonia.vtlib.util

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

/**
 * The signing certificate and key of a user (fetched from the backend), kept in the app's files:
 * the certificate as it came, the key in its password-protected PKCS#12 container.
 */
object CertificateStore {

    private fun certFile(context: Context, identifier: Long) = File(context.filesDir, "cert_$identifier.crt")

    private fun p12File(context: Context, identifier: Long) = File(context.filesDir, "cert_$identifier.p12")

    @JvmStatic
    fun storeCertificates(context: Context, identifier: Long, password: String, certBuffer: ByteArray, p12: ByteArray) {
        certFile(context, identifier).writeBytes(certBuffer)
        p12File(context, identifier).writeBytes(p12)
    }

    /**
     * The stored certificates, or null when the file holds none.
     *
     * @throws FileNotFoundException when nothing was stored for the user.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun retrieveCertificates(context: Context, identifier: Long, password: String): Collection<Certificate>? {
        FileInputStream(certFile(context, identifier)).use {
            val certs = CertificateFactory.getInstance("X.509").generateCertificates(it)
            return if (certs.isEmpty()) null else certs
        }
    }

    /**
     * The user's private key from the stored PKCS#12 container, opened with the password.
     *
     * @throws FileNotFoundException when nothing was stored for the user.
     */
    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun getPrivateKey(context: Context, identifier: Long, password: String): PrivateKey? {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(p12File(context, identifier)).use { keyStore.load(it, password.toCharArray()) }
        for (alias in keyStore.aliases()) {
            val key = keyStore.getKey(alias, password.toCharArray())
            if (key is PrivateKey) return key
        }
        return null
    }
}

/*
 * Supplies the TLS context for the HTTPS server. On the first call, or whenever either stored
 * value is missing or blank, it makes a 2048-bit RSA key pair and self-signs a certificate with
 * SHA256withRSA. It then stores the DER certificate and the PKCS#8 key as Base64 strings in the
 * given preferences. Every call, including the first, decodes those strings into an in-memory
 * PKCS12 key store and wraps that store in key managers for a new TLS context. Callers get a fresh
 * SSLContext each time, but the same key pair once it is stored.
 */
package com.zallaro.printservice

import android.content.SharedPreferences
import android.util.Base64
import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The HTTPS server's self-signed certificate: made once with its key, kept in the preferences,
 * and served through the SSLContext built from them.
 */
object CertHelper {
    private const val PREF_CERTIFICATE = "https_certificate"
    private const val PREF_PRIVATE_KEY = "https_private_key"
    private const val KEY_ALIAS = "zallaro-web"
    /**
     * Ten years of 365 days in milliseconds, 315,360,000,000, computed as a Long because the
     * expression starts with 10L.
     */
    private const val VALIDITY_MS = 10L * 365 * 24 * 60 * 60 * 1000
    private val KEY_PASSWORD = "zallaro".toCharArray()

    /**
     * Locks on the object, so two first-time callers cannot each generate a different pair. The
     * second caller reads the values the first one stored.
     */
    @Synchronized
    fun getOrCreateSslContext(prefs: SharedPreferences): SSLContext {
        var certificate = prefs.getString(PREF_CERTIFICATE, null)
        var privateKey = prefs.getString(PREF_PRIVATE_KEY, null)
        // Regenerates both values when either one is absent, so a stored certificate never pairs
        // with a key it was not made from.
        if (certificate.isNullOrBlank() || privateKey.isNullOrBlank()) {
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val subject = X500Name("CN=Zallaro Print Service")
            val now = System.currentTimeMillis()
            // Issuer and subject are the same name, which makes the certificate self-signed. The
            // serial is the creation time in milliseconds, and validity starts one day before now,
            // so a client whose clock runs a little behind still accepts it.
            val holder = JcaX509v3CertificateBuilder(
                subject, BigInteger.valueOf(now), Date(now - 24 * 60 * 60 * 1000L), Date(now + VALIDITY_MS),
                subject, keyPair.public
            ).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            certificate = Base64.encodeToString(holder.encoded, Base64.NO_WRAP)
            privateKey = Base64.encodeToString(keyPair.private.encoded, Base64.NO_WRAP)
            // apply() updates the in-memory preferences at once and writes to disk later. If the
            // process dies before that write, the next start generates a new pair.
            prefs.edit().putString(PREF_CERTIFICATE, certificate).putString(PREF_PRIVATE_KEY, privateKey).apply()
        }

        // A stored string that does not decode or parse throws here. Nothing catches it, and the
        // stored values are not regenerated.
        val x509 = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.decode(certificate, Base64.NO_WRAP)))
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.NO_WRAP)))
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            // A KeyStore must be loaded before entries are added. Loading with null creates an
            // empty store.
            load(null, null)
            setKeyEntry(KEY_ALIAS, key, KEY_PASSWORD, arrayOf(x509))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, KEY_PASSWORD) }
            .keyManagers
        // The null trust managers and random source select the platform defaults. Only the
        // server's own key and certificate are configured here.
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}

// Stand-in for the app's backend (print-backend.example, functions.example, label-functions.example):
// an HTTPS server on 127.0.0.1:443 serving deviceAuthenticateV1, devicePrinterHeartbeatV1,
// portalLabelSettingsV1 and portalLabelFontAssetV1 from the state a run or test gives it.
// The JVM maps those names to this machine with -Djdk.net.hosts.file=stubs/host/hosts; start()
// makes the JVM trust the server's self-signed certificate. Tokens follow the Firebase auth
// stand-in's format: "<base64url header>.<base64url payload>." with the payload {"uid": "..."}.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

class FakeBackend {

    private class Device(val partnerId: String, val partnerName: String, val printerId: String, val disabled: Boolean)
    private class Partner(val name: String, val effectiveConfig: Map<String, Any>) {
        val fonts = ConcurrentHashMap<String, Font>()
    }
    private class Font(val format: String, val version: String, val bytes: ByteArray)

    private val devices = ConcurrentHashMap<String, Device>()
    private val partners = ConcurrentHashMap<String, Partner>()
    private val receivedHeartbeats = CopyOnWriteArrayList<JSONObject>()
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** Heartbeats accepted by devicePrinterHeartbeatV1, oldest first. */
    val heartbeats: List<JSONObject> get() = receivedHeartbeats.toList()

    /** A device code the Partner Hub knows; a disabled one is refused with DEVICE_DISABLED. */
    fun registerDevice(deviceCode: String, partnerId: String, partnerName: String = "", printerId: String = "", disabled: Boolean = false) {
        devices[deviceCode] = Device(partnerId, partnerName, printerId, disabled)
    }

    /** The partner's name and label configuration (giftMessageBaseFont, giftMessageFontId, ...). */
    fun setPartnerSettings(partnerId: String, partnerName: String, effectiveConfig: Map<String, Any>) {
        partners[partnerId] = Partner(partnerName, effectiveConfig)
    }

    /** An uploaded font of a partner set with setPartnerSettings: listed in its settings and served by fontId. */
    fun addFont(partnerId: String, fontId: String, format: String, version: String, bytes: ByteArray) {
        partners.getValue(partnerId).fonts[fontId] = Font(format, version, bytes)
    }

    fun start() {
        val ks = keyStore()
        // The JVM's first TLS provider (Conscrypt under Robolectric) serves both sides.
        val keyManagers = KeyManagerFactory.getInstance("PKIX").apply { init(ks, PASSWORD) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers
        val serverContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        trustCertificate(SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) })
        pool = Executors.newCachedThreadPool()
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
            executor = pool
            createContext("/deviceAuthenticateV1") { handle(it, ::authenticate) }
            createContext("/devicePrinterHeartbeatV1") { handle(it, ::heartbeat) }
            createContext("/portalLabelSettingsV1") { handle(it, ::labelSettings) }
            createContext("/portalLabelFontAssetV1", ::fontAsset)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun authenticate(exchange: HttpExchange): Pair<Int, JSONObject> {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val deviceCode = body.optString("deviceCode")
        val device = devices[deviceCode]
        return when {
            deviceCode.isBlank() -> 400 to error("deviceCode mancante")
            device == null -> 404 to error("Dispositivo non registrato").put("code", "DEVICE_NOT_REGISTERED")
            device.disabled -> 403 to error("Dispositivo disabilitato").put("code", "DEVICE_DISABLED")
            else -> 200 to JSONObject()
                .put("success", true)
                .put("firebaseCustomToken", token(deviceCode))
                .put("partnerId", device.partnerId)
                .put("partnerName", device.partnerName)
                .put("printerId", device.printerId)
        }
    }

    private fun heartbeat(exchange: HttpExchange): Pair<Int, JSONObject> {
        linkedDevice(exchange) ?: return 401 to error("Token non valido")
        receivedHeartbeats += JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        return 200 to JSONObject().put("success", true)
    }

    private fun labelSettings(exchange: HttpExchange): Pair<Int, JSONObject> {
        val device = linkedDevice(exchange) ?: return 401 to error("Token non valido")
        val partnerId = query(exchange)["partnerId"].orEmpty()
        if (partnerId != device.partnerId) return 403 to error("Partner non autorizzato")
        val partner = partners[partnerId] ?: return 404 to error("Partner non trovato")
        val fonts = JSONArray()
        partner.fonts.forEach { (fontId, font) ->
            fonts.put(
                JSONObject().put("fontId", fontId).put("sourceType", "upload").put("format", font.format)
                    .put("version", font.version).put("active", true)
            )
        }
        return 200 to JSONObject()
            .put("success", true)
            .put("partnerId", partnerId)
            .put("partner", JSONObject().put("name", partner.name))
            .put("effectiveConfig", JSONObject(partner.effectiveConfig))
            .put("fonts", fonts)
    }

    private fun fontAsset(exchange: HttpExchange) {
        val fontId = query(exchange)["fontId"].orEmpty()
        val font = partners.values.firstNotNullOfOrNull { it.fonts[fontId] }
        try {
            if (font == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "font/${font.format}")
                exchange.sendResponseHeaders(200, font.bytes.size.toLong())
                exchange.responseBody.write(font.bytes)
            }
        } finally {
            exchange.close()
        }
    }

    /** The registered, enabled device whose uid the request's bearer token carries. */
    private fun linkedDevice(exchange: HttpExchange): Device? {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val uid = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(bearer.split('.')[1]), Charsets.UTF_8)).getString("uid")
        }.getOrNull() ?: return null
        return devices[uid]?.takeUnless { it.disabled }
    }

    private fun handle(exchange: HttpExchange, endpoint: (HttpExchange) -> Pair<Int, JSONObject>) {
        val (status, json) = runCatching { endpoint(exchange) }.getOrElse { 400 to error(it.message.orEmpty()) }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        try {
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun error(message: String) = JSONObject().put("success", false).put("error", message)

    companion object {
        private val PASSWORD = "standin".toCharArray()
        private val STORE_FILE = File(System.getProperty("java.io.tmpdir"), "standin-backend.p12")
        private val HOSTS = listOf("print-backend.example", "functions.example", "label-functions.example", "localhost")

        /** A custom token for uid, in the format the Firebase auth stand-in reads. */
        fun token(uid: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = encoder.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
            // Firebase Admin custom tokens are RS256-signed JWTs whose payload carries iss, sub,
            // aud, iat and exp besides uid; this stub's token has alg none, an empty signature and
            // only uid.
            return "$header.${encoder.encodeToString(JSONObject().put("uid", uid).toString().toByteArray())}."
        }

        /**
         * The server's key and self-signed certificate, made once and kept in the temp directory,
         * so HTTP clients built in earlier runs of this JVM keep trusting it.
         */
        private fun keyStore(): KeyStore {
            val ks = KeyStore.getInstance("PKCS12", "SUN")
            if (STORE_FILE.exists()) return ks.apply { STORE_FILE.inputStream().use { load(it, PASSWORD) } }
            val keyPair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=backend stand-in")
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), Date(now - 86_400_000L), Date(now + 3650L * 86_400_000L), name, keyPair.public
            ).addExtension(
                Extension.subjectAlternativeName, false,
                GeneralNames((HOSTS.map { GeneralName(GeneralName.dNSName, it) } + GeneralName(GeneralName.iPAddress, "127.0.0.1")).toTypedArray())
            ).build(JcaContentSignerBuilder("SHA256withRSA").setProvider("SunRsaSign").build(keyPair.private))
            val cert: X509Certificate = JcaX509CertificateConverter().setProvider("SUN").getCertificate(holder)
            ks.load(null, null)
            ks.setKeyEntry("backend", keyPair.private, PASSWORD, arrayOf(cert))
            ks.setCertificateEntry("backend-ca", cert)
            STORE_FILE.outputStream().use { ks.store(it, PASSWORD) }
            return ks
        }

        /**
         * Makes the JVM's clients trust the stand-in: the default SSLContext and HttpsURLConnection,
         * and the default trust store that OkHttp loads when it builds a client.
         */
        private fun trustCertificate(clientContext: SSLContext) {
            SSLContext.setDefault(clientContext)
            HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
            System.setProperty("javax.net.ssl.trustStore", STORE_FILE.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
        }
    }
}

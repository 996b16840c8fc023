// Replacement servers (stubs/server): the policy, pass, assembler, data services page,
// attestation, lab (SMART on FHIR) and credential share servers cannot be had here, so this one
// HTTPS program stands in for all of them, routing by Host header and working from the request
// and stubs/server/data.json. Run alone: see main() below; tests and the start command use
// StubServer(...).start() / stop().
package org.dalnevio.commonpass.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * @param dataFile the data file (default: system property stubs.data, else stubs/server/data.json)
 * @param tlsDir folder holding server.p12 made by tls.sh (default: system property stubs.tls.dir,
 * else target/tls)
 * @param port 443 by default; 0 picks a free port (see [port] after start)
 */
class StubServer(
    private val dataFile: File = File(System.getProperty("stubs.data") ?: "stubs/server/data.json"),
    internal val tlsDir: File = File(System.getProperty("stubs.tls.dir") ?: "target/tls"),
    private val requestedPort: Int = 443,
    private val bindAddress: String = System.getProperty("stubs.address") ?: "127.0.0.1",
) {
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private val log = System.getProperty("stubs.log", "true") != "false"

    val data: StubData = StubData.load(dataFile)
    internal val tokens = Hs256Tokens()
    internal val issuers: Map<String, ShcIssuer> =
        issuerKeys(data.labs.flatMap { listOfNotNull(it.vcIssuer) + it.credentialIssuers.values }.distinct())
    internal val credentials = Credentials(this)

    private val policyHosts = PolicyPassHosts(this)
    private val attestation = AttestationHost(this)
    private val labs = LabHosts(this)

    companion object {
        @Volatile private var shared: StubServer? = null

        /** One server per JVM with the default settings, started on first use and stopped when the JVM exits. */
        @JvmStatic
        @Synchronized
        fun startShared(): StubServer = shared ?: StubServer().start().also { s ->
            shared = s
            Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
        }
    }

    /**
     * The lab issuers' keys, kept in tlsDir/issuer-keys.properties (made there on first use), so that a
     * credential saved in one run verifies in the next, as a real issuer's would.
     */
    private fun issuerKeys(ids: List<String>): Map<String, ShcIssuer> = synchronized(StubServer::class.java) {
        val file = File(tlsDir, "issuer-keys.properties")
        val kept = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }
        val issuers = ids.associateWith { ShcIssuer(it, kept.getProperty(it)) }
        if (issuers.any { (id, issuer) -> kept.getProperty(id) != issuer.saved } && file.absoluteFile.parentFile.isDirectory) {
            issuers.forEach { (id, issuer) -> kept.setProperty(id, issuer.saved) }
            file.outputStream().use { kept.store(it, "Replacement servers (stubs/server): the lab issuers' ES256 keys") }
        }
        issuers
    }

    /** The port listened on, once started. */
    val port: Int get() = server?.address?.port ?: requestedPort

    @Synchronized
    fun start(): StubServer {
        if (server != null) return this
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(tlsDir, "server.p12").inputStream().use { load(it, password) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName(bindAddress), requestedPort), 64)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { exchange -> dispatch(exchange) }
        executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = executor
        s.start()
        server = s
        warnAboutHostsFile()
        if (log) println("[stubs] listening on https://$bindAddress:$port for ${data.allHosts.joinToString(", ")}")
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun warnAboutHostsFile() {
        val hostsFile = System.getProperty("jdk.net.hosts.file")?.let(::File) ?: return
        val known = hostsFile.takeIf { it.exists() }?.readLines().orEmpty()
            .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
            .flatMap { it.split(Regex("\\s+")).drop(1) }.toSet()
        val missing = data.allHosts.filter { it !in known }
        if (missing.isNotEmpty()) System.err.println("[stubs] not in $hostsFile: ${missing.joinToString(", ")}")
    }

    private fun dispatch(exchange: HttpExchange) {
        val host = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val call = Call(exchange, host)
        try {
            val segments = (exchange.requestURI.path ?: "/").split('/').filter { it.isNotEmpty() }
            val handled = when (host) {
                data.hosts.policy -> policyHosts.policy(call, segments)
                data.hosts.pass -> policyHosts.pass(call, segments)
                data.hosts.assemblers -> policyHosts.assemblers(call, segments)
                data.hosts.chdscollector -> policyHosts.chdscollector(call, segments)
                data.hosts.attestation -> attestation.handle(call, segments)
                data.hosts.credentialShare -> credentials.share(call, segments)
                else -> labs.handle(call, segments)
            }
            if (!handled && !call.responded) throw HttpError(
                if (host in data.allHosts) 404 else 421,
                errorList(if (host in data.allHosts) "2002" else "2003", "Not found",
                    "${call.method} ${exchange.requestURI.path} is not served on '$host'")
            )
        } catch (e: HttpError) {
            if (!call.responded) call.json(e.status, e.body, e.headers)
        } catch (e: Exception) {
            e.printStackTrace()
            if (!call.responded) call.json(500, errorMessage("2500", "Server error", e.toString()))
        } finally {
            if (log) println("[stubs] ${call.status} ${call.method} $host${exchange.requestURI}")
            exchange.close()
        }
    }
}

/** Ends a request with this status and JSON body. */
internal class HttpError(
    val status: Int,
    val body: JsonElement,
    val headers: Map<String, String> = emptyMap(),
) : Exception(body.toString())

/** Error body the app parses into a list of ClientRequestErrorResult. */
internal fun errorList(code: String, message: String, description: String): JsonArray = buildJsonArray {
    add(buildJsonObject { put("code", code); put("error_message", message); put("error_description", description) })
}

/** Error body the app parses as ClientRequestErrorMessage ({"message":{...}}). */
internal fun errorMessage(code: String, message: String, description: String): JsonObject = buildJsonObject {
    put("message", buildJsonObject { put("code", code); put("error_message", message); put("error_description", description) })
}

/** One request and its answer. */
internal class Call(private val exchange: HttpExchange, val host: String) {
    val method: String = exchange.requestMethod.uppercase()
    val query: Map<String, List<String>> = parseForm(exchange.requestURI.rawQuery)
    var status = 0
    val responded get() = status != 0
    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    fun param(name: String): String? = query[name]?.firstOrNull()
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun form(): Map<String, List<String>> = parseForm(body)

    fun jsonBody(): JsonElement = runCatching { StubData.json.parseToJsonElement(body) }.getOrElse {
        throw HttpError(400, errorList("2400", "Bad request", "The body is not JSON: ${it.message}"))
    }

    fun jsonObjectBody(): JsonObject = jsonBody() as? JsonObject
        ?: throw HttpError(400, errorList("2400", "Bad request", "The body is not a JSON object"))

    fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

    fun requireMethod(vararg methods: String) {
        if (method !in methods) throw HttpError(405, errorList("2405", "Method not allowed", "Use ${methods.joinToString()}"),
            mapOf("Allow" to methods.joinToString(", ")))
    }

    fun send(status: Int, contentType: String?, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        this.status = status
        headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (contentType != null) exchange.responseHeaders.set("Content-Type", contentType)
        exchange.responseHeaders.set("Cache-Control", "no-store")
        if (bytes.isEmpty() || method == "HEAD") exchange.sendResponseHeaders(status, -1)
        else {
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
        send(status, "application/json; charset=utf-8", body.toString().toByteArray(), headers)
    fun text(status: Int, body: String) = send(status, "text/plain; charset=utf-8", body.toByteArray())
    fun html(status: Int, body: String) = send(status, "text/html; charset=utf-8", body.toByteArray())
    fun redirect(location: String) = send(302, null, ByteArray(0), mapOf("Location" to location))
}

internal fun parseForm(raw: String?): Map<String, List<String>> {
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').filter { it.isNotEmpty() }.map {
        val k = it.substringBefore('=')
        val v = if (it.contains('=')) it.substringAfter('=') else ""
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }.groupBy({ it.first }, { it.second })
}

internal fun urlEncode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

internal fun htmlEscape(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

// Reading JSON leniently.
internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject
internal fun JsonElement?.arr(): JsonArray? = this as? JsonArray
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.contentOrNull
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull
internal fun JsonObject.objects(key: String): List<JsonObject> = arr(key)?.mapNotNull { it as? JsonObject }.orEmpty()

/**
 * Runs the server alone until the process is stopped (port 443 needs root), from the project folder:
 *
 *     bash stubs/server/tls.sh target/tls
 *     mvn -q -B compile exec:java -Dexec.mainClass=org.dalnevio.commonpass.stubs.server.StubServerKt
 *
 * Arguments: [--port N] [--data FILE] [--tls DIR] (defaults 443, stubs/server/data.json, target/tls).
 * Try it: curl --cacert target/tls/server.pem --resolve policy-release-server.example:443:127.0.0.1 \
 * https://policy-release-server.example/hello -i
 */
fun main(args: Array<String>) {
    fun arg(name: String): String? = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val server = StubServer(
        dataFile = File(arg("--data") ?: System.getProperty("stubs.data") ?: "stubs/server/data.json"),
        tlsDir = File(arg("--tls") ?: System.getProperty("stubs.tls.dir") ?: "target/tls"),
        requestedPort = arg("--port")?.toInt() ?: 443,
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}

package org.dalnevio.commonpass.android

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.dalnevio.commonpass.stubs.server.StubData
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/**
 * What a person brings to the app from outside it: a SMART Health Card their lab's portal issues
 * to them (signed by the running lab server), saved as a QR image, a PDF holding that image, or a
 * .smart-health-card file; the lab's other credential kinds as QR images; and QR images of other
 * content. None of this is the app's part.
 */
object HealthCards {
    private fun data() = StubData.load(File(System.getProperty("stubs.data") ?: "stubs/server/data.json"))

    /** The lab's other credential kinds (vc_flavor), by the name a `card:LABHOST/KIND` step gives them. */
    val kinds = mapOf("opencerta" to "OpenCerta", "hk" to "HKHealthCert", "affinidi" to "Affinidi")

    /**
     * Signs in to the lab at [labHost] as its first patient (SMART on FHIR, PKCE) and asks it for
     * the patient's health card ($health-cards-issue; its JWS) or, given a [kind], the credential of
     * that kind ($credential-issue): an OpenCerta document, an HK certificate text or an Affinidi share link.
     */
    fun issue(labHost: String, kind: String? = null): String {
        val provider = data().providers.first { it.host == labHost }
        val redirect = provider.redirectUris.first()
        val verifier = "card-holder-" + System.nanoTime()
        fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
        val authorize = URL("https://$labHost/oauth/authorize?response_type=code&client_id=${enc(provider.clientId)}" +
            "&redirect_uri=${enc(redirect)}&scope=${enc(provider.scope)}&state=card&aud=${enc(provider.baseUri)}" +
            "&code_challenge=${enc(verifier)}&code_challenge_method=plain").openConnection() as HttpURLConnection
        authorize.instanceFollowRedirects = false
        val location = authorize.getHeaderField("Location") ?: error("the lab gave no redirect")
        val code = location.substringAfter("code=", "").substringBefore('&').let { URLDecoder.decode(it, "UTF-8") }
        require(code.isNotEmpty()) { "sign-in refused: $location" }
        val form = "grant_type=authorization_code&code=${enc(code)}&redirect_uri=${enc(redirect)}" +
            "&code_verifier=${enc(verifier)}&client_id=${enc(provider.clientId)}"
        val token = post("https://$labHost/oauth/token", "application/x-www-form-urlencoded", form,
            provider.clientSecret?.let { "Basic " + Base64.getEncoder().encodeToString("${provider.clientId}:$it".toByteArray()) })
        val access = token["access_token"]!!.jsonPrimitive.content
        val patient = token["patient"]!!.jsonPrimitive.content
        val cards = if (kind == null) post("${provider.baseUri}/Patient/$patient/\$health-cards-issue", "application/fhir+json",
            """{"resourceType":"Parameters"}""", "Bearer $access")
        else post("${provider.baseUri}/Patient/$patient/\$credential-issue", "application/fhir+json",
            """{"resourceType":"Parameters","parameter":[{"name":"kind","valueCode":"$kind"}]}""", "Bearer $access")
        return cards["parameter"]!!.jsonArray.first().jsonObject["valueString"]!!.jsonPrimitive.content
    }

    private fun post(url: String, type: String, body: String, authorization: String?): JsonObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", type)
        authorization?.let { connection.setRequestProperty("Authorization", it) }
        connection.outputStream.use { it.write(body.toByteArray()) }
        check(connection.responseCode == 200) { "$url: ${connection.responseCode} ${connection.errorStream?.reader()?.readText()}" }
        return Json.parseToJsonElement(connection.inputStream.reader().readText()).jsonObject
    }

    /** The QR form of a card: shc:/ and two digits per character (its code less 45). */
    fun numeric(jws: String): String = "shc:/" + jws.map { "%02d".format(it.code - 45) }.joinToString("")

    /** A QR code of [content] (text; ISO-8859-1 text carries bytes as they are) on a white margin. */
    fun qr(content: String, binary: Boolean = false): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to if (binary) "ISO-8859-1" else "UTF-8", EncodeHintType.MARGIN to 4)
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints)
        val scale = 3
        val bitmap = Bitmap.createBitmap(matrix.width * scale, matrix.height * scale, Bitmap.Config.ARGB_8888)
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width)
            bitmap.setPixel(x, y, if (matrix[x / scale, y / scale]) Color.BLACK else Color.WHITE)
        return bitmap
    }

    fun png(bitmap: Bitmap, file: File): File = file.also { f ->
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A one-page PDF holding [bitmap] as an image. */
    fun pdf(bitmap: Bitmap, file: File): File = file.also { f ->
        f.absoluteFile.parentFile?.mkdirs()
        PDDocument().use { document ->
            val page = PDPage()
            document.addPage(page)
            val image = LosslessFactory.createFromImage(document, bitmap)
            PDPageContentStream(document, page).use { it.drawImage(image, 72f, 200f, 400f, 400f) }
            document.save(f)
        }
    }

    /** A .smart-health-card file: the card in a JSON list of credentials. */
    fun shcFile(jws: String, file: File): File = file.also { f ->
        f.absoluteFile.parentFile?.mkdirs()
        f.writeText("""{"verifiableCredential":["$jws"]}""")
    }

    /**
     * An OpenCerta document as the texts of its QR parts (ISO-8859-1, one character a byte), as
     * OpenCertaHandler reads them: version 1, a nonce (two bytes), the number of parts, the part's
     * index; the first part then gives the document's length (two bytes), a content type and
     * compression 0 (none); then the part's share of the document's UTF-8 bytes. Two to eight parts.
     */
    fun openCertaParts(document: String): List<String> {
        val bytes = document.toByteArray()
        val total = ((bytes.size + 399) / 400).coerceIn(2, 8)
        val size = (bytes.size + total - 1) / total
        val nonce = (System.nanoTime() and 0xFFFF).toInt()
        return (0 until total).map { i ->
            val header = byteArrayOf(1, (nonce shr 8).toByte(), nonce.toByte(), total.toByte(), i.toByte()) +
                if (i == 0) byteArrayOf((bytes.size shr 8).toByte(), bytes.size.toByte(), 0, 0) else byteArrayOf()
            String(header + bytes.copyOfRange(minOf(i * size, bytes.size), minOf((i + 1) * size, bytes.size)), Charsets.ISO_8859_1)
        }
    }

    /**
     * The card of the lab at [card] (LABHOST, or LABHOST/KIND for one of [kinds]) saved into [file], in
     * the form its name says; an OpenCerta document as one QR image a part, FILE-1.png, FILE-2.png, ...
     */
    fun save(card: String, file: File): List<File> {
        val labHost = card.substringBefore('/')
        val kind = card.substringAfter('/', "").takeIf { it.isNotEmpty() }
            ?.let { kinds[it.lowercase()] ?: error("unknown kind $it: one of ${kinds.keys.joinToString()}") }
        val credential = issue(labHost, kind)
        val content = if (kind == null) numeric(credential) else credential
        return when {
            kind == "OpenCerta" -> openCertaParts(credential).mapIndexed { i, part ->
                png(qr(part, binary = true), File(file.absoluteFile.parentFile, "${file.nameWithoutExtension}-${i + 1}.${file.extension.ifEmpty { "png" }}"))
            }
            file.extension.lowercase() == "pdf" -> listOf(pdf(qr(content), file))
            kind == null && file.extension.lowercase() == "smart-health-card" -> listOf(shcFile(credential, file))
            else -> listOf(png(qr(content), file))
        }.also { println("card: saved ${it.joinToString()}" + if (kind == null || kind == "OpenCerta") "" else ", holding: $credential") }
    }
}

// Replacement servers (stubs/server): the real assembler and pass servers cannot be had here.
// This file does their work: it turns FHIR records (from a lab portal, or inside a SMART Health
// Card or a credential of Credentials.kt) into Evidence with supporting facts, remembers what it
// issued, and applies a policy's rule to evidence.
package org.dalnevio.commonpass.stubs.server

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal const val VACCINATION = "covid19vaccination"
private val REQUIREMENTS = setOf("covid19pcr", "covid19antigen", "covid19test", VACCINATION)

internal class Assembler(private val server: StubServer) {
    private val data get() = server.data
    /** Evidence id -> fingerprint of what was issued. */
    private val issued = ConcurrentHashMap<String, String>()

    /** POST v2/evidence-requests: a HealthRecordSummary. */
    fun fromHealthRecords(summary: JsonObject): List<JsonObject> {
        val requirement = summary.obj("requirement")?.str("type")
        if (requirement == null || requirement !in REQUIREMENTS) throw unprocessable(
            "2701", "No valid record types", "Requirement '${requirement ?: ""}' is not one of ${REQUIREMENTS.joinToString()}"
        )
        val records = summary.objects("health_records")
        if (records.isEmpty()) throw HttpError(400, errorList("2400", "Bad request", "health_records is empty"))
        val evidence = records.flatMap { record ->
            val lab = data.lab(record.str("lab_id"))?.takeIf { it.assemblerRegistered } ?: throw unprocessable(
                "2702", "No assembler registered", "No lab '${record.str("lab_id")}' is known to this assembler"
            )
            val patient = record.obj("patient_record")
                ?: throw HttpError(400, errorList("2400", "Bad request", "health record ${record.str("id")} has no patient_record"))
            val holder = holderFacts(patient, lab)
            val reports = reportsOf(record["diagnostic_reports"])
            val resources = (record.objects("observations") +
                reports.flatMap { it.objects("contained") }).distinctBy { it.str("resourceType") + "/" + (it.str("id") ?: it.hashCode()) }
            resources.filter { belongsTo(it, patient) }.mapNotNull { resource ->
                val report = reports.firstOrNull { r -> r.objects("result").any { ref -> ref.str("reference")?.substringAfterLast('/') == resource.str("id") } }
                evidenceOf(resource, holder, lab, report, null)
            }
        }
        if (evidence.isEmpty()) throw unprocessable(
            "2703", "No expected evidence", "The records sent hold no COVID-19 test result or vaccination this assembler recognises"
        )
        return evidence.onEach(::remember)
    }

    /** POST v2/vc/evidence-requests: a QRScanSummary, of a SMART Health Card or one of the kinds in Credentials.kt. */
    fun fromQr(summary: JsonObject): List<JsonObject> {
        val flavor = summary.str("vc_flavor") ?: ""
        val body = summary.str("verification_body") ?: ""
        val shc = flavor.replace(" ", "").lowercase() in setOf("smarthealthcard", "shc")
        val credential = when {
            shc -> readShc(body)
            flavor in CREDENTIAL_KINDS -> server.credentials.read(flavor, body)
            else -> throw unprocessable(
                "2508", "QR code not supported", "Credentials of kind '$flavor' cannot be verified here; ${CREDENTIAL_KINDS.joinToString()} and SMART Health Cards can"
            )
        }
        val what = if (shc) "card" else "$flavor credential"
        val validIds = summary.arr("valid_issuer_ids")?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        fun issuerOf(lab: LabDef) = if (shc) lab.vcIssuer else lab.credentialIssuers[flavor]
        val lab = validIds.mapNotNull(data::lab).firstOrNull { lab ->
            issuerOf(lab)?.trimEnd('/') == credential.issuer.trimEnd('/') && lab.datasources.any { it.type == "VC_ISSUER" }
        } ?: throw unprocessable(
            "2506", "Issuer not trusted", "The $what was issued by ${credential.issuer}, which is not a trusted issuer of the labs ${validIds.joinToString()}"
        )
        // Unlike a SMART Health Card verifier, which fetches the issuer's public keys from iss
        // plus /.well-known/jwks.json, this stub takes the key from server.issuers. A card
        // therefore verifies only against an issuer this server holds. For cards, the whole check
        // is skipped when verifyShcSignature is off, while the other credential kinds are always
        // checked.
        if (!shc || data.settings.verifyShcSignature) {
            val key = server.issuers[issuerOf(lab)]
            if (key == null || !credential.verifiesWith(key)) throw unprocessable(
                "2509", "Signature not valid", "The $what's signature does not verify with the keys of ${credential.issuer}: it was changed since it was issued, or another key signed it"
            )
        }
        val bundle = credential.bundle
            ?: throw unprocessable("2504", "QR code not recognised", "The $what holds no FHIR bundle (vc.credentialSubject.fhirBundle)")
        val resources = bundle.objects("entry").mapNotNull { it.obj("resource") }
        val patient = resources.firstOrNull { it.str("resourceType") == "Patient" }
            ?: throw unprocessable("2504", "QR code not recognised", "The $what's bundle holds no Patient")
        val holder = holderFacts(patient, lab)
        val recordTypes = lab.datasources.filter { it.type == "VC_ISSUER" }.map { it.recordType }.toSet()
        val evidence = resources.mapNotNull { evidenceOf(it, holder, lab, null, credential.jws) }.filter {
            (if (it.str("type") == VACCINATION) "VACCINE" else "TEST") in recordTypes
        }
        if (evidence.isEmpty()) throw unprocessable(
            "2703", "No expected evidence", "The $what holds no ${recordTypes.joinToString(" or ") { it.lowercase() }} record this assembler recognises"
        )
        return evidence.onEach(::remember)
    }

    /** A SMART Health Card (shc:/ numeric, JSON with verifiableCredential, or the JWS): its iss, bundle and signature. */
    private fun readShc(body: String): ReadCredential {
        val jws = extractJws(body)
            ?: throw unprocessable("2504", "QR code not recognised", "The verification body holds no SMART Health Card JWS")
        val parts = jws.split('.')
        val header = runCatching { StubData.json.parseToJsonElement(String(b64urlDecode(parts[0]))) as JsonObject }.getOrNull()
        val payload = runCatching {
            val raw = b64urlDecode(parts[1])
            // The SMART Health Card spec has payloads raw-DEFLATE compressed and marked zip DEF in
            // the header. This stub also accepts an uncompressed payload when the header has no
            // zip or cannot be parsed.
            val bytes = if (header?.str("zip") == "DEF") inflateRaw(raw) else raw
            StubData.json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as JsonObject
        }.getOrNull() ?: throw unprocessable("2504", "QR code not recognised", "The card's payload is not DEFLATE-compressed JSON")
        val iss = payload.str("iss") ?: throw unprocessable("2504", "QR code not recognised", "The card names no issuer (iss)")
        val nbf = (payload["nbf"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.toLong()
        // Only nbf is checked here, with 300 seconds of leeway. An exp claim, which the SMART
        // Health Card spec lets issuers put in the payload, is never read, so an expired card
        // still passes.
        if (nbf != null && nbf > nowSeconds() + 300) throw unprocessable("2504", "QR code not recognised", "The card is not valid before $nbf")
        return ReadCredential(iss, payload.obj("vc")?.obj("credentialSubject")?.obj("fhirBundle"), header?.str("kid"),
            parts[0] + "." + parts[1], parts[2], jws)
    }

    private fun remember(evidence: JsonObject) { issued[evidence.str("id")!!] = fingerprint(evidence) }

    /** Throws unless each piece of evidence was issued here and is unchanged. */
    fun checkIssued(evidence: List<JsonObject>) {
        if (!data.settings.requireIssuedEvidence) return
        evidence.forEach { e ->
            val known = issued[e.str("id") ?: ""] ?: throw unprocessable(
                "2710", "Evidence not recognised", "Evidence ${e.str("id")} was not issued by this service's assembler"
            )
            if (known != fingerprint(e)) throw unprocessable("2710", "Evidence altered", "Evidence ${e.str("id")} differs from what was issued")
        }
    }

    private fun fingerprint(e: JsonObject): String = listOf(
        e.str("type"), e.str("timestamp"), e.str("value") ?: "",
        e.objects("supporting_facts").map { "${it.str("label") ?: ""}=${it.str("value")}:${it.str("type")}" }.sorted().joinToString("|")
    ).joinToString("#")

    private fun extractJws(body: String): String? {
        val t = body.trim()
        val candidate = when {
            t.startsWith("shc:/") -> runCatching {
                // Only a single-chunk shc:/ code is decoded: each two-digit pair plus 45 gives one
                // JWS character. The SMART Health Card spec also defines a chunked form,
                // shc:/1/2/…, for cards split over several QR codes. Here the '/' in such a body
                // makes toInt throw, so it ends as 2504 rather than being joined.
                t.removePrefix("shc:/").chunked(2).map { (it.toInt() + 45).toChar() }.joinToString("")
            }.getOrNull()
            t.startsWith("{") -> runCatching {
                val o = StubData.json.parseToJsonElement(t) as JsonObject
                o.arr("verifiableCredential")?.firstOrNull()?.let { (it as JsonPrimitive).content } ?: o.str("vc_jwt") ?: o.str("jws")
            }.getOrNull()
            t.startsWith("\"") -> runCatching { (StubData.json.parseToJsonElement(t) as JsonPrimitive).content }.getOrNull()
            else -> t
        }
        return candidate?.trim()?.takeIf { it.split('.').size == 3 }
    }

    /** Name, Date of Birth, the patient's identifier and who assigned it. */
    private fun holderFacts(patient: JsonObject, lab: LabDef): List<JsonObject> {
        val names = patient.objects("name")
        val name = names.firstOrNull { it.str("use") == "official" } ?: names.firstOrNull()
        val given = name?.arr("given")?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        val family = name?.let { n -> n.str("family") ?: n.arr("family")?.mapNotNull { (it as? JsonPrimitive)?.content }?.joinToString(" ") }
        val full = (given + listOfNotNull(family)).joinToString(" ").ifBlank { name?.str("text") ?: "" }
        val facts = mutableListOf<JsonObject>()
        if (full.isNotBlank()) facts += fact("Name", full, "string")
        patient.str("birthDate")?.let { facts += fact("Date of Birth", it.take(10), "date") }
        patient.objects("identifier").firstOrNull { it.str("value") != null }?.let { id ->
            val label = id.obj("type")?.str("text") ?: id.obj("type")?.objects("coding")?.firstOrNull()?.str("display") ?: "Identifier"
            facts += fact(label, id.str("value")!!, "id-number")
            facts += fact("Authority", id.obj("assigner")?.str("display") ?: lab.name, "string")
        }
        return facts
    }

    private fun belongsTo(resource: JsonObject, patient: JsonObject): Boolean {
        val ref = (resource.obj("subject") ?: resource.obj("patient"))?.str("reference") ?: return true
        val id = patient.str("id") ?: return true
        return !ref.contains("Patient/") || ref.substringAfter("Patient/").substringBefore('/') == id
    }

    private fun reportsOf(element: kotlinx.serialization.json.JsonElement?): List<JsonObject> = when (element) {
        is JsonObject -> if (element.str("resourceType") == "Bundle") element.objects("entry").mapNotNull { it.obj("resource") } else listOf(element)
        is JsonArray -> element.mapNotNull { it as? JsonObject }.flatMap { reportsOf(it) }
        else -> emptyList()
    }

    private fun evidenceOf(r: JsonObject, holder: List<JsonObject>, lab: LabDef, report: JsonObject?, shc: String?): JsonObject? =
        when (r.str("resourceType")) {
            "Observation" -> testEvidence(r, holder, lab, report, shc)
            "Immunization" -> vaccineEvidence(r, holder, lab, shc)
            else -> null
        }

    private fun testEvidence(obs: JsonObject, holder: List<JsonObject>, lab: LabDef, report: JsonObject?, shc: String?): JsonObject? {
        if (obs.str("status") !in setOf("final", "amended", "corrected", null)) return null
        val test = obs.obj("code")?.objects("coding").orEmpty()
            .firstNotNullOfOrNull { c -> c.str("code")?.let { code -> data.testCodes[code] } } ?: return null
        val result = resultOf(obs) ?: return null
        val taken = parseInstant(
            obs.str("effectiveDateTime") ?: obs.obj("effectivePeriod")?.str("start") ?: obs.str("effectiveInstant")
                ?: obs.str("issued") ?: report?.str("effectiveDateTime") ?: report?.str("issued")
        ) ?: return null
        val performer = obs.objects("performer").firstNotNullOfOrNull { it.str("display") }
            ?: report?.objects("performer")?.firstNotNullOfOrNull { it.str("display") } ?: lab.name
        val method = obs.obj("method")?.let { it.str("text") ?: it.objects("coding").firstOrNull()?.str("display") }
        val facts = holder + listOfNotNull(
            fact("Test Type", test.testType, "string"),
            fact("Test Date", isoSeconds(taken), "date"),
            fact("Result", result, "string"),
            method?.let { fact("Sample Collection Method", it, "string") },
            fact(performer, lab.location ?: lab.name, "Location"),
        )
        return evidence(test.evidenceType, taken, result, facts, lab, shc) {
            put("test_type", test.testType)
        }
    }

    private fun vaccineEvidence(imm: JsonObject, holder: List<JsonObject>, lab: LabDef, shc: String?): JsonObject? {
        if (imm.str("status") !in setOf("completed", null) || imm.bool("wasNotGiven") == true) return null
        val codings = imm.obj("vaccineCode")?.objects("coding").orEmpty()
        val (cvx, vaccine) = codings.firstNotNullOfOrNull { c -> c.str("code")?.let { code -> data.vaccineCodes[code]?.let { code to it } } }
            ?: return null
        val given = parseInstant(imm.str("occurrenceDateTime") ?: imm.str("date") ?: imm.str("occurrenceString")) ?: return null
        val lot = imm.str("lotNumber")
        val performer = imm.objects("performer").firstNotNullOfOrNull { it.obj("actor")?.str("display") ?: it.str("display") }
            ?: imm.obj("performer")?.str("display") ?: lab.name
        val facts = holder + listOfNotNull(
            fact("Vaccine Trade Name", vaccine.tradeName, "string"),
            lot?.let { fact("Vaccine Lot", it, "string") },
            fact("Occurrence Date", isoSeconds(given), "date"),
            fact(performer, lab.location ?: lab.name, "Location"),
        )
        return evidence(VACCINATION, given, "completed", facts, lab, shc) {
            if (lot != null) put("vaccine_lot_id", lot)
            put("vaccine_code", cvx)
        }
    }

    private fun evidence(
        type: String, at: Instant, value: String, facts: List<JsonObject>, lab: LabDef, shc: String?,
        extra: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit,
    ): JsonObject = buildJsonObject {
        put("type", type)
        put("id", newId())
        put("timestamp", isoSeconds(at))
        put("value", value)
        put("source_id", lab.sourceId)
        put("lab_id", lab.id)
        extra()
        if (shc != null) put("smart_health_card", shc)
        putJsonArray("supporting_facts") { facts.forEach { add(it) } }
    }

    /** Negative, Positive or Inconclusive, from a coded or written value or the interpretation. */
    private fun resultOf(obs: JsonObject): String? {
        obs.obj("valueCodeableConcept")?.let { v ->
            v.objects("coding").firstNotNullOfOrNull { c -> c.str("code")?.let { data.resultCodes[it]?.result } }?.let { return it }
            (v.str("text") ?: v.objects("coding").firstNotNullOfOrNull { it.str("display") })?.let(::resultWord)?.let { return it }
        }
        obs.str("valueString")?.let(::resultWord)?.let { return it }
        val interpretations = obs.objects("interpretation") + listOfNotNull(obs.obj("interpretation"))
        return interpretations.flatMap { it.objects("coding") }.firstNotNullOfOrNull { c ->
            when (c.str("code")?.uppercase()) {
                "N", "NEG", "ND" -> "Negative"
                "POS", "DET", "A", "AA", "H" -> "Positive"
                "IND", "EQV" -> "Inconclusive"
                else -> null
            }
        }
    }

    private fun resultWord(s: String): String? = s.lowercase().let {
        when {
            "not detected" in it || "negative" in it || "undetected" in it -> "Negative"
            "inconclusive" in it || "indeterminate" in it || "invalid" in it -> "Inconclusive"
            "detected" in it || "positive" in it -> "Positive"
            else -> null
        }
    }
}

internal fun fact(label: String, value: String, type: String): JsonObject =
    buildJsonObject { put("label", label); put("value", value); put("type", type) }

internal fun JsonObject.fact(label: String): String? =
    objects("supporting_facts").firstOrNull { it.str("label").equals(label, ignoreCase = true) }?.str("value")

internal fun unprocessable(code: String, message: String, description: String) =
    HttpError(422, errorList(code, message, description))

/** What a policy's rule says about some evidence. */
internal class RuleOutcome(val validUntil: Instant, val used: List<JsonObject>)

/** Applies the policy's rule; throws a 422 with the reason when it is not met. */
internal fun applyRule(data: StubData, policy: PolicyDef, evidence: List<JsonObject>, now: Instant = Instant.now()): RuleOutcome {
    val rule = policy.rule
    val names = evidence.mapNotNull { it.fact("Name")?.trim()?.lowercase() }.toSet()
    val births = evidence.mapNotNull { it.fact("Date of Birth")?.trim() }.toSet()
    if (names.size > 1 || births.size > 1) throw unprocessable(
        "2705", "Records of different people", "The evidence names ${names.size} people; a pass is for one person"
    )
    fun validUntil(from: Instant): Instant =
        from.plus(rule.validFor, if (rule.validUnit.startsWith("day", ignoreCase = true)) ChronoUnit.DAYS else ChronoUnit.HOURS)
    fun whenOf(e: JsonObject, label: String) = parseInstant(e.fact(label)) ?: parseInstant(e.str("timestamp")) ?: Instant.EPOCH

    return if (rule.evidence == "vaccination") {
        val shots = evidence.filter { it.str("type") == VACCINATION }
            .filter { rule.acceptedVaccineCodes.isEmpty() || it.str("vaccine_code") in rule.acceptedVaccineCodes }
        if (shots.isEmpty()) throw unprocessable("2703", "No vaccination record", "The evidence holds no accepted COVID-19 vaccination for ${policy.name}")
        val doses = shots.distinctBy { whenOf(it, "Occurrence Date").truncatedTo(ChronoUnit.DAYS) }.sortedBy { whenOf(it, "Occurrence Date") }
        val last = doses.last()
        val lastDate = whenOf(last, "Occurrence Date")
        val vaccine = data.vaccineCodes[last.str("vaccine_code")]
        val required = rule.minDoses.takeIf { it > 0 } ?: vaccine?.seriesDoses ?: 1
        if (doses.size < required) throw unprocessable(
            "2709", "Vaccination not complete", "${doses.size} of $required doses recorded; ${policy.name} needs a complete series"
        )
        if (lastDate.isAfter(now.plusSeconds(300))) throw unprocessable("2709", "Vaccination date in the future", "The last dose is dated ${isoSeconds(lastDate)}")
        val days = Duration.between(lastDate, now).toDays()
        if (days < rule.minDaysSinceLastDose) throw unprocessable(
            "2709", "Not yet fully protected",
            "The last dose was given $days days ago; ${policy.name} counts a vaccination from ${rule.minDaysSinceLastDose} days after the last dose"
        )
        val until = validUntil(if (rule.validFrom == "last_dose") lastDate else now)
        if (!until.isAfter(now)) throw unprocessable("2709", "Vaccination too old", "A pass from this vaccination would have ended on ${isoSeconds(until)}")
        RuleOutcome(until, doses)
    } else {
        val tests = evidence.filter { it.str("type") != VACCINATION }
        if (tests.isEmpty()) throw unprocessable("2703", "No test result", "The evidence holds no COVID-19 test result for ${policy.name}")
        val latest = tests.maxByOrNull { whenOf(it, "Test Date") }!!
        val taken = whenOf(latest, "Test Date")
        val type = latest.str("test_type") ?: latest.fact("Test Type") ?: ""
        if (rule.testTypes.isNotEmpty() && rule.testTypes.none { it.equals(type, ignoreCase = true) }) throw unprocessable(
            "2706", "Test type not accepted", "The most recent test is a $type test; ${policy.name} accepts ${rule.testTypes.joinToString(" or ")}"
        )
        val result = latest.str("value") ?: latest.fact("Result") ?: ""
        if (rule.acceptedResults.none { it.equals(result, ignoreCase = true) }) throw unprocessable(
            "2707", "Test result not accepted",
            "The most recent test (${isoSeconds(taken)}) is ${result.ifEmpty { "without result" }}; ${policy.name} needs ${rule.acceptedResults.joinToString(" or ")}"
        )
        if (taken.isAfter(now.plusSeconds(300))) throw unprocessable("2708", "Test date in the future", "The test is dated ${isoSeconds(taken)}")
        val hours = Duration.between(taken, now).toHours()
        if (rule.maxAgeHours != null && Duration.between(taken, now) > Duration.ofHours(rule.maxAgeHours)) throw unprocessable(
            "2708", "Test too old", "The most recent test was taken $hours hours ago; ${policy.name} accepts tests up to ${rule.maxAgeHours} hours old"
        )
        val until = validUntil(if (rule.validFrom == "test_date") taken else now)
        if (!until.isAfter(now)) throw unprocessable("2708", "Test too old", "A pass from this test would have ended on ${isoSeconds(until)}")
        RuleOutcome(until, listOf(latest))
    }
}

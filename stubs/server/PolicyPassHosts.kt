// Replacement servers (stubs/server): the real policy, pass, assembler and data services page
// (chdscollector) servers cannot be had here. This file answers for their hosts from the request
// and data.json: invitation codes, labs of a code, the page listing a code's policies, evidence,
// consent to debugging, policy checks and passes.
package org.dalnevio.commonpass.stubs.server

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class PolicyPassHosts(private val server: StubServer) {
    private val data get() = server.data
    private val assembler = Assembler(server)
    private val passes = ConcurrentHashMap<String, JsonObject>()
    private val consents = CopyOnWriteArrayList<JsonObject>()

    private fun requireKey(call: Call, expected: String) {
        val given = call.header("X-Api-Key")
        if (given != expected) throw HttpError(403, errorMessage("2403", "Forbidden",
            if (given == null) "The X-Api-Key header is missing" else "The API key is not valid for this service"))
    }

    private fun knownCode(code: String?): InvitationCode = data.invitationCode(code)
        ?: throw HttpError(404, errorList("2001", "Invitation code not found", "'${code ?: ""}' is not a known invitation code"))

    // ---------------------------------------------------------------- policy host
    fun policy(call: Call, seg: List<String>): Boolean {
        when {
            seg == listOf("hello") -> {
                call.requireMethod("GET", "HEAD")
                call.send(200, "application/json; charset=utf-8",
                    buildJsonObject { put("status", "ok"); put("server_time", isoSeconds(Instant.now())) }.toString().toByteArray(),
                    mapOf("client-codename" to data.settings.clientCodenames.joinToString(",")))
            }
            seg.size == 2 && seg[0] == "invitation-codes" -> {
                call.requireMethod("GET")
                requireKey(call, data.apiKeys.policy)
                val code = knownCode(seg[1])
                call.json(200, buildJsonObject {
                    put("code", code.code); put("valid", true); put("description", code.description)
                    putJsonArray("policy_ids") { code.policies.forEach { add(JsonPrimitive(it)) } }
                })
            }
            seg == listOf("v2", "labs") -> {
                call.requireMethod("GET")
                requireKey(call, data.apiKeys.assembler)
                val code = knownCode(call.header("X-Invitation-Code"))
                call.json(200, buildJsonObject {
                    putJsonArray("labs") { code.labs.mapNotNull(data::lab).forEach { add(labJson(it)) } }
                })
            }
            else -> return false
        }
        return true
    }

    private fun labJson(lab: LabDef): JsonObject = buildJsonObject {
        put("id", lab.id)
        put("name", lab.name)
        lab.location?.let { put("location", it) }
        lab.phone?.let { put("phone", it) }
        put("source_id", lab.sourceId)
        putJsonArray("loinc_codes") { lab.loincCodes.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("datasources") {
            lab.datasources.forEach { d ->
                add(buildJsonObject { put("uuid", d.uuid); put("type", d.type); put("record_type", d.recordType) })
            }
        }
    }

    // ---------------------------------------------------------------- data services page
    /** The policy as the page hands it to the app: policy_id and intent (with its template). */
    private fun policyJson(policy: PolicyDef, code: InvitationCode): JsonObject = buildJsonObject {
        put("policy_id", policy.id)
        putJsonObject("intent") {
            put("name", policy.name)
            put("description", policy.description)
            putJsonObject("intent_template") {
                put("id", policy.intentTemplateId)
                put("type", policy.intentType)
                put("invitation_code", code.code)
                put("expecting_vaccination_record", policy.expectingVaccination)
            }
        }
    }

    fun chdscollector(call: Call, seg: List<String>): Boolean {
        if (seg != listOf("v2")) return false
        call.requireMethod("GET")
        val code = data.invitationCode(call.param("invitation_code"))
        if (code == null) {
            // Unknown code: the page reports an error through the bridge (EvidenceResultData).
            val error = buildJsonObject {
                put("forVax", false)
                put("error_message", "Invitation code not recognised")
                put("error_description", "'${call.param("invitation_code") ?: ""}' is not a known invitation code.")
                put("errorCode", "2001")
            }
            call.html(404, page("Invitation code not recognised", "<p>${htmlEscape(error.str("error_description")!!)}</p>",
                """<script id="error" type="application/json">${scriptJson(error.toString())}</script>
<script>
  var error = document.getElementById('error').textContent;
  if (window.WebViewListener) { WebViewListener.onError(error); }
</script>"""))
            return true
        }
        val policies = code.policies.mapNotNull(data::policy).map { it to policyJson(it, code) }
        val items = policies.mapIndexed { i, (p, _) ->
            """<li><button class="policy" data-index="$i" id="policy-$i">${htmlEscape(p.name)}</button><p>${htmlEscape(p.description)}</p></li>"""
        }.joinToString("\n")
        val list = buildJsonArray { policies.forEach { add(it.second) } }
        call.html(200, page("Choose what to prove",
            """<p>Invitation code <b>${htmlEscape(code.code)}</b>${if (code.description.isNotEmpty()) ": " + htmlEscape(code.description) else ""}</p>
<ul id="policy-list">
$items
</ul>""",
            """<script id="policies" type="application/json">${scriptJson(list.toString())}</script>
<script>
  var policies = JSON.parse(document.getElementById('policies').textContent);
  function choose(i) { if (window.WebViewListener) { WebViewListener.onPolicy(JSON.stringify(policies[i])); } }
  Array.prototype.forEach.call(document.querySelectorAll('button.policy'), function (b) {
    b.addEventListener('click', function () { choose(parseInt(b.getAttribute('data-index'), 10)); });
  });
</script>"""))
        return true
    }

    private fun scriptJson(json: String) = json.replace("</", "<\\/")

    private fun page(title: String, body: String, script: String) = """<!DOCTYPE html>
<html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
<title>${htmlEscape(title)}</title>
<style>body{font-family:sans-serif;margin:16px}ul{list-style:none;padding:0}li{margin:12px 0}
button{width:100%;padding:14px;font-size:16px;border-radius:8px;border:1px solid #2a6;background:#fff}</style>
</head><body>
<h1>${htmlEscape(title)}</h1>
$body
$script
</body></html>
"""

    // ---------------------------------------------------------------- assemblers host
    fun assemblers(call: Call, seg: List<String>): Boolean {
        when (seg) {
            listOf("v2", "evidence-requests") -> {
                call.requireMethod("POST")
                requireKey(call, data.apiKeys.assembler)
                call.json(200, evidenceList(assembler.fromHealthRecords(call.jsonObjectBody())))
            }
            listOf("v2", "vc", "evidence-requests") -> {
                call.requireMethod("POST")
                requireKey(call, data.apiKeys.assembler)
                call.json(200, evidenceList(assembler.fromQr(call.jsonObjectBody())))
            }
            listOf("consent-to-debugging") -> {
                call.requireMethod("POST", "GET")
                requireKey(call, data.apiKeys.assembler)
                if (call.method == "GET") {
                    call.json(200, buildJsonObject { putJsonArray("received") { consents.forEach { add(it) } } })
                    return true
                }
                // The app sends a JSON text; a client may also wrap it as one JSON string.
                val raw = runCatching { StubData.json.parseToJsonElement(call.body) }.getOrNull()
                val content = (raw as? JsonPrimitive)?.takeIf { it.isString }?.content ?: call.body
                if (content.isBlank()) throw HttpError(400, errorList("2400", "Bad request", "Nothing to store"))
                val id = newId()
                consents += buildJsonObject {
                    put("id", id)
                    put("received_at", isoSeconds(Instant.now()))
                    put("content", runCatching { StubData.json.parseToJsonElement(content) }.getOrElse { JsonPrimitive(content) })
                }
                call.text(200, "Consent to debugging recorded as $id (${content.length} characters)")
            }
            else -> return false
        }
        return true
    }

    private fun evidenceList(evidence: List<JsonObject>) = buildJsonObject {
        put("id", newId())
        putJsonArray("evidence") { evidence.forEach { add(it) } }
    }

    // ---------------------------------------------------------------- pass host
    fun pass(call: Call, seg: List<String>): Boolean {
        when {
            seg == listOf("v2", "pass-requests", "preflight") -> {
                call.requireMethod("POST")
                requireKey(call, data.apiKeys.policy)
                val (policy, request, outcome) = check(call.jsonObjectBody())
                call.json(200, buildJsonObject {
                    put("satisfied", true)
                    put("policy_id", policy.id)
                    put("invitation_code", request.str("invitation_code"))
                    put("valid_until", passValidUntil(outcome.validUntil))
                    putJsonArray("evidence_ids") { outcome.used.forEach { add(JsonPrimitive(it.str("id"))) } }
                })
            }
            seg == listOf("v2", "pass-requests") -> {
                call.requireMethod("POST")
                requireKey(call, data.apiKeys.policy)
                val (policy, request, outcome) = check(call.jsonObjectBody())
                call.json(201, issuePass(policy, request, outcome))
            }
            seg.size == 2 && seg[0] == "verifications" -> {
                call.requireMethod("GET")
                val pass = passes[seg[1]]
                if (pass == null || call.param("s") != server.tokens.tag(seg[1])) throw HttpError(404,
                    errorList("2002", "Pass not found", "No pass ${seg[1]} was issued with this link"))
                val until = parseInstant(pass.str("valid_until"))
                call.json(200, buildJsonObject {
                    put("id", pass.str("id")); put("policy_id", pass.str("policy_id")); put("description", pass.str("description"))
                    put("issued_on", pass.str("issued_on")); put("valid_until", pass.str("valid_until"))
                    put("status", if (until != null && until.isAfter(Instant.now())) "valid" else "expired")
                })
            }
            else -> return false
        }
        return true
    }

    /** Validates a PreflightPassRequest and applies the policy's rule to its evidence. */
    private fun check(request: JsonObject): Triple<PolicyDef, JsonObject, RuleOutcome> {
        val policy = data.policy(request.str("policy_id")) ?: throw unprocessable(
            "2711", "Policy not found", "'${request.str("policy_id") ?: ""}' is not a known policy"
        )
        val code = data.invitationCode(request.str("invitation_code")) ?: throw unprocessable(
            "2001", "Invitation code not found", "'${request.str("invitation_code") ?: ""}' is not a known invitation code"
        )
        if (policy.id !in code.policies) throw unprocessable(
            "2711", "Policy not offered", "Invitation code ${code.code} does not offer ${policy.name}"
        )
        val intent = request.obj("intent") ?: throw HttpError(400, errorList("2400", "Bad request", "intent is missing"))
        if (intent.str("id") != null && intent.str("id") != policy.intentTemplateId) throw unprocessable(
            "2711", "Intent does not match", "Intent template ${intent.str("id")} is not the template of ${policy.name}"
        )
        val evidence = request.objects("evidence")
        assembler.checkIssued(evidence)
        return Triple(policy, request, applyRule(data, policy, evidence))
    }

    private fun issuePass(policy: PolicyDef, request: JsonObject, outcome: RuleOutcome): JsonObject {
        val id = newId()
        val holder = outcome.used.first()
        val who = "${holder.fact("Name")?.trim()?.lowercase() ?: ""}|${holder.fact("Date of Birth") ?: ""}"
        val pass = buildJsonObject {
            put("id", id)
            put("description", policy.description)
            put("pass_request_id", newId())
            put("pass_request", request)
            put("policy_short_code", policy.shortCode)
            put("user_token", b64url(sha256(who.toByteArray())).take(22))
            put("issued_on", passIssued(Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)))
            put("valid_until", passValidUntil(outcome.validUntil))
            put("valid_until_chrono_unit", if (policy.rule.validUnit.startsWith("day", ignoreCase = true)) "days" else "hours")
            put("policy_id", policy.id)
            put("qr_payload", "https://${data.hosts.pass}/verifications/$id?s=${server.tokens.tag(id)}")
            put("is_test", policy.isTest)
        }
        passes[id] = pass
        return pass
    }
}

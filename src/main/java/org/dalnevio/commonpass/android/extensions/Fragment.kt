/*
 * Opens fixed web pages, all built from one base address: terms, privacy, consent summary, FAQ and
 * no-QR help. Every show function passes its page's address to launchBrowser.
 */
package org.dalnevio.commonpass.android.extensions

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

private const val BASE = "https://healthapp.example"
private const val TERMS_URL = "$BASE/terms"
private const val PRIVACY_URL = "$BASE/privacy"
private const val FAQ = "$BASE/faqs"
private const val CONSENT_URL = "$BASE/consent-summary"
private const val NO_QR = "$BASE/no-qr"

fun Fragment.showTermsOfUse() {
    launchBrowser(TERMS_URL)
}

fun Fragment.showPrivacyPolicy() {
    launchBrowser(PRIVACY_URL)
}

fun Fragment.showConsentSummary() {
    launchBrowser(CONSENT_URL)
}

fun Fragment.showFaq() {
    launchBrowser(FAQ)
}

fun Fragment.showNoQr() {
    launchBrowser(NO_QR)
}

/**
 * startActivity throws ActivityNotFoundException when no app handles the link, and it needs the
 * fragment to be attached.
 */
fun Fragment.launchBrowser(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

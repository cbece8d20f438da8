/*
 * Builds every web page address from websiteURL plus a fixed path. The addresses are computed
 * getters, so changing websiteURL at run time moves all of them; for example, termsConditionsURL
 * is websiteURL + "terms".
 */
package com.cyvidor.android

/**
 * Build flags and the company's web pages the app links to. The pages are settings: each one lies
 * under [websiteURL], which points at this machine here (no run opens them).
 */
object Constants {
    // Journalist builds offer email login only and send guests straight to slot choice.
    var journalist = false

    /**
     * Must end with a slash, since each path is appended without one.
     */
    var websiteURL = "http://localhost/"
    val embeddedTermsURL get() = websiteURL + "embedded/terms"
    val embeddedPrivacyURL get() = websiteURL + "embedded/privacy"
    val termsConditionsURL get() = websiteURL + "terms"
    val referralTermsConditionsURL get() = websiteURL + "referral-terms"
    val helpAndSupportURL get() = websiteURL + "support"
    val realignEarTipsURL get() = websiteURL + "support/ear-tips"
    val unableToConnectURL get() = websiteURL + "support/connecting"
    val facebookURL get() = websiteURL + "social/facebook"
    val twitterURL get() = websiteURL + "social/twitter"
    val instagramURL get() = websiteURL + "social/instagram"
}

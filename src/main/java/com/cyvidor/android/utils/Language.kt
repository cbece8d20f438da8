package com.cyvidor.android.utils

/**
 * A voice-prompt language of the headset. name and nameNative are string resource ids; code is
 * the two-letter code the headset and the server use.
 */
data class Language(val code: String, val name: Int, val nameNative: Int)

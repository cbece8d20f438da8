/*
 * Decodes the server's integer result for each side; fromRaw gives null for any code other than 0,
 * 1 or 2.
 */
package com.cyvidor.android.types

/**
 * Per-side result of the server's frequency response analysis.
 */
enum class MatlabStatus(val rawValue: Int) {
    Success(0),
    OffHead(1),
    Failed(2);

    companion object {
        fun fromRaw(raw: Int): MatlabStatus? = values().firstOrNull { it.rawValue == raw }
    }
}

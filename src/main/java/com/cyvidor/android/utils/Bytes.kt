package com.cyvidor.android.utils

/**
 * 1 for true and 0 for false, the boolean byte the headset expects.
 */
fun Boolean.toByte(): Byte = if (this) 1 else 0

/**
 * Reads the byte as unsigned, so 0xFF gives 255 rather than -1.
 */
fun Byte.toPositiveInt(): Int = toInt() and 0xFF

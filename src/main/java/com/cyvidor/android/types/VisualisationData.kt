/*
 * Colour and per-ear values as doubles; the empty companion lets extension functions be declared
 * on the type itself.
 */
package com.cyvidor.android.types

/**
 * A hearing profile's picture: its colour value and 12 values per ear.
 */
data class VisualisationData(val colour: Double, val leftData: List<Double>, val rightData: List<Double>) {
    companion object
}

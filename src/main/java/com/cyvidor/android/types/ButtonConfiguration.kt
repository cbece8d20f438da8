/*
 * Records the function given to single, double and long presses on each side, and checks whether
 * any press uses a given function.
 */
package com.cyvidor.android.types

data class ButtonConfiguration(
        val leftSingle: ButtonFunction,
        val rightSingle: ButtonFunction,
        val leftDouble: ButtonFunction?,
        val rightDouble: ButtonFunction?,
        val leftLong: ButtonFunction? = ButtonFunction.None,
        val rightLong: ButtonFunction?) {
    /**
     * Null double or long slots never equal the non-null fn, so unset presses count as no match.
     */
    fun hasFunction(fn: ButtonFunction): Boolean {
        return leftSingle == fn || rightSingle == fn || leftDouble == fn || rightDouble == fn || leftLong == fn || rightLong == fn
    }
}

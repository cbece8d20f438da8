/*
 * Holds the two noise-control flags, noise cancelling and passthrough, as independent booleans.
 */
package com.cyvidor.android.types

data class ANCState(val ancEnabled: Boolean, val passthroughEnabled: Boolean)

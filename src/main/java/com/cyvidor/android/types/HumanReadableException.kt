package com.cyvidor.android.types

/**
 * Its message is a string resource id written as text, for the screen to look up.
 */
class HumanReadableException(stringResource: Int) : Exception(stringResource.toString())

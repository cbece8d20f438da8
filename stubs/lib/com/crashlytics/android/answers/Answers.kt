// Stands in for Crashlytics Answers and CustomEvent: the analytics service is out of reach, so an event is only logged
package com.crashlytics.android.answers

import android.util.Log

class Answers private constructor() {
    fun logCustom(event: CustomEvent) {
        Log.i("Answers", "custom event ${event.name} ${event.attributes}")
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance() = instance
    }
}

class CustomEvent(val name: String) {
    val attributes = linkedMapOf<String, String>()

    fun putCustomAttribute(key: String, value: String): CustomEvent {
        attributes[key] = value
        return this
    }
}

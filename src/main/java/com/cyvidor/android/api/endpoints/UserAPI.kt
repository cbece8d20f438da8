/*
 * Sends profile edits to the server and defines the gender codes shared with it. Each Gender's raw
 * value indexes parallel lists of server keys and string resources. update builds a request map
 * from its arguments and, on success, caches the returned user in NuraPreferences before calling
 * back.
 */
package com.cyvidor.android.api.endpoints

import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.api.types.APIUser
import java.util.Calendar

object UserAPI {
    /**
     * Raw values differ from declaration order (Other is 3, PreferNotToSay is 2), and every list
     * indexed by raw value follows the raw-value order.
     */
    enum class Gender(val rawValue: Int) {
        Male(0),
        Female(1),
        Other(3),
        PreferNotToSay(2);

        val key
            get() = keys[rawValue]

        val humanReadable
            get() = Gender.humanReadable[rawValue]

        companion object {
            private val map = UserAPI.Gender.values().associateBy(UserAPI.Gender::rawValue)
            // Server keys, indexed by raw value
            private val keys = listOf("male", "female", "unspecified", "other")

            fun fromRawValue(rawValue: Int) = map[rawValue]
            fun getFromKey(key: String) = keys.indexOf(key).takeIf { it != -1 }?.let { fromRawValue(it) }

            // String resources, indexed by raw value
            val humanReadable
                get() = listOf(
                    R.string.gender_male,
                    R.string.gender_female,
                    R.string.gender_prefer_not,
                    R.string.gender_other
                )

            /**
             * Picker display order, with Other before prefer-not; it is not indexed by raw value,
             * so it is not used for lookups.
             */
            val humanReadableOptions
                get() = listOf(
                    R.string.gender_male,
                    R.string.gender_female,
                    R.string.gender_other,
                    R.string.gender_prefer_not
                )

            /**
             * Finds the resource's position in humanReadable, so gender_prefer_not at index 2
             * gives PreferNotToSay; an unknown id gives null.
             */
            fun genderKeyOf(id: Int) = humanReadable.indexOf(id).takeIf { it != -1 }?.let { fromRawValue(it) }
        }
    }

    fun update(
        firstName: String,
        lastName: String,
        dateOfBirth: Calendar?,
        gender: Gender?,
        marketingConsent: Boolean?,
        consents: Map<Int, String>?,
        success: (APIUser) -> Unit,
        failure: (APIException) -> Unit
    ) {
        val params = mutableMapOf<String, Any?>(
            "first_name" to firstName,
            "last_name" to lastName
        )

        // Null optional fields are left out of the request rather than sent as null; dates go as
        // whole epoch seconds, so 1_000_000_123_456 ms becomes 1_000_000_123.
        if (dateOfBirth != null) params.put("date_of_birth", dateOfBirth.timeInMillis / 1000)
        if (gender != null) params.put("gender", gender.key)
        if (marketingConsent != null) params["marketing_consent_provided"] = marketingConsent
        // Each entry becomes an object with id and copy; an empty map still sends an empty list,
        // while null sends nothing.
        consents?.let {
            params["consents"] = it.map { mapOf("id" to it.key, "copy" to it.value) }
        }

        APIManager.request(
            "user/update",
            requiresAuthentication = true,
            responseClass = UpdateUserResponse::class.java,
            arguments = params,
            success = { rsp ->
                NuraPreferences.userData = rsp.user
                success(rsp.user)
            },
            failure = failure
        )
    }

    data class UpdateUserResponse(val user: APIUser)
}

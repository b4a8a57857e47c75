// Stand-in for Firebase Authentication's UserProfileChangeRequest: the profile fields to change (display name only).
package com.google.firebase.auth

class UserProfileChangeRequest private constructor(
    val displayName: String?,
    internal val setsDisplayName: Boolean,
) {
    class Builder {
        private var displayName: String? = null
        private var setsDisplayName = false

        fun setDisplayName(displayName: String?): Builder = apply {
            this.displayName = displayName
            setsDisplayName = true
        }

        fun build() = UserProfileChangeRequest(displayName, setsDisplayName)
    }
}

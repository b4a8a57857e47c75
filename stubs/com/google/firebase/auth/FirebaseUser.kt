// Stand-in for Firebase Authentication's FirebaseUser: one signed-up account, held in memory.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    @Volatile
    var displayName: String? = null
        private set

    /** Applies the request's display name (if it sets one) at once; the task completes successfully. */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        if (request.setsDisplayName) displayName = request.displayName
        return Tasks.forResult(null)
    }
}

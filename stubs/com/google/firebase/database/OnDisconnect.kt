// Stand-in for Firebase Realtime Database's OnDisconnect: writes the server would make when the
// client's connection drops. The in-memory database lives in the app's own process, so that
// connection never drops: the writes are accepted (the task succeeds) and never carried out.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class OnDisconnect internal constructor() {
    fun setValue(value: Any?): Task<Void> = Tasks.forResult(null)

    fun removeValue(): Task<Void> = Tasks.forResult(null)
}

// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree, no server.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    /** The last segment of the path; null at the root. */
    val key: String?
        get() = path.lastOrNull()

    /** A reference below this one; [pathString] may hold several segments ("a/b/c"). */
    fun child(pathString: String) = DatabaseReference(db, path + segments(pathString))

    /** A child with a new unique key; keys sort by creation time. Nothing is written. */
    fun push() = child(PushKeys.next())

    /** Replaces the node with [value] (null or an empty map removes it). */
    fun setValue(value: Any?): Task<Void> = db.store.write(listOf(path to toStored(value)))

    /** Sets each key (a child path, may hold '/') to its value, all in one write. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> =
        db.store.write(update.map { (key, value) -> path + segments(key) to toStored(value) })

    fun removeValue(): Task<Void> = setValue(null)

    /** The current value, as a completed task. */
    fun get(): Task<DataSnapshot> = Tasks.forResult(DataSnapshot(key, db.store.read(path)))

    /** Called now with the current value, then after every write that changes it, until removed. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.store.listen(path, listener, once = false)
        return listener
    }

    /** Called once, with the current value. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.store.listen(path, listener, once = true)

    /** Stops calls to [listener] registered at this path, including ones already posted. */
    fun removeEventListener(listener: ValueEventListener) = db.store.unlisten(path, listener)

    fun onDisconnect() = OnDisconnect()
}

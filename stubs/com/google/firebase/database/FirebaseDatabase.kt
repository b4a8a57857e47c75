// Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree per database URL, no server.
// This file also holds the tree itself (Store) and the mapping of written values to stored ones.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    internal val store = Store()

    /** The root of this database's tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        /** The database at [url]; every caller naming the same URL (trailing '/' aside) shares one tree. */
        @JvmStatic
        @Synchronized
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase() }

        /** For tests only: empties every database and drops all listeners, delivered or pending. */
        @JvmStatic
        @Synchronized
        fun resetForTests() = instances.values.forEach { it.store.reset() }
    }
}

/**
 * The data of one database. A node is null (absent), a leaf (String, Long, Double, Boolean) or an
 * unmodifiable sorted map of child key to node. Nodes are never changed once built: a write builds
 * new nodes along its path and shares the rest, so a snapshot holding a node is a fixed copy.
 */
internal class Store {
    private class Registration(val path: List<String>, val listener: ValueEventListener, val once: Boolean) {
        @Volatile var active = true
    }

    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()

    @Synchronized
    fun read(path: List<String>): Any? = nodeAt(root, path)

    /**
     * One write: every (path, stored value) pair is applied, then each listener whose value changed
     * is called once, with the new value. A null value removes the node.
     */
    @Synchronized
    fun write(changes: List<Pair<List<String>, Any?>>): Task<Void> {
        val before = root
        root = changes.fold(before) { node, (path, value) -> put(node, path, value) }
        for (r in registrations.toList()) {
            val now = nodeAt(root, r.path)
            if (nodeAt(before, r.path) != now) deliver(r, now)
        }
        return Tasks.forResult(null)
    }

    @Synchronized
    fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        val r = Registration(path, listener, once)
        registrations += r
        deliver(r, nodeAt(root, path))
    }

    @Synchronized
    fun unlisten(path: List<String>, listener: ValueEventListener) {
        val gone = registrations.filter { it.path == path && it.listener === listener }
        gone.forEach { it.active = false }
        registrations.removeAll(gone)
    }

    @Synchronized
    fun reset() {
        registrations.forEach { it.active = false }
        registrations.clear()
        root = null
    }

    /** Calls the listener on the main looper, as on a phone, unless it was removed in the meantime. */
    private fun deliver(r: Registration, node: Any?) {
        val snapshot = DataSnapshot(r.path.lastOrNull(), node)
        Handler(Looper.getMainLooper()).post {
            if (!r.active) return@post
            if (r.once) {
                synchronized(this) { registrations.remove(r) }
                r.active = false
            }
            r.listener.onDataChange(snapshot)
        }
    }

    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val children = TreeMap<String, Any>(KEY_ORDER)
        (node as? Map<String, Any>)?.let(children::putAll)
        when (val child = put(children[path[0]], path.subList(1, path.size), value)) {
            null -> children.remove(path[0])
            else -> children[path[0]] = child
        }
        return if (children.isEmpty()) null else Collections.unmodifiableSortedMap(children)
    }
}

internal fun nodeAt(node: Any?, path: List<String>): Any? = path.fold(node) { n, key -> (n as? Map<*, *>)?.get(key) }

/** "a/b//c" -> [a, b, c]. */
internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

/** Keys in the database's order: integer-like keys first, by number, then the rest as strings. */
internal val KEY_ORDER = Comparator<String> { a, b ->
    val x = a.toIntOrNull()?.takeIf { it.toString() == a }
    val y = b.toIntOrNull()?.takeIf { it.toString() == b }
    when {
        x != null && y != null -> x.compareTo(y)
        x != null -> -1
        y != null -> 1
        else -> a.compareTo(b)
    }
}

internal val MAPPER: ObjectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

/**
 * A written value as the database stores it: integral numbers as Long, others as Double; Boolean
 * and String as they are; maps as children; lists and arrays as children "0", "1", ...; other
 * objects as their properties (mapped by Jackson). Null and empty maps or lists are absent.
 */
internal fun toStored(value: Any?): Any? = when (value) {
    null, is String, is Boolean -> value
    is Char -> value.toString()
    is Float, is Double -> (value as Number).toDouble().let { d -> if (d % 1.0 == 0.0 && Math.abs(d) < 9.0E15) d.toLong() else d }
    is Number -> value.toLong()
    is Map<*, *> -> value.entries.mapNotNull { (k, v) -> toStored(v)?.let { k.toString() to it } }.let { entries ->
        if (entries.isEmpty()) null else Collections.unmodifiableSortedMap(entries.toMap(TreeMap(KEY_ORDER)))
    }
    is Iterable<*> -> toStored(value.withIndex().associate { (i, v) -> i.toString() to v })
    is Array<*> -> toStored(value.asList())
    else -> try {
        toStored(MAPPER.convertValue(value, Any::class.java))
    } catch (e: IllegalArgumentException) {
        throw DatabaseException("Failed to store a value of type ${value.javaClass.name}: ${e.message}", e)
    }
}

/** A push key: "-" then the creation time and a counter, fixed width, so key order is creation order. */
internal object PushKeys {
    private var lastTime = 0L
    private var counter = 0

    @Synchronized
    fun next(): String {
        val now = System.currentTimeMillis()
        if (now > lastTime) { lastTime = now; counter = 0 } else counter++
        return "-" + lastTime.toString().padStart(13, '0') + counter.toString().padStart(6, '0')
    }
}

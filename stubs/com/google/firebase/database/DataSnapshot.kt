// Stand-in for Firebase Realtime Database's DataSnapshot: a fixed copy of one node of the in-memory tree.
package com.google.firebase.database

class DataSnapshot internal constructor(
    /** The node's key; null for the root. */
    val key: String?,
    /** A stored node (see Store): never changed, so the snapshot keeps the data as it was. */
    private val node: Any?,
) {
    fun exists() = node != null

    /** The node at [path] below this one ('/' separates segments); it may not exist. */
    fun child(path: String): DataSnapshot = segments(path).let { DataSnapshot(it.lastOrNull() ?: key, nodeAt(node, it)) }

    /** The direct children, in key order. */
    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    val childrenCount: Long
        get() = (node as? Map<*, *>)?.size?.toLong() ?: 0L

    /**
     * The value as [valueType]: null when absent. String and Boolean must be stored as such; the
     * number types (primitive or boxed) convert between each other; other classes, such as beans
     * whose properties all have defaults, are filled by property name through Jackson.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(valueType: Class<T>): T? {
        val value = node ?: return null
        fun number() = value as? Number ?: throw mismatch(value, valueType)
        return when (valueType.kotlin.javaObjectType) {
            String::class.javaObjectType -> value as? String ?: throw mismatch(value, valueType)
            Boolean::class.javaObjectType -> value as? Boolean ?: throw mismatch(value, valueType)
            Long::class.javaObjectType -> number().toLong()
            Int::class.javaObjectType -> number().toInt()
            Double::class.javaObjectType -> number().toDouble()
            else -> try {
                MAPPER.convertValue(value, valueType)
            } catch (e: IllegalArgumentException) {
                throw DatabaseException("Failed to convert the value at $key to ${valueType.name}: ${e.message}", e)
            }
        } as T
    }

    private fun mismatch(value: Any, type: Class<*>) =
        DatabaseException("Failed to convert value of type ${value.javaClass.name} to ${type.name}")
}

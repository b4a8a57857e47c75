// Stand-in for Firebase Realtime Database's DatabaseError and DatabaseException. The in-memory tree
// never refuses a read, so no listener is ever cancelled; DatabaseException is what a value that
// cannot be stored or converted throws.
package com.google.firebase.database

class DatabaseError(val code: Int, val message: String, val details: String = "")

class DatabaseException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

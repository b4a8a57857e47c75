// Stand-in for Firebase Authentication's FirebaseAuth: e-mail/password accounts kept in memory, no server.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/** The sign-in service. Accounts live for the process; the current user is whoever signed in last. */
class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = HashMap<String, Account>()

    @get:Synchronized
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    /** Makes the account and signs it in; an e-mail that already has an account fails the task. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val id = email.lowercase()
        if (id in accounts) {
            return Tasks.forException(FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                "The email address is already in use by another account."))
        }
        var uid: String
        do uid = UUID.randomUUID().toString().replace("-", "").take(28)
        while (accounts.values.any { it.user.uid == uid })
        val user = FirebaseUser(uid, id)
        accounts[id] = Account(password, user)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    /** Signs in an existing account; an unknown e-mail or a wrong password fails the task. */
    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
            ?: return Tasks.forException(FirebaseAuthException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted."))
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance

        /** For tests only: forgets every account and signs out (Robolectric runs many tests in one JVM). */
        @JvmStatic
        fun resetForTests() = synchronized(instance) {
            instance.accounts.clear()
            instance.currentUser = null
        }
    }
}

/** The exception a failed sign-in or sign-up task carries; its message says what went wrong. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

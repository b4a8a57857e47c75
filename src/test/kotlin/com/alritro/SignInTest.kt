/*
 * Drives the sign-in screens against the in-memory FirebaseAuth. Each test launches an activity,
 * types into its fields and clicks. It then checks the toast shown, the intent started next and
 * the auth's current user. A screen reached by navigation is launched with the intent the previous
 * screen started, so the tests follow the app's own route from screen to screen.
 */
package com.alritro

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : AppTest() {
    @Test
    fun freshInstallStartsAtLogin() {
        val home = launch(MainActivity::class.java)
        assertEquals(LoginActivity::class.java.name, home.nextStarted()!!.component!!.className)
        assertTrue(home.isFinishing)
    }

    @Test
    fun signUpMakesTheAccountAndOpensHome() {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.txt_signup_toggle)
        val signup = launch(SignupActivity::class.java, login.nextStarted()!!)
        signup.type(R.id.et_username, "Alice")
        signup.type(R.id.et_email, "alice@quiz.example")
        signup.type(R.id.et_password, "secret1")
        signup.type(R.id.et_confirm_password, "secret1")
        signup.click(R.id.btn_signup)

        assertEquals("Alice", auth.currentUser!!.displayName)
        val goHome = signup.nextStarted()!!
        // Home starts a new task in place of the one login and sign-up stand in, so Back on home leaves the app.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, goHome.flags)
        val home = launch(MainActivity::class.java, goHome)
        assertEquals("Alice", home.text(R.id.txt_username))
        assertEquals("100", home.text(R.id.txt_coins))
    }

    @Test
    fun signUpRefusesEmptyFieldsAndMismatchedPasswords() {
        val signup = launch(SignupActivity::class.java)
        signup.type(R.id.et_username, "Alice")
        signup.type(R.id.et_email, "alice@quiz.example")
        signup.type(R.id.et_password, "secret1")
        // The confirm field is still empty here, so this click hits the empty-field check before
        // any password comparison.
        signup.click(R.id.btn_signup)
        assertEquals("Please fill in all fields", toast())

        signup.type(R.id.et_confirm_password, "secret2")
        signup.click(R.id.btn_signup)
        assertEquals("Passwords do not match", toast())
        assertNull(auth.currentUser)
        assertNull(signup.nextStarted())
    }

    @Test
    fun signInAfterLogoutNeedsTheRightPassword() {
        val alice = signUp("Alice")
        launch(MainActivity::class.java)
        val profile = launch(ProfileActivity::class.java)
        profile.click(R.id.btn_logout)
        assertNull(auth.currentUser)
        val login = launch(LoginActivity::class.java, profile.nextStarted()!!)

        login.type(R.id.et_email, alice.email!!)
        login.type(R.id.et_password, "wrong-password")
        login.click(R.id.btn_login)
        // The rest of this text is the message FirebaseAuth gives for a wrong password, and a
        // failed sign-in starts no screen.
        assertTrue(toast()!!.startsWith("Login failed: The password is invalid"))
        assertNull(login.nextStarted())

        // The password field still holds the wrong password. An unknown e-mail fails the account
        // lookup before any password check, so the toast carries the no-user message.
        login.type(R.id.et_email, "nobody@quiz.example")
        login.click(R.id.btn_login)
        assertTrue(toast()!!.contains("no user record"))

        login.type(R.id.et_email, alice.email!!)
        login.type(R.id.et_password, "secret1")
        login.click(R.id.btn_login)
        assertEquals(MainActivity::class.java.name, login.nextStarted()!!.component!!.className)
        // Signing in looks up the account made at sign-up instead of creating one, so the uid
        // matches Alice's.
        assertEquals(alice.uid, auth.currentUser!!.uid)
    }
}

package com.alritro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What the job tests share: fresh stand-ins, accounts made as the sign-up screen makes them, and a player's taps. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val context: Context get() = ApplicationProvider.getApplicationContext()
    protected val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
    protected val db: DatabaseReference get() = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
    protected val prefs: SharedPreferences get() = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)

    @Before
    fun freshServices() {
        FirebaseAuth.resetForTests()
        FirebaseDatabase.resetForTests()
    }

    /** Drains the main looper, where the stand-ins deliver their callbacks. */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Moves the clock on, running what comes due. */
    protected fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** An account with a display name, signed in, as SignupActivity leaves it. */
    protected fun signUp(name: String): FirebaseUser {
        auth.createUserWithEmailAndPassword("${name.lowercase()}@quiz.example", "secret1")
        auth.currentUser!!.updateProfile(UserProfileChangeRequest.Builder().setDisplayName(name).build())
        idle()
        return auth.currentUser!!
    }

    /** Makes [user] the signed-in one again (two players share one process). */
    protected fun signIn(user: FirebaseUser) {
        auth.signInWithEmailAndPassword(user.email!!, "secret1")
        idle()
    }

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(context, type)): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    protected fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

    protected fun toast(): String? = ShadowToast.getTextOfLatestToast()

    protected fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }
}

package com.alritro

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 12 and 13: adding a friend, the friend list, and a challenge from one home screen to another. */
class FriendsTest : AppTest() {
    /** The list row whose name starts with [name], laid out as the screen shows it; null if none. */
    private fun Activity.row(listId: Int, name: String): View? {
        val list = findViewById<RecyclerView>(listId)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map(list::getChildAt)
            .firstOrNull { it.findViewById<TextView>(R.id.txt_friend_name).text.startsWith(name) }
    }

    private fun View.button(): Button = findViewById(R.id.btn_challenge)

    private class Friends(val alice: FirebaseUser, val aliceHome: MainActivity, val bob: FirebaseUser, val bobHome: MainActivity)

    /** Alice and Bob, each with a home screen that has run (so both are in users/), friends as AddFriendActivity leaves them. */
    private fun friends(): Friends {
        val alice = signUp("Alice")
        val aliceHome = launch(MainActivity::class.java)
        val bob = signUp("Bob")
        val bobHome = launch(MainActivity::class.java)
        db.updateChildren(mapOf("friends/${alice.uid}/${bob.uid}" to true, "friends/${bob.uid}/${alice.uid}" to true))
        idle()
        return Friends(alice, aliceHome, bob, bobHome)
    }

    /** Bob opens his friend list from home and challenges Alice; returns his friend list and Alice's invitation. */
    private fun Friends.challenge(): Pair<FriendActivity, AlertDialog> {
        bobHome.click(R.id.mode_friend)
        val friendList = launch(FriendActivity::class.java, bobHome.nextStarted()!!)
        friendList.type(R.id.et_search, "zed")
        assertEquals("No friends found matching 'zed'.", friendList.text(R.id.txt_no_friends))
        friendList.type(R.id.et_search, "ALI")
        friendList.row(R.id.rv_friends, "Alice")!!.button().performClick()
        idle()
        val invite = dialog()
        assertEquals("1v1 MCQ Challenge!", invite.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Bob has challenged you to a quiz battle!", invite.findViewById<TextView>(android.R.id.message)!!.text)
        return friendList to invite
    }

    @Test
    fun addFriendFindsUsersByNameOrCodeAndLinksBothWays() {
        val alice = signUp("Alice")
        launch(MainActivity::class.java)
        val code = prefs.getString("player_code_${alice.uid}", "")!!
        val bob = signUp("Bob")
        val home = launch(MainActivity::class.java)
        home.click(R.id.mode_friend)
        val friends = launch(FriendActivity::class.java, home.nextStarted()!!)
        friends.click(R.id.btn_add_friend_icon)
        assertNull(friends.row(R.id.rv_friends, "Alice"))
        val add = launch(AddFriendActivity::class.java, friends.nextStarted()!!)

        add.type(R.id.et_search, "zed")
        assertEquals("No users found matching 'zed'.", add.text(R.id.txt_guide))
        add.type(R.id.et_search, code)
        assertEquals("Alice (#$code)", add.row(R.id.rv_users, "Alice")!!.findViewById<TextView>(R.id.txt_friend_name).text)
        add.type(R.id.et_search, "ALI")
        assertNull(add.row(R.id.rv_users, "Bob"))
        val row = add.row(R.id.rv_users, "Alice")!!
        assertEquals("ADD", row.button().text)
        row.button().performClick()
        idle()

        assertEquals("Alice added to friends!", toast())
        assertEquals(true, db.child("friends/${bob.uid}/${alice.uid}").get().result.getValue(Boolean::class.java))
        assertEquals(true, db.child("friends/${alice.uid}/${bob.uid}").get().result.getValue(Boolean::class.java))
        assertEquals("FRIEND", add.row(R.id.rv_users, "Alice")!!.button().text)
        assertEquals("CHALLENGE", friends.row(R.id.rv_friends, "Alice")!!.button().text)
    }

    @Test
    fun acceptedChallengeReachesTheFriendsHomeAndPutsBothInOneRoom() {
        val players = friends()
        val (friendList, invite) = players.challenge()
        invite.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(db.child("challenges/${players.alice.uid}").get().result.exists())

        // Started intents form one queue for the whole app: tell Alice's from Bob's by the opponent named.
        val started = listOf(players.aliceHome.nextStarted()!!, friendList.nextStarted()!!)
        assertTrue(started.all { it.component!!.className == PlayActivity::class.java.name })
        val aliceGoes = started.single { it.getStringExtra("opponentId") == players.bob.uid }
        val bobGoes = started.single { it.getStringExtra("opponentId") == players.alice.uid }
        assertEquals(aliceGoes.getStringExtra("roomId"), bobGoes.getStringExtra("roomId"))
        assertFalse(aliceGoes.getBooleanExtra("isAiMode", true) || bobGoes.getBooleanExtra("isAiMode", true))
        assertTrue(friendList.isFinishing)
    }

    @Test
    fun declinedChallengeIsToldToTheChallengerAndOfflineFriendsCannotBeChallenged() {
        val players = friends()
        val (friendList, invite) = players.challenge()
        invite.press(DialogInterface.BUTTON_NEGATIVE)

        assertEquals("Challenge declined", toast())
        assertFalse(db.child("challenges/${players.alice.uid}").get().result.exists())
        assertNull(friendList.nextStarted())

        db.child("users/${players.alice.uid}/status").setValue("offline")
        idle()
        val row = friendList.row(R.id.rv_friends, "Alice")!!
        assertEquals("Offline", row.findViewById<TextView>(R.id.txt_friend_status).text)
        assertFalse(row.button().isEnabled)
    }
}

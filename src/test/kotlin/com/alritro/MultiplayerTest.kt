/*
 * Drives two signed-in accounts through the lobby, matchmaking and battle screens inside one
 * Robolectric process, switching the account with signIn just before each launch so that every
 * screen is created for the right player. The helpers chain together: room() creates and joins a
 * lobby, battleIntents() takes the two PlayActivity intents from the app's single queue of started
 * activities, play() launches both and waits out the start delay, and battle() runs all three on
 * the default set. The tests then assert on views, toasts and the db tree that all the activities
 * share, so the order of calls within a test is part of what it checks.
 */
package com.alritro

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Jobs 14, 15 and 17: two players in one process meet in a private room or by matchmaking, then battle.
 * The countdowns and round timers read System.currentTimeMillis(): instrumenting the app's classes puts
 * that on Robolectric's clock, so advance(ms) drives them.
 */
@Config(instrumentedPackages = ["com.alritro"])
class MultiplayerTest : AppTest() {
    /**
     * lazy, so signUp runs the first time a test touches the account;
     * roomCodeOfWrongLengthOrUnknownIsRefused uses only bob and never signs alice up.
     */
    private val alice by lazy { signUp("Alice") }
    private val bob by lazy { signUp("Bob") }

    /**
     * Reads the title from appcompat's alertTitle view; the !! throws if the dialog has no title
     * view, which fails the test rather than comparing against null.
     */
    private fun AlertDialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    /** Alice creates a room, Bob joins it by its code: both lobbies and the code. */
    private fun room(): Triple<RoomActivity, RoomActivity, String> {
        // The host is signed in before its RoomActivity launches, and the code is read only after
        // create, because the guest types that code.
        signIn(alice)
        val host = launch(RoomActivity::class.java)
        host.click(R.id.btn_create_room)
        val code = host.text(R.id.txt_lobby_code)
        // Switching to bob before the second launch makes the join come from the other account,
        // while the host's activity stays alive, so both lobbies update from the same db.
        signIn(bob)
        val guest = launch(RoomActivity::class.java)
        guest.type(R.id.et_room_code, code)
        guest.click(R.id.btn_join_room)
        return Triple(host, guest, code)
    }

    /** The two PlayActivity intents just started (one queue for the app), as (Alice's, Bob's): same room, each naming the other. */
    private fun battleIntents(from: Activity): Pair<Intent, Intent> {
        // nextStarted takes intents off one queue for the whole app, so these two calls return
        // both battle intents whichever screen started them; a missing intent fails at the !!.
        val started = listOf(from.nextStarted()!!, from.nextStarted()!!)
        // Both intents must target PlayActivity as online battles, so an isAiMode intent or any
        // other screen fails here.
        assertTrue(started.all { it.component!!.className == PlayActivity::class.java.name && !it.getBooleanExtra("isAiMode", false) })
        assertEquals(1, started.map { it.getStringExtra("roomId") }.distinct().size)
        // Each player's intent names the other as opponentId, so alice's intent is the one naming
        // bob; single throws unless exactly one intent matches each side.
        return started.single { it.getStringExtra("opponentId") == bob.uid } to started.single { it.getStringExtra("opponentId") == alice.uid }
    }

    /** Both players' battle screens, launched with the intents [from] started, with round 1 begun. */
    private fun play(from: Activity): Pair<PlayActivity, PlayActivity> {
        val (aliceGoes, bobGoes) = battleIntents(from)
        // Each battle screen is launched under the account it belongs to, as in room().
        signIn(alice)
        val a = launch(PlayActivity::class.java, aliceGoes)
        signIn(bob)
        val b = launch(PlayActivity::class.java, bobGoes)
        // 2600 ms passes the 2.5 s wait before a round starts, noted in
        // onlineBattleShowsOneRoundToBothAndAdvancesTogether, so both screens come back on round
        // 1.
        advance(2600)
        return a to b
    }

    /** A battle from a room started on the default set. */
    private fun battle(): Pair<PlayActivity, PlayActivity> {
        val host = room().first
        host.click(R.id.btn_start_battle)
        return play(host)
    }

    /**
     * Counts the lives shown as lost by the resource each ImageView's drawable was created from;
     * any child that is not an ImageView makes the cast throw.
     */
    private fun Activity.livesLost(id: Int): Int = findViewById<ViewGroup>(id).let { row ->
        (0 until row.childCount).count { shadowOf((row.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.ic_life_dot_lost }
    }

    /**
     * Selects an option view, then submits: the battle screen needs both clicks for one answer.
     */
    private fun Activity.answer(option: Int) {
        click(option)
        click(R.id.btn_submit_answer)
    }

    /**
     * A question saved under alice's creator_questions before the room exists is the one both
     * screens show after the host presses the positive button of the set dialog.
     */
    @Test
    fun privateRoomStartsBothPlayersOnTheHostsCustomQuestions() {
        db.child("creator_questions/${alice.uid}").push().setValue(mapOf("text" to "Capital of Norway?", "category" to "GEOGRAPHY",
            "optionA" to "Bergen", "optionB" to "Oslo", "optionC" to "Tromso", "optionD" to "Bodo", "correctOption" to "B"))
        val (host, guest, code) = room()
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals("Bob", host.text(R.id.txt_guest_name))
        assertEquals("Alice", guest.text(R.id.txt_host_name))

        host.click(R.id.btn_start_battle)
        val choice = dialog()
        assertEquals("Select Question Set", choice.title())
        choice.press(DialogInterface.BUTTON_POSITIVE)
        // Starting the battle finishes both lobbies, and their PlayActivity intents wait on the
        // shared queue for play(host).
        assertTrue(host.isFinishing && guest.isFinishing)
        val (a, b) = play(host)

        // The battle room id is the lobby code prefixed with room_battle_, so code 123456 gives
        // room_battle_123456.
        assertEquals("room_battle_$code", a.intent.getStringExtra("roomId"))
        for (screen in listOf(a, b)) {
            assertEquals("Capital of Norway?", screen.text(R.id.txt_question_text))
            assertEquals("Oslo", screen.text(R.id.txt_option_b))
        }
    }

    /**
     * A blank code is refused by toast and a five-digit code disables the join button. A
     * well-formed code with no room behind it leaves the setup layout showing and writes nothing
     * under rooms.
     */
    @Test
    fun roomCodeOfWrongLengthOrUnknownIsRefused() {
        signIn(bob)
        val room = launch(RoomActivity::class.java)
        room.click(R.id.btn_join_room)
        assertEquals("Please enter a valid 6-digit room code", toast())
        room.type(R.id.et_room_code, "12345")
        assertFalse(room.findViewById<View>(R.id.btn_join_room).isEnabled)

        room.type(R.id.et_room_code, "123456")
        room.click(R.id.btn_join_room)
        assertEquals("Room code not found!", toast())
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.layout_setup).visibility)
        assertFalse(db.child("rooms").get().result.exists())
    }

    /**
     * First, tapping start twice still yields exactly two battle intents, and assertNull finds no
     * third. Then a fresh room checks that a host's confirmed back ends the guest's lobby and
     * deletes rooms/code.
     */
    @Test
    fun aQuickSecondTapStartsTheRoomOnceAndAHostWhoLeavesTakesTheRoomAlong() {
        val host = room().first
        val start = host.findViewById<View>(R.id.btn_start_battle)
        start.performClick()
        if (start.isEnabled) start.performClick() // a second tap lands only on an enabled button
        // idle lets the work posted by both taps run before the queue is read.
        idle()
        battleIntents(host)
        assertNull(host.nextStarted())

        val (otherHost, guest, code) = room()
        otherHost.click(R.id.btn_back)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Host has left or closed the room.", toast())
        assertTrue(guest.isFinishing)
        assertFalse(db.child("rooms/$code").get().result.exists())
    }

    /**
     * Both searchers see two players online and each other's name. After 7600 ms in all, both have
     * set their flag under battles/roomId/ready and both search screens are finishing.
     */
    @Test
    fun twoSearchingPlayersPairCountDownAndOpenOneRoom() {
        signIn(alice)
        val home = launch(MainActivity::class.java)
        home.click(R.id.btn_play_now)
        val search = home.nextStarted()!!
        val a = launch(MatchmakingActivity::class.java, search)
        signIn(bob)
        // Intent(search) copies the home screen's search intent, so bob's screen starts with the
        // same extras.
        val b = launch(MatchmakingActivity::class.java, Intent(search))

        assertEquals("2", a.text(R.id.txt_players_online))
        assertEquals("2", b.text(R.id.txt_players_online))
        assertEquals("Bob", a.text(R.id.txt_opponent_name))
        assertEquals("Alice", b.text(R.id.txt_opponent_name))
        assertEquals("Battle starting in 5...", b.text(R.id.txt_match_status))
        advance(3000)
        assertEquals("Battle starting in 3...", a.text(R.id.txt_match_status))
        advance(4600)

        val (aliceGoes, _) = battleIntents(a)
        val ready = db.child("battles/${aliceGoes.getStringExtra("roomId")}/ready")
        assertEquals(true, ready.child(alice.uid).get().result.getValue(Boolean::class.java))
        assertEquals(true, ready.child(bob.uid).get().result.getValue(Boolean::class.java))
        assertTrue(a.isFinishing && b.isFinishing)
    }

    /**
     * The two countdowns run out at different times. Exactly two battle intents come out, so
     * returning to a screen that is already ready does not start a second battle.
     */
    @Test
    fun aPlayerWhoStepsAwayDuringTheHandshakeOpensTheBattleOnce() {
        signIn(alice)
        // buildActivity keeps the controller, which the test needs to pause and resume each screen
        // by hand.
        val a = Robolectric.buildActivity(MatchmakingActivity::class.java).setup().also { idle() }
        signIn(bob)
        val b = Robolectric.buildActivity(MatchmakingActivity::class.java).setup().also { idle() }
        b.pause() // Bob steps away, so his countdown waits
        advance(7_600) // Alice's has run out: she is ready, Bob is not
        a.pause().resume() // Alice steps away and back
        b.resume() // Bob is back after the start time, so he is ready at once
        idle()
        battleIntents(a.get())
        assertNull(a.get().nextStarted())
    }

    /**
     * Cancelling removes the player from both matchmaking/players and online_users. A lone
     * searcher is still searching after 8000 ms, longer than the 7600 ms that pairs two players in
     * twoSearchingPlayersPairCountDownAndOpenOneRoom.
     */
    @Test
    fun cancelledSearchLeavesTheQueue() {
        signIn(alice)
        val a = launch(MatchmakingActivity::class.java)
        assertEquals("1", a.text(R.id.txt_players_online))
        a.click(R.id.btn_cancel_search)
        assertEquals("Matchmaking cancelled", toast())
        assertTrue(a.isFinishing)
        assertFalse(db.child("matchmaking/players/${alice.uid}").get().result.exists())
        assertFalse(db.child("online_users/${alice.uid}").get().result.exists())

        signIn(bob)
        launch(MatchmakingActivity::class.java)
        advance(8000)
        assertEquals("searching", db.child("matchmaking/players/${bob.uid}/status").get().result.getValue(String::class.java))
    }

    /**
     * A correct answer is worth 20 points on both screens, and a wrong one costs a life that shows
     * in the other player's opponent row.
     */
    @Test
    fun onlineBattleShowsOneRoundToBothAndAdvancesTogether() {
        val (a, b) = battle()
        val room = a.intent.getStringExtra("roomId")
        // battles/room/questions holds ten children, matching the ROUND 1 / 10 header.
        assertEquals(10L, db.child("battles/$room/questions").get().result.childrenCount)
        for (screen in listOf(a, b)) {
            assertEquals("ROUND 1 / 10", screen.text(R.id.txt_round_status))
            assertEquals("Which of these data structures follows First-In-First-Out (FIFO) principle?", screen.text(R.id.txt_question_text))
        }

        a.answer(R.id.option_a)
        assertTrue(ShadowToast.showedToast("Correct! +20 Points"))
        assertEquals("SCORE: You 20 | Opponent 0", a.text(R.id.txt_score_display))
        assertEquals("🏆 20", a.text(R.id.txt_user_score))
        b.answer(R.id.option_b)
        assertTrue(ShadowToast.showedToast("Incorrect answer!"))
        assertEquals("🏆 20", b.text(R.id.txt_opponent_score))
        assertEquals("🏆 0", a.text(R.id.txt_opponent_score))
        // bob's wrong answer shows as one lost life in alice's opponent row, while bob's view of
        // alice shows none.
        assertEquals(1, a.livesLost(R.id.layout_opponent_lives))
        assertEquals(0, b.livesLost(R.id.layout_opponent_lives))

        // 2600 ms passes the 2.5 s gap between rounds, so both screens reach round 2 together.
        advance(2600)
        for (screen in listOf(a, b)) {
            assertEquals("ROUND 2 / 10", screen.text(R.id.txt_round_status))
            assertEquals("What does DNS stand for?", screen.text(R.id.txt_question_text))
        }

        // Round 2 is answered by both, the larger uid (whose 5 s fallback waits for the other's broadcast) last.
        // Nobody answers round 3: it keeps its index and its 20 s on both screens, and each round is broadcast once.
        val broadcasts = mutableListOf<Long?>()
        // A Firebase value listener reports the current value when it is attached, so the first
        // entry is round 2's index 1, then one entry for each later broadcast; a repeated
        // broadcast would show as a repeated index.
        db.child("battles/$room/questionStart").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { broadcasts += snapshot.child("index").getValue(Long::class.java) }
            override fun onCancelled(error: DatabaseError) {}
        })
        // The uid strings are compared lexically to find the screen that belongs to the smaller
        // uid.
        val (smaller, larger) = if (alice.uid < bob.uid) a to b else b to a
        smaller.answer(R.id.option_a)
        larger.answer(R.id.option_a)
        advance(2600 + 19_000) // round 3 began 2.5 s after its broadcast, about 16.5 s ago
        for (screen in listOf(a, b)) {
            assertEquals("ROUND 3 / 10", screen.text(R.id.txt_round_status))
            // With about 3.5 s of the 20 left, the timer shows 4, so partial seconds are shown
            // rounded up.
            assertEquals("4", screen.text(R.id.txt_timer_seconds))
        }
        advance(7_000) // its timer ran out at 20 s, and the round after was broadcast 2.5 s later
        // Indices are zero-based, so 1, 2 and 3 are rounds 2, 3 and 4, each broadcast once.
        assertEquals(listOf(1L, 2L, 3L), broadcasts)
        assertEquals("ROUND 4 / 10", b.text(R.id.txt_round_status))

        // Round 4 is answered the other way round, the larger uid first. Its advance, posted for round 4, runs after
        // round 5's broadcast has reached it: round 5 still keeps its index on both screens for 15 s with nobody answering.
        larger.answer(R.id.option_a)
        smaller.answer(R.id.option_a)
        advance(2600 + 2500 + 15_300) // round 5 began 2.5 s after its broadcast, over 15 s ago
        for (screen in listOf(a, b)) {
            assertEquals("ROUND 5 / 10", screen.text(R.id.txt_round_status))
            assertEquals("5", screen.text(R.id.txt_timer_seconds))
        }
        // Index 4, round 5, appears once, even though round 4's advance runs after its broadcast.
        assertEquals(listOf(1L, 2L, 3L, 4L), broadcasts)
    }

    /**
     * The screen is launched straight into a battle with no questions stored, as the larger uid.
     * It ignores the answer and every power-up tap, and the counts read 3, 3, 2 and 2. After the
     * opponent's entry appears and is removed, it plays solo: round 1 runs and an answer moves it
     * to round 2.
     */
    @Test
    fun beforeTheQuestionsArriveTapsSpendNothingAndAnOpponentWhoDropsLeavesASoloMatchThatRuns() {
        val (smaller, larger) = listOf(alice, bob).sortedBy { it.uid }
        signIn(larger)
        val play = launch(PlayActivity::class.java, Intent(context, PlayActivity::class.java)
            .putExtra("opponentId", smaller.uid).putExtra("roomId", "room_battle_123456"))
        play.answer(R.id.option_a)
        val powerUps = listOf(R.id.btn_powerup_50_50, R.id.btn_powerup_hint, R.id.btn_powerup_skip, R.id.btn_powerup_extra_time)
        powerUps.forEach { play.click(it) }
        assertEquals(listOf("3", "3", "2", "2"), listOf(R.id.txt_powerup_50_50_count, R.id.txt_powerup_hint_count,
            R.id.txt_powerup_skip_count, R.id.txt_powerup_extra_time_count).map { play.text(it) })

        // The phone that seeds joins the room, then drops before it has written the questions.
        val other = db.child("battles/room_battle_123456/players/${smaller.uid}")
        // The entry is written with a joined player's fields and removed only after idle has
        // delivered it, so the screen first sees the opponent join and then leave.
        other.setValue(mapOf("name" to smaller.displayName, "score" to 0, "lives" to 3))
        idle()
        other.removeValue()
        // 10 s is the wait that the disconnect toast in
        // backAsksBeforeQuittingAndThePlayerLeftBehindGoesOnSolo announces; after it, round 1 is
        // running solo.
        advance(10_000)
        assertEquals("ROUND 1 / 10", play.text(R.id.txt_round_status))
        advance(5_500)
        assertEquals("15", play.text(R.id.txt_timer_seconds))
        play.answer(R.id.option_a)
        advance(2_600)
        assertEquals("ROUND 2 / 10", play.text(R.id.txt_round_status))
    }

    /**
     * The Exit Battle dialog's negative button keeps the player in, and its positive button
     * finishes the screen and starts ResultActivity with win false. The player left behind sees
     * the waiting toast at once and again at 9 s, then the solo notice at 10 s, after which
     * answers still score and rounds still advance.
     */
    @Test
    fun backAsksBeforeQuittingAndThePlayerLeftBehindGoesOnSolo() {
        val (a, b) = battle()
        b.click(R.id.btn_back)
        assertEquals("Exit Battle", dialog().title())
        dialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(b.isFinishing)

        b.click(R.id.btn_back)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(b.isFinishing)
        val result = b.nextStarted()!!
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertFalse(result.getBooleanExtra("win", true))

        assertEquals("Opponent disconnected. Waiting 10s...", toast())
        advance(9000)
        assertEquals("Opponent disconnected. Waiting 10s...", toast())
        advance(1000)
        assertEquals("Opponent left the match! Continuing in solo mode.", toast())
        a.answer(R.id.option_a)
        assertEquals("SCORE: You 20 | Opponent 0", a.text(R.id.txt_score_display))
        advance(2600)
        assertEquals("ROUND 2 / 10", a.text(R.id.txt_round_status))
    }
}

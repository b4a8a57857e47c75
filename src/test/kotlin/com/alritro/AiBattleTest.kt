package com.alritro

import android.content.DialogInterface
import android.view.View
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast.showedToast

/**
 * PlayActivity times its rounds with System.currentTimeMillis; Robolectric makes that follow its
 * looper clock only in instrumented classes, so the app's package is instrumented here.
 */
@Config(instrumentedPackages = ["com.alritro"])
class AiBattleTest : AppTest() {
    /** The AI battle as the home screen's AI button starts it. */
    private fun startAiBattle(): PlayActivity {
        val home = launch(MainActivity::class.java)
        home.click(R.id.mode_ai)
        return launch(PlayActivity::class.java, home.nextStarted()!!)
    }

    /** A question as another phone's creator would have put it into public_questions. */
    private fun seedQuestion(q: String, correct: String) = db.child("public_questions").push().setValue(
        mapOf("q" to q, "a" to "$q-A", "b" to "$q-B", "c" to "$q-C", "d" to "$q-D", "correct" to correct, "category" to "Seeded")
    )

    /** The score line's two scores, checked against the badges under each player. */
    private fun PlayActivity.scores(): Pair<Int, Int> {
        val (mine, robo) = Regex("You (\\d+) \\| Opponent (\\d+)").find(text(R.id.txt_score_display))!!.destructured
        assertEquals("🏆 $mine", text(R.id.txt_user_score))
        assertEquals("🏆 $robo", text(R.id.txt_opponent_score))
        return mine.toInt() to robo.toInt()
    }

    @Test
    fun aiBattleOnEmptyDatabasePlaysTheBuiltInQuestions() {
        signUp("Alice")
        val play = startAiBattle()
        assertEquals("RoboBrain", play.text(R.id.txt_opponent_name))
        assertEquals("Algorithms", play.text(R.id.txt_category))
        assertEquals("Which of these data structures follows First-In-First-Out (FIFO) principle?", play.text(R.id.txt_question_text))
        assertEquals("Queue", play.text(R.id.txt_option_a))

        play.click(R.id.option_a)
        play.click(R.id.btn_submit_answer)
        assertTrue(showedToast("Correct! +20 Points"))
        assertEquals(20 to 0, play.scores())

        advance(8_000) // RoboBrain answers 3-8 s into the round
        assertEquals(20, play.scores().first)
        advance(2_500)
        assertEquals("ROUND 2 / 10", play.text(R.id.txt_round_status))
        assertEquals("What does DNS stand for?", play.text(R.id.txt_question_text))

        advance(8_000) // RoboBrain has answered round 2, so the submit queues round 3
        play.click(R.id.option_b)
        play.click(R.id.btn_submit_answer)
        assertTrue(showedToast("Incorrect answer!"))

        // Leaving ends the match once: the queued round neither starts nor ends it again.
        play.click(R.id.btn_back)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(ResultActivity::class.java.name, play.nextStarted()!!.component!!.className)
        advance(2_500)
        assertNull(play.nextStarted())
    }

    @Test
    fun powerUpsSpendTheirChargesAndTheLastQuestionEndsTheGame() {
        val alice = signUp("Alice")
        seedQuestion("First", "C")
        seedQuestion("Second", "C")
        val play = startAiBattle()
        assertEquals("Seeded", play.text(R.id.txt_category))

        play.click(R.id.btn_powerup_50_50)
        assertEquals(View.VISIBLE, play.findViewById<View>(R.id.option_c).visibility)
        assertEquals(2, listOf(R.id.option_a, R.id.option_b, R.id.option_d).count { play.findViewById<View>(it).visibility == View.INVISIBLE })
        assertEquals("2", play.text(R.id.txt_powerup_50_50_count))

        advance(5_500) // mid-second: the 250 ms countdown ticks drift a little on Robolectric's clock
        assertEquals("15", play.text(R.id.txt_timer_seconds))
        play.click(R.id.btn_powerup_extra_time)
        assertEquals("25", play.text(R.id.txt_timer_seconds))
        advance(17_000) // 22.5 s: past the plain 20 s, inside the extra 10 s
        assertEquals("8", play.text(R.id.txt_timer_seconds))

        play.click(R.id.btn_powerup_hint)
        play.click(R.id.btn_submit_answer)
        assertTrue(showedToast("Correct! +20 Points"))
        assertEquals(20, play.scores().first) // shown at once, though RoboBrain answered first
        advance(8_000 + 2_500)
        assertEquals("ROUND 2 / 10", play.text(R.id.txt_round_status))

        play.click(R.id.btn_powerup_skip)
        advance(8_000 + 2_500)

        val uid = alice.uid
        assertEquals(listOf(2, 2, 1, 1, 4), listOf("powerup_5050_", "powerup_hint_", "powerup_skip_", "powerup_extratime_", "quest_powerups_")
            .map { prefs.getInt(it + uid, -1) })
        val result = play.nextStarted()!!
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertEquals(40, result.getIntExtra("userScore", -1))
        assertEquals(2, result.getIntExtra("playedCount", -1))
        assertEquals("RoboBrain", result.getStringExtra("opponentName"))
        assertTrue(result.getBooleanArrayExtra("myRoundResults")!!.take(2).all { it })
        assertTrue(play.isFinishing)
    }

    @Test
    fun gameEndsWhenLivesRunOutAndTheTimerCostsALife() {
        signUp("Alice")
        listOf("One", "Two", "Three", "Four").forEach { seedQuestion(it, "A") }
        val play = startAiBattle()

        advance(8_000) // RoboBrain has answered round 1
        play.click(R.id.option_b)
        play.click(R.id.btn_submit_answer)
        advance(2_500)
        advance(21_000) // round 2: no answer before the 20 s timer runs out
        assertEquals("0", play.text(R.id.txt_timer_seconds))
        advance(2_500)
        assertEquals("ROUND 3 / 10", play.text(R.id.txt_round_status))
        play.click(R.id.option_d)
        play.click(R.id.btn_submit_answer)
        advance(8_000 + 2_500)

        val result = play.nextStarted()!!
        assertEquals(ResultActivity::class.java.name, result.component!!.className)
        assertEquals(0, play.scores().first)
        assertFalse(result.getBooleanExtra("win", true))
        assertEquals(3, result.getIntExtra("playedCount", -1))
        assertEquals(0, result.getIntExtra("userScore", -1))
        assertArrayEquals(BooleanArray(10), result.getBooleanArrayExtra("myRoundResults"))
    }
}

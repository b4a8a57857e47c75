/*
 * Builds a match's ending extras by hand, launches ResultActivity with them and checks the result
 * text, the per-round icons and the rewards written to prefs and the db. ending() makes the
 * intent, result() launches it and stored() reads back the reward counters. Every test plays
 * against the same fixed opponent, who won the first two rounds.
 */
package com.alritro

import android.content.Intent
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ResultTest : AppTest() {
    /** The result screen as PlayActivity's endGame starts it. */
    private fun result(win: Boolean, draw: Boolean, mine: BooleanArray = BooleanArray(10), played: Int = 10) =
        launch(ResultActivity::class.java, ending(win, draw, mine, played))

    /**
     * userScore is 20 for each true entry in mine, so five true rounds give 100; opponentScore 40
     * matches the opponent's two true rounds.
     */
    private fun ending(win: Boolean, draw: Boolean, mine: BooleanArray = BooleanArray(10), played: Int = 10) =
        Intent(context, ResultActivity::class.java)
            .putExtra("win", win).putExtra("draw", draw)
            .putExtra("userScore", mine.count { it } * 20).putExtra("opponentScore", 40)
            .putExtra("opponentName", "RoboBrain")
            .putExtra("myRoundResults", mine).putExtra("opponentRoundResults", BooleanArray(10) { it < 2 })
            .putExtra("playedCount", played)
            .putExtra("userAvatar", "boy").putExtra("opponentAvatar", "robo").putExtra("opponentTrophies", 1000)

    private fun ResultActivity.icon(id: Int) = findViewById<ImageView>(id)

    /**
     * Each prefs key is a prefix followed by the uid, and -1 marks a key that was never written,
     * which keeps it apart from a stored 0.
     */
    private fun stored(uid: String, vararg keys: String) = keys.map { prefs.getInt(it + uid, -1) }

    @Test
    fun winPaysRewardsAndShowsTheMatch() {
        val alice = signUp("Alice")
        // Five of the six played rounds are true, so 5 / 6 = 83.3 shows as 83%. Rounds 4 to 6 make
        // the streak of 3, and round 7, beyond playedCount, is hidden.
        val rounds = booleanArrayOf(true, true, false, true, true, true, false, false, false, false)
        val screen = result(win = true, draw = false, mine = rounds, played = 6)

        assertEquals("★ YOU WIN! ★", screen.text(R.id.txt_game_result))
        assertEquals("1025 (+25)", screen.text(R.id.txt_results_user_trophy))
        assertEquals("RoboBrain", screen.text(R.id.txt_results_opponent_name))
        assertEquals("1 / 5 WINS", screen.text(R.id.txt_win_chest_progress))
        assertEquals("83%", screen.text(R.id.txt_stat_accuracy)) // 5 of 6 played
        assertEquals("3", screen.text(R.id.txt_stat_streak))
        assertEquals(R.drawable.ic_check, shadowOf(screen.icon(R.id.img_user_r2).drawable).createdFromResId)
        assertEquals(R.drawable.ic_cancel_x, shadowOf(screen.icon(R.id.img_user_r3).drawable).createdFromResId)
        assertEquals(View.INVISIBLE, screen.icon(R.id.img_user_r7).visibility)

        // For a fresh account, a win leaves 1025 trophies, 150 coins and 12 gems, and counts one
        // win, one match and one quest win, also writing the coins to the db.
        assertEquals(listOf(1025, 150, 12, 1, 1, 1), stored(alice.uid, "trophies_", "coins_", "gems_", "wins_", "quest_matches_", "quest_wins_"))
        assertEquals(150L, db.child("users/${alice.uid}/coins").get().result.getValue(Long::class.java))

        screen.click(R.id.btn_share_generic_1)
        assertEquals(Intent.ACTION_CHOOSER, screen.nextStarted()!!.action)
        screen.click(R.id.btn_results_play_again)
        assertEquals(MatchmakingActivity::class.java.name, screen.nextStarted()!!.component!!.className)
    }

    @Test
    fun aRecreatedResultScreenShowsTheMatchWithoutPayingAgain() {
        val alice = signUp("Alice")
        // recreate destroys the activity and rebuilds it with the same intent, and the counters
        // still match a single payment.
        val screen = Robolectric.buildActivity(ResultActivity::class.java, ending(win = true, draw = false)).setup().recreate().get()
        idle()
        assertEquals("1025 (+25)", screen.text(R.id.txt_results_user_trophy))
        assertEquals("1 / 5 WINS", screen.text(R.id.txt_win_chest_progress))
        assertEquals(listOf(1025, 150, 12, 1, 1, 1), stored(alice.uid, "trophies_", "coins_", "gems_", "wins_", "quest_matches_", "quest_wins_"))
    }

    /**
     * From 10 trophies a loss ends at 0, not below. The draw that follows adds 10 coins and a
     * match but no trophies and no win.
     */
    @Test
    fun lossNeverTakesTrophiesBelowZeroAndDrawKeepsThem() {
        val alice = signUp("Alice")
        prefs.edit().putInt("trophies_${alice.uid}", 10).commit()
        val lost = result(win = false, draw = false)
        assertEquals("★ YOU LOSE! ★", lost.text(R.id.txt_game_result))
        assertEquals(listOf(0, 100, 10, 0, 1, 0), stored(alice.uid, "trophies_", "coins_", "gems_", "wins_", "quest_matches_", "quest_wins_"))

        val drawn = result(win = false, draw = true)
        assertEquals("★ DRAW! ★", drawn.text(R.id.txt_game_result))
        assertEquals(listOf(0, 110, 10, 0, 2, 0), stored(alice.uid, "trophies_", "coins_", "gems_", "wins_", "quest_matches_", "quest_wins_"))
    }

    @Test
    fun fifthWinOpensTheChest() {
        val alice = signUp("Alice")
        // Four stored wins make this win the fifth: the chest's 100 coins raise the win's 150 to
        // 250, and the win counter starts again at 0.
        prefs.edit().putInt("wins_${alice.uid}", 4).commit()
        val screen = result(win = true, draw = false)
        assertEquals("WIN CHEST OPENED! +100 Coins reward!", toast())
        assertEquals("0 / 5 WINS", screen.text(R.id.txt_win_chest_progress))
        assertEquals(listOf(250, 0), stored(alice.uid, "coins_", "wins_"))
    }
}

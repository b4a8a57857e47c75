/*
 * Shows the end-of-match screen from outcome data passed in the intent, and records the match's
 * rewards for the signed-in user. onCreate first requires a Firebase user, whose uid keys every
 * stored value. It then fills result text, scores, avatars, trophies, the ten-slot round log and
 * match stats in one pass. Balances, chest progress, trophies and quest counters are read from the
 * mcq_battle_prefs preferences and written in one edit, but only on a fresh creation; a Firebase
 * sync is requested after that. The share buttons call shareVictory, which screenshots the content
 * layout into the cache directory and sends it with a text summary through ACTION_SEND.
 */
package com.alritro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class ResultActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Firebase uid of the signed-in user, set in onCreate before any preference is read; every
     * balance, counter and quest key below ends with it, so each account on the device keeps
     * separate values.
     */
    private var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContentView(R.layout.activity_result)

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // Without a signed-in user there is no key for the stored balances, so the screen closes
        // before any view is filled in or any preference is touched.
        if (currentUser == null) {
            finish()
            return
        }
        userId = currentUser.uid

        findViewById<View>(R.id.result_root)?.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Edge-to-edge drawing puts content under the transparent bars; padding the root
                // by the system bar insets keeps it clear of them, and returning the insets
                // unchanged passes them on to child views.
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        // Parameters from Intent
        val win = intent.getBooleanExtra("win", false)
        // draw is only consulted when win is false, so an intent with both set to true is shown
        // and rewarded as a win everywhere below.
        val draw = intent.getBooleanExtra("draw", false)
        val userScore = intent.getIntExtra("userScore", 0)
        val opponentScore = intent.getIntExtra("opponentScore", 0)
        val opponentName = intent.getStringExtra("opponentName") ?: "Opponent"
        val opponentTrophies = intent.getIntExtra("opponentTrophies", 1000)
        // A missing array falls back to ten losses; the round loop and the stats below index it up
        // to playedCount.
        val myRoundResults = intent.getBooleanArrayExtra("myRoundResults") ?: BooleanArray(10) { false }
        val opponentRoundResults = intent.getBooleanArrayExtra("opponentRoundResults") ?: BooleanArray(10) { false }
        val playedCount = intent.getIntExtra("playedCount", 0)

        // Views
        val txtGameResult = findViewById<TextView>(R.id.txt_game_result)
        val txtGameResultDesc = findViewById<TextView>(R.id.txt_game_result_desc)

        val txtResultsScoreUser = findViewById<TextView>(R.id.txt_results_score_user)
        val txtResultsScoreOpponent = findViewById<TextView>(R.id.txt_results_score_opponent)

        val txtResultsUserName = findViewById<TextView>(R.id.txt_results_user_name)
        val txtResultsOpponentName = findViewById<TextView>(R.id.txt_results_opponent_name)

        val userTrophy = findViewById<TextView>(R.id.txt_results_user_trophy)
        val opponentTrophy = findViewById<TextView>(R.id.txt_results_opponent_trophy)

        val btnBackTop = findViewById<View>(R.id.btn_game_over_back_icon)
        btnBackTop?.setOnClickListener { finish() }
        val btnBackBottom = findViewById<View>(R.id.btn_game_over_back)
        btnBackBottom?.setOnClickListener { finish() }

        val btnPlayAgain = findViewById<Button>(R.id.btn_results_play_again)
        // Both buttons open matchmaking and finish this screen, so pressing Back from matchmaking
        // does not return here.
        btnPlayAgain?.setOnClickListener {
            val intentMatch = Intent(this, MatchmakingActivity::class.java)
            startActivity(intentMatch)
            finish()
        }

        val btnNewOpponent = findViewById<Button>(R.id.btn_results_new_opponent)
        btnNewOpponent?.setOnClickListener {
            val intentNew = Intent(this, MatchmakingActivity::class.java)
            startActivity(intentNew)
            finish()
        }

        // 1. Set game result state
        txtGameResult.text = when {
            win -> "★ YOU WIN! ★"
            draw -> "★ DRAW! ★"
            else -> "★ YOU LOSE! ★"
        }
        txtGameResultDesc.text = when {
            win -> "You defeated your opponent!"
            draw -> "It was a close battle!"
            else -> "Better luck next time!"
        }

        // 2. Set scores
        txtResultsScoreUser.text = (userScore / 20).toString()
        txtResultsScoreOpponent.text = (opponentScore / 20).toString()

        // 3. Set Names
        val displayNameStr = currentUser.displayName ?: "QuizMaster"
        txtResultsUserName.text = displayNameStr
        txtResultsOpponentName.text = opponentName

        // 3.5 Set Custom Character Portraits
        val userAvatarName = intent.getStringExtra("userAvatar") ?: "boy"
        val opponentAvatarName = intent.getStringExtra("opponentAvatar") ?: "girl"
        
        val imgWinnerAvatar = findViewById<ImageView>(R.id.img_winner_avatar)
        val imgLoserAvatar = findViewById<ImageView>(R.id.img_loser_avatar)
        val imgMiniOpponentAvatar = findViewById<ImageView>(R.id.img_mini_opponent_avatar)
        
        // Each portrait is loaded only if the layout contains that view.
        if (imgWinnerAvatar != null) AvatarHelper.loadAvatar(this, userAvatarName, imgWinnerAvatar)
        if (imgLoserAvatar != null) AvatarHelper.loadAvatar(this, opponentAvatarName, imgLoserAvatar)
        if (imgMiniOpponentAvatar != null) AvatarHelper.loadAvatar(this, opponentAvatarName, imgMiniOpponentAvatar)

        // 4. Calculate and display rewards, trophies, and sync SharedPreferences. A recreated screen (after
        // a rotation, say) has stored this match's rewards already: it shows them without paying again.
        val rewarded = savedInstanceState != null
        val prefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val currentTrophies = prefs.getInt("trophies_$userId", 1000)
        
        val trophiesEarned = if (win) 25 else if (draw) 0 else -15
        // Clamped at zero: with 10 stored trophies a loss gives max(0, 10 - 15) = 0, while a win
        // from the default 1000 gives 1025. When rewarded is true, the stored value already
        // includes this match, so it is shown unchanged.
        val newTrophies = if (rewarded) currentTrophies else Math.max(0, currentTrophies + trophiesEarned)
        
        val oppTrophiesDelta = if (win) -15 else if (draw) 0 else 25
        // The opponent's figure is only displayed, never stored; it mirrors the user's change, so
        // 1000 becomes 985 when the user wins.
        val newOppTrophies = Math.max(0, opponentTrophies + oppTrophiesDelta)

        if (win) {
            // Negative deltas already carry their minus sign, so only positive ones get an
            // explicit plus in these labels.
            userTrophy.text = "$newTrophies (+$trophiesEarned)"
            userTrophy.setTextColor(Color.parseColor("#FFC107"))
            opponentTrophy.text = "$newOppTrophies ($oppTrophiesDelta)"
            opponentTrophy.setTextColor(Color.parseColor("#FF1744"))
            // The left crown and badge mark the user and the right ones the opponent; a draw hides
            // both.
            findViewById<View>(R.id.img_left_crown).visibility = View.VISIBLE
            findViewById<View>(R.id.txt_left_winner_badge).visibility = View.VISIBLE
            findViewById<View>(R.id.img_right_crown).visibility = View.GONE
            findViewById<View>(R.id.txt_right_winner_badge).visibility = View.GONE
        } else if (draw) {
            userTrophy.text = "$newTrophies (+0)"
            userTrophy.setTextColor(Color.parseColor("#A0A0A0"))
            opponentTrophy.text = "$newOppTrophies (+0)"
            opponentTrophy.setTextColor(Color.parseColor("#A0A0A0"))
            findViewById<View>(R.id.img_left_crown).visibility = View.GONE
            findViewById<View>(R.id.txt_left_winner_badge).visibility = View.GONE
            findViewById<View>(R.id.img_right_crown).visibility = View.GONE
            findViewById<View>(R.id.txt_right_winner_badge).visibility = View.GONE
        } else {
            userTrophy.text = "$newTrophies ($trophiesEarned)"
            userTrophy.setTextColor(Color.parseColor("#FF1744"))
            opponentTrophy.text = "$newOppTrophies (+$oppTrophiesDelta)"
            opponentTrophy.setTextColor(Color.parseColor("#FFC107"))
            findViewById<View>(R.id.img_left_crown).visibility = View.GONE
            findViewById<View>(R.id.txt_left_winner_badge).visibility = View.GONE
            findViewById<View>(R.id.img_right_crown).visibility = View.VISIBLE
            findViewById<View>(R.id.txt_right_winner_badge).visibility = View.VISIBLE
        }

        // 5. Handle Battle Log rounds iteration (playedCount rounds)
        for (i in 0 until 10) {
            // Round icons are looked up by name, img_user_r1 to img_user_r10 and img_opponent_r1
            // to img_opponent_r10. getIdentifier returns 0 for a missing name, findViewById then
            // yields null, and the checks below skip that slot.
            val myResId = resources.getIdentifier("img_user_r${i + 1}", "id", packageName)
            val oppResId = resources.getIdentifier("img_opponent_r${i + 1}", "id", packageName)
            val myIcon = findViewById<ImageView>(myResId)
            val opIcon = findViewById<ImageView>(oppResId)

            if (myIcon != null) {
                // Rounds past playedCount are made INVISIBLE rather than GONE, so all ten slots
                // keep their positions.
                if (i < playedCount) {
                    myIcon.setImageResource(if (myRoundResults[i]) R.drawable.ic_check else R.drawable.ic_cancel_x)
                    myIcon.visibility = View.VISIBLE
                } else {
                    myIcon.visibility = View.INVISIBLE
                }
            }
            if (opIcon != null) {
                if (i < playedCount) {
                    opIcon.setImageResource(if (opponentRoundResults[i]) R.drawable.ic_check else R.drawable.ic_cancel_x)
                    opIcon.visibility = View.VISIBLE
                } else {
                    opIcon.visibility = View.INVISIBLE
                }
            }
        }

        // 6. Update Rewards Breakdown (Coins, XP, Gems)
        val coinsReward = if (win) 50 else if (draw) 10 else 0
        val xpReward = if (win) 25 else if (draw) 5 else 0
        val gemsReward = if (win) 2 else 0

        findViewById<TextView>(R.id.txt_reward_coins).text = "+$coinsReward"
        findViewById<TextView>(R.id.txt_reward_xp).text = "+$xpReward"
        findViewById<TextView>(R.id.txt_reward_gems).text = "+$gemsReward"

        // Update local SharedPreferences and Chest Progress
        val currentCoins = prefs.getInt("coins_$userId", 100)
        val currentGems = prefs.getInt("gems_$userId", 10)
        
        val newCoins = currentCoins + coinsReward
        val newGems = currentGems + gemsReward
        // These totals are computed on every creation but stored only when rewarded is false.
        val totalMatches = prefs.getInt("total_matches_$userId", 0) + 1
        
        var currentWins = prefs.getInt("wins_$userId", 0)
        // The wins_ key holds progress toward the next chest rather than a lifetime win count,
        // since it is reset to zero whenever a chest opens.
        var newChestWins = currentWins

        var finalCoins = newCoins
        // Guarded by rewarded, so a recreated screen neither advances the chest nor shows the
        // toast again. With 4 stored wins, this win makes 5, resets progress to 0 and adds 100
        // coins to the 50 for winning.
        if (win && !rewarded) {
            newChestWins++
            if (newChestWins >= 5) {
                // Chest opened!
                newChestWins = 0
                Toast.makeText(this, "WIN CHEST OPENED! +100 Coins reward!", Toast.LENGTH_LONG).show()
                finalCoins += 100 // extra reward
            }
        }
        
        // Update local quest progress
        QuestActivity.startQuestDay(this, userId)
        var qMatchesDaily = prefs.getInt("quest_matches_$userId", 0) + 1
        var qWinsDaily = prefs.getInt("quest_wins_$userId", 0)
        if (win) qWinsDaily++

        if (!rewarded) prefs.edit {
            putInt("coins_$userId", finalCoins)
                .putInt("gems_$userId", newGems)
                .putInt("wins_$userId", newChestWins)
                .putInt("total_matches_$userId", totalMatches)
                .putInt("trophies_$userId", newTrophies)
                .putInt("quest_matches_$userId", qMatchesDaily)
                .putInt("quest_wins_$userId", qWinsDaily)
        }

        // Sync to Firebase
        DatabaseHelper.syncBalancesToFirebase(this, userId)

        // Update chest progress UI
        findViewById<ProgressBar>(R.id.progress_win_chest).progress = newChestWins * 20
        findViewById<TextView>(R.id.txt_win_chest_progress).text = "$newChestWins / 5 WINS"

        // 7. Update Match Stats (Dynamic layout stats)
        val correctCount = myRoundResults.take(playedCount).count { it }
        val accuracy = if (playedCount > 0) (correctCount * 100) / playedCount else 0

        // Calculate the longest streak of correct answers
        var currentStreak = 0
        var maxStreak = 0
        // Tracks the longest run of consecutive correct rounds; correct, correct, wrong, correct,
        // correct, correct gives 3.
        for (i in 0 until playedCount) {
            if (myRoundResults[i]) {
                currentStreak++
                if (currentStreak > maxStreak) maxStreak = currentStreak
            } else {
                currentStreak = 0
            }
        }

        findViewById<TextView>(R.id.txt_stat_accuracy).text = "$accuracy%"
        findViewById<TextView>(R.id.txt_stat_streak).text = "$maxStreak"
        findViewById<TextView>(R.id.txt_stat_correct).text = "$correctCount"
        
        // Average reaction time is an illustrative random stat (1.8s - 2.6s)
        val avgReaction = String.format(Locale.US, "%.1fs", 1.8 + (Math.random() * 0.8))
        findViewById<TextView>(R.id.txt_stat_reaction).text = avgReaction

        // 8. Social Share Features

        // Share Callbacks
        findViewById<View>(R.id.btn_share_generic_1)?.setOnClickListener {
            // With no package, this share goes through the system chooser; the other buttons pass
            // a package name to go straight to that app.
            shareVictory()
        }

        findViewById<View>(R.id.btn_share_facebook)?.setOnClickListener {
            shareVictory("com.facebook.katana")
        }

        findViewById<View>(R.id.btn_share_whatsapp)?.setOnClickListener {
            shareVictory("com.whatsapp")
        }

        findViewById<View>(R.id.btn_share_instagram)?.setOnClickListener {
            shareVictory("com.instagram.android")
        }
    }

    /**
     * Builds the share message from what the screen currently shows: scores come from the score
     * views, already divided by 20, while win and draw are read again from the intent. A
     * screenshot is attached when one can be made; otherwise only text is sent.
     */
    private fun shareVictory(packageNameTarget: String? = null) {
        val scoreUser = findViewById<TextView>(R.id.txt_results_score_user)?.text ?: "0"
        val scoreOpp = findViewById<TextView>(R.id.txt_results_score_opponent)?.text ?: "0"
        val isWin = intent.getBooleanExtra("win", false)
        val isDraw = intent.getBooleanExtra("draw", false)
        
        val resultStatus = when {
            isWin -> "Won 🏆"
            isDraw -> "Drew 🤝"
            else -> "Lost 💔"
        }
        
        val shareText = "I just played a match in MCQ BATTALE! I $resultStatus with a score of $scoreUser - $scoreOpp against my opponent! Think you can beat me? Join MCQ BATTALE now!"

        // Take a screenshot of the main content layout to share as an image!
        val contentLayout = findViewById<View>(R.id.result_content_layout)
        var screenshotUri: Uri? = null
        // A view that is not yet laid out has zero size, and createBitmap rejects a zero width or
        // height, so no screenshot is taken in that case.
        val bitmap = if (contentLayout != null && contentLayout.width > 0 && contentLayout.height > 0) {
            getBitmapFromView(contentLayout)
        } else null
        
        if (bitmap != null) {
            screenshotUri = getLocalBitmapUri(bitmap)
        }

        val shareIntent = Intent(Intent.ACTION_SEND)

        if (screenshotUri != null) {
            // The receiving app reads the image through the content URI, so it needs the
            // read-permission flag added below to open the file.
            shareIntent.type = "image/png"
            shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            // Grant read permission dynamically
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        }

        if (packageNameTarget != null) {
            // setPackage restricts resolution to that one app; if it is not installed,
            // startActivity throws and the catch below retries through the chooser.
            shareIntent.setPackage(packageNameTarget)
        }

        try {
            if (packageNameTarget != null) {
                startActivity(shareIntent)
            } else {
                val chooser = Intent.createChooser(shareIntent, "Share your victory")
                startActivity(chooser)
            }
        } catch (e: Exception) {
            // Fallback if the specific app is not installed or intent fails
            val fallbackIntent = Intent(Intent.ACTION_SEND)
            // The fallback rebuilds the same content without a package, so any app that accepts it
            // can be chosen.
            if (screenshotUri != null) {
                fallbackIntent.type = "image/png"
                fallbackIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri)
                fallbackIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } else {
                fallbackIntent.type = "text/plain"
                fallbackIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            }
            startActivity(Intent.createChooser(fallbackIntent, "Share your victory"))
        }
    }

    /**
     * Renders the view into a bitmap of its current size by drawing it onto a canvas; the caller
     * ensures width and height are positive.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Returns null when writing the file fails with an IOException, and shareVictory then sends
     * text only.
     */
    private fun getLocalBitmapUri(bmp: Bitmap): Uri? {
        var bmpUri: Uri? = null
        try {
            // The same cache file is overwritten on every share, so only the latest screenshot is
            // kept.
            val sharedImage = File(cacheDir, "shared_image.png")
            val out = FileOutputStream(sharedImage)
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.close()
            // FileProvider serves the file under this authority, which lets another app read a
            // file in this app's cache directory once it holds the read-permission grant.
            bmpUri = FileProvider.getUriForFile(this, "com.alritro.fileprovider", sharedImage)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bmpUri
    }
}

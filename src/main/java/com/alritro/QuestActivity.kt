/*
 * Runs a daily quest board whose progress counters, claim flags and balances live in the
 * mcq_battle_prefs SharedPreferences, under keys that end with the user's uid. onCreate sets up
 * the edge-to-edge layout, then calls startQuestDay, which resets the counters when the stored
 * date is not today. onResume rebuilds the four quest rows from prefs and gives the RecyclerView a
 * new adapter. Claiming a quest writes the claim flag and the new balance, asks DatabaseHelper to
 * sync balances, and rebuilds the list.
 */
package com.alritro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.auth.FirebaseAuth

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QuestActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Stays empty when no user is signed in; every prefs key is then built with an empty suffix.
     */
    private var userId: String = ""

    private lateinit var txtQuestCoins: TextView
    private lateinit var txtQuestGems: TextView
    private lateinit var rvQuests: RecyclerView

    private lateinit var adapter: QuestAdapter
    /**
     * Cleared and refilled by loadQuestsData on each resume and each claim; the adapter is handed
     * this same list.
     */
    private val questList = mutableListOf<QuestItem>()

    /**
     * One quest row. Its id fills the middle of the quest_claimed_<id>_uid key that claimReward
     * writes, so the ids wins, matches, powerups and spins must match the keys startQuestDay
     * resets.
     */
    data class QuestItem(
        val id: String,
        val title: String,
        val desc: String,
        val maxProgress: Int,
        val rewardValue: Int,
        val rewardIsCoins: Boolean,
        var currentProgress: Int,
        var isClaimed: Boolean
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        userId = auth.currentUser?.uid ?: ""

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContentView(R.layout.activity_quest)

        // Pads the root by the system bar insets, because with edge-to-edge drawing the content
        // would otherwise sit under the transparent bars.
        findViewById<View>(R.id.quest_root)?.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        initViews()
        // Runs after initViews and before onResume, so on a new day the first loadQuestsData
        // already sees zeroed counters.
        checkAndResetDailyQuests()
    }

    override fun onResume() {
        super.onResume()
        // 🔄 Refresh coins/gems when returning from shop
        loadQuestsData()
    }

    private fun initViews() {
        txtQuestCoins = findViewById(R.id.txt_quest_coins)
        txtQuestGems = findViewById(R.id.txt_quest_gems)
        rvQuests = findViewById(R.id.rv_quests)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_add_coins).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }
        findViewById<View>(R.id.btn_add_gems).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }

        rvQuests.layoutManager = LinearLayoutManager(this)
    }

    private fun checkAndResetDailyQuests() = startQuestDay(this, userId)

    companion object {
        /**
         * Starts a new quest day when the stored quest_date is not today: zeroes the counters and
         * claims. The screens that count (spin, play, result) call it before counting too, so
         * progress made before the quest screen is first opened that day is kept.
         */
        fun startQuestDay(context: Context, userId: String) {
            val sharedPrefs = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
            val lastQuestDate = sharedPrefs.getString("quest_date_$userId", "") ?: ""

            // Locale.US keeps the yyyy-MM-dd digits the same on every device locale. The formatter
            // uses the device's default time zone, so the quest day rolls over at local midnight.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val todayDate = sdf.format(Date())

            // Any stored value other than today's date starts a new day, including the empty
            // default on first use. The date and all eight counters and flags go into one edit.
            if (lastQuestDate != todayDate) {
                // Reset daily quest values
                sharedPrefs.edit()
                    .putString("quest_date_$userId", todayDate)
                    .putInt("quest_wins_$userId", 0)
                    .putInt("quest_matches_$userId", 0)
                    .putInt("quest_powerups_$userId", 0)
                    .putInt("quest_spins_$userId", 0)
                    .putBoolean("quest_claimed_wins_$userId", false)
                    .putBoolean("quest_claimed_matches_$userId", false)
                    .putBoolean("quest_claimed_powerups_$userId", false)
                    .putBoolean("quest_claimed_spins_$userId", false)
                    .apply()
            }
        }
    }

    private fun loadQuestsData() {
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val currentCoins = sharedPrefs.getInt("coins_$userId", 100)
        val currentGems = sharedPrefs.getInt("gems_$userId", 10)

        txtQuestCoins.text = currentCoins.toString()
        txtQuestGems.text = currentGems.toString()

        // Cleared before adding, so repeated resumes do not stack duplicate rows.
        questList.clear()

        // 1. WIN 3 BATTLES
        val winsProgress = sharedPrefs.getInt("quest_wins_$userId", 0)
        val claimedWins = sharedPrefs.getBoolean("quest_claimed_wins_$userId", false)
        // Stored counts can exceed the target, so clamp caps the progress given to the row: five
        // stored wins become 3.
        questList.add(
            QuestItem("wins", "Win 3 Battles", "Win 3 battles against AI or online opponents", 3, 150, true, clamp(winsProgress, 3), claimedWins)
        )

        // 2. PLAY 5 BATTLES
        val matchesProgress = sharedPrefs.getInt("quest_matches_$userId", 0)
        val claimedMatches = sharedPrefs.getBoolean("quest_claimed_matches_$userId", false)
        questList.add(
            QuestItem("matches", "Play 5 Battles", "Play 5 battles in total", 5, 100, true, clamp(matchesProgress, 5), claimedMatches)
        )

        // 3. USE 3 POWER-UPS
        val powerupsProgress = sharedPrefs.getInt("quest_powerups_$userId", 0)
        val claimedPowerups = sharedPrefs.getBoolean("quest_claimed_powerups_$userId", false)
        // This is the only gem reward. rewardIsCoins = false sends its 2 to the gems balance in
        // claimReward.
        questList.add(
            QuestItem("powerups", "Use 3 Power-ups", "Use 3 power-up helpers during game sessions", 3, 2, false, clamp(powerupsProgress, 3), claimedPowerups)
        )

        // 4. SPIN WHEEL
        val spinsProgress = sharedPrefs.getInt("quest_spins_$userId", 0)
        val claimedSpins = sharedPrefs.getBoolean("quest_claimed_spins_$userId", false)
        questList.add(
            QuestItem("spins", "Spin the Lucky Wheel", "Spin the lucky wheel at least 1 time", 1, 50, true, clamp(spinsProgress, 1), claimedSpins)
        )

        // A new adapter is built on every load instead of updating the old one. Its click callback
        // passes the tapped quest to claimReward.
        adapter = QuestAdapter(this, questList) { quest ->
            claimReward(quest)
        }
        rvQuests.adapter = adapter
    }

    private fun clamp(value: Int, max: Int): Int {
        // Limits value to the range 0..max: -1 gives 0, and 7 with max 5 gives 5.
        return Math.max(0, Math.min(value, max))
    }

    /**
     * Stages the claim flag and the raised balance in one editor, so both are applied together.
     */
    private fun claimReward(quest: QuestItem) {
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        
        // Mark claimed
        editor.putBoolean("quest_claimed_${quest.id}_$userId", true)
        
        // Award balances
        if (quest.rewardIsCoins) {
            // Example: the default 100 coins plus the 150 reward for winning three battles gives
            // 250, which is both stored and shown.
            val currentCoins = sharedPrefs.getInt("coins_$userId", 100)
            val updatedCoins = currentCoins + quest.rewardValue
            editor.putInt("coins_$userId", updatedCoins)
            txtQuestCoins.text = updatedCoins.toString()
            Toast.makeText(this, "Reward Claimed! +${quest.rewardValue} Coins", Toast.LENGTH_SHORT).show()
        } else {
            val currentGems = sharedPrefs.getInt("gems_$userId", 10)
            val updatedGems = currentGems + quest.rewardValue
            editor.putInt("gems_$userId", updatedGems)
            txtQuestGems.text = updatedGems.toString()
            Toast.makeText(this, "Reward Claimed! +${quest.rewardValue} Gems", Toast.LENGTH_SHORT).show()
        }
        
        // apply() updates the in-memory prefs at once and writes to disk later, so the reload
        // below already reads the new claim flag and balance.
        editor.apply()
        
        // Sync changes to Firebase cloud-save
        DatabaseHelper.syncBalancesToFirebase(this, userId)
        
        // Refresh item list
        loadQuestsData()
    }
}

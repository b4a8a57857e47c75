/*
 * Shows the signed-in player's home screen and sends anyone without a Firebase user to the login
 * screen. On first launch on a device, setupUserData seeds a per-user SharedPreferences cache from
 * the player's server record, then calls itself again. After that it publishes a presence record,
 * claims a unique player code and attaches two realtime listeners: one raises a dialog for
 * incoming challenges, the other copies server balances and avatar into the cache and screen.
 * Every cached key ends in "_" plus the uid, so accounts sharing a device keep separate values.
 * onResume refreshes and re-syncs, and onDestroy detaches the listeners and marks the player
 * offline.
 */
package com.alritro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    /**
     * Root reference, set only once setupUserData reaches its presence block, which on a first run
     * is after the server fetch completes; every use goes through ?. so nothing touches the
     * database before then.
     */
    private var dbRef: DatabaseReference? = null
    private lateinit var auth: FirebaseAuth
    /**
     * Stays empty when onCreate redirects to login, and onResume relies on that emptiness to skip
     * all of its work.
     */
    private var userId: String = ""
    /**
     * Holds the single incoming-challenge dialog, so the challenge listener can refuse to stack
     * another one and can dismiss it when no pending request remains.
     */
    private var challengeDialog: AlertDialog? = null
    /**
     * Both listeners are kept so onDestroy can remove them from the same paths they were attached
     * to.
     */
    private var challengeListener: ValueEventListener? = null
    private var userDatabaseListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 1. Authenticate Check: Fetch Firebase user
        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // Returning before setContentView means no views are inflated and setupUserData never runs
        // for a signed-out user.
        if (currentUser == null) {
            // Not logged in, redirect to Login page
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        userId = currentUser.uid

        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        setContentView(R.layout.activity_main)
        // Edge-to-edge draws behind the transparent bars, so the root is padded by the system bar
        // insets; returning insets unchanged still lets child views see them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        setupUserData()
        setupClickListeners()
    }

    private fun setupUserData() {
        // Reads the user again instead of taking a parameter because this method re-enters itself
        // from the asynchronous fetch callback below.
        val currentUser = auth.currentUser ?: return
        
        // Display Name
        val txtUsername = findViewById<TextView>(R.id.txt_username)
        txtUsername?.text = currentUser.displayName ?: "Player"
        
        // Load local database balances
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val isInitialized = sharedPrefs.getBoolean("initialized_$userId", false)
        
        // Set starting values for new users; give existing users trophies if missing. A player whose
        // record is already on the server (a new device, a reinstall) starts from that record instead,
        // and the rest of this setup runs once it has been read.
        if (!isInitialized) {
            // First run for this uid on this device: read users/uid once. If the read fails, the
            // record is absent or a field is missing, the defaults are used. For example, a server
            // record with coins 250 and no gems seeds coins 250 and gems 10. Power-up counts
            // always get fixed starting values, and a missing player code is stored as empty so
            // the block further down draws one.
            FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
                .child("users").child(userId).get().addOnCompleteListener { task ->
                    val saved = if (task.isSuccessful) task.result else null
                    sharedPrefs.edit()
                        .putInt("coins_$userId", saved?.child("coins")?.getValue(Int::class.java) ?: 100)
                        .putInt("gems_$userId", saved?.child("gems")?.getValue(Int::class.java) ?: 10)
                        .putInt("powerup_5050_$userId", 3)
                        .putInt("powerup_hint_$userId", 3)
                        .putInt("powerup_skip_$userId", 2)
                        .putInt("powerup_extratime_$userId", 2)
                        .putInt("trophies_$userId", saved?.child("trophies")?.getValue(Int::class.java) ?: 1000)
                        .putString("player_code_$userId", saved?.child("playerCode")?.getValue(String::class.java) ?: "")
                        .putBoolean("initialized_$userId", true)
                        .apply()
                    saved?.child("avatar")?.getValue(String::class.java)?.let { AvatarHelper.setActiveAvatar(this, userId, it) }
                    // The initialized flag is now true, so this second call takes the else branch
                    // and runs the display, presence and listener setup with the seeded cache.
                    setupUserData()
                }
            // Everything below waits for the fetch; until it completes the balances are not shown
            // and dbRef stays null.
            return
        } else {
            // Covers users who were initialized before the trophies key existed.
            if (!sharedPrefs.contains("trophies_$userId")) {
                sharedPrefs.edit()
                    .putInt("trophies_$userId", 1000)
                    .apply()
            }
        }
        
        // These defaults match the seeding values, so a missing key reads the same as a fresh
        // account.
        val coins = sharedPrefs.getInt("coins_$userId", 100)
        val gems = sharedPrefs.getInt("gems_$userId", 10)

        // Apply balance values to TextViews
        findViewById<TextView>(R.id.txt_coins)?.text = coins.toString()
        findViewById<TextView>(R.id.txt_gems)?.text = gems.toString()

        // Load active avatar into profile image
        val imgProfileAvatar = findViewById<ImageView>(R.id.img_profile_avatar)
        if (imgProfileAvatar != null) {
            val activeAvatar = AvatarHelper.getActiveAvatar(this, userId)
            AvatarHelper.loadAvatar(this, activeAvatar, imgProfileAvatar)
        }

        // Generate random 6-digit Player Code if missing
        val codeKey = "player_code_$userId"
        var playerCode = sharedPrefs.getString(codeKey, "") ?: ""
        if (playerCode.isEmpty()) {
            // The inclusive range 100000..999999 always yields exactly six digits; uniqueness
            // across players is handled by claimPlayerCode.
            playerCode = (100000..999999).random().toString()
            sharedPrefs.edit().putString("player_code_$userId", playerCode).apply()
        }

        // Write status and details to Firebase Database
        try {
            val db = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/")
            dbRef = db.reference
            val presenceRef = dbRef?.child("users")?.child(userId)

            val activeAvatar = AvatarHelper.getActiveAvatar(this, userId)
            val trophies = sharedPrefs.getInt("trophies_$userId", 1000)
            // Re-read here rather than reusing the values shown above, so the published record
            // matches the cache at write time.
            val coins = sharedPrefs.getInt("coins_$userId", 100)
            val gems = sharedPrefs.getInt("gems_$userId", 10)

            // setValue replaces the whole users/uid node with this map, so on every launch the
            // server record is rebuilt from the local cache.
            presenceRef?.setValue(
                mapOf(
                    "uid" to userId,
                    "name" to (currentUser.displayName ?: "Player"),
                    "status" to "online",
                    "playerCode" to playerCode,
                    "avatar" to activeAvatar,
                    "trophies" to trophies,
                    "coins" to coins,
                    "gems" to gems
                )
            )
            
            // The offline write is registered with the server and runs there when this client's
            // connection drops, even if the app is killed.
            presenceRef?.child("status")?.onDisconnect()?.setValue("offline")

            // Map playerCode to userId
            claimPlayerCode(playerCode)

            // Listen for incoming challenges
            listenForChallenges()
            
            // Listen for remote changes to balances and avatar
            listenToUserDatabaseChanges()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Maps [code] to this player; a code that another player holds is drawn again, so no two share one. */
    private fun claimPlayerCode(code: String) {
        // player_codes/<code> stores the uid of the player who holds that code.
        val codeRef = dbRef?.child("player_codes")?.child(code) ?: return
        codeRef.get().addOnSuccessListener { holder ->
            val holderId = holder.getValue(String::class.java)
            // The code is free, or it is already ours from an earlier launch, so writing our uid
            // claims or keeps it.
            if (holderId == null || holderId == userId) {
                codeRef.setValue(userId)
                return@addOnSuccessListener
            }
            // The code is taken. A new one is drawn, saved to the cache and the user record, and
            // then checked the same way. For example, if 123456 belongs to another uid, a fresh
            // draw is stored and claimPlayerCode runs again, one read per attempt.
            val newCode = (100000..999999).random().toString()
            getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE).edit().putString("player_code_$userId", newCode).apply()
            dbRef?.child("users")?.child(userId)?.child("playerCode")?.setValue(newCode)
            claimPlayerCode(newCode)
        }
    }

    private fun setupClickListeners() {
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)

        // Shared by three entry points: the Play Now button, the live mode card and the battle
        // tab.
        val startMatchmaking = {
            val intent = Intent(this, MatchmakingActivity::class.java)
            startActivity(intent)
        }

        // Play Now Button
        findViewById<View>(R.id.btn_play_now)?.setOnClickListener {
            startMatchmaking()
        }

        // Top Bar Rewards (coins and gems guide to Shop)
        findViewById<View>(R.id.badge_coins)?.setOnClickListener {
            val intent = Intent(this, ShopActivity::class.java)
            startActivity(intent)
        }
        findViewById<View>(R.id.badge_gems)?.setOnClickListener {
            val intent = Intent(this, ShopActivity::class.java)
            startActivity(intent)
        }

        // Notification Bell
        findViewById<View>(R.id.btn_notification)?.setOnClickListener {
            showToast("No new notifications")
        }

        // Menu: Rank
        findViewById<View>(R.id.menu_rank)?.setOnClickListener {
            val intent = Intent(this, LeaderboardActivity::class.java)
            startActivity(intent)
        }

        // Menu: Reward (100 coins daily bonus)
        findViewById<View>(R.id.menu_reward)?.setOnClickListener {
            // Daily reward. A click at 00:05 after a claim at 23:50 the previous evening falls on
            // a different DAY_OF_YEAR, so 100 coins are added, for example 200 becomes 300.
            val lastClaimKey = "last_claim_time_$userId"
            val lastClaimTime = sharedPrefs.getLong(lastClaimKey, 0L)
            val currentTime = System.currentTimeMillis()

            // Allow a claim once per calendar day, or if never claimed
            if (!isSameDay(lastClaimTime, currentTime)) {
                val coinsKey = "coins_$userId"
                val currentCoins = sharedPrefs.getInt(coinsKey, 100)
                val newCoins = currentCoins + 100
                
                // The coins and the claim time are written in one edit, so the next click sees
                // both together.
                sharedPrefs.edit()
                    .putInt(coinsKey, newCoins)
                    .putLong(lastClaimKey, currentTime)
                    .apply()
                
                // The screen is updated directly because the user-record listener only updates the
                // coin text when the server value differs from the cache.
                findViewById<TextView>(R.id.txt_coins)?.text = newCoins.toString()
                showToast("Daily Reward: 100 Coins claimed!")
                
                // Sync updated balances to Firebase
                DatabaseHelper.syncBalancesToFirebase(this, userId)
            } else {
                showToast("Already claimed today! Come back tomorrow.")
            }
        }

        // Menu: Spin Wheel
        findViewById<View>(R.id.menu_spin)?.setOnClickListener {
            val intent = Intent(this, SpinActivity::class.java)
            startActivity(intent)
        }

        // Menu: Quest
        findViewById<View>(R.id.menu_quest)?.setOnClickListener {
            val intent = Intent(this, QuestActivity::class.java)
            startActivity(intent)
        }

        // Menu: Shop
        findViewById<View>(R.id.menu_shop)?.setOnClickListener {
            val intent = Intent(this, ShopActivity::class.java)
            startActivity(intent)
        }

        // Game Modes
        findViewById<View>(R.id.mode_live)?.setOnClickListener {
            startMatchmaking()
        }
        findViewById<View>(R.id.mode_ai)?.setOnClickListener {
            // The room id joins the uid and the current milliseconds, so each AI battle gets a new
            // id.
            val intent = Intent(this, PlayActivity::class.java)
            intent.apply {
                putExtra("opponentId", "ai_bot")
                putExtra("roomId", "ai_battle_${userId}_${System.currentTimeMillis()}")
                putExtra("isAiMode", true)
            }
            startActivity(intent)
        }
        findViewById<View>(R.id.mode_friend)?.setOnClickListener {
            val intent = Intent(this, FriendActivity::class.java)
            startActivity(intent)
        }
        findViewById<View>(R.id.mode_room)?.setOnClickListener {
            val intent = Intent(this, RoomActivity::class.java)
            startActivity(intent)
        }
        findViewById<View>(R.id.mode_voice)?.setOnClickListener {
            showToast("Launching Voice Battle (Mic permissions required)")
        }
        findViewById<View>(R.id.mode_creator)?.setOnClickListener {
            val intent = Intent(this, CreatorActivity::class.java)
            startActivity(intent)
        }

        // Nav Bar
        findViewById<View>(R.id.nav_home)?.setOnClickListener {
            showToast("Already on Home Screen")
        }
        findViewById<View>(R.id.nav_leaderboard)?.setOnClickListener {
            val intent = Intent(this, LeaderboardActivity::class.java)
            startActivity(intent)
        }
        findViewById<View>(R.id.nav_battle)?.setOnClickListener {
            startMatchmaking()
        }
        findViewById<View>(R.id.nav_messages)?.setOnClickListener {
            showToast("Opening Chat Messages")
        }
        findViewById<View>(R.id.nav_profile)?.setOnClickListener {
            val intent = Intent(this, ProfileActivity::class.java)
            startActivity(intent)
        }
    }

    private fun isSameDay(time1: Long, time2: Long): Boolean {
        // 0 is the default for a player who has never claimed, so a first claim is always allowed.
        if (time1 == 0L) return false
        // Uses the device clock and default time zone. Both YEAR and DAY_OF_YEAR are compared, so
        // day 45 of one year does not match day 45 of the next.
        val cal1 = Calendar.getInstance().apply { timeInMillis = time1 }
        val cal2 = Calendar.getInstance().apply { timeInMillis = time2 }
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun listenForChallenges() {
        val ref = dbRef ?: return
        challengeListener = object : ValueEventListener {
            // Fires on attach and on every change under challenges/<uid>, where each child is
            // keyed by the challenger's uid.
            override fun onDataChange(snapshot: DataSnapshot) {
                var activeChallengerFound = false
                for (challengerSnap in snapshot.children) {
                    val challengerId = challengerSnap.key ?: continue
                    // A request with no status counts as pending, but without a roomId it is
                    // ignored because there is no room to join.
                    val status = challengerSnap.child("status").getValue(String::class.java) ?: "pending"
                    val challengerName = challengerSnap.child("challengerName").getValue(String::class.java) ?: "Friend"
                    val roomId = challengerSnap.child("roomId").getValue(String::class.java) ?: ""

                    if (status == "pending" && roomId.isNotEmpty()) {
                        activeChallengerFound = true
                        showChallengeIncomingDialog(challengerId, challengerName, roomId)
                        // Only the first pending request is shown; others wait until it is
                        // resolved and the node changes again.
                        break
                    }
                }

                // Once nothing is pending, for example after the status becomes accepted or
                // declined or the challenger removes the request, any open dialog is closed.
                if (!activeChallengerFound) {
                    challengeDialog?.dismiss()
                    challengeDialog = null
                }
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        // The listener was assigned just above, so the !! cannot fail here.
        ref.child("challenges").child(userId).addValueEventListener(challengeListener!!)
    }

    private fun listenToUserDatabaseChanges() {
        val ref = dbRef ?: return
        userDatabaseListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node leaves the cache and screen untouched rather than resetting them
                // to defaults.
                if (!snapshot.exists()) return
                
                val dbCoins = snapshot.child("coins").getValue(Int::class.java)
                val dbGems = snapshot.child("gems").getValue(Int::class.java)
                val dbTrophies = snapshot.child("trophies").getValue(Int::class.java)
                val dbAvatar = snapshot.child("avatar").getValue(String::class.java)
                
                val sharedPrefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
                val editor = sharedPrefs.edit()
                var changed = false
                
                // Each field is written only when the server has a value that differs from the
                // cache, using the same defaults as the seeding step. Trophies are cached but not
                // shown on this screen.
                if (dbCoins != null && dbCoins != sharedPrefs.getInt("coins_$userId", 100)) {
                    editor.putInt("coins_$userId", dbCoins)
                    findViewById<TextView>(R.id.txt_coins)?.text = dbCoins.toString()
                    changed = true
                }
                if (dbGems != null && dbGems != sharedPrefs.getInt("gems_$userId", 10)) {
                    editor.putInt("gems_$userId", dbGems)
                    findViewById<TextView>(R.id.txt_gems)?.text = dbGems.toString()
                    changed = true
                }
                if (dbTrophies != null && dbTrophies != sharedPrefs.getInt("trophies_$userId", 1000)) {
                    editor.putInt("trophies_$userId", dbTrophies)
                    changed = true
                }
                // The avatar goes through AvatarHelper instead of the editor, so it also sets
                // changed even though the editor holds nothing for it.
                if (dbAvatar != null && dbAvatar != AvatarHelper.getActiveAvatar(this@MainActivity, userId)) {
                    AvatarHelper.setActiveAvatar(this@MainActivity, userId, dbAvatar)
                    findViewById<ImageView>(R.id.img_profile_avatar)?.let {
                        AvatarHelper.loadAvatar(this@MainActivity, dbAvatar, it)
                    }
                    changed = true
                }
                
                // The edit is applied only if something changed; an avatar-only change applies an
                // empty edit.
                if (changed) {
                    editor.apply()
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.child("users").child(userId).addValueEventListener(userDatabaseListener!!)
    }

    private fun showChallengeIncomingDialog(challengerId: String, challengerName: String, roomId: String) {
        // The challenge listener can call this on every update while a request stays pending, and
        // this check keeps it to one dialog.
        if (challengeDialog?.isShowing == true) return

        // Not cancelable, so the player must choose Accept or Decline, and each choice writes a
        // status the listener reacts to.
        challengeDialog = AlertDialog.Builder(this)
            .setTitle("1v1 MCQ Challenge!")
            .setMessage("$challengerName has challenged you to a quiz battle!")
            .setCancelable(false)
            .setPositiveButton("Accept") { dialog, _ ->
                dbRef?.child("challenges")?.child(userId)?.child(challengerId)?.child("status")?.setValue("accepted")
                // The accepted status is written before PlayActivity opens with the challenger as
                // opponent and the room id from the request.
                dialog.dismiss()
                val intent = Intent(this, PlayActivity::class.java)
                intent.apply {
                    putExtra("opponentId", challengerId)
                    putExtra("roomId", roomId)
                    putExtra("isAiMode", false)
                }
                startActivity(intent)
            }
            .setNegativeButton("Decline") { dialog, _ ->
                dbRef?.child("challenges")?.child(userId)?.child(challengerId)?.child("status")?.setValue("declined")
                // The declined status is left in place for 2000 ms, then the request node is
                // deleted.
                dialog.dismiss()
                // Wipe request from Firebase after 2 seconds
                Handler(Looper.getMainLooper()).postDelayed({
                    dbRef?.child("challenges")?.child(userId)?.child(challengerId)?.removeValue()
                }, 2000)
            }
            .create()
        challengeDialog?.show()
    }

    override fun onResume() {
        super.onResume()
        // Also runs right after onCreate. On a first run dbRef is still null then, so the online
        // write and sync are skipped until the fetch has finished.
        if (userId.isNotEmpty()) {
            // Status is set back to online because onDestroy or the disconnect handler may have
            // set it to offline.
            dbRef?.child("users")?.child(userId)?.child("status")?.setValue("online")
            
            // Refresh balances from SharedPreferences
            val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
            val coins = sharedPrefs.getInt("coins_$userId", 100)
            val gems = sharedPrefs.getInt("gems_$userId", 10)
            
            // The balances are re-read from the cache because other activities may have changed
            // them while this one was paused.
            findViewById<TextView>(R.id.txt_coins)?.text = coins.toString()
            findViewById<TextView>(R.id.txt_gems)?.text = gems.toString()
            
            // Refresh active profile avatar
            val imgProfileAvatar = findViewById<ImageView>(R.id.img_profile_avatar)
            if (imgProfileAvatar != null) {
                val activeAvatar = AvatarHelper.getActiveAvatar(this, userId)
                AvatarHelper.loadAvatar(this, activeAvatar, imgProfileAvatar)
            }

            // Sync cached values to Firebase, once this device holds them (setupUserData sets dbRef then)
            if (dbRef != null) DatabaseHelper.syncBalancesToFirebase(this, userId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog is closed before the activity goes away, and both listeners are removed from
        // the exact paths they were added to, so they stop calling into this activity.
        challengeDialog?.dismiss()
        challengeListener?.let {
            dbRef?.child("challenges")?.child(userId)?.removeEventListener(it)
        }
        userDatabaseListener?.let {
            dbRef?.child("users")?.child(userId)?.removeEventListener(it)
        }
        // Mark user offline
        dbRef?.child("users")?.child(userId)?.child("status")?.setValue("offline")
    }
}

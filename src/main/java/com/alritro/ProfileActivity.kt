/*
 * Shows the signed-in user's profile from Firebase Auth fields and from counters in the
 * mcq_battle_prefs SharedPreferences, each keyed by appending the user's uid. onCreate leaves at
 * once when nobody is signed in, and otherwise stores the uid before initViews reads any key.
 * onResume re-reads the equipped avatar and the coin and gem balances, since the shop opened from
 * the avatar can change them. Logout marks the user offline in the database, signs out and
 * restarts at the login screen on a cleared task.
 */
package com.alritro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class ProfileActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Set in onCreate before initViews runs; every prefs key and the avatar lookup append it, so
     * it must be filled before any of them is read.
     */
    private var userId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        auth = FirebaseAuth.getInstance()
        // With no signed-in user the screen finishes and returns, so initViews never runs.
        val user = auth.currentUser ?: run {
            finish()
            return
        }
        userId = user.uid

        // Dark status and navigation bars
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        initViews()
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        val user = auth.currentUser ?: return
        findViewById<TextView>(R.id.txt_profile_username).text = user.displayName ?: "Quiz Player"
        findViewById<TextView>(R.id.txt_profile_email).text = user.email ?: "player@quiz.example"

        // 🖼️ Load custom equipped avatar image
        findViewById<ImageView>(R.id.img_profile_avatar)?.let { imgView ->
            val equippedId = AvatarHelper.getActiveAvatar(this, userId)
            AvatarHelper.loadAvatar(this, equippedId, imgView)
            
            // Tapping the avatar opens the shop
            imgView.setOnClickListener {
                val intent = Intent(this, ShopActivity::class.java)
                startActivity(intent)
            }
        }

        // 🔑 Load and Copy Player ID
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        // The dashes are shown when no code is stored, and the click handler below treats that
        // value as nothing to copy.
        val playerCode = sharedPrefs.getString("player_code_$userId", "------") ?: "------"
        val txtPlayerId = findViewById<TextView>(R.id.txt_profile_id)
        txtPlayerId.text = "Player ID: $playerCode"
        txtPlayerId.setOnClickListener {
            if (playerCode != "------" && playerCode.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Player ID", playerCode)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Player ID $playerCode copied to clipboard!", Toast.LENGTH_SHORT).show()
            }
        }

        // The defaults of 100 coins and 10 gems are the same ones used in onResume and on the
        // quest screen, so a fresh user sees matching balances everywhere.
        val coins = sharedPrefs.getInt("coins_$userId", 100)
        val gems = sharedPrefs.getInt("gems_$userId", 10)
        val wins = sharedPrefs.getInt("wins_$userId", 0)
        val totalMatches = sharedPrefs.getInt("total_matches_$userId", 0)

        findViewById<TextView>(R.id.txt_profile_coins).text = coins.toString()
        findViewById<TextView>(R.id.txt_profile_gems).text = gems.toString()
        findViewById<TextView>(R.id.txt_profile_matches).text = totalMatches.toString()
        findViewById<TextView>(R.id.txt_profile_wins).text = wins.toString()

        // Integer division truncates, so 2 wins in 3 matches gives 200 / 3 = 66%. Zero matches
        // shows 0% rather than dividing by zero.
        val winrate = if (totalMatches > 0) ((wins * 100) / totalMatches) else 0
        findViewById<TextView>(R.id.txt_profile_winrate).text = "$winrate%"

        findViewById<Button>(R.id.btn_logout).setOnClickListener {
            // Set status to offline in database
            try {
                val dbRef = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
                dbRef.child("users").child(userId).child("status").setValue("offline")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            auth.signOut()
            Toast.makeText(this, "Logged out successfully!", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, LoginActivity::class.java)
            // Clearing the task drops this and earlier screens from the back stack, so Back from
            // login cannot return to the signed-out profile.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // 🔄 Refresh equipped avatar when returning from shop
        findViewById<ImageView>(R.id.img_profile_avatar)?.let { imgView ->
            val equippedId = AvatarHelper.getActiveAvatar(this, userId)
            AvatarHelper.loadAvatar(this, equippedId, imgView)
        }
        
        // 🔄 Refresh coins/gems
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        val coins = sharedPrefs.getInt("coins_$userId", 100)
        val gems = sharedPrefs.getInt("gems_$userId", 10)
        findViewById<TextView>(R.id.txt_profile_coins).text = coins.toString()
        findViewById<TextView>(R.id.txt_profile_gems).text = gems.toString()
    }
}

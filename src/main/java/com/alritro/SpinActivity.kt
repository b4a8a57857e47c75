/*
 * Runs a daily prize wheel: it shows coin and gem balances read from shared preferences, a
 * countdown to the next free spin that updates every second, and a spin button. A spin is free
 * once 24 hours have passed since the stored timestamp of the last free spin; otherwise it costs
 * 300 coins, which are deducted, saved and synced before the wheel turns. When the rotation
 * animation ends, the wheel's resting angle picks one of six 60-degree prize segments. The prize
 * and the quest spin count are then written to the same preferences file, balances are synced
 * through DatabaseHelper, and a prize dialog appears. The isSpinning flag blocks a second spin
 * while the wheel turns and stops the countdown from overwriting the button label.
 */
package com.alritro

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.firebase.auth.FirebaseAuth

class SpinActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Set in onCreate from the signed-in user's uid and appended to every preference key this
     * screen reads or writes.
     */
    private var userId: String = ""

    private lateinit var txtSpinCoins: TextView
    private lateinit var txtSpinGems: TextView
    private lateinit var txtCooldownStatus: TextView
    private lateinit var btnSpin: Button
    private lateinit var layoutWheelSpin: View

    /**
     * In-memory balances, loaded in onResume; attemptSpin and calculateReward change them and
     * write the new values back to preferences.
     */
    private var coinsCount: Int = 0
    private var gemsCount: Int = 0
    
    // Spin state
    private var isSpinning = false
    /**
     * Resting angle of the wheel, kept in the range 0 to 360 after each spin and used as the start
     * angle of the next animation.
     */
    private var currentRotation = 0f
    /**
     * Kept as a field so onDestroy can remove the self-reposting countdown from the handler.
     */
    private var cooldownRunnable: Runnable? = null
    /**
     * Bound to the main looper so the countdown runs on the UI thread and can update views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        auth = FirebaseAuth.getInstance()
        userId = auth.currentUser?.uid ?: ""

        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContentView(R.layout.activity_spin)

        val rootLayout = findViewById<View>(R.id.spin_root)
        if (rootLayout != null) {
            // Edge-to-edge drawing puts content behind the system bars, so the root view is padded
            // by the bar insets.
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        initViews()
        // The countdown starts right away, but balances are loaded only in onResume, which always
        // follows onCreate.
        setupCooldownTimer()
    }

    override fun onResume() {
        super.onResume()
        // 🔄 Refresh coins/gems when returning from shop
        loadBalances()
    }

    private fun initViews() {
        txtSpinCoins = findViewById(R.id.txt_spin_coins)
        txtSpinGems = findViewById(R.id.txt_spin_gems)
        txtCooldownStatus = findViewById(R.id.txt_cooldown_status)
        btnSpin = findViewById(R.id.btn_spin)
        layoutWheelSpin = findViewById(R.id.layout_wheel_spin)

        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.btn_add_coins).setOnClickListener {
            // Both shop buttons open the same screen; onResume reloads balances when the user
            // comes back.
            startActivity(Intent(this, ShopActivity::class.java))
        }
        
        findViewById<View>(R.id.btn_add_gems).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }

        btnSpin.setOnClickListener {
            // Taps during a spin are ignored, in addition to the button being disabled.
            if (isSpinning) return@setOnClickListener
            attemptSpin()
        }
    }

    private fun loadBalances() {
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        // When nothing is stored for this user, the defaults are 100 coins and 10 gems.
        coinsCount = sharedPrefs.getInt("coins_$userId", 100)
        gemsCount = sharedPrefs.getInt("gems_$userId", 10)
        updateBalancesUI()
    }

    private fun updateBalancesUI() {
        txtSpinCoins.text = coinsCount.toString()
        txtSpinGems.text = gemsCount.toString()
    }

    // Check if free spin is available (cooldown expired)
    private fun isFreeSpinAvailable(): Boolean {
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val lastSpinTime = sharedPrefs.getLong("last_spin_time_$userId", 0L)
        val currentTime = System.currentTimeMillis()
        // With no stored timestamp the default of 0 makes the free spin available. Example: 23
        // hours after the last free spin, the gap is 82,800,000 ms, which is below 86,400,000, so
        // the spin is not free.
        return (currentTime - lastSpinTime) >= 24 * 60 * 60 * 1000L // 24 hours cooldown
    }

    private fun setupCooldownTimer() {
        cooldownRunnable = object : Runnable {
            override fun run() {
                val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
                val lastSpinTime = sharedPrefs.getLong("last_spin_time_$userId", 0L)
                val currentTime = System.currentTimeMillis()
                val elapsed = currentTime - lastSpinTime
                // Remaining cooldown in milliseconds. Example: 3,725,000 gives hours 1, minutes
                // 125,000 / 60,000 = 2 and seconds 5,000 / 1,000 = 5, shown as 01:02:05.
                val cooldownMs = 24 * 60 * 60 * 1000L - elapsed

                if (cooldownMs <= 0) {
                    txtCooldownStatus.visibility = View.GONE
                    // The label is left alone during a spin so the countdown does not rewrite the
                    // button mid-animation.
                    if (!isSpinning) {
                        btnSpin.text = "SPIN FOR FREE"
                    }
                } else {
                    txtCooldownStatus.visibility = View.VISIBLE
                    val hours = cooldownMs / (60 * 60 * 1000L)
                    val minutes = (cooldownMs % (60 * 60 * 1000L)) / (60 * 1000L)
                    val seconds = (cooldownMs % (60 * 1000L)) / 1000L
                    val timeStr = String.format("Next Free Spin: %02d:%02d:%02d", hours, minutes, seconds)
                    txtCooldownStatus.text = timeStr
                    if (!isSpinning) {
                        btnSpin.text = "SPIN FOR 300 COINS"
                    }
                }
                
                // Reposts itself every second until onDestroy removes it.
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(cooldownRunnable!!)
    }

    private fun attemptSpin() {
        val canFreeSpin = isFreeSpinAvailable()
        
        // Whether the spin is free is decided at tap time and passed through to calculateReward.
        // The cooldown timestamp is written only after the reward is given.
        if (!canFreeSpin) {
            // Check Coins
            if (coinsCount >= 300) {
                coinsCount -= 300
                val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
                sharedPrefs.edit().putInt("coins_$userId", coinsCount).apply()
                updateBalancesUI()
                // Synced right after the deduction, so the remote copy reflects the spent coins
                // before any prize is added.
                DatabaseHelper.syncBalancesToFirebase(this, userId)
            } else {
                // Not enough coins
                showInsufficientCoinsDialog()
                return
            }
        }

        // Initiate Spin Animation
        startSpinAnimation(canFreeSpin)
    }

    /**
     * Shown only when a paid spin is needed and fewer than 300 coins are held.
     */
    private fun showInsufficientCoinsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Insufficient Coins!")
            .setMessage("You need 300 Coins to spin again. Would you like to visit the Shop?")
            .setPositiveButton("Visit Shop") { dialog, _ ->
                dialog.dismiss()
                startActivity(Intent(this, ShopActivity::class.java))
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun startSpinAnimation(isFree: Boolean) {
        isSpinning = true
        btnSpin.isEnabled = false
        
        // Spin at least 10 times (3600 degrees) plus random position
        val spins = (10..20).random()
        val randomAngle = (0..359).random().toFloat()
        val totalRotationDegrees = (spins * 360) + randomAngle
        
        // Example: from a resting angle of 90 with 4,365 degrees of travel, the animation runs
        // from 90 to 4,455, and onAnimationEnd stores 4,455 % 360 = 135.
        val rotateAnim = RotateAnimation(
            currentRotation % 360, 
            currentRotation + totalRotationDegrees,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 4000 // 4 seconds duration
            // RotateAnimation does not change the view's rotation property. fillAfter keeps the
            // drawn angle, which matches the start angle of the next spin, so the wheel does not
            // jump.
            fillAfter = true // Keep final position
            interpolator = DecelerateInterpolator() // Slows down at the end
        }

        rotateAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                // Normalised back into 0 to 360 so the next animation and the reward lookup both
                // work on one turn.
                currentRotation = (currentRotation + totalRotationDegrees) % 360
                calculateReward(currentRotation, isFree)
                isSpinning = false
                btnSpin.isEnabled = true
            }
        })

        layoutWheelSpin.startAnimation(rotateAnim)
    }

    private fun calculateReward(finalRotation: Float, isFree: Boolean) {
        // Segments (6 slots of 60 degrees each):
        // 0 - 60 -> 100 Coins
        // 60 - 120 -> 5 Gems
        // 120 - 180 -> 250 Coins
        // 180 - 240 -> 10 Gems
        // 240 - 300 -> 1 50:50 charge
        // 300 - 360 -> 1 Extra Time charge
        val pointerAngle = (360f - finalRotation) % 360f
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        
        var prizeTitle = ""
        var prizeDesc = ""
        var imgResId = R.drawable.ic_coin

        // pointerAngle converts the wheel's rotation into the segment under a fixed pointer at 0
        // degrees. Example: a rotation of 135 gives 225, the 10 gems slot; a rotation of 0 gives
        // 360 % 360 = 0, the 100 coins slot.
        when {
            pointerAngle >= 0f && pointerAngle < 60f -> {
                coinsCount += 100
                editor.putInt("coins_$userId", coinsCount)
                prizeTitle = "+100 COINS"
                prizeDesc = "100 Gold Coins have been added to your balance!"
                imgResId = R.drawable.ic_coin
            }
            pointerAngle >= 60f && pointerAngle < 120f -> {
                gemsCount += 5
                editor.putInt("gems_$userId", gemsCount)
                prizeTitle = "+5 GEMS"
                prizeDesc = "5 Cyan Gems have been added to your balance!"
                imgResId = R.drawable.ic_gem
            }
            pointerAngle >= 120f && pointerAngle < 180f -> {
                coinsCount += 250
                editor.putInt("coins_$userId", coinsCount)
                prizeTitle = "+250 COINS"
                prizeDesc = "250 Gold Coins have been added to your balance!"
                imgResId = R.drawable.ic_coin
            }
            pointerAngle >= 180f && pointerAngle < 240f -> {
                gemsCount += 10
                editor.putInt("gems_$userId", gemsCount)
                prizeTitle = "+10 GEMS"
                prizeDesc = "10 Cyan Gems have been added to your balance!"
                imgResId = R.drawable.ic_gem
            }
            pointerAngle >= 240f && pointerAngle < 300f -> {
                // Powerup: Give 1 charge of 50:50
                val current5050 = sharedPrefs.getInt("powerup_5050_$userId", 3)
                // With no stored count the default is 3, so the first win stores 4.
                editor.putInt("powerup_5050_$userId", current5050 + 1)
                prizeTitle = "+1 50:50 CHARGE"
                prizeDesc = "One 50:50 power-up charge has been added to your studio items!"
                imgResId = R.drawable.ic_lightning
            }
            else -> { // 300f..360f
                // Powerup: Extra Time charge
                val currentExtraTime = sharedPrefs.getInt("powerup_extratime_$userId", 2)
                // With no stored count the default is 2, so the first win stores 3.
                editor.putInt("powerup_extratime_$userId", currentExtraTime + 1)
                prizeTitle = "+1 EXTRA TIME CHARGE"
                prizeDesc = "One Extra Time power-up charge has been added to your studio items!"
                imgResId = R.drawable.ic_extra_time
            }
        }

        // Increment quest spins progress
        QuestActivity.startQuestDay(this, userId)
        // Counted for every completed spin, free or paid.
        val spinsCount = sharedPrefs.getInt("quest_spins_$userId", 0)
        editor.putInt("quest_spins_$userId", spinsCount + 1)

        // Only free spins restart the 24-hour cooldown; paid spins leave the timestamp unchanged.
        if (isFree) {
            editor.putLong("last_spin_time_$userId", System.currentTimeMillis())
        }
        
        // All prize, quest and timestamp edits are committed together, asynchronously. The
        // in-memory balances are already updated for the UI refresh and the sync.
        editor.apply()
        updateBalancesUI()
        DatabaseHelper.syncBalancesToFirebase(this, userId)

        // Show Reward Dialog window
        showPrizeWonDialog(prizeTitle, prizeDesc, imgResId)
    }

    private fun showPrizeWonDialog(title: String, description: String, iconResId: Int) {
        // Inflated with no parent because the AlertDialog supplies its own container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_spin_prize, null)
        val img = dialogView.findViewById<ImageView>(R.id.img_prize_dialog_icon)
        val txtTitle = dialogView.findViewById<TextView>(R.id.txt_prize_dialog_title)
        val txtDesc = dialogView.findViewById<TextView>(R.id.txt_prize_dialog_desc)
        val btnClaim = dialogView.findViewById<Button>(R.id.btn_prize_dialog_claim)

        img.setImageResource(iconResId)
        img.clearColorFilter()
        txtTitle.text = title
        txtDesc.text = description

        // Not cancelable, so only the claim button closes it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // A transparent window background lets the dialog layout's own background show instead of
        // the default frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnClaim.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown loop so the handler no longer posts work that refers to this
        // destroyed activity.
        cooldownRunnable?.let { handler.removeCallbacks(it) }
    }
}

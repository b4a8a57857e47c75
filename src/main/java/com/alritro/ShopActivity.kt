/*
 * Runs the shop screen for the signed-in user. It holds coin, gem and four power-up counts in
 * fields, loads them from SharedPreferences keys tied to the user, and writes them back after
 * every change. onCreate must set the user id before initViews binds the counters and wires the
 * listeners, and initViews must run before loadBalances because updateUI writes into those bound
 * TextViews. Cash packs go through showPaymentDialog, whose confirm button runs a grant lambda;
 * power-ups are paid in coins at once through attemptPowerUpPurchase. Avatars go through
 * handleAvatarAction and AvatarHelper, and tab taps highlight one tab and scroll the
 * NestedScrollView to its section.
 */
package com.alritro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class ShopActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private var userId: String = ""

    /**
     * These are only starting values. loadBalances replaces them with stored values and uses these
     * same numbers as defaults when no key exists yet, so a new account starts with 100 coins and
     * 10 gems.
     */
    private var coinsCount: Int = 100
    private var gemsCount: Int = 10
    
    /**
     * Power-up stock counts. They are shown in the txtCount views and saved by saveBalances under
     * the powerup_ keys.
     */
    private var count5050: Int = 3
    private var countExtraTime: Int = 2
    private var countHint: Int = 3
    private var countSkip: Int = 2

    private lateinit var txtShopCoins: TextView
    private lateinit var txtShopGems: TextView
    private lateinit var txtCount5050: TextView
    private lateinit var txtCountExtraTime: TextView
    private lateinit var txtCountHint: TextView
    private lateinit var txtCountSkip: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop)

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        // With no signed-in user the screen closes before any view is bound. The early return
        // keeps the later steps from using the lateinit TextViews, which would otherwise throw
        // because they were never assigned.
        if (currentUser == null) {
            finish()
            return
        }
        // The uid is the suffix of every preferences key, so each account on the device keeps
        // separate balances. It is also the child key under users in the database writes.
        userId = currentUser.uid

        // Status and navigation bar colors
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        // This order is required. loadBalances ends in updateUI, which reads the TextViews that
        // initViews assigns.
        initViews()
        loadBalances()
        // This reads avatar state from AvatarHelper, not the loaded balances. It only needs the
        // buttons, which exist once the layout is set.
        updateAvatarButtons()
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        txtShopCoins = findViewById(R.id.txt_shop_coins)
        txtShopGems = findViewById(R.id.txt_shop_gems)
        txtCount5050 = findViewById(R.id.txt_count_50_50)
        txtCountExtraTime = findViewById(R.id.txt_count_extratime)
        txtCountHint = findViewById(R.id.txt_count_hint)
        txtCountSkip = findViewById(R.id.txt_count_skip)

        // Both helpers call findViewById on ids from activity_shop and attach listeners straight
        // away, so each id they name must exist in that layout.
        setupPurchaseListeners()
        setupTabListeners()
    }

    private fun setupTabListeners() {
        val scrollView = findViewById<NestedScrollView>(R.id.shop_nested_scroll)
        
        val tabFeatured = findViewById<LinearLayout>(R.id.tab_featured)
        val tabCoins = findViewById<LinearLayout>(R.id.tab_coins)
        val tabGems = findViewById<LinearLayout>(R.id.tab_gems)
        val tabPowerups = findViewById<LinearLayout>(R.id.tab_powerups)
        val tabAvatar = findViewById<LinearLayout>(R.id.tab_avatar)
        val tabOther = findViewById<LinearLayout>(R.id.tab_other)

        val sectionCoins = findViewById<View>(R.id.section_coins)
        val sectionGems = findViewById<View>(R.id.section_gems)
        val sectionPowerups = findViewById<View>(R.id.section_powerups)
        val sectionAvatar = findViewById<View>(R.id.section_avatar)
        val sectionBattlePass = findViewById<View>(R.id.section_battle_pass)

        // Featured has no section of its own, so it scrolls back to the top of the content.
        tabFeatured.setOnClickListener {
            selectTab(R.id.tab_featured)
            scrollView.smoothScrollTo(0, 0)
        }

        tabCoins.setOnClickListener {
            selectTab(R.id.tab_coins)
            scrollToView(scrollView, sectionCoins)
        }

        tabGems.setOnClickListener {
            selectTab(R.id.tab_gems)
            scrollToView(scrollView, sectionGems)
        }

        tabPowerups.setOnClickListener {
            selectTab(R.id.tab_powerups)
            scrollToView(scrollView, sectionPowerups)
        }

        tabAvatar.setOnClickListener {
            selectTab(R.id.tab_avatar)
            scrollToView(scrollView, sectionAvatar)
        }

        // The Other tab scrolls to the battle pass section.
        tabOther.setOnClickListener {
            selectTab(R.id.tab_other)
            scrollToView(scrollView, sectionBattlePass)
        }

        // Set in initially selected state
        selectTab(R.id.tab_featured)
    }

    /**
     * Repaints all six tabs on each call. The chosen tab gets the selected background, a fully
     * opaque icon and gold text, and every other tab is dimmed to half alpha with gray text. This
     * means exactly one tab looks selected after any tap.
     */
    private fun selectTab(selectedTabId: Int) {
        val tabIds = listOf(
            R.id.tab_featured,
            R.id.tab_coins,
            R.id.tab_gems,
            R.id.tab_powerups,
            R.id.tab_avatar,
            R.id.tab_other
        )

        val goldColor = ContextCompat.getColor(this, R.color.text_gold)
        val grayColor = ContextCompat.getColor(this, R.color.text_gray)

        for (id in tabIds) {
            // A tab id missing from the layout is skipped rather than stopping the loop.
            val tabView = findViewById<LinearLayout>(id) ?: continue
            // Each tab is expected to hold its icon at index 0 and its label at index 1. If a
            // child has another type, the as? cast gives null and the ?. calls below leave it
            // alone.
            val imgView = tabView.getChildAt(0) as? ImageView
            val txtView = tabView.getChildAt(1) as? TextView

            // Removes any color filter so that alpha alone marks the state.
            imgView?.clearColorFilter()

            if (id == selectedTabId) {
                tabView.setBackgroundResource(R.drawable.bg_shop_tab_selected)
                imgView?.alpha = 1.0f
                txtView?.setTextColor(goldColor)
            } else {
                // Setting the background to null removes the selected drawable from a tab that was
                // selected earlier.
                tabView.background = null
                imgView?.alpha = 0.5f
                txtView?.setTextColor(grayColor)
            }
        }
    }

    /**
     * Works out the section's vertical offset inside the scroll content by adding the top of the
     * view and of each ancestor below the scroll view. For example, a section at top 120 inside a
     * container at top 300 gives y = 420.
     */
    private fun scrollToView(scrollView: NestedScrollView, view: View) {
        // Find relative layout offset
        var y = view.top
        var parent = view.parent
        // The loop stops at the scroll view, so its own top is not added, because smoothScrollTo
        // takes a position within its content. Parents that are not Views add nothing, and the
        // loop ends at the root when parent becomes null.
        while (parent != null && parent != scrollView) {
            if (parent is View) {
                y += parent.top
            }
            parent = parent.parent
        }
        scrollView.smoothScrollTo(0, y)
    }

    private fun loadBalances() {
        // The file name and key patterns must match saveBalances exactly, or saved values will not
        // be read back.
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        // Keys are the item name plus the uid. For a uid of abc this reads coins_abc, and falls
        // back to 100 when that key is absent.
        coinsCount = sharedPrefs.getInt("coins_$userId", 100)
        gemsCount = sharedPrefs.getInt("gems_$userId", 10)
        
        count5050 = sharedPrefs.getInt("powerup_5050_$userId", 3)
        countExtraTime = sharedPrefs.getInt("powerup_extratime_$userId", 2)
        countHint = sharedPrefs.getInt("powerup_hint_$userId", 3)
        countSkip = sharedPrefs.getInt("powerup_skip_$userId", 2)

        updateUI()
    }

    /**
     * Copies the six fields into their TextViews as plain numbers. The fields are the only source,
     * so any change shows only after this runs.
     */
    private fun updateUI() {
        txtShopCoins.text = coinsCount.toString()
        txtShopGems.text = gemsCount.toString()
        txtCount5050.text = count5050.toString()
        txtCountExtraTime.text = countExtraTime.toString()
        txtCountHint.text = countHint.toString()
        txtCountSkip.text = countSkip.toString()
    }

    /**
     * Persists all six counts at once, then refreshes the labels. apply() writes in the
     * background, but the fields already hold the new values, so the screen is correct right away.
     */
    private fun saveBalances() {
        val sharedPrefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        sharedPrefs.edit()
            .putInt("coins_$userId", coinsCount)
            .putInt("gems_$userId", gemsCount)
            .putInt("powerup_5050_$userId", count5050)
            .putInt("powerup_extratime_$userId", countExtraTime)
            .putInt("powerup_hint_$userId", countHint)
            .putInt("powerup_skip_$userId", countSkip)
            .apply()
        // The labels are refreshed here, so purchase paths only need to change fields and call
        // saveBalances.
        updateUI()
        
        // Sync updated balance to server storage
        DatabaseHelper.syncBalancesToFirebase(this, userId)
    }

    private fun setupPurchaseListeners() {
        // Mega Pack Bundle Purchase
        findViewById<View>(R.id.btn_buy_mega_pack).setOnClickListener {
            // The grant runs only when the dialog is confirmed. Cancel leaves every count
            // unchanged. For example, 100 coins and 10 gems become 10,100 and 510, and each
            // power-up rises by 5.
            showPaymentDialog("Mega Pack Bundle", "10,000 Coins, 500 Gems, and +5 of All Power-ups", "BDT 350.00") {
                coinsCount += 10000
                gemsCount += 500
                count5050 += 5
                countExtraTime += 5
                countHint += 5
                countSkip += 5
                saveBalances()
                showPurchaseSuccess("Mega Pack!")
            }
        }

        // Coins Packages
        findViewById<View>(R.id.btn_buy_coins_1).setOnClickListener {
            // Each cash pack adds a fixed amount to the current balance and then saves. Confirming
            // 2,500 on a balance of 100 leaves 2,600.
            showPaymentDialog("2,500 Coins", "2,500 Coins Package", "BDT 120.00") {
                coinsCount += 2500
                saveBalances()
                showPurchaseSuccess("2,500 Coins")
            }
        }
        findViewById<View>(R.id.btn_buy_coins_2).setOnClickListener {
            showPaymentDialog("6,500 Coins", "6,500 Coins Package", "BDT 250.00") {
                coinsCount += 6500
                saveBalances()
                showPurchaseSuccess("6,500 Coins")
            }
        }
        findViewById<View>(R.id.btn_buy_coins_3).setOnClickListener {
            showPaymentDialog("15,000 Coins", "15,000 Coins Package", "BDT 500.00") {
                coinsCount += 15000
                saveBalances()
                showPurchaseSuccess("15,000 Coins")
            }
        }
        findViewById<View>(R.id.btn_buy_coins_4).setOnClickListener {
            showPaymentDialog("30,000 Coins", "30,000 Coins Package", "BDT 950.00") {
                coinsCount += 30000
                saveBalances()
                showPurchaseSuccess("30,000 Coins")
            }
        }

        // Gems Packages
        findViewById<View>(R.id.btn_buy_gems_1).setOnClickListener {
            showPaymentDialog("80 Gems", "80 Gems Package", "BDT 120.00") {
                gemsCount += 80
                saveBalances()
                showPurchaseSuccess("80 Gems")
            }
        }
        findViewById<View>(R.id.btn_buy_gems_2).setOnClickListener {
            showPaymentDialog("250 Gems", "250 Gems Package", "BDT 250.00") {
                gemsCount += 250
                saveBalances()
                showPurchaseSuccess("250 Gems")
            }
        }
        findViewById<View>(R.id.btn_buy_gems_3).setOnClickListener {
            showPaymentDialog("520 Gems", "520 Gems Package", "BDT 500.00") {
                gemsCount += 520
                saveBalances()
                showPurchaseSuccess("520 Gems")
            }
        }
        findViewById<View>(R.id.btn_buy_gems_4).setOnClickListener {
            showPaymentDialog("1,080 Gems", "1,080 Gems Package", "BDT 950.00") {
                gemsCount += 1080
                saveBalances()
                showPurchaseSuccess("1,080 Gems")
            }
        }

        // Power-ups Purchases (Coin-based)
        findViewById<View>(R.id.btn_buy_powerup_5050).setOnClickListener {
            // attemptPowerUpPurchase has already taken the coins before this lambda runs, so the
            // saveBalances call here stores the deduction and the new stock together.
            attemptPowerUpPurchase("50/50 Power-up", 200) {
                count5050++
                saveBalances()
            }
        }
        findViewById<View>(R.id.btn_buy_powerup_extratime).setOnClickListener {
            attemptPowerUpPurchase("Extra Time Power-up", 300) {
                countExtraTime++
                saveBalances()
            }
        }
        findViewById<View>(R.id.btn_buy_powerup_hint).setOnClickListener {
            attemptPowerUpPurchase("Hint Power-up", 400) {
                countHint++
                saveBalances()
            }
        }
        findViewById<View>(R.id.btn_buy_powerup_skip).setOnClickListener {
            attemptPowerUpPurchase("Skip Question Power-up", 150) {
                countSkip++
                saveBalances()
            }
        }

        // Battle Pass Purchase
        findViewById<View>(R.id.btn_buy_battle_pass).setOnClickListener {
            // Confirming adds 5,000 coins and 200 gems to whatever is held. The same grant is
            // applied on each confirm.
            showPaymentDialog("Season 1 Battle Pass", "Unlock exclusive season rewards, avatars and +5,000 Coins, +200 Gems bonus!", "BDT 450.00") {
                coinsCount += 5000
                gemsCount += 200
                saveBalances()
                showPurchaseSuccess("Season 1 Battle Pass & rewards unlocked!")
            }
        }

        // Avatar purchase/equip actions
        findViewById<View>(R.id.btn_buy_avatar_boy).setOnClickListener {
            // The avatar names here must match the lists in updateAvatarButtons and
            // handleAvatarAction, and the names AvatarHelper stores.
            handleAvatarAction("boy")
        }
        findViewById<View>(R.id.btn_buy_avatar_girl).setOnClickListener {
            handleAvatarAction("girl")
        }
        findViewById<View>(R.id.btn_buy_avatar_ninja).setOnClickListener {
            handleAvatarAction("ninja")
        }
        findViewById<View>(R.id.btn_buy_avatar_hacker).setOnClickListener {
            handleAvatarAction("hacker")
        }
        findViewById<View>(R.id.btn_buy_avatar_crown).setOnClickListener {
            handleAvatarAction("crown")
        }
        findViewById<View>(R.id.btn_buy_avatar_trophy).setOnClickListener {
            handleAvatarAction("trophy")
        }
    }

    /**
     * Rebuilds the label and style of each avatar button from AvatarHelper state. It runs at start
     * and after each equip or buy, so the buttons follow the stored active and purchased avatars.
     */
    private fun updateAvatarButtons() {
        val avatars = listOf("boy", "girl", "ninja", "hacker", "crown", "trophy")
        val activeAvatar = AvatarHelper.getActiveAvatar(this, userId)
        
        avatars.forEach { avatar ->
            val btnId = resources.getIdentifier("btn_buy_avatar_$avatar", "id", packageName)
            val btn = findViewById<Button>(btnId) ?: return@forEach
            
            val isPurchased = AvatarHelper.isAvatarPurchased(this, userId, avatar)
            
            // Clear the background tint
            btn.backgroundTintList = null
            
            // The active avatar takes priority over the purchased state, so an equipped avatar
            // shows EQUIPPED and never EQUIP.
            if (avatar == activeAvatar) {
                btn.text = "EQUIPPED"
                btn.background = ContextCompat.getDrawable(this, R.drawable.bg_shop_btn_yellow)
                btn.setTextColor(ContextCompat.getColor(this, R.color.bg_dark))
            } else if (isPurchased) {
                btn.text = "EQUIP"
                btn.background = ContextCompat.getDrawable(this, R.drawable.bg_shop_btn_green)
                btn.setTextColor(ContextCompat.getColor(this, R.color.white))
            } else {
                // These labels repeat the cost table in handleAvatarAction, so a price change must
                // be made in both places. Boy and girl have no entry and show FREE.
                val price = when (avatar) {
                    "ninja" -> "1,000 Coins"
                    "hacker" -> "1,500 Coins"
                    "crown" -> "50 Gems"
                    "trophy" -> "80 Gems"
                    else -> "FREE"
                }
                btn.text = price
                btn.background = ContextCompat.getDrawable(this, R.drawable.bg_shop_btn_green)
                btn.setTextColor(ContextCompat.getColor(this, R.color.white))
            }
        }
    }

    /**
     * If AvatarHelper reports the avatar as bought, this only equips it. Otherwise it looks up the
     * price, checks the balance, and buys and equips it after a confirm dialog.
     */
    private fun handleAvatarAction(avatar: String) {
        val isPurchased = AvatarHelper.isAvatarPurchased(this, userId, avatar)
        
        if (isPurchased) {
            // Already purchased, just equip it
            AvatarHelper.setActiveAvatar(this, userId, avatar)
            
            // Sync to Firebase
            try {
                // The chosen avatar is also written to users/uid/avatar. Any exception thrown
                // while getting the database or starting the write is printed and ignored, so the
                // toast and button refresh still happen.
                val database = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
                database.child("users").child(userId).child("avatar").setValue(avatar)
            } catch (e: Exception) { e.printStackTrace() }

            // Equipping changes no balance, so saveBalances is not needed here.
            Toast.makeText(this, "${avatar.uppercase()} avatar equipped!", Toast.LENGTH_SHORT).show()
            updateAvatarButtons()
        } else {
            // Need purchase
            val (costCoins, costGems) = when (avatar) {
                "ninja" -> Pair(1000, 0)
                "hacker" -> Pair(1500, 0)
                "crown" -> Pair(0, 50)
                "trophy" -> Pair(0, 80)
                else -> Pair(0, 0)
            }
            
            // Each table entry has only one nonzero cost, and the coin branch is tried first. Boy
            // and girl map to (0, 0) and pass through both branches, so clicking them when they
            // are not purchased does nothing.
            if (costCoins > 0) {
                // The balance is checked before the dialog is shown. For example, ninja at 1,000
                // on a balance of 1,200 leaves 200 coins after Buy.
                if (coinsCount >= costCoins) {
                    AlertDialog.Builder(this)
                        .setTitle("Buy Avatar")
                        .setMessage("Do you want to buy ${avatar.uppercase()} avatar for $costCoins Coins?")
                        .setPositiveButton("Buy") { _, _ ->
                            coinsCount -= costCoins
                            // The steps go in this order: deduct, mark as bought, equip, write to
                            // the database, then save and refresh. This lets saveBalances store
                            // the reduced balance and lets updateAvatarButtons show EQUIPPED.
                            AvatarHelper.setAvatarPurchased(this, userId, avatar)
                            AvatarHelper.setActiveAvatar(this, userId, avatar)
                            
                            // Sync updated data
                            try {
                                val database = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
                                database.child("users").child(userId).child("avatar").setValue(avatar)
                            } catch (e: Exception) { e.printStackTrace() }
                            // Saving here stores the coin deduction made above and refreshes the
                            // counters.
                            saveBalances()
                            updateAvatarButtons()
                            Toast.makeText(this, "${avatar.uppercase()} avatar purchased and equipped!", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                } else {
                    Toast.makeText(this, "Not enough Coins! Requires $costCoins Coins.", Toast.LENGTH_LONG).show()
                }
            } else if (costGems > 0) {
                // This is the gem-priced path, with the same steps as the coin path. For example,
                // crown at 50 gems on a balance of 60 leaves 10.
                if (gemsCount >= costGems) {
                    AlertDialog.Builder(this)
                        .setTitle("Buy Avatar")
                        .setMessage("Do you want to buy ${avatar.uppercase()} avatar for $costGems Gems?")
                        .setPositiveButton("Buy") { _, _ ->
                            gemsCount -= costGems
                            AvatarHelper.setAvatarPurchased(this, userId, avatar)
                            AvatarHelper.setActiveAvatar(this, userId, avatar)
                            
                            // Sync updated data
                            try {
                                val database = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
                                database.child("users").child(userId).child("avatar").setValue(avatar)
                            } catch (e: Exception) { e.printStackTrace() }
                            saveBalances()
                            updateAvatarButtons()
                            Toast.makeText(this, "${avatar.uppercase()} avatar purchased and equipped!", Toast.LENGTH_SHORT).show()
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                } else {
                    Toast.makeText(this, "Not enough Gems! Requires $costGems Gems.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Shows a confirm dialog with the item, its description and the price text. Only the positive
     * button runs onConfirm; Cancel closes the dialog with no effect. The price string is shown
     * only and never compared with any balance.
     */
    private fun showPaymentDialog(title: String, description: String, price: String, onConfirm: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("Confirm Purchase")
            .setMessage("Do you want to simulate the purchase of $title?\n\nItem: $description\nPrice: $price")
            .setPositiveButton("Simulate Payment") { _, _ ->
                onConfirm()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Deducts the coin price at once, with no dialog, then runs onConfirm. For example, 250 coins
     * buying the 200-coin 50/50 leaves 50 coins, and the stock goes from 3 to 4. If coins are
     * short, nothing changes.
     */
    private fun attemptPowerUpPurchase(name: String, cost: Int, onConfirm: () -> Unit) {
        if (coinsCount >= cost) {
            coinsCount -= cost
            onConfirm()
            // The success toast comes after onConfirm, so the counters are already saved and
            // refreshed when it appears.
            Toast.makeText(this, "Successfully purchased 1x $name!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Not enough Coins to buy $name! (Requires $cost Coins)", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shown after each cash grant. It has one button with no action, because the balances were
     * already saved before it opens.
     */
    private fun showPurchaseSuccess(itemName: String) {
        AlertDialog.Builder(this)
            .setTitle("Purchase Successful!")
            .setMessage("Your purchase of $itemName was successfully simulated and added to your balance.")
            .setPositiveButton("Awesome", null)
            .show()
    }
}

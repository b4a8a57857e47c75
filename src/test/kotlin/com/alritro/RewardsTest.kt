/*
 * Tests the spin wheel, the shop and the daily quests through their screens. Balances are read
 * from prefs, under a name followed by the uid, and some are also checked in the db's users node.
 * The helpers open a screen by a menu tap from home, read balances in the order of the prize
 * lists, and read the wheel's final angle to confirm the prize shown. Another helper covers a
 * screen with the shop to buy coins and then returns to it.
 */
package com.alritro

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import android.view.animation.Transformation
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import kotlin.math.atan2

/** A tall screen, so the quest list shows all its rows. */
@Config(qualifiers = "h900dp")
class RewardsTest : AppTest() {
    /** The wheel's prizes clockwise from the pointer, 60 degrees each, as gains in coins, gems, 50:50, extra time. */
    private val prizes = linkedMapOf(
        "+100 COINS" to listOf(100, 0, 0, 0), "+5 GEMS" to listOf(0, 5, 0, 0),
        "+250 COINS" to listOf(250, 0, 0, 0), "+10 GEMS" to listOf(0, 10, 0, 0),
        "+1 50:50 CHARGE" to listOf(0, 0, 1, 0), "+1 EXTRA TIME CHARGE" to listOf(0, 0, 0, 1),
    )

    /**
     * Launches home, taps the menu item, checks the screen it started and launches that intent.
     */
    private fun <T : Activity> fromHome(menu: Int, type: Class<T>): T {
        val next = launch(MainActivity::class.java).apply { click(menu) }.nextStarted()!!
        assertEquals(type.name, next.component!!.className)
        return launch(type, next)
    }

    /**
     * The order matches the prize lists: coins, gems, 50:50 charges, then extra-time charges. A
     * missing key reads as 0.
     */
    private fun balances(uid: String) =
        listOf("coins", "gems", "powerup_5050", "powerup_extratime").map { prefs.getInt("${it}_$uid", 0) }

    private fun avatar(uid: String) = db.child("users/$uid/avatar").get().result.getValue(String::class.java)

    /** Lets the wheel stop, checks the prize shown is the one under the pointer, and returns it. */
    private fun SpinActivity.prizeShown(): String {
        advance(4000)
        // checkNotNull fails with this message if no animation was set on the wheel.
        val wheel = checkNotNull(findViewById<View>(R.id.layout_wheel_spin).animation) { "the wheel did not turn" }
        // The transformation at startTime + duration is the wheel's resting pose.
        val end = Transformation().also { wheel.getTransformation(wheel.startTime + wheel.duration, it) }
        val m = FloatArray(9).also { end.matrix.getValues(it) }
        // atan2(skewY, scaleX) recovers the rotation in degrees, between −180 and 180, from the
        // matrix.
        val angle = Math.round(Math.toDegrees(atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]).toDouble())).toInt()
        val title = dialog().findViewById<TextView>(R.id.txt_prize_dialog_title)!!.text.toString()
        // Adding 720 keeps the value positive before % 360, and each prize spans 60 degrees
        // against the rotation. So 0 gives index 0 (+100 COINS), −90 gives 810 % 360 = 90, which
        // is index 1 (+5 GEMS), and 30 gives 690 % 360 = 330, which is index 5.
        assertEquals(prizes.keys.elementAt((720 - angle) % 360 / 60), title)
        return title
    }

    /** Quest row [row]'s progress and button label, and whether the button can be pressed. */
    private fun QuestActivity.quest(row: Int): Triple<String, String, Boolean> {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, and the !!
        // then fails the test.
        val view = findViewById<RecyclerView>(R.id.rv_quests).findViewHolderForAdapterPosition(row)!!.itemView
        val claim = view.findViewById<Button>(R.id.btn_quest_claim)
        val progress = view.findViewById<TextView>(R.id.txt_quest_progress_fraction).text.toString()
        return Triple(progress, claim.text.toString(), claim.isEnabled)
    }

    /** The shop, opened by [shopIntent], covers this screen; 2,500 coins are bought there and Back shows the screen again. */
    private fun ActivityController<out Activity>.buyCoinsInTheShop(shopIntent: Intent) {
        // pause and stop mimic the shop covering this screen, and restart and resume bring it
        // back; the tests then check that the screen shows the new balance.
        pause().stop()
        val shop = launch(ShopActivity::class.java, shopIntent)
        // Confirming this pack adds 2500 coins, as the rise from 100 to 2600 in
        // laterSpinsCost300CoinsAndTooFewOfferTheShop shows.
        shop.click(R.id.btn_buy_coins_1)
        dialog().press(BUTTON_POSITIVE)
        shop.click(R.id.btn_back)
        restart().resume()
    }

    /**
     * The first spin is free. The balances change by exactly the prize under the pointer, the spin
     * quest counts 1, the db's coins equal those in prefs, and a second later the button offers a
     * 300-coin spin.
     */
    @Test
    fun freeSpinPaysThePrizeUnderThePointer() {
        val uid = signUp("Alice").uid
        val spin = fromHome(R.id.menu_spin, SpinActivity::class.java)
        assertEquals("SPIN FOR FREE", spin.text(R.id.btn_spin))
        val before = balances(uid)
        spin.click(R.id.btn_spin)
        val title = spin.prizeShown()

        assertEquals(prizes[title], balances(uid).zip(before) { now, was -> now - was })
        assertEquals(1, prefs.getInt("quest_spins_$uid", 0))
        val stored = db.child("users/$uid/coins").get().result.getValue(Int::class.java)
        assertEquals(prefs.getInt("coins_$uid", 0), stored)
        advance(1000)
        assertEquals("SPIN FOR 300 COINS", spin.text(R.id.btn_spin))
    }

    /**
     * A spin saved just now makes the next one cost 300, so with 100 coins the dialog offers the
     * shop and nothing is charged. After buying 2500 coins the balance is 2600, and the spin takes
     * 300, leaving 2300 plus any coins won; last_spin_time keeps the saved value.
     */
    @Test
    fun laterSpinsCost300CoinsAndTooFewOfferTheShop() {
        val uid = signUp("Bob").uid
        val lastSpin = System.currentTimeMillis()
        prefs.edit().putLong("last_spin_time_$uid", lastSpin).putInt("coins_$uid", 100).apply()
        val wheel = Robolectric.buildActivity(SpinActivity::class.java).setup()
        val spin = wheel.get()
        spin.click(R.id.btn_spin)
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("300 Coins"))
        dialog().press(BUTTON_POSITIVE)
        val next = spin.nextStarted()!!
        assertEquals(ShopActivity::class.java.name, next.component!!.className)
        assertEquals(100, prefs.getInt("coins_$uid", 0))

        wheel.buyCoinsInTheShop(next)
        assertEquals("2600", spin.text(R.id.txt_spin_coins))
        spin.click(R.id.btn_spin)
        val won = prizes[spin.prizeShown()]!![0]
        assertEquals(2300 + won, prefs.getInt("coins_$uid", -1))
        assertEquals("${2300 + won}", spin.text(R.id.txt_spin_coins))
        assertEquals(lastSpin, prefs.getLong("last_spin_time_$uid", 0))
    }

    /**
     * The mega pack is paid only on confirm: before it the balance is still 100 coins, and after
     * it 10100 coins, 510 gems, 8 50:50 and 7 extra-time charges. The 50:50 power-up applies on
     * the click itself and costs 200 coins.
     */
    @Test
    fun shopPacksAndPowerUpsAddAfterTheConfirm() {
        val uid = signUp("Cara").uid
        val shop = fromHome(R.id.menu_shop, ShopActivity::class.java)
        shop.click(R.id.btn_buy_mega_pack)
        assertEquals(100, prefs.getInt("coins_$uid", 0))
        dialog().press(BUTTON_POSITIVE)
        assertEquals(listOf(10100, 510, 8, 7), balances(uid))
        assertEquals(510L, db.child("users/$uid/gems").get().result.getValue(Long::class.java))

        shop.click(R.id.btn_buy_powerup_5050)
        assertEquals(listOf(9900, 510, 9, 7), balances(uid))
        assertEquals("9", shop.text(R.id.txt_count_50_50))
    }

    /**
     * Each price is just above the balance: 150 coins for Skip against 149, 1000 coins for the
     * ninja, and 50 gems for the crown against 49. Nothing is charged and no avatar is set.
     */
    @Test
    fun shopRefusesWhatTheBalanceCannotPay() {
        val uid = signUp("Dan").uid
        prefs.edit().putInt("coins_$uid", 149).putInt("gems_$uid", 49).apply()
        val shop = launch(ShopActivity::class.java)
        shop.click(R.id.btn_buy_powerup_skip)
        assertEquals("Not enough Coins to buy Skip Question Power-up! (Requires 150 Coins)", toast())
        shop.click(R.id.btn_buy_avatar_ninja)
        assertEquals("Not enough Coins! Requires 1000 Coins.", toast())
        shop.click(R.id.btn_buy_avatar_crown)
        assertEquals("Not enough Gems! Requires 50 Gems.", toast())
        assertEquals(listOf(149, 49), balances(uid).take(2))
        assertFalse(prefs.contains("active_avatar_$uid"))
    }

    /**
     * 1000 coins and 50 gems pay exactly for the ninja and the crown, leaving 0 and 0, and the
     * crown, bought last, is the avatar in the db. Tapping an owned avatar equips it without
     * charge and updates both buttons' labels.
     */
    @Test
    fun avatarsAreBoughtOnceThenEquipped() {
        val uid = signUp("Eve").uid
        prefs.edit().putInt("coins_$uid", 1000).putInt("gems_$uid", 50).apply()
        val shop = launch(ShopActivity::class.java)
        shop.click(R.id.btn_buy_avatar_ninja)
        dialog().press(BUTTON_POSITIVE)
        shop.click(R.id.btn_buy_avatar_crown)
        dialog().press(BUTTON_POSITIVE)
        assertEquals("crown", avatar(uid))
        assertEquals("EQUIP", shop.text(R.id.btn_buy_avatar_ninja))

        shop.click(R.id.btn_buy_avatar_ninja)
        assertEquals("NINJA avatar equipped!", toast())
        assertEquals("ninja", prefs.getString("active_avatar_$uid", null))
        assertEquals("ninja", avatar(uid))
        assertEquals("EQUIPPED", shop.text(R.id.btn_buy_avatar_ninja))
        assertEquals("EQUIP", shop.text(R.id.btn_buy_avatar_crown))
        assertEquals(listOf(0, 0), balances(uid).take(2))
    }

    @Test
    fun shopTabsSelectAndScrollToTheirSection() {
        signUp("Fay")
        val shop = launch(ShopActivity::class.java)
        val scroll = shop.findViewById<NestedScrollView>(R.id.shop_nested_scroll)
        // The clock stands still, so each scroll is made at once (NestedScrollView animates only
        // scrolls more than 250 ms apart, and nothing draws its animation frames here).
        shop.click(R.id.tab_powerups)
        // Gives the on-screen y of a view's top, so a section whose top matches the scroll view's
        // is scrolled to the top.
        fun top(view: View) = IntArray(2).also { view.getLocationOnScreen(it) }[1]
        assertTrue(scroll.scrollY > 0)
        assertEquals(top(scroll), top(shop.findViewById(R.id.section_powerups)))
        val gold = ContextCompat.getColor(shop, R.color.text_gold)
        // Child 1 of each tab is its label, whose colour marks the selected tab.
        fun label(tab: Int) = (shop.findViewById<ViewGroup>(tab).getChildAt(1) as TextView).currentTextColor
        assertEquals(gold, label(R.id.tab_powerups))
        assertFalse(gold == label(R.id.tab_featured))

        shop.click(R.id.tab_featured)
        assertEquals(0, scroll.scrollY)
        assertEquals(gold, label(R.id.tab_featured))
    }

    /**
     * One spin completes the one-spin quest in row 3. Claiming it pays 50 coins once and turns the
     * button to CLAIMED, which a new quest screen still shows. Coins bought in the shop from this
     * screen add 2500 more, so the balance ends 2550 above the start.
     */
    @Test
    fun aSpinCountsTowardsItsQuestWhichPaysOnce() {
        val uid = signUp("Gus").uid
        val spin = fromHome(R.id.menu_spin, SpinActivity::class.java)
        spin.click(R.id.btn_spin)
        spin.prizeShown()
        // A stored quest_matches of 2 shows as 2/5 in row 1.
        prefs.edit().putInt("quest_matches_$uid", 2).apply()
        val coins = prefs.getInt("coins_$uid", 0)

        val questScreen = Robolectric.buildActivity(QuestActivity::class.java).setup()
        val quests = questScreen.get()
        assertEquals(Triple("2/5", "IN PROGRESS", false), quests.quest(1))
        assertEquals(Triple("1/1", "CLAIM", true), quests.quest(3))
        quests.findViewById<RecyclerView>(R.id.rv_quests).findViewHolderForAdapterPosition(3)!!
            .itemView.findViewById<Button>(R.id.btn_quest_claim).performClick()
        idle()
        assertEquals("Reward Claimed! +50 Coins", toast())
        assertEquals(coins + 50, prefs.getInt("coins_$uid", 0))
        assertEquals("${coins + 50}", quests.text(R.id.txt_quest_coins))
        assertEquals(Triple("1/1", "CLAIMED", false), quests.quest(3))
        quests.click(R.id.btn_add_coins)
        questScreen.buyCoinsInTheShop(quests.nextStarted()!!)
        assertEquals("${coins + 2550}", quests.text(R.id.txt_quest_coins))

        val again = launch(QuestActivity::class.java)
        assertEquals(Triple("1/1", "CLAIMED", false), again.quest(3))
        assertEquals(coins + 2550, prefs.getInt("coins_$uid", 0))
    }

    /**
     * A past quest date resets the counters and claims: row 0 shows 0/3 despite three stored wins
     * and a claim, and row 3 shows 0/1 despite a stored spin.
     */
    @Test
    fun aNewDayResetsQuestCountersAndClaims() {
        val uid = signUp("Hal").uid
        prefs.edit().putString("quest_date_$uid", "2000-01-01").putInt("quest_wins_$uid", 3)
            .putBoolean("quest_claimed_wins_$uid", true).putInt("quest_spins_$uid", 1).apply()
        val quests = fromHome(R.id.menu_quest, QuestActivity::class.java)
        assertEquals(Triple("0/3", "IN PROGRESS", false), quests.quest(0))
        assertEquals(Triple("0/1", "IN PROGRESS", false), quests.quest(3))
    }
}

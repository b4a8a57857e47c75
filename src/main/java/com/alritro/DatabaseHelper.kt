/*
 * Copies one user's locally stored coins, gems, trophies, player code and active avatar into that
 * user's node under users in the Firebase Realtime Database, as a partial update.
 */
package com.alritro

import android.content.Context
import com.google.firebase.database.FirebaseDatabase

object DatabaseHelper {

    fun syncBalancesToFirebase(context: Context, userId: String) {
        if (userId.isEmpty()) return
        try {
            val prefs = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
            // Each key carries the user id, and 100, 10 and 1000 are sent when nothing is stored
            // for that user yet.
            val coins = prefs.getInt("coins_$userId", 100)
            val gems = prefs.getInt("gems_$userId", 10)
            val trophies = prefs.getInt("trophies_$userId", 1000)
            val avatarType = AvatarHelper.getActiveAvatar(context, userId)
            val playerCode = prefs.getString("player_code_$userId", "") ?: ""

            val dbUrl = "https://quiz-app-default-rtdb.example/"
            val rootRef = FirebaseDatabase.getInstance(dbUrl).reference
            val userRef = rootRef.child("users").child(userId)

            val updateMap = mapOf(
                "coins" to coins,
                "gems" to gems,
                "trophies" to trophies,
                "avatar" to avatarType,
                "playerCode" to playerCode
            )
            // updateChildren overwrites only these five keys and leaves the node's other children
            // in place.
            userRef.updateChildren(updateMap)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

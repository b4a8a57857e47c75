/*
 * Maps avatar ids to drawable resources and keeps each user's chosen and purchased avatars in a
 * private SharedPreferences file. Keys include the user id, so several accounts on one device stay
 * separate. loadAvatar resolves an id through getAvatarResource and sets the image.
 */
package com.alritro

import android.content.Context
import android.widget.ImageView

object AvatarHelper {

    /**
     * A null or unknown id falls back to the boy image, so a missing or stale id still shows an
     * avatar.
     */
    fun getAvatarResource(avatarId: String?): Int {
        return when (avatarId) {
            "boy" -> R.drawable.img_avatar_boy
            "girl" -> R.drawable.img_avatar_girl
            "robo" -> R.drawable.ic_robot
            "trophy" -> R.drawable.ic_trophy
            "ninja" -> R.drawable.img_avatar_ninja
            "hacker" -> R.drawable.img_avatar_hacker
            "crown" -> R.drawable.ic_crown
            else -> R.drawable.img_avatar_boy
        }
    }

    fun getActiveAvatar(context: Context, userId: String): String {
        val sharedPrefs = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        // Returns "boy" when nothing has been stored for this user.
        return sharedPrefs.getString("active_avatar_$userId", "boy") ?: "boy"
    }

    fun setActiveAvatar(context: Context, userId: String, avatarId: String) {
        val sharedPrefs = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        // apply writes to disk in the background, while later reads in this process see the new
        // value at once.
        sharedPrefs.edit().putString("active_avatar_$userId", avatarId).apply()
    }

    fun isAvatarPurchased(context: Context, userId: String, avatarId: String): Boolean {
        // boy and girl count as owned without any stored flag; for others the key looks like
        // "avatar_purchased_ninja_u1" for avatar "ninja" and user "u1".
        if (avatarId == "boy" || avatarId == "girl") return true
        val sharedPrefs = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        return sharedPrefs.getBoolean("avatar_purchased_${avatarId}_$userId", false)
    }

    fun setAvatarPurchased(context: Context, userId: String, avatarId: String) {
        val sharedPrefs = context.getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        sharedPrefs.edit().putBoolean("avatar_purchased_${avatarId}_$userId", true).apply()
    }

    fun loadAvatar(context: Context, avatarId: String?, imageView: ImageView) {
        val resId = getAvatarResource(avatarId)
        imageView.setImageResource(resId)
    }
}

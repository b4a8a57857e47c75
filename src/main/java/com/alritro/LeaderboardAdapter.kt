/*
 * Binds ranking rows for positions below the podium. Each row shows the rank, name, trophy count
 * and avatar of one LeaderboardUser. The list it receives already starts at the fourth-ranked
 * user.
 */
package com.alritro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LeaderboardAdapter(
    private val context: Context,
    private val usersList: List<LeaderboardActivity.LeaderboardUser>
) : RecyclerView.Adapter<LeaderboardAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtRank: TextView = view.findViewById(R.id.txt_leaderboard_rank)
        val imgAvatar: ImageView = view.findViewById(R.id.img_leaderboard_avatar)
        val txtName: TextView = view.findViewById(R.id.txt_leaderboard_name)
        val txtTrophies: TextView = view.findViewById(R.id.txt_leaderboard_trophies)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_leaderboard, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = usersList[position]
        // Start ranks at #4 because top 3 are inside the podium
        val displayRank = position + 4
        holder.txtRank.text = "#$displayRank"
        
        holder.txtName.text = user.name
        holder.txtTrophies.text = user.trophies.toString()
        
        // The row's context is not used here; the context passed in the constructor is.
        AvatarHelper.loadAvatar(context, user.avatar, holder.imgAvatar)
    }

    override fun getItemCount(): Int {
        return usersList.size
    }
}

/*
 * Shows a list of quest items in a RecyclerView, one item_quest row per entry, and passes claim
 * taps to the caller's onClaimClick callback. onCreateViewHolder inflates a row and ViewHolder
 * looks up its child views once. onBindViewHolder then fills that row from quests[position],
 * choosing coin or gem styling for the reward and one of three button states. The adapter only
 * reads the list by index, so the caller owns it and must notify the adapter after changing it.
 */
package com.alritro

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class QuestAdapter(
    private val context: Context,
    private val quests: List<QuestActivity.QuestItem>,
    private val onClaimClick: (QuestActivity.QuestItem) -> Unit
) : RecyclerView.Adapter<QuestAdapter.ViewHolder>() {

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row does not repeat
     * the lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txt_quest_title)
        val txtDesc: TextView = view.findViewById(R.id.txt_quest_desc)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_quest)
        val txtFraction: TextView = view.findViewById(R.id.txt_quest_progress_fraction)
        val imgRewardIcon: ImageView = view.findViewById(R.id.img_quest_reward_icon)
        val txtRewardValue: TextView = view.findViewById(R.id.txt_quest_reward_value)
        val btnClaim: Button = view.findViewById(R.id.btn_quest_claim)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false for attachToRoot lets RecyclerView attach the row itself, while the parent
        // still supplies layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_quest, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val quest = quests[position]
        
        holder.txtTitle.text = quest.title
        holder.txtDesc.text = quest.desc
        holder.progressBar.max = quest.maxProgress
        holder.progressBar.progress = quest.currentProgress
        // A quest at 3 of 5 shows "3/5", matching the bar's progress and max set just above.
        holder.txtFraction.text = "${quest.currentProgress}/${quest.maxProgress}"
        holder.txtRewardValue.text = "+${quest.rewardValue}"

        // Style reward icons dynamically based on coins or gems
        if (quest.rewardIsCoins) {
            holder.imgRewardIcon.setImageResource(R.drawable.ic_coin)
            holder.txtRewardValue.setTextColor(Color.parseColor("#FFD700"))
        } else {
            holder.imgRewardIcon.setImageResource(R.drawable.ic_gem)
            holder.txtRewardValue.setTextColor(Color.parseColor("#00E5FF"))
        }

        // Determine button states
        if (quest.isClaimed) {
            holder.btnClaim.isEnabled = false
            holder.btnClaim.text = "CLAIMED"
            holder.btnClaim.background = ContextCompat.getDrawable(context, R.drawable.bg_card_dark)
            holder.btnClaim.setTextColor(Color.parseColor("#8E9BB4"))
            holder.btnClaim.backgroundTintList = null
        } else if (quest.currentProgress >= quest.maxProgress) {
            holder.btnClaim.isEnabled = true
            holder.btnClaim.text = "CLAIM"
            holder.btnClaim.background = ContextCompat.getDrawable(context, R.drawable.bg_gradient_btn)
            holder.btnClaim.setTextColor(Color.WHITE)
            // Clearing the tint shows the gradient drawable in its own colors.
            holder.btnClaim.backgroundTintList = null
            
            holder.btnClaim.setOnClickListener {
                // The lambda captures this bound quest, so a tap reports the quest shown in that
                // row.
                onClaimClick(quest)
            }
        } else {
            holder.btnClaim.isEnabled = false
            holder.btnClaim.text = "IN PROGRESS"
            holder.btnClaim.background = ContextCompat.getDrawable(context, R.drawable.bg_cancel_btn)
            holder.btnClaim.setTextColor(Color.parseColor("#8E9BB4"))
            holder.btnClaim.backgroundTintList = null
        }
    }

    override fun getItemCount(): Int = quests.size
}

/*
 * Shows the signed-in user's friends from Firebase Realtime Database, filtered by a search box,
 * and lets the user challenge an online friend to a battle. Two live listeners fill allUsers and
 * friendUids, and each update calls filterUsers, which intersects them, applies the query and
 * refreshes the adapter that reads filteredUsers directly. A challenge writes a pending record
 * under challenges/<opponent>/<me>, shows a waiting dialog and listens to that record until it
 * turns accepted, which opens PlayActivity, or declined. onDestroy detaches the listeners and
 * withdraws any challenge still pending.
 */
package com.alritro

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class FriendActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private var dbRef: DatabaseReference? = null
    private var currentUserId: String = ""
    private var currentUserName: String = ""

    private lateinit var etSearch: EditText
    private lateinit var rvFriends: RecyclerView
    private lateinit var txtNoFriends: TextView

    /**
     * Every user except the current one, sorted online-first; filterUsers selects from it.
     */
    private val allUsers = ArrayList<UserItem>()
    /**
     * The adapter holds this same list instance, so it is only cleared and refilled in place,
     * never reassigned.
     */
    private val filteredUsers = ArrayList<UserItem>()
    /**
     * Keys found under friends/<currentUserId>; their values are never read.
     */
    private val friendUids = mutableSetOf<String>()
    private lateinit var adapter: FriendAdapter

    /**
     * Built from one child of users/, with a fallback for each field the record lacks.
     */
    data class UserItem(
        val uid: String = "",
        val name: String = "",
        val status: String = "offline",
        val playerCode: String = "",
        val avatar: String = "boy"
    )

    private var usersListener: ValueEventListener? = null
    private var friendsListener: ValueEventListener? = null

    private var challengeStatusListener: ValueEventListener? = null
    /**
     * The outgoing challenge record while one is pending; null when there is none.
     */
    private var activeChallengeRef: DatabaseReference? = null
    private var waitingDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend)

        auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Without a signed-in user the activity closes before any view or database setup, so later
        // methods never see an empty currentUserId.
        if (user == null) {
            finish()
            return
        }

        currentUserId = user.uid
        // Sent as challengerName in every challenge this activity writes.
        currentUserName = user.displayName ?: "Player"

        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        // If the database cannot be reached the activity closes; dbRef stays null and the methods
        // that need it return early.
        try {
            dbRef = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Firebase connection error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // initViews must run first: the listeners started by loadFriendsAndUsers call filterUsers,
        // which touches the lateinit adapter, etSearch and txtNoFriends.
        initViews()
        setupSearch()
        loadFriendsAndUsers()
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.btn_add_friend_icon).setOnClickListener {
            startActivity(Intent(this, AddFriendActivity::class.java))
        }

        etSearch = findViewById(R.id.et_search)
        rvFriends = findViewById(R.id.rv_friends)
        txtNoFriends = findViewById(R.id.txt_no_friends)

        rvFriends.layoutManager = LinearLayoutManager(this)
        // Clicking a row's button sends a challenge to that row's user.
        adapter = FriendAdapter(filteredUsers) { user ->
            sendChallenge(user)
        }
        rvFriends.adapter = adapter
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every edit re-filters, so results follow the box as the user types.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filterUsers(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * The two listeners fire independently and in any order; both end in filterUsers, so the list
     * is correct whichever arrives last, and until both have data it may show the empty message.
     */
    private fun loadFriendsAndUsers() {
        val ref = dbRef ?: return

        // 1. Fetch user's list of friends first
        friendsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                friendUids.clear()
                for (child in snapshot.children) {
                    val friendId = child.key ?: continue
                    friendUids.add(friendId)
                }
                filterUsers(etSearch.text.toString())
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        ref.child("friends").child(currentUserId).addValueEventListener(friendsListener!!)

        // 2. Fetch full global users list
        usersListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                allUsers.clear()
                for (child in snapshot.children) {
                    val uid = child.key ?: continue
                    // The current user is never listed, even if present in their own friends node.
                    if (uid == currentUserId) continue // skip self

                    val name = child.child("name").getValue(String::class.java) ?: "Quiz Player"
                    val status = child.child("status").getValue(String::class.java) ?: "offline"
                    val playerCode = child.child("playerCode").getValue(String::class.java) ?: ""
                    val avatar = child.child("avatar").getValue(String::class.java) ?: "boy"

                    allUsers.add(UserItem(uid, name, status, playerCode, avatar))
                }
                // Sort by online status then alpha
                allUsers.sortWith(compareBy({ it.status != "online" }, { it.name.lowercase() }))
                // allUsers was just sorted with online users first (false sorts before true) and
                // then by lowercased name, so online "Zed" precedes offline "amy"; filtering keeps
                // that order.
                filterUsers(etSearch.text.toString())
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@FriendActivity, "Failed to load users", Toast.LENGTH_SHORT).show()
            }
        }
        ref.child("users").addValueEventListener(usersListener!!)
    }

    /**
     * Rebuilds filteredUsers from allUsers restricted to friendUids; a non-blank query is trimmed
     * and lowercased and kept when it occurs in the lowercased name or in the player code as
     * stored, so " Ann " matches "Joanna".
     */
    private fun filterUsers(query: String) {
        filteredUsers.clear()

        val myFriendsOnly = allUsers.filter { friendUids.contains(it.uid) }

        if (query.trim().isEmpty()) {
            filteredUsers.addAll(myFriendsOnly)
        } else {
            val lowerQuery = query.lowercase().trim()
            for (user in myFriendsOnly) {
                if (user.name.lowercase().contains(lowerQuery) || user.playerCode.contains(lowerQuery)) {
                    filteredUsers.add(user)
                }
            }
        }
        // The whole list is rebuilt, so the adapter is told everything changed.
        adapter.notifyDataSetChanged()

        if (filteredUsers.isEmpty()) {
            txtNoFriends.visibility = View.VISIBLE
            if (query.trim().isEmpty()) {
                txtNoFriends.text = "No friends added yet. Tap the '+' icon above to add friends!"
            } else {
                // The message quotes the query as typed, surrounding spaces included.
                txtNoFriends.text = "No friends found matching '$query'."
            }
        } else {
            txtNoFriends.visibility = View.GONE
        }
    }

    private fun sendChallenge(opponent: UserItem) {
        val ref = dbRef ?: return
        // Both uids plus the current time in milliseconds make each room id distinct, even for
        // repeated challenges between the same pair.
        val roomId = "friend_battle_${currentUserId}_${opponent.uid}_${System.currentTimeMillis()}"

        val challengeData = mapOf(
            "challengerId" to currentUserId,
            "challengerName" to currentUserName,
            "status" to "pending",
            "roomId" to roomId
        )

        // The dialog opens before the write; its cancel button deletes the record and then
        // detaches the listener, in that order because removeChallengeListener clears
        // activeChallengeRef.
        showWaitingDialog(opponent.name) {
            activeChallengeRef?.removeValue()
            removeChallengeListener()
        }

        // Keyed by opponent then challenger, so a new challenge to the same friend overwrites the
        // earlier record.
        activeChallengeRef = ref.child("challenges").child(opponent.uid).child(currentUserId)
        // The status listener is attached only after the write succeeds; on failure the dialog
        // closes and nothing is listened to.
        activeChallengeRef?.setValue(challengeData)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Attach listener waiting for status updates
                setupChallengeListener(opponent.uid, currentUserId, roomId)
            } else {
                dismissWaitingDialog()
                Toast.makeText(this, "Failed to send challenge", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupChallengeListener(opponentId: String, challengerId: String, roomId: String) {
        challengeStatusListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // An absent record is ignored and the dialog stays open.
                if (!snapshot.exists()) return
                val status = snapshot.child("status").getValue(String::class.java) ?: "pending"

                // On accept, the record is deleted before removeChallengeListener nulls the
                // reference, then PlayActivity gets the opponent, room id and a false isAiMode,
                // and this screen closes.
                if (status == "accepted") {
                    activeChallengeRef?.removeValue()
                    removeChallengeListener()
                    dismissWaitingDialog()

                    // Go to quiz battle!
                    val intent = Intent(this@FriendActivity, PlayActivity::class.java).apply {
                        putExtra("opponentId", opponentId)
                        putExtra("roomId", roomId)
                        putExtra("isAiMode", false)
                    }
                    startActivity(intent)
                    finish()
                } else if (status == "declined") {
                    activeChallengeRef?.removeValue()
                    removeChallengeListener()
                    dismissWaitingDialog()
                    Toast.makeText(this@FriendActivity, "Challenge declined", Toast.LENGTH_LONG).show()
                }
            }

            // Listening stops and the dialog closes, but the record itself is left in the
            // database.
            override fun onCancelled(error: DatabaseError) {
                removeChallengeListener()
                dismissWaitingDialog()
            }
        }
        activeChallengeRef?.addValueEventListener(challengeStatusListener!!)
    }

    /**
     * Detaches the status listener from the reference it was added to, then forgets that
     * reference; callers that delete the record must do so before calling this.
     */
    private fun removeChallengeListener() {
        if (challengeStatusListener != null) {
            activeChallengeRef?.removeEventListener(challengeStatusListener!!)
            challengeStatusListener = null
        }
        activeChallengeRef = null
    }

    /**
     * Not cancelable by back or outside touches, so the cancel button is the only way out besides
     * a status change.
     */
    private fun showWaitingDialog(opponentName: String, onCancel: () -> Unit) {
        val builder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_waiting_challenge, null)
        dialogView.findViewById<TextView>(R.id.txt_dialog_message).text = "Waiting for $opponentName to accept..."
        builder.setView(dialogView)
        builder.setCancelable(false)
        waitingDialog = builder.create()
        waitingDialog?.show()

        dialogView.findViewById<Button>(R.id.btn_dialog_cancel).setOnClickListener {
            onCancel()
            dismissWaitingDialog()
        }
    }

    /**
     * Does nothing when no dialog is showing, so the several paths that call it can overlap.
     */
    private fun dismissWaitingDialog() {
        waitingDialog?.dismiss()
        waitingDialog = null
    }

    override fun onDestroy() {
        super.onDestroy()
        val ref = dbRef
        // Listeners are removed from the same paths they were added to.
        if (usersListener != null) ref?.child("users")?.removeEventListener(usersListener!!)
        if (friendsListener != null) ref?.child("friends")?.child(currentUserId)?.removeEventListener(friendsListener!!)
        // A challenge still pending has nobody left to wait for its answer: it is withdrawn with its dialog.
        activeChallengeRef?.removeValue()
        removeChallengeListener()
        dismissWaitingDialog()
    }

    /**
     * Reads the list it was given at each bind, so it reflects every in-place change to
     * filteredUsers after notifyDataSetChanged.
     */
    inner class FriendAdapter(
        private val list: List<UserItem>,
        private val onChallengeClick: (UserItem) -> Unit
    ) : RecyclerView.Adapter<FriendAdapter.FriendViewHolder>() {

        /**
         * Looks up each row's views once, when the holder is created.
         */
        inner class FriendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtName: TextView = itemView.findViewById(R.id.txt_friend_name)
            val txtStatus: TextView = itemView.findViewById(R.id.txt_friend_status)
            val viewIndicator: View = itemView.findViewById(R.id.view_status_indicator)
            val btnChallenge: Button = itemView.findViewById(R.id.btn_challenge)
            val imgAvatar: ImageView = itemView.findViewById(R.id.img_friend_avatar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
            return FriendViewHolder(view)
        }

        override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
            val user = list[position]
            // A player code is appended after the name, e.g. "Sam (#1234)"; without one only the
            // name is shown.
            holder.txtName.text = if (user.playerCode.isNotEmpty()) "${user.name} (#${user.playerCode})" else user.name

            // Reset the button's text and background for recycled views
            holder.btnChallenge.text = "CHALLENGE"
            // Text and background are reset on every bind, since a recycled row may carry another
            // user's look.
            holder.btnChallenge.setBackgroundResource(R.drawable.bg_gradient_btn)

            // Apply status logic
            if (user.status == "online") {
                holder.txtStatus.text = "Online"
                holder.txtStatus.setTextColor(ContextCompat.getColor(this@FriendActivity, R.color.green_check))
                holder.viewIndicator.setBackgroundResource(R.drawable.bg_avatar_ring_blue)
                
                holder.btnChallenge.isEnabled = true
                holder.btnChallenge.alpha = 1.0f
            } else {
                holder.txtStatus.text = "Offline"
                holder.txtStatus.setTextColor(ContextCompat.getColor(this@FriendActivity, R.color.text_gray))
                holder.viewIndicator.setBackgroundResource(R.drawable.bg_avatar_ring)
                
                holder.btnChallenge.isEnabled = false
                holder.btnChallenge.alpha = 0.4f // subdued state if offline
            }

            // Dynamic Avatar Loading
            AvatarHelper.loadAvatar(this@FriendActivity, user.avatar, holder.imgAvatar)

            // The listener is set again on every bind so a recycled row challenges the user it now
            // shows.
            holder.btnChallenge.setOnClickListener {
                onChallengeClick(user)
            }
        }

        /**
         * The count comes from the shared list, matching its current contents.
         */
        override fun getItemCount(): Int = list.size
    }
}

/*
 * Lets a signed-in user find other users by name or player code and add them as friends through
 * Firebase Realtime Database. onCreate resolves the user and the database reference, then builds
 * the list, the search field and two live listeners: one on the user's own friends node fills
 * friendUids, and one on the users node fills allUsers. Every listener snapshot and every
 * keystroke reruns performSearch, which refills searchResults in place. The adapter renders that
 * same list and reads friendUids to choose each row's button. Adding a friend writes both
 * directions in one multi-path update, and the friends listener then reflects it; onDestroy
 * detaches both listeners.
 */
package com.alritro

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

class AddFriendActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private var dbRef: DatabaseReference? = null
    /**
     * Empty until onCreate sets it; the listener paths and the friend update keys are built from
     * it, so it must be set before loadFriendsAndUsers runs.
     */
    private var currentUserId: String = ""

    private lateinit var etSearch: EditText
    private lateinit var rvUsers: RecyclerView
    private lateinit var txtGuide: TextView
    
    private lateinit var adapter: UserSearchAdapter
    /**
     * Holds every user from the latest users snapshot except the current one; searches filter this
     * in-memory copy instead of querying the database per keystroke.
     */
    private val allUsers = mutableListOf<UserItem>()
    /**
     * The adapter is handed this exact list, so it is cleared and refilled, never reassigned, or
     * the adapter would keep showing a stale list.
     */
    private val searchResults = mutableListOf<UserItem>()
    /**
     * Keys under friends/<currentUserId>; onBindViewHolder reads it to mark rows that are already
     * friends.
     */
    private val friendUids = mutableSetOf<String>()

    /**
     * Built by hand from each users child; the defaults match the fallbacks used there when a
     * field is absent.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_friend)

        auth = FirebaseAuth.getInstance()
        // Without a signed-in user there is no uid to query by, so the screen closes before any
        // view or listener is set up.
        val user = auth.currentUser ?: run { finish(); return }
        currentUserId = user.uid

        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        // If the database cannot be obtained the activity finishes before initViews, and the early
        // return keeps later steps from touching views that were never assigned.
        try {
            val database = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/")
            dbRef = database.reference
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Firebase connection error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Order matters: setupSearch and both listeners reach etSearch, txtGuide and adapter
        // through performSearch, so initViews must run first.
        initViews()
        setupSearch()
        loadFriendsAndUsers()
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        etSearch = findViewById(R.id.et_search)
        rvUsers = findViewById(R.id.rv_users)
        txtGuide = findViewById(R.id.txt_guide)

        rvUsers.layoutManager = LinearLayoutManager(this)
        adapter = UserSearchAdapter(searchResults) { user ->
            addFriend(user)
        }
        rvUsers.adapter = adapter
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Filtering on every change keeps the list in step with the field, including when it
            // is cleared back to empty.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                performSearch(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun loadFriendsAndUsers() {
        dbRef ?: return

        // Listen to my friends first
        friendsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                friendUids.clear()
                for (child in snapshot.children) {
                    val uid = child.key ?: continue
                    friendUids.add(uid)
                }
                performSearch(etSearch.text.toString())
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        dbRef!!.child("friends").child(currentUserId).addValueEventListener(friendsListener!!)

        // Listen to all users
        usersListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                allUsers.clear()
                for (child in snapshot.children) {
                    val uid = child.key ?: continue
                    if (uid == currentUserId) continue // skip self

                    val name = child.child("name").getValue(String::class.java) ?: "Quiz Player"
                    val status = child.child("status").getValue(String::class.java) ?: "offline"
                    val playerCode = child.child("playerCode").getValue(String::class.java) ?: ""
                    val avatar = child.child("avatar").getValue(String::class.java) ?: "boy"
                    
                    allUsers.add(UserItem(uid, name, status, playerCode, avatar))
                }
                performSearch(etSearch.text.toString())
            }
            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@AddFriendActivity, "Failed to load users", Toast.LENGTH_SHORT).show()
            }
        }
        dbRef!!.child("users").addValueEventListener(usersListener!!)
    }

    /**
     * A query that is empty or only spaces shows the guide over an empty list. Otherwise it is
     * trimmed and lowercased and matched as a substring of the lowercased name or of the player
     * code; for example " Ali " becomes "ali" and matches "Alice".
     */
    private fun performSearch(query: String) {
        searchResults.clear()
        if (query.trim().isEmpty()) {
            txtGuide.visibility = View.VISIBLE
            txtGuide.text = "Search users to add them as friends."
        } else {
            val lowerQuery = query.lowercase().trim()
            for (user in allUsers) {
                if (user.name.lowercase().contains(lowerQuery) || user.playerCode.contains(lowerQuery)) {
                    searchResults.add(user)
                }
            }
            if (searchResults.isEmpty()) {
                txtGuide.visibility = View.VISIBLE
                txtGuide.text = "No users found matching '$query'."
            } else {
                txtGuide.visibility = View.GONE
            }
        }
        // The whole list may change on each call, so the adapter is told everything changed
        // instead of specific rows.
        adapter.notifyDataSetChanged()
    }

    private fun addFriend(user: UserItem) {
        dbRef ?: return
        // Both paths go in one updateChildren call, so they are applied together and each user
        // ends up in the other's friends node; the keys are relative to the database root.
        val updates: HashMap<String, Any> = hashMapOf(
            "friends/$currentUserId/${user.uid}" to true,
            "friends/${user.uid}/$currentUserId" to true
        )
        // Only a toast follows; the button change comes from the friends listener firing on the
        // new entry.
        dbRef!!.updateChildren(updates).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Toast.makeText(this, "${user.name} added to friends!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Failed to add friend", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Inner so it can read friendUids and use the activity as context for colours and avatars.
     */
    inner class UserSearchAdapter(
        private val list: List<UserItem>,
        private val onAddClick: (UserItem) -> Unit
    ) : RecyclerView.Adapter<UserSearchAdapter.SearchViewHolder>() {

        inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtName: TextView = itemView.findViewById(R.id.txt_friend_name)
            val txtStatus: TextView = itemView.findViewById(R.id.txt_friend_status)
            val viewIndicator: View = itemView.findViewById(R.id.view_status_indicator)
            val btnChallenge: Button = itemView.findViewById(R.id.btn_challenge)
            val imgAvatar: ImageView = itemView.findViewById(R.id.img_friend_avatar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_friend, parent, false)
            return SearchViewHolder(view)
        }

        override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
            val item = list[position]
            // The code is appended only when present; name "Sam" with code "4821" shows as "Sam
            // (#4821)".
            holder.txtName.text = if (item.playerCode.isNotEmpty()) "${item.name} (#${item.playerCode})" else item.name
            
            // Computed at bind time and captured by the click listener below, so a row rebound
            // after the friends set changes gets the current value.
            val alreadyFriend = friendUids.contains(item.uid)
            if (alreadyFriend) {
                holder.btnChallenge.text = "FRIEND"
                holder.btnChallenge.isEnabled = false
                holder.btnChallenge.alpha = 0.5f
                holder.btnChallenge.setBackgroundResource(R.drawable.bg_input_field)
            } else {
                holder.btnChallenge.text = "ADD"
                holder.btnChallenge.isEnabled = true
                holder.btnChallenge.alpha = 1f
                holder.btnChallenge.setBackgroundResource(R.drawable.bg_results_button_yellow)
            }

            // Only the exact string "online" counts as online; any other value, including the
            // "offline" default, takes the offline styling.
            if (item.status == "online") {
                holder.txtStatus.text = "Online"
                holder.txtStatus.setTextColor(ContextCompat.getColor(this@AddFriendActivity, R.color.green_check))
                holder.viewIndicator.setBackgroundResource(R.drawable.bg_avatar_ring_blue)
            } else {
                holder.txtStatus.text = "Offline"
                holder.txtStatus.setTextColor(ContextCompat.getColor(this@AddFriendActivity, R.color.text_gray))
                holder.viewIndicator.setBackgroundResource(R.drawable.bg_avatar_ring)
            }

            AvatarHelper.loadAvatar(this@AddFriendActivity, item.avatar, holder.imgAvatar)

            holder.btnChallenge.setOnClickListener {
                if (!alreadyFriend) {
                    onAddClick(item)
                }
            }
        }

        override fun getItemCount() = list.size
    }

    /**
     * Removal uses the same paths the listeners were added on; the null checks cover onCreate
     * having finished early before either listener was registered.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (usersListener != null && dbRef != null) {
            dbRef!!.child("users").removeEventListener(usersListener!!)
        }
        if (friendsListener != null && dbRef != null) {
            dbRef!!.child("friends").child(currentUserId).removeEventListener(friendsListener!!)
        }
    }
}

/*
 * Shows a ranking of every user under the database's users node, sorted by trophies. The top three
 * go to a podium, ranks four and up go to a RecyclerView, and a card shows the signed-in user's
 * own standing. onCreate fills that card from local preferences first, then starts a one-time
 * read. When the read returns, the sorted rankingsList drives the podium, the list adapter and the
 * card's rank, name, trophies and avatar, which replace the local values.
 */
package com.alritro

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LeaderboardActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    private lateinit var rvRankings: RecyclerView
    private lateinit var pbLoading: ProgressBar
    
    /**
     * Reused for each read result: it is cleared, filled and sorted in place, and the adapter's
     * list is a view into it.
     */
    private val rankingsList = ArrayList<LeaderboardUser>()
    private lateinit var adapter: LeaderboardAdapter
    private var userId: String = ""

    /**
     * Default values let a user still be built when a database field is missing; onDataChange
     * applies the same fallbacks itself.
     */
    data class LeaderboardUser(
        val uid: String = "",
        val name: String = "",
        val avatar: String = "boy",
        val trophies: Int = 1000
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        /**
         * With no signed-in user the id stays empty. The preference key then becomes "trophies_",
         * and since no database key is empty, the rank stays "--".
         */
        userId = currentUser?.uid ?: ""

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        setContentView(R.layout.activity_leaderboard)

        val rootLayout = findViewById<View>(R.id.leaderboard_root)
        if (rootLayout != null) {
            ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Edge-to-edge drawing puts content under the status and navigation bars, so the
                // root is padded by exactly their sizes.
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
                insets
            }
        }

        findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

        rvRankings = findViewById(R.id.rv_rankings)
        pbLoading = findViewById(R.id.pb_loading)
        rvRankings.layoutManager = LinearLayoutManager(this)

        /**
         * Runs before the fetch so the card has content while loading. bindMyGlobalRank later
         * overwrites it if the user is found remotely.
         */
        setupLocalMyStats()
        fetchLeaderboardData()
    }

    private fun setupLocalMyStats() {
        val prefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        // The name comes from the auth profile here, but from the database's name field once the
        // ranking loads.
        val myName = auth.currentUser?.displayName ?: "Player"
        val myAvatar = AvatarHelper.getActiveAvatar(this, userId)
        val myTrophies = prefs.getInt("trophies_$userId", 1000)

        findViewById<TextView>(R.id.txt_my_name).text = "$myName (You)"
        findViewById<TextView>(R.id.txt_my_trophies).text = myTrophies.toString()
        // Stays "--" until the remote list shows where this user stands.
        findViewById<TextView>(R.id.txt_my_rank).text = "--"
        
        val imgMyAvatar = findViewById<ImageView>(R.id.img_my_avatar)
        AvatarHelper.loadAvatar(this, myAvatar, imgMyAvatar)
    }

    private fun fetchLeaderboardData() {
        pbLoading.visibility = View.VISIBLE
        val dbUrl = "https://quiz-app-default-rtdb.example/"
        val rootRef = FirebaseDatabase.getInstance(dbUrl).reference

        // A single read of the whole users node, with no server-side ordering or limit; the
        // sorting and splitting happen on the device.
        rootRef.child("users").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                rankingsList.clear()
                for (postSnapshot in snapshot.children) {
                    // A child with no key is skipped rather than ranked.
                    val uid = postSnapshot.key ?: continue
                    val name = postSnapshot.child("name").getValue(String::class.java) ?: "Player"
                    val avatar = postSnapshot.child("avatar").getValue(String::class.java) ?: "boy"
                    // Trophies are read as Long, the numeric type the database returns, then
                    // narrowed to Int. A missing or non-numeric value gives 1000.
                    val trophies = postSnapshot.child("trophies").getValue(Long::class.java)?.toInt() ?: 1000

                    rankingsList.add(LeaderboardUser(uid, name, avatar, trophies))
                }

                // Sort global list by trophies in descending order
                if (rankingsList.size > 1) {
                    // sortByDescending is stable, so users with equal trophies keep the order the
                    // snapshot gave them.
                    rankingsList.sortByDescending { it.trophies }
                }

                pbLoading.visibility = View.GONE
                
                // Update the three-tier podium display (Top 3)
                bindPodium(rankingsList)

                // Compile ranks 4+ for list display
                val rank4Plus = if (rankingsList.size > 3) {
                    // A view of rankingsList from index 3 onward. With five users, indices 3 and 4
                    // become rows shown as #4 and #5.
                    rankingsList.subList(3, rankingsList.size)
                } else {
                    emptyList()
                }
                // A new adapter is built for each result instead of being notified of changes.
                adapter = LeaderboardAdapter(this@LeaderboardActivity, rank4Plus)
                rvRankings.adapter = adapter

                // Runs after sorting, so the index found there equals the displayed rank.
                bindMyGlobalRank(rankingsList)
            }

            override fun onCancelled(error: DatabaseError) {
                pbLoading.visibility = View.GONE
                Toast.makeText(this@LeaderboardActivity, "Failed to load leaderboard", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Fills slot N from users[N-1]. Missing slots turn INVISIBLE rather than GONE, so the other
     * podium entries keep their layout positions.
     */
    private fun bindPodium(users: List<LeaderboardUser>) {
        val layoutRank1 = findViewById<View>(R.id.layout_rank_1)
        val layoutRank2 = findViewById<View>(R.id.layout_rank_2)
        val layoutRank3 = findViewById<View>(R.id.layout_rank_3)

        // Bind Rank 1 (Winner)
        if (users.isNotEmpty()) {
            val u1 = users[0]
            findViewById<TextView>(R.id.txt_rank_1_name).text = u1.name
            findViewById<TextView>(R.id.txt_rank_1_trophies).text = u1.trophies.toString()
            val img1 = findViewById<ImageView>(R.id.img_rank_1_avatar)
            AvatarHelper.loadAvatar(this, u1.avatar, img1)
            layoutRank1.visibility = View.VISIBLE
        } else {
            layoutRank1.visibility = View.INVISIBLE
        }

        // Bind Rank 2
        if (users.size >= 2) {
            val u2 = users[1]
            findViewById<TextView>(R.id.txt_rank_2_name).text = u2.name
            findViewById<TextView>(R.id.txt_rank_2_trophies).text = u2.trophies.toString()
            val img2 = findViewById<ImageView>(R.id.img_rank_2_avatar)
            AvatarHelper.loadAvatar(this, u2.avatar, img2)
            layoutRank2.visibility = View.VISIBLE
        } else {
            layoutRank2.visibility = View.INVISIBLE
        }

        // Bind Rank 3
        if (users.size >= 3) {
            val u3 = users[2]
            findViewById<TextView>(R.id.txt_rank_3_name).text = u3.name
            findViewById<TextView>(R.id.txt_rank_3_trophies).text = u3.trophies.toString()
            val img3 = findViewById<ImageView>(R.id.img_rank_3_avatar)
            AvatarHelper.loadAvatar(this, u3.avatar, img3)
            layoutRank3.visibility = View.VISIBLE
        } else {
            layoutRank3.visibility = View.INVISIBLE
        }
    }

    /**
     * Linear search for the signed-in uid. Its index plus one is the rank, so a user third in the
     * sorted list shows "#3".
     */
    private fun bindMyGlobalRank(users: List<LeaderboardUser>) {
        var myRank = -1
        for (i in users.indices) {
            if (users[i].uid == userId) {
                myRank = i + 1
                
                // Sync with actual cloud database profile data
                findViewById<TextView>(R.id.txt_my_name).text = "${users[i].name} (You)"
                findViewById<TextView>(R.id.txt_my_trophies).text = users[i].trophies.toString()
                
                val imgMyAvatar = findViewById<ImageView>(R.id.img_my_avatar)
                AvatarHelper.loadAvatar(this, users[i].avatar, imgMyAvatar)
                break
            }
        }

        if (myRank != -1) {
            findViewById<TextView>(R.id.txt_my_rank).text = "#$myRank"
        } else {
            // Shown when the user has no entry in the users node.
            findViewById<TextView>(R.id.txt_my_rank).text = "--"
        }
    }
}

/*
 * Runs a two-player matchmaking screen on Firebase Realtime Database. It registers the signed-in
 * user in a presence list and a search queue, pairs them with another searching player, agrees a
 * shared start time, counts down to it, and then completes a ready handshake before opening
 * PlayActivity with the opponent and room ids. Control moves through startFirebaseMatchmaking,
 * handleRealMatchFound, startSyncedCountdown (or runLocalFallbackCountdown),
 * updateMatchmakingProgress and initiateReadyHandshake, each driven by database listeners or by
 * posts on one main-thread Handler. progressStep, activeRoomId, opponentId and serverTimeOffset
 * are shared across these steps, and cleanUpFirebaseMatchmaking detaches the stored listeners.
 * Side threads measure ping and look up the region by IP, writing their results back on the UI
 * thread.
 */
package com.alritro

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

class MatchmakingActivity : AppCompatActivity() {

    private lateinit var imgRadarSweep: ImageView
    private lateinit var layoutSearching: View
    private lateinit var layoutMatched: View
    private lateinit var txtMatchStatus: TextView
    
    private lateinit var step2Circle: View
    private lateinit var imgStep2Icon: ImageView
    private lateinit var step2Label: TextView
    private lateinit var stepLine1: View

    private lateinit var step3Circle: View
    private lateinit var imgStep3Icon: ImageView
    private lateinit var step3Label: TextView
    private lateinit var stepLine2: View

    private lateinit var step4Circle: View
    private lateinit var imgStep4Icon: ImageView
    private lateinit var step4Label: TextView
    private lateinit var stepLine3: View

    private lateinit var txtPlayersOnline: TextView
    private lateinit var txtPing: TextView

    /**
     * Countdown stage shared by the countdown loops and updateMatchmakingProgress: 0 while
     * searching, 1 to 3 for the visible steps, and 4 once the ready handshake starts. onResume
     * reads it to decide whether a countdown still needs resuming.
     */
    private var progressStep = 0
    /**
     * Set from the signed-in user in onCreate. It keys the queue, presence and ready nodes, and it
     * is compared by string order with the opponent's uid to pick which side writes shared data.
     */
    private var userId: String = ""
    
    // Firebase
    private lateinit var auth: FirebaseAuth
    /**
     * Stays null if database setup throws in onCreate, so every use goes through a null check or
     * an early return.
     */
    internal var dbRef: DatabaseReference? = null
    private var opponentId: String = ""
    /**
     * Room key under battles/. It stays empty until a match is seen, then comes from the queue's
     * roomId, or is derived as smallerUid_largerUid when none was assigned.
     */
    internal var activeRoomId: String = ""
    /**
     * Set as soon as this client writes a pairing or sees itself marked matched, so
     * matchmakingListener stops scanning. It is reset only when the pairing write fails.
     */
    private var isRealMatchFound = false
    
    /**
     * These references are kept so cleanUpFirebaseMatchmaking can detach each listener from the
     * same path it was added to.
     */
    private var matchmakingListener: ValueEventListener? = null
    private var myNodeListener: ValueEventListener? = null
    private var onlineUsersListener: ValueEventListener? = null
    internal var startTimestampListener: ValueEventListener? = null
    private var readyListener: ValueEventListener? = null
    
    /**
     * Fires 6 seconds after the ready handshake starts unless both ready flags arrive first, and
     * leaves the screen through cancelMatchmaking.
     */
    private val readyTimeoutRunnable = Runnable {
        Toast.makeText(this, "Opponent failed to connect in time!", Toast.LENGTH_LONG).show()
        cancelMatchmaking()
    }
    
    /**
     * Last start time handed to startSyncedCountdown, kept so onResume can rebuild the countdown
     * after onPause cancelled it.
     */
    private var syncedStartTimestamp: Long = 0L
    private var countdownRunnable: Runnable? = null
    /**
     * Milliseconds to add to the device clock to estimate server time. The .info/serverTimeOffset
     * listener keeps it current, and it is 0 until that listener reports.
     */
    private var serverTimeOffset: Long = 0L
    private var serverTimeOffsetListener: ValueEventListener? = null

    /**
     * One main-thread handler serves the ping loop, the countdown, the fallback steps and the
     * ready timeout.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pingRunnable = object : Runnable {
        override fun run() {
            // The request runs on a new thread because network I/O is not allowed on the main
            // thread; only the label update and the next post go back to it.
            Thread {
                var ping = 0L
                var isOnline = false
                val startTime = System.currentTimeMillis()
                try {
                    val url = URL("https://www.google.com")
                    val connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "HEAD"
                    // With both timeouts at 1.5 seconds, an unreachable host gives up after a few
                    // seconds and is then shown as 999ms.
                    connection.connectTimeout = 1500
                    connection.readTimeout = 1500
                    connection.connect()
                    val code = connection.responseCode
                    // Any HTTP status counts as online. The measured time covers connection setup
                    // plus the HEAD round trip, e.g. a start at 1000 and a reply at 1085 shows
                    // 85ms.
                    if (code > 0) {
                        isOnline = true
                        ping = System.currentTimeMillis() - startTime
                    }
                    connection.disconnect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                
                runOnUiThread {
                    if (isOnline) {
                        txtPing.text = "${ping}ms"
                    } else {
                        txtPing.text = "999ms"
                    }
                    // 3 saniyede bir güncelle
                    // Posted on the main thread, where onDestroy runs, so a request still in flight
                    // when the screen is destroyed does not restart the loop.
                    if (!isDestroyed) handler.postDelayed(this, 3000)
                }
            }.start()
        }
    }

    /**
     * Order matters: views must be bound before setupUserData, the radar and the ping loop touch
     * them, and matchmaking starts only after the user check has set userId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matchmaking)

        auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        // Without a signed-in user there is no uid to queue under, so the screen closes before any
        // view or database work.
        if (user == null) {
            finish()
            return
        }
        userId = user.uid

        // Status and navigation bar colors
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        // Init UI views
        initViews()

        // Load coin & gems state
        setupUserData()

        // Start Radar rotation
        startRadarAnimation()
        
        // Detect user region
        fetchRegionFromIP()
        
        // Detect ping
        handler.post(pingRunnable)

        // Real-Time Database başlat ve matchmaking kuyruğuna gir
        try {
            // If this setup or startFirebaseMatchmaking throws, the screen closes with a toast
            // instead of staying half-registered.
            dbRef = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
            
            // Sunucu ile cihaz arasındaki saat kaymasını (offset) kalibre et
            serverTimeOffsetListener = dbRef?.child(".info/serverTimeOffset")?.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A missing value falls back to 0, so server time is then estimated from the
                    // device clock alone.
                    serverTimeOffset = snapshot.getValue(Long::class.java) ?: 0L
                }
                override fun onCancelled(error: DatabaseError) {}
            })
            
            startFirebaseMatchmaking()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Firebase DB Init Error: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun initViews() {
        imgRadarSweep = findViewById(R.id.img_radar_sweep)
        layoutSearching = findViewById(R.id.layout_searching)
        layoutMatched = findViewById(R.id.layout_matched)
        txtMatchStatus = findViewById(R.id.txt_match_status)

        step2Circle = findViewById(R.id.step2_circle)
        imgStep2Icon = findViewById(R.id.img_step2_icon)
        step2Label = findViewById(R.id.step2_label)
        stepLine1 = findViewById(R.id.step_line1)

        step3Circle = findViewById(R.id.step3_circle)
        imgStep3Icon = findViewById(R.id.img_step3_icon)
        step3Label = findViewById(R.id.step3_label)
        stepLine2 = findViewById(R.id.step_line2)

        step4Circle = findViewById(R.id.step4_circle)
        imgStep4Icon = findViewById(R.id.img_step4_icon)
        step4Label = findViewById(R.id.step4_label)
        stepLine3 = findViewById(R.id.step_line3)

        // Cancel button
        val btnCancel = findViewById<View>(R.id.btn_cancel_search)
        // Cancel and back both leave through cancelMatchmaking, which removes this player's queue
        // and presence entries before finishing.
        btnCancel.setOnClickListener {
            cancelMatchmaking()
        }

        // Back button
        val btnBack = findViewById<View>(R.id.btn_back)
        btnBack.setOnClickListener {
            cancelMatchmaking()
        }

        txtPlayersOnline = findViewById(R.id.txt_players_online)
        txtPing = findViewById(R.id.txt_ping)
    }

    private fun setupUserData() {
        val user = auth.currentUser ?: return
        
        val txtName = findViewById<TextView>(R.id.txt_user_name)
        txtName?.text = user.displayName ?: "Player"

        // Balances are stored per uid; the screen shows 100 coins and 10 gems when nothing has
        // been saved yet.
        val prefs = getSharedPreferences("mcq_battle_prefs", MODE_PRIVATE)
        val coins = prefs.getInt("coins_$userId", 100)
        val gems = prefs.getInt("gems_$userId", 10)

        val txtCoins = findViewById<TextView>(R.id.txt_coins)
        txtCoins?.text = coins.toString()

        val txtGems = findViewById<TextView>(R.id.txt_gems)
        txtGems?.text = gems.toString()
    }

    private fun startRadarAnimation() {
        // The pivot is at the image centre (0.5 of its own width and height), so the sweep spins
        // in place.
        val rotate = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1800L // 1.8 seconds per revolution
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }
        imgRadarSweep.startAnimation(rotate)
    }

    /**
     * Applies the view changes for the current progressStep. Each stage only adds its own step, so
     * stages are meant to be reached in order, and any value outside 1 to 4 changes nothing.
     */
    private fun updateMatchmakingProgress() {
        val activePurpleColor = Color.parseColor("#D254FE")

        when (progressStep) {
            1 -> {
                // Match found!
                imgRadarSweep.clearAnimation()
                layoutSearching.visibility = View.GONE
                layoutMatched.visibility = View.VISIBLE

                // Step 2 enabled
                step2Circle.setBackgroundResource(R.drawable.bg_step_circle_active)
                imgStep2Icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white))
                step2Label.setTextColor(activePurpleColor)

                stepLine1.setBackgroundColor(activePurpleColor)
                txtMatchStatus.text = "Battle starting in 5..."
            }
            2 -> {
                // Step 3 enabled
                step3Circle.setBackgroundResource(R.drawable.bg_step_circle_active)
                imgStep3Icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white))
                step3Label.setTextColor(activePurpleColor)

                stepLine2.setBackgroundColor(activePurpleColor)
                txtMatchStatus.text = "Battle starting in 3..."
            }
            3 -> {
                // Step 4 enabled
                step4Circle.setBackgroundResource(R.drawable.bg_step_circle_active)
                imgStep4Icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white))
                step4Label.setTextColor(activePurpleColor)

                stepLine3.setBackgroundColor(activePurpleColor)
                txtMatchStatus.text = "Battle starting in 1..."
            }
            4 -> {
                // Countdown finished. Start the ready handshake.
                initiateReadyHandshake()
            }
        }
    }

    /**
     * Stops the ping loop, removes this player's queue and presence entries, then finishes. Both
     * buttons and the ready timeout use it.
     */
    private fun cancelMatchmaking() {
        handler.removeCallbacks(pingRunnable)
        // Oyuncuyu kuyruktan ve online listesinden sil
        cleanUpFirebaseMatchmaking()
        imgRadarSweep.clearAnimation()
        Toast.makeText(this, "Matchmaking cancelled", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Fills the region label once from an IP geolocation lookup on a background thread. Any
     * exception or non-200 reply leaves the label as the layout set it.
     */
    private fun fetchRegionFromIP() {
        val txtRegion = findViewById<TextView>(R.id.txt_region) ?: return
        Thread {
            try {
                val url = URL("https://ipapi.co/json/")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    reader.close()
                    
                    val json = JSONObject(response.toString())
                    // Prefers country_name, then country, then the part of timezone before the
                    // first slash, e.g. Europe/Istanbul gives Europe. When none of these is
                    // present the label shows Asia.
                    var country = if (json.has("country_name")) {
                        json.getString("country_name")
                    } else if (json.has("country")) {
                        json.getString("country")
                    } else if (json.has("timezone")) {
                        val timezone = json.getString("timezone")
                        val slashIndex = timezone.indexOf('/')
                        if (slashIndex != -1) {
                            timezone.substring(0, slashIndex)
                        } else {
                            timezone
                        }
                    } else {
                        "Asia"
                    }
                    
                    // Only the first letter is capitalised, using the default locale, so europe
                    // becomes Europe and the rest is kept.
                    if (country.isNotEmpty()) {
                        country = country.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                    }
                    
                    runOnUiThread {
                        txtRegion.text = country
                    }
                    return@Thread
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Only the synced countdown is stopped while paused; onResume restarts it from
     * syncedStartTimestamp.
     */
    override fun onPause() {
        super.onPause()
        countdownRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        // Runs only after a real match with a known start time, until the handshake has started. If
        // that time has already passed, it jumps straight to the handshake instead of counting down.
        if (isRealMatchFound && syncedStartTimestamp > 0L && progressStep < 4) {
            // Server time is estimated as device time plus serverTimeOffset, the same formula the
            // countdown loop uses.
            val now = System.currentTimeMillis() + serverTimeOffset
            if (now >= syncedStartTimestamp) {
                progressStep = 4
                updateMatchmakingProgress()
            } else {
                startSyncedCountdown(syncedStartTimestamp)
            }
        }
    }

    /**
     * This runs after every finish, including the move to PlayActivity, so the cleanup with
     * removeNodes true deletes this player's queue and presence entries however the screen ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(pingRunnable)
        serverTimeOffsetListener?.let { dbRef?.child(".info/serverTimeOffset")?.removeEventListener(it) }
        cleanUpFirebaseMatchmaking()
    }

    /**
     * Registers the player and attaches the live listeners. The queue entry carries status,
     * matchedWith and roomId, which a pairing later overwrites on both players' nodes.
     */
    private fun startFirebaseMatchmaking() {
        val db = dbRef ?: return
        val user = auth.currentUser
        val userName = user?.displayName ?: "Player"

        val myMap = mapOf(
            "uid" to userId,
            "name" to userName,
            "status" to "searching",
            "matchedWith" to "",
            "roomId" to "",
            "timestamp" to System.currentTimeMillis()
        )

        // 1. Çevrimiçi listede kendimizi kaydedelim
        val onlineRef = db.child("online_users").child(userId)
        onlineRef.setValue(true).addOnFailureListener { e ->
            Log.e("MatchmakingActivity", "Failed to set presence: ${e.message}")
            runOnUiThread { Toast.makeText(this, "Presence Error: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
        // The server deletes the presence flag when this client disconnects, so the online count
        // drops even if the app never runs its cleanup.
        onlineRef.onDisconnect().removeValue()

        // Çevrimiçi oyuncu sayısını canlı olarak dinleyelim
        onlineUsersListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The count is the number of children under online_users, formatted with the
                // default locale's grouping, e.g. 1234 may show as 1,234.
                val count = snapshot.childrenCount
                runOnUiThread {
                    txtPlayersOnline.text = NumberFormat.getNumberInstance().format(count)
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e("MatchmakingActivity", "onlineUsersListener cancelled: ${error.message}")
                runOnUiThread {
                    Toast.makeText(this@MatchmakingActivity, "Online Count Error: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        db.child("online_users").addValueEventListener(onlineUsersListener!!)

        // Kendi düğümümüzü dinleyelim (iki oyuncu arasındaki eşleşmeyi yakalamak için)
        myNodeListener = object : ValueEventListener {
            // Fires on every change to this player's own queue node. Only a matched status with a
            // non-empty partner leads on, so the first searching snapshot is ignored.
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                val status = snapshot.child("status").getValue(String::class.java)
                val myMatchedWith = snapshot.child("matchedWith").getValue(String::class.java)
                
                if (status == "matched" && !myMatchedWith.isNullOrEmpty()) {
                    isRealMatchFound = true
                    val assignedRoomId = snapshot.child("roomId").getValue(String::class.java) ?: ""
                    // Uses the room id the pairing writer stored. Otherwise it derives
                    // smallerUid_largerUid by string order, e.g. uids a1 and b2 give a1_b2 on both
                    // devices.
                    val roomId = if (assignedRoomId.isNotEmpty()) {
                        assignedRoomId
                    } else if (userId < myMatchedWith) {
                        "${userId}_$myMatchedWith"
                    } else {
                        "${myMatchedWith}_$userId"
                    }
                    
                    // The writer also arrives here once its own multi-path update lands on its
                    // node, so both players enter handleRealMatchFound the same way.
                    handleRealMatchFound(myMatchedWith, roomId)
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e("MatchmakingActivity", "myNodeListener cancelled: ${error.message}")
                runOnUiThread { 
                    Toast.makeText(this@MatchmakingActivity, "My Node Listener Error: ${error.message}", Toast.LENGTH_SHORT).show()
                    // Without the listener on its own node there is no way to learn of a pairing,
                    // so the screen closes.
                    finish()
                }
            }
        }

        // 2. Diğer aranan oyuncuları aktif dinlemeye alalım
        matchmakingListener = object : ValueEventListener {
            // Rescans the whole players node on each change and pairs with the first eligible
            // player in snapshot order.
            override fun onDataChange(snapshot: DataSnapshot) {
                if (isRealMatchFound) return
                
                for (child in snapshot.children) {
                    val otherId = child.key ?: continue
                    if (otherId == userId) continue // Kendimiz değil

                    val otherStatus = child.child("status").getValue(String::class.java)
                    val otherMatched = child.child("matchedWith").getValue(String::class.java)

                    // Only the smaller uid of a pair writes the pairing, and the other is paired by it,
                    // so two players who see each other at once cannot pair into two rooms.
                    if (otherStatus == "searching" && otherMatched.isNullOrEmpty() && userId < otherId) {
                        // Eşleşme bulduk! Önce ben onu eşleştiriyorum
                        isRealMatchFound = true
                        // push().key makes a unique key locally without writing, so each pairing
                        // gets a distinct room id even for the same two players. The current time
                        // is used only if no key comes back.
                        val randomKey = db.child("matchmaking").child("players").push().key ?: System.currentTimeMillis().toString()
                        val roomId = "${userId}_${otherId}_$randomKey"
                        // Both nodes are written in one updateChildren call, which the database
                        // applies as a single multi-path update, so neither player is marked
                        // matched without the other.
                        val updates = mapOf(
                            "matchmaking/players/$userId/status" to "matched",
                            "matchmaking/players/$userId/matchedWith" to otherId,
                            "matchmaking/players/$userId/roomId" to roomId,
                            "matchmaking/players/$otherId/status" to "matched",
                            "matchmaking/players/$otherId/matchedWith" to userId,
                            "matchmaking/players/$otherId/roomId" to roomId
                        )
                        db.updateChildren(updates).addOnCompleteListener { task ->
                            if (!task.isSuccessful) {
                                // Clearing the flag lets the next queue snapshot retry the
                                // pairing.
                                isRealMatchFound = false
                                runOnUiThread {
                                    Toast.makeText(this@MatchmakingActivity, "Match update failed: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                        // Stopping after the first pairing keeps one client from claiming two
                        // opponents from one snapshot.
                        break
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e("MatchmakingActivity", "matchmakingListener cancelled: ${error.message}")
            }
        }

        // Like the presence entry, the server removes the queue entry if the connection drops, so
        // nobody is paired with a player who is gone.
        db.child("matchmaking").child("players").child(userId).onDisconnect().removeValue()
        // Kendi oyuncu profilimizi kaydedip dinleyicileri başlatalım
        db.child("matchmaking").child("players").child(userId).setValue(myMap)
            .addOnSuccessListener {
                db.child("matchmaking").child("players").child(userId).addValueEventListener(myNodeListener!!)
                db.child("matchmaking").child("players").addValueEventListener(matchmakingListener!!)
            }
            .addOnFailureListener { e ->
                Log.e("MatchmakingActivity", "Failed to register player: ${e.message}")
                runOnUiThread {
                    Toast.makeText(this, "Register Error: ${e.message}", Toast.LENGTH_LONG).show()
                    finish()
                }
            }

        Toast.makeText(this, "Searching for real players...", Toast.LENGTH_SHORT).show()
    }


    /**
     * Switches from searching to countdown: it stops the queue listeners but keeps the nodes,
     * agrees a start time through battles/roomId/startTimestamp, and loads the opponent's name.
     */
    private fun handleRealMatchFound(opponentId: String, roomId: String) {
        this.opponentId = opponentId
        this.activeRoomId = roomId
        
        // 1. Ağ dinleyicilerini durdur
        cleanUpFirebaseMatchmaking(removeNodes = false)

        // At this point the online count and queue listeners are detached, while the queue and
        // presence nodes stay until onDestroy.
        runOnUiThread {
            // 2. Mutlak Başlangıç Zamanı (Server Timestamp) belirle
            if (userId < opponentId) {
                // Eğer bu cihazın kullanıcı kimliği rakipten daha küçükse,
                // paylaşılan oyun başlangıç damgasını (gelecek 7500ms) sunucuya yazar.
                val startTimestamp = System.currentTimeMillis() + serverTimeOffset + 7500L
                // Only the smaller uid writes the start time, 7.5 seconds ahead in estimated
                // server time, so both devices count down to one value; e.g. server time 100000
                // gives 107500.
                dbRef?.child("battles")?.child(activeRoomId)?.child("startTimestamp")?.setValue(startTimestamp)
            }
            
            // 3. Her iki cihaz da sunucuya yazılan o mutlak değeri dinlesin
            startTimestampListener = object : ValueEventListener {
                override fun onDataChange(startSnapshot: DataSnapshot) {
                    // A null value, as seen before the writer's value arrives, is skipped and the
                    // listener stays attached.
                    val startTimestamp = startSnapshot.getValue(Long::class.java) ?: return
                    // Veritabanından değer geldi, dinleyiciyi artık kaldırabiliriz
                    dbRef?.child("battles")?.child(activeRoomId)?.child("startTimestamp")?.removeEventListener(this)
                    startTimestampListener = null
                    startSyncedCountdown(startTimestamp)
                }
                override fun onCancelled(error: DatabaseError) {
                    // If the read is refused, each side falls back to fixed 2.5-second steps,
                    // which span the same 7.5 seconds without a shared start.
                    Log.e("MatchmakingActivity", "startTimestampListener cancelled: ${error.message}")
                    // Yerel geri sayıma düş
                    runLocalFallbackCountdown()
                }
            }
            dbRef?.child("battles")?.child(activeRoomId)?.child("startTimestamp")?.addValueEventListener(startTimestampListener!!)
        }
        
        // Rakibin ismini arayüzde güncelleyelim
        dbRef?.child("matchmaking")?.child("players")?.child(opponentId)?.get()
            ?.addOnSuccessListener { snap ->
                val opponentName = snap.child("name").getValue(String::class.java) ?: "QuizMaster_99"
                // The name comes from the opponent's queue entry, read once. QuizMaster_99 is
                // shown if the name is missing or the read fails.
                runOnUiThread {
                    findViewById<TextView>(R.id.txt_opponent_name)?.text = opponentName
                }
            }
            ?.addOnFailureListener {
                runOnUiThread {
                    findViewById<TextView>(R.id.txt_opponent_name)?.text = "QuizMaster_99"
                }
            }
    }

    /**
     * Polls every 100 ms and maps the time left to a stage: over 5000 ms gives 1, over 2500 ms
     * gives 2, above 0 gives 3, and then 4. With a 7500 ms lead, stage 2 comes at 2.5 s, stage 3
     * at 5 s and the handshake at 7.5 s.
     */
    internal fun startSyncedCountdown(startTimestamp: Long) {
        syncedStartTimestamp = startTimestamp
        // Mevcut çalışan geri sayım looplarını temizle
        countdownRunnable?.let { handler.removeCallbacks(it) }
        // Clears every pending post on the shared handler, so no earlier countdown or fallback
        // step keeps changing progressStep.
        handler.removeCallbacksAndMessages(null)

        countdownRunnable = object : Runnable {
            override fun run() {
                val now = System.currentTimeMillis() + serverTimeOffset
                val diff = startTimestamp - now

                if (diff <= 0L) {
                    // Geri sayım ulaştı !!
                    progressStep = 4
                    updateMatchmakingProgress()
                    countdownRunnable = null
                } else {
                    val newStep = when {
                        diff > 5000L -> 1
                        diff > 2500L -> 2
                        else -> 3
                    }
                    // updateMatchmakingProgress runs only when the stage changes, not on every 100
                    // ms tick.
                    if (progressStep != newStep) {
                        progressStep = newStep
                        updateMatchmakingProgress()
                    }
                    // 100ms aralıklarla akıcı şekilde güncelle
                    handler.postDelayed(this, 100L)
                }
            }
        }
        handler.post(countdownRunnable!!)
    }

    /**
     * Steps through stages 1 to 4 every 2.5 seconds from now, 7.5 seconds in total, with no shared
     * clock between the two devices.
     */
    internal fun runLocalFallbackCountdown() {
        progressStep = 1
        updateMatchmakingProgress()
        handler.postDelayed({
            progressStep = 2
            updateMatchmakingProgress()
            handler.postDelayed({
                progressStep = 3
                updateMatchmakingProgress()
                handler.postDelayed({
                    progressStep = 4
                    updateMatchmakingProgress()
                }, 2500L)
            }, 2500L)
        }, 2500L)
    }

    /**
     * Each side writes its own flag under battles/roomId/ready and waits for both flags. The
     * listener is attached before the write, so this side's own flag arrives in the same stream as
     * the opponent's.
     */
    private fun initiateReadyHandshake() {
        val db = dbRef ?: return
        
        if (activeRoomId.isEmpty()) {
            // Uses the same smallerUid_largerUid rule as the queue listener, for the case where no
            // room id was set.
            activeRoomId = if (userId < opponentId) "${userId}_$opponentId" else "${opponentId}_$userId"
        }
        txtMatchStatus.text = "Synchronizing connection..."
        
        // 6 sn timeout başlat.
        handler.postDelayed(readyTimeoutRunnable, 6000L)
        
        readyListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing flag counts as not ready, so snapshots with only one side present do
                // nothing.
                val userReady = snapshot.child(userId).getValue(Boolean::class.java) ?: false
                val oppReady = snapshot.child(opponentId).getValue(Boolean::class.java) ?: false
                
                if (userReady && oppReady) {
                    // The timeout and the listener are removed before leaving, so neither fires
                    // after PlayActivity has started.
                    handler.removeCallbacks(readyTimeoutRunnable)
                    db.child("battles").child(activeRoomId).child("ready").removeEventListener(this)
                    readyListener = null
                    
                    Toast.makeText(this@MatchmakingActivity, "Battle Starting! Go!", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this@MatchmakingActivity, PlayActivity::class.java)
                    intent.putExtra("opponentId", opponentId)
                    intent.putExtra("roomId", activeRoomId)
                    // PlayActivity receives the opponent uid and the agreed room id; finish then
                    // triggers onDestroy's cleanup.
                    startActivity(intent)
                    finish()
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e("MatchmakingActivity", "Ready handshake cancelled: ${error.message}")
            }
        }
        
        db.child("battles").child(activeRoomId).child("ready").addValueEventListener(readyListener!!)
        db.child("battles").child(activeRoomId).child("ready").child(userId).setValue(true)
    }

    /**
     * Detaches each stored listener from the path it was added to, and when removeNodes is true it
     * also deletes this player's queue and presence entries. Exceptions are printed and swallowed,
     * so a failure here does not stop the caller from finishing.
     */
    private fun cleanUpFirebaseMatchmaking(removeNodes: Boolean = true) {
        try {
            handler.removeCallbacks(readyTimeoutRunnable)
            matchmakingListener?.let { dbRef?.child("matchmaking")?.child("players")?.removeEventListener(it) }
            myNodeListener?.let { dbRef?.child("matchmaking")?.child("players")?.child(userId)?.removeEventListener(it) }
            onlineUsersListener?.let { dbRef?.child("online_users")?.removeEventListener(it) }
            startTimestampListener?.let {
                // Rebuilds the room path the same way initiateReadyHandshake does when
                // activeRoomId was never set.
                val rid = if (activeRoomId.isNotEmpty()) activeRoomId else if (userId < opponentId) "${userId}_$opponentId" else "${opponentId}_$userId"
                if (rid.isNotEmpty()) dbRef?.child("battles")?.child(rid)?.child("startTimestamp")?.removeEventListener(it)
            }
            readyListener?.let {
                val rid = if (activeRoomId.isNotEmpty()) activeRoomId else if (userId < opponentId) "${userId}_$opponentId" else "${opponentId}_$userId"
                if (rid.isNotEmpty()) dbRef?.child("battles")?.child(rid)?.child("ready")?.removeEventListener(it)
                readyListener = null
            }
            
            if (removeNodes) {
                dbRef?.child("matchmaking")?.child("players")?.child(userId)?.removeValue()
                dbRef?.child("online_users")?.child(userId)?.removeValue()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

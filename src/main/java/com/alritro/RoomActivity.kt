/*
 * Runs a private two-player lobby on Firebase Realtime Database, where the host creates a room
 * node under rooms/<code> and a guest joins it by code. The host writes the whole room with status
 * "waiting". A guest reads it once, checks that it is open, then writes its own player fields.
 * Both sides then attach one persistent listener to that node: it redraws the lobby, sets
 * opponentId, and on the guest side launches PlayActivity when status turns "started". Starting is
 * host-only: remove the listener, optionally upload custom questions, set status "started", launch
 * PlayActivity. roomListener must be detached through cleanupListener before the activity leaves
 * or starts a game.
 */
package com.alritro

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class RoomActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Root reference of the database; the activity finishes if getting it throws, so later methods
     * only guard it with null checks.
     */
    private var dbRef: DatabaseReference? = null
    /**
     * Filled from the signed-in user in onCreate; this is the key used for hostId or playerId and
     * for the creator_questions lookup.
     */
    private var userId: String = ""
    private var userName: String = ""

    // UI Elements - Setup Mode
    private lateinit var txtHeaderTitle: TextView
    /**
     * layoutSetup and layoutLobby are the two screen modes; switchToLobbyUI hides setup and shows
     * lobby, and nothing switches back.
     */
    private lateinit var layoutSetup: View
    private lateinit var layoutLobby: View
    private lateinit var etRoomCode: EditText
    private lateinit var btnCreateRoom: Button
    private lateinit var btnJoinRoom: Button

    // UI Elements - Lobby Mode
    private lateinit var txtLobbyCode: TextView
    private lateinit var txtHostName: TextView
    private lateinit var imgHostAvatar: ImageView
    private lateinit var txtGuestName: TextView
    private lateinit var txtGuestStatus: TextView
    private lateinit var imgGuestAvatar: ImageView
    private lateinit var viewGuestAvatarRing: View
    private lateinit var btnStartBattle: Button
    private lateinit var txtLobbyStatusDesc: TextView
    private lateinit var lobbyProgress: ProgressBar

    // Room Data
    private var roomCode: String = ""
    /**
     * Chooses which room fields the listener reads, who may start the battle, and whether leaving
     * deletes the room or just vacates the guest slot.
     */
    private var isHost: Boolean = false
    /**
     * Points at rooms/<roomCode>; set on create, or on join only after the open-room checks pass.
     */
    private var databaseRoomRef: DatabaseReference? = null
    /**
     * Non-null only while attached; cleanupListener removes it and nulls it, so a repeated cleanup
     * does nothing.
     */
    private var roomListener: ValueEventListener? = null

    /**
     * Needs a signed-in user, otherwise the activity closes before any view is bound or listener
     * wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room)

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            userId = currentUser.uid
            // A user without a display name is shown and stored as "Player".
            userName = currentUser.displayName ?: "Player"
        } else {
            finish()
            return
        }

        // Enforce immersive dark status bars
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        // If getting the database throws, the activity shows a toast and closes, so initViews
        // never runs and no button can reach the room code paths.
        try {
            dbRef = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Firebase connection error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Runs only after both the user check and the database check pass; every lateinit view
        // field is bound here before any lobby code touches it.
        initViews()
    }

    private fun initViews() {
        txtHeaderTitle = findViewById(R.id.txt_header_title)
        layoutSetup = findViewById(R.id.layout_setup)
        layoutLobby = findViewById(R.id.layout_lobby)
        etRoomCode = findViewById(R.id.et_room_code)
        btnCreateRoom = findViewById(R.id.btn_create_room)
        btnJoinRoom = findViewById(R.id.btn_join_room)

        txtLobbyCode = findViewById(R.id.txt_lobby_code)
        txtHostName = findViewById(R.id.txt_host_name)
        imgHostAvatar = findViewById(R.id.img_host_avatar)
        txtGuestName = findViewById(R.id.txt_guest_name)
        txtGuestStatus = findViewById(R.id.txt_guest_status)
        imgGuestAvatar = findViewById(R.id.img_guest_avatar)
        viewGuestAvatarRing = findViewById(R.id.view_guest_avatar_ring)
        btnStartBattle = findViewById(R.id.btn_start_battle)
        txtLobbyStatusDesc = findViewById(R.id.txt_lobby_status_desc)
        lobbyProgress = findViewById(R.id.lobby_progress)

        // Back button
        findViewById<View>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        // Create Room button
        btnCreateRoom.setOnClickListener {
            createRoom()
        }

        // Join Room button
        btnJoinRoom.setOnClickListener {
            // Same six-character test as the text watcher below, applied to the trimmed text.
            val code = etRoomCode.text.toString().trim()
            if (code.length == 6) {
                joinRoom(code)
            } else {
                Toast.makeText(this, "Please enter a valid 6-digit room code", Toast.LENGTH_SHORT).show()
            }
        }

        // Lobby copy code button
        txtLobbyCode.setOnClickListener {
            // roomCode is empty before entering a room, so a tap then copies nothing.
            if (roomCode.isNotEmpty()) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Room Code", roomCode)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Room code $roomCode copied to clipboard!", Toast.LENGTH_SHORT).show()
            }
        }

        // Enable/disable join button based on typing
        etRoomCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Enabled only for exactly six characters after trimming; a null Editable yields a
                // null length, which is not 6, so the button is disabled.
                btnJoinRoom.isEnabled = s?.toString()?.trim()?.length == 6
            }
        })
    }

    /**
     * Creates a room as host, shows the lobby only after the server confirms the write, then
     * listens to it.
     */
    private fun createRoom() {
        // Generate 6-digit room code
        val code = (100000..999999).random().toString()
        roomCode = code
        isHost = true
        // Clears any opponent left from an earlier room so the start button logic begins from "no
        // guest".
        opponentId = ""

        // An empty playerId marks the guest slot as open, which both joinRoom and the host
        // listener test. The roomId string matches the battle id passed to PlayActivity and used
        // for uploads.
        val roomData = hashMapOf<String, Any>(
            "hostId" to userId,
            "hostName" to userName,
            "hostAvatar" to AvatarHelper.getActiveAvatar(this, userId),
            "playerId" to "", // Unassigned
            "playerName" to "",
            "guestAvatar" to "",
            "status" to "waiting",
            "roomId" to "room_battle_$code"
        )

        if (dbRef == null) return
        databaseRoomRef = dbRef!!.child("rooms").child(code)
        // setValue replaces the whole rooms/<code> node with this map.
        databaseRoomRef?.setValue(roomData)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Host created room successfully, show lobby and listen
                switchToLobbyUI()
                listenToRoom()
            } else {
                Toast.makeText(this, "Failed to create room. Please try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads the room once, rejects missing or unavailable rooms, then claims the guest slot with a
     * partial update.
     */
    private fun joinRoom(code: String) {
        if (dbRef == null) return
        val roomRef = dbRef!!.child("rooms").child(code)
        
        roomRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) {
                    Toast.makeText(this@RoomActivity, "Room code not found!", Toast.LENGTH_SHORT).show()
                    return
                }

                // A missing status counts as "waiting" and a missing playerId as an open slot.
                val status = snapshot.child("status").getValue(String::class.java) ?: "waiting"
                val existingPlayerId = snapshot.child("playerId").getValue(String::class.java) ?: ""

                // Either condition rejects: a "started" room with an empty slot is refused, and so
                // is a "waiting" room whose playerId is already set.
                if (status != "waiting" || existingPlayerId.isNotEmpty()) {
                    Toast.makeText(this@RoomActivity, "Room is already full or started!", Toast.LENGTH_SHORT).show()
                    return
                }

                // Join the room!
                roomCode = code
                isHost = false
                databaseRoomRef = dbRef!!.child("rooms").child(roomCode)
                
                // updateChildren changes only these three keys, leaving the host fields and status
                // as they are.
                val updateData = hashMapOf<String, Any>(
                    "playerId" to userId,
                    "playerName" to userName,
                    "guestAvatar" to AvatarHelper.getActiveAvatar(this@RoomActivity, userId)
                )

                databaseRoomRef?.updateChildren(updateData)?.addOnCompleteListener { t ->
                    if (t.isSuccessful) {
                        // Joined successfully, switch UI to lobby and listen
                        switchToLobbyUI()
                        listenToRoom()
                    } else {
                        Toast.makeText(this@RoomActivity, "Failed to join room.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@RoomActivity, "Database error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Switches to the lobby for either role, filling the local user's own slot from local data;
     * the listener then fills the other slot from the database.
     */
    private fun switchToLobbyUI() {
        txtHeaderTitle.text = "ROOM LOBBY"
        layoutSetup.visibility = View.GONE
        layoutLobby.visibility = View.VISIBLE
        txtLobbyCode.text = roomCode

        if (isHost) {
            // Host layout settings
            txtHostName.text = userName
            // Uses the locally active avatar first; the first listener snapshot reloads it from
            // the stored hostAvatar key.
            AvatarHelper.loadAvatar(this, AvatarHelper.getActiveAvatar(this, userId), imgHostAvatar)
            
            // Guest slot is empty initially
            txtGuestName.text = "Waiting..."
            txtGuestStatus.text = "WAITING"
            txtGuestStatus.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            viewGuestAvatarRing.setBackgroundResource(R.drawable.bg_avatar_ring)
            
            btnStartBattle.visibility = View.VISIBLE
            // Only the host listener enables this, when it sees a non-empty playerId.
            btnStartBattle.isEnabled = false // Disabled until guest joins
            txtLobbyStatusDesc.text = "Waiting for a friend to join the room..."
            lobbyProgress.visibility = View.VISIBLE
        } else {
            // Guest layout settings
            txtGuestName.text = userName
            AvatarHelper.loadAvatar(this, AvatarHelper.getActiveAvatar(this, userId), imgGuestAvatar)
            
            txtGuestStatus.text = "READY"
            txtGuestStatus.setTextColor(ContextCompat.getColor(this, R.color.green_check))
            viewGuestAvatarRing.setBackgroundResource(R.drawable.bg_avatar_ring_blue)
            
            btnStartBattle.visibility = View.GONE // Only host can start battle
            txtLobbyStatusDesc.text = "Waiting for host to start battle..."
            lobbyProgress.visibility = View.VISIBLE
        }

        // Set for both roles, but the guest's button is hidden; the isHost and opponentId check
        // repeats startGame's own guard.
        btnStartBattle.setOnClickListener {
            if (isHost && opponentId.isNotEmpty()) {
                startGame()
            }
        }
    }

    /**
     * The attached listener fires once with the current data and again on every change to the room
     * node, until cleanupListener detaches it.
     */
    private fun listenToRoom() {
        if (databaseRoomRef == null) return
        
        roomListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node means the room was deleted. The host ignores this, since it only
                // deletes the room in leaveRoomAndExit after detaching the listener.
                if (!snapshot.exists()) {
                    if (!isHost) {
                        Toast.makeText(this@RoomActivity, "Host has left or closed the room.", Toast.LENGTH_SHORT).show()
                        // The room is gone, so nothing is written back: leaveRoomAndExit's update
                        // would make it again, hostless and open to joiners.
                        cleanupListener()
                        finish()
                    }
                    return
                }

                // Only the guest branch uses status.
                val status = snapshot.child("status").getValue(String::class.java) ?: "waiting"

                if (isHost) {
                    // Update Guest Slot
                    val guestId = snapshot.child("playerId").getValue(String::class.java) ?: ""
                    val guestName = snapshot.child("playerName").getValue(String::class.java) ?: ""
                    // Missing avatar keys fall back to "girl" for the guest and "boy" for the
                    // host.
                    val guestAvatarKey = snapshot.child("guestAvatar").getValue(String::class.java) ?: "girl"
                    val hostAvatarKey = snapshot.child("hostAvatar").getValue(String::class.java) ?: "boy"

                    AvatarHelper.loadAvatar(this@RoomActivity, hostAvatarKey, imgHostAvatar)

                    // A non-empty playerId means a guest is present. When a guest leaves,
                    // leaveRoomAndExit writes an empty playerId, so the else branch returns the
                    // slot to its waiting state.
                    if (guestId.isNotEmpty()) {
                        // Opponent has joined!
                        opponentId = guestId
                        txtGuestName.text = guestName
                        txtGuestStatus.text = "READY"
                        txtGuestStatus.setTextColor(ContextCompat.getColor(this@RoomActivity, R.color.green_check))
                        viewGuestAvatarRing.setBackgroundResource(R.drawable.bg_avatar_ring_blue)
                        
                        btnStartBattle.isEnabled = true
                        txtLobbyStatusDesc.text = "$guestName has joined! Tap START BATTLE to begin."
                        lobbyProgress.visibility = View.GONE
                        
                        AvatarHelper.loadAvatar(this@RoomActivity, guestAvatarKey, imgGuestAvatar)
                    } else {
                        // No guest joined yet
                        opponentId = ""
                        txtGuestName.text = "Waiting..."
                        txtGuestStatus.text = "WAITING"
                        txtGuestStatus.setTextColor(ContextCompat.getColor(this@RoomActivity, R.color.text_gray))
                        viewGuestAvatarRing.setBackgroundResource(R.drawable.bg_avatar_ring)
                        
                        btnStartBattle.isEnabled = false
                        txtLobbyStatusDesc.text = "Waiting for a friend to join the room..."
                        lobbyProgress.visibility = View.VISIBLE
                        
                        // Reset guest avatar to the default image
                        imgGuestAvatar.setImageResource(R.drawable.img_avatar_girl)
                    }
                } else {
                    // Guest listens to room and host
                    val hostId = snapshot.child("hostId").getValue(String::class.java) ?: ""
                    val hostName = snapshot.child("hostName").getValue(String::class.java) ?: "Host"
                    val hostAvatarKey = snapshot.child("hostAvatar").getValue(String::class.java) ?: "boy"
                    val guestAvatarKey = snapshot.child("guestAvatar").getValue(String::class.java) ?: "girl"

                    txtHostName.text = hostName
                    opponentId = hostId
                    AvatarHelper.loadAvatar(this@RoomActivity, hostAvatarKey, imgHostAvatar)
                    AvatarHelper.loadAvatar(this@RoomActivity, guestAvatarKey, imgGuestAvatar)

                    // Check if host triggered battle start!
                    if (status == "started") {
                        cleanupListener()
                        val intent = Intent(this@RoomActivity, PlayActivity::class.java)
                        intent.putExtra("opponentId", opponentId)
                        intent.putExtra("roomId", "room_battle_$roomCode")
                        intent.putExtra("isAiMode", false)
                        startActivity(intent)
                        finish()
                    }
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@RoomActivity, "Database error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        }
        databaseRoomRef?.addValueEventListener(roomListener!!)
    }

    /**
     * Holds the guest's playerId on the host and the hostId on the guest; it is passed to
     * PlayActivity, and an empty value blocks starting.
     */
    private var opponentId: String = ""

    /**
     * Host-only start: check for an opponent, detach the listener, load the host's custom
     * questions, then start with the custom set or the default set.
     */
    private fun startGame() {
        if (!isHost || opponentId.isEmpty()) return
        // A second tap while this start runs does nothing. If the start fails, the room listener
        // enables the button again when it sees the guest.
        btnStartBattle.isEnabled = false
        
        // While detached, lobby changes such as the guest leaving are not shown;
        // proceedToStartGame reattaches only if writing "started" fails.
        cleanupListener()
        
        // Fetch creator's custom questions
        dbRef?.child("creator_questions")?.child(userId)?.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val qList = mutableListOf<HashMap<String, Any>>()
                for (child in snapshot.children) {
                    // Missing option and answer fields become empty strings; a missing category
                    // becomes "GENERAL KNOWLEDGE".
                    val text = child.child("text").getValue(String::class.java) ?: ""
                    val category = child.child("category").getValue(String::class.java) ?: "GENERAL KNOWLEDGE"
                    val optionA = child.child("optionA").getValue(String::class.java) ?: ""
                    val optionB = child.child("optionB").getValue(String::class.java) ?: ""
                    val optionC = child.child("optionC").getValue(String::class.java) ?: ""
                    val optionD = child.child("optionD").getValue(String::class.java) ?: ""
                    val correctOption = child.child("correctOption").getValue(String::class.java) ?: ""
                    
                    // Entries without text are dropped. For example, three stored entries with one
                    // blank text give two questions, and the dialog says 2.
                    if (text.isNotEmpty()) {
                        val qMap = hashMapOf<String, Any>(
                            "text" to text,
                            "category" to category,
                            "optionA" to optionA,
                            "optionB" to optionB,
                            "optionC" to optionC,
                            "optionD" to optionD,
                            "correctOption" to correctOption
                        )
                        qList.add(qMap)
                    }
                }

                if (qList.isNotEmpty()) {
                    // The dialog cannot be dismissed without a choice, and both buttons lead to
                    // proceedToStartGame, directly or after the upload.
                    AlertDialog.Builder(this@RoomActivity)
                        .setTitle("Select Question Set")
                        .setMessage("You have ${qList.size} custom questions in your Creator Studio. Play with your Custom MCQs or the Default set?")
                        .setPositiveButton("My Custom MCQs") { _, _ ->
                            uploadQuestionsAndStart(qList)
                        }
                        .setNegativeButton("Default MCQs") { _, _ ->
                            proceedToStartGame()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    // No custom questions, proceed directly with default
                    proceedToStartGame()
                }
            }

            // A failed read still starts the battle, with the default set.
            override fun onCancelled(error: DatabaseError) {
                // Fallback to default on error
                proceedToStartGame()
            }
        })
    }

    /**
     * Writes the chosen questions under battles/room_battle_<code>/questions, replacing anything
     * already there; a list is stored as children keyed by index 0..n-1.
     */
    private fun uploadQuestionsAndStart(questions: MutableList<HashMap<String, Any>>) {
        if (dbRef == null) return
        val battleRoomId = "room_battle_$roomCode"
        
        // The battle starts whether or not the upload succeeds; a failure only shows a toast
        // first.
        dbRef!!.child("battles").child(battleRoomId).child("questions").setValue(questions).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                proceedToStartGame()
            } else {
                Toast.makeText(this@RoomActivity, "Failed to upload custom questions. Starting with default MCQs instead.", Toast.LENGTH_SHORT).show()
                proceedToStartGame()
            }
        }
    }

    /**
     * Writes only the status child; the guest's listener sees "started" and launches its own
     * PlayActivity with the same roomId.
     */
    private fun proceedToStartGame() {
        // Trigger "started" state - this notifies guest to start the game!
        databaseRoomRef?.child("status")?.setValue("started")?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Host starts locally
                val intent = Intent(this@RoomActivity, PlayActivity::class.java)
                intent.putExtra("opponentId", opponentId)
                intent.putExtra("roomId", "room_battle_$roomCode")
                intent.putExtra("isAiMode", false)
                startActivity(intent)
                finish()
            } else {
                Toast.makeText(this@RoomActivity, "Failed to start battle. Please try again.", Toast.LENGTH_SHORT).show()
                // Reattaching brings an immediate snapshot, which restores opponentId and the
                // lobby state.
                listenToRoom()
            }
        }
    }

    /**
     * Leaves the room after the user confirms: the host deletes it, the guest vacates its slot,
     * then the activity closes.
     */
    private fun leaveRoomAndExit() {
        // Detaching first means this activity gets no callback for its own write below.
        cleanupListener()
        if (databaseRoomRef != null) {
            if (isHost) {
                // Host closed room -> delete the room
                databaseRoomRef?.removeValue()
            } else {
                // Guest leaves -> empty playerId and playerName, reset status
                val updateData = hashMapOf<String, Any>(
                    "playerId" to "",
                    "playerName" to "",
                    "status" to "waiting"
                )
                // Neither write is awaited; finish runs right after the request is issued.
                databaseRoomRef?.updateChildren(updateData)
            }
        }
        finish()
    }

    /**
     * Detaches only from the current databaseRoomRef, which is the node the listener was attached
     * to.
     */
    private fun cleanupListener() {
        if (roomListener != null) {
            databaseRoomRef?.removeEventListener(roomListener!!)
            roomListener = null
        }
    }

    override fun onBackPressed() {
        // Asks for confirmation only once a room code is set; "Cancel" just closes the dialog and
        // leaves the room untouched.
        if (roomCode.isNotEmpty()) {
            // Prompt to leave/cancel
            AlertDialog.Builder(this)
                .setTitle("Leave Room?")
                .setMessage("Are you sure you want to leave the private room?")
                .setPositiveButton("Leave") { _, _ ->
                    leaveRoomAndExit()
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            // Before any room exists, back behaves normally.
            super.onBackPressed()
        }
    }

    /**
     * Detaching here stops room callbacks from touching views after destroy; the room data itself
     * is removed only by leaveRoomAndExit.
     */
    override fun onDestroy() {
        super.onDestroy()
        cleanupListener()
    }
}

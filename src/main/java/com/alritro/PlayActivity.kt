/*
 * Runs one ten-question quiz battle, either against a simulated opponent on this device or against
 * another player through a shared Firebase Realtime Database room under battles/roomId. In online
 * mode each device writes its own state under players/<uid> and listens to the other's. Both take
 * round timing from a questionStart node that holds an index and a start time on the server clock.
 * The player whose uid sorts lower loads the questions and broadcasts rounds, while the other
 * writes only as a fallback. A main-looper Handler drives the countdown, the simulated answer, the
 * join and disconnect timeouts and the 2.5 s pause between rounds, all sharing the fields below.
 * Each round runs from startQuestion through submitAnswer (by tap or timeout) to
 * moveToNextQuestion, until lives or questions run out and endGame passes the results to
 * ResultActivity.
 */
package com.alritro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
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
import java.text.NumberFormat

class PlayActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Null until onCreate's try block assigns it; every database call below goes through ?. or an
     * early return, so with a null reference they do nothing.
     */
    private var dbRef: DatabaseReference? = null

    // Views
    private lateinit var txtCoins: TextView
    private lateinit var txtGems: TextView
    private lateinit var txtUserName: TextView
    private lateinit var txtUserScore: TextView
    private lateinit var txtOpponentName: TextView
    private lateinit var txtOpponentScore: TextView
    private lateinit var txtQuestionIndex: TextView
    private lateinit var txtTimerSeconds: TextView
    private lateinit var txtScoreDisplay: TextView
    private lateinit var progressTimer: ProgressBar
    private lateinit var layoutUserLives: LinearLayout
    private lateinit var layoutOpponentLives: LinearLayout
    private lateinit var imgOpponentAvatar: ImageView
    private lateinit var imgUserAvatar: ImageView
    private lateinit var txtCategory: TextView
    private lateinit var txtQNumber: TextView
    private lateinit var txtQuestionText: TextView

    private lateinit var optionA: View
    private lateinit var optionB: View
    private lateinit var optionC: View
    private lateinit var optionD: View
    private lateinit var txtOptionA: TextView
    private lateinit var txtOptionB: TextView
    private lateinit var txtOptionC: TextView
    private lateinit var txtOptionD: TextView
    private lateinit var icOptACheck: ImageView
    private lateinit var icOptBCheck: ImageView
    private lateinit var icOptCCheck: ImageView
    private lateinit var icOptDCheck: ImageView

    private lateinit var btnSubmitAnswer: Button
    private lateinit var btnPrevious: Button
    private lateinit var btnNext: Button

    // Powerups
    private lateinit var btnPowerup5050: View
    private lateinit var txtPowerup5050Count: TextView
    private lateinit var btnPowerupHint: View
    private lateinit var txtPowerupHintCount: TextView
    private lateinit var btnPowerupSkip: View
    private lateinit var txtPowerupSkipCount: TextView
    private lateinit var btnPowerupExtraTime: View
    private lateinit var txtPowerupExtraTimeCount: TextView
    /**
     * These defaults are replaced in onCreate by per-user counts from shared preferences; each use
     * decrements a count and saves it back.
     */
    private var charges5050 = 3
    private var chargesHint = 3
    private var chargesSkip = 2
    private var chargesExtraTime = 2
    /**
     * Milliseconds added to the current round's 20 s limit by the extra-time power-up;
     * startQuestion resets it to 0, so a bonus never carries into the next round. One use gives
     * 10000, making the round 30 s.
     */
    private var myExtraTimeMs = 0L

    /**
     * Ten round markers; marker i stands for question index i.
     */
    private lateinit var stepViews: List<TextView>

    // Tracking variables
    private var userId = ""
    private var opponentId = ""
    private var roomId = ""
    /**
     * Read from the intent. In this mode nothing is written to or read from the room; the opponent
     * is aiAnswerRunnable.
     */
    private var isAiMode = false
    /**
     * In online mode these two are overwritten from the opponent's node on every change; in AI
     * mode aiAnswerRunnable sets them and startQuestion clears them.
     */
    private var opponentAnswered = false
    private var opponentSelectedAnswer = ""
    /**
     * Passed on to the result screen by endGame; a missing avatar or trophy value falls back to
     * these.
     */
    private var opponentAvatar = "girl"
    private var opponentTrophies = 1000
    /**
     * The round list, indexed by currentQuestionIndex. It stays empty until questions arrive, and
     * submitAnswer and the power-ups return early while it is empty.
     */
    private val loadedQuestions = mutableListOf<Question>()

    private var currentQuestionIndex = 0
    private var selectedOption = ""
    private var isAnswerSubmitted = false
    private var isGameOver = false
    /**
     * Set by the join timeout or the opponent-left grace runnable. While true, this device
     * advances rounds on its own and counts each round as lost by the opponent. The opponent
     * listener clears it when their node reappears.
     */
    private var isOpponentDisconnected = false

    private var myScore = 0
    private var opponentScore = 0
    private var myLives = 3
    private var opponentLives = 3
    private var opponentJoined = false
    /**
     * Fixed at ten entries, one per round. An unplayed round keeps false and reads as not won;
     * most writes check index < 10 first.
     */
    private val myRoundResults = MutableList(10) { false }
    private val opponentRoundResults = MutableList(10) { false }

    // Timer state
    private var timerSeconds = 20
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 10 s after an online session starts and removed when the opponent's node first
     * appears. If no questions have loaded by then, this device fetches a set, writes it to the
     * room and broadcasts round 0 one second ahead on the server clock. The questionStart listener
     * then starts that round here too. If questions are already loaded, it only switches to solo
     * mode.
     */
    private val joinTimeoutRunnable = Runnable {
        if (!isGameOver && !opponentJoined) {
            Toast.makeText(this@PlayActivity, "Opponent failed to connect! Playing solo...", Toast.LENGTH_SHORT).show()
            isOpponentDisconnected = true
            if (loadedQuestions.isEmpty()) {
                fetchPublicQuestions { questions ->
                    if (questions.isEmpty()) {
                        runOnUiThread {
                            Toast.makeText(this@PlayActivity, "No questions found in database!", Toast.LENGTH_LONG).show()
                            finish()
                        }
                        return@fetchPublicQuestions
                    }
                    loadedQuestions.clear()
                    loadedQuestions.addAll(questions)
                    dbRef?.child("battles")?.child(roomId)?.child("questions")?.setValue(questions)
                    // Example: local clock 100000 ms and offset -200 give a start time of 100800.
                    val startTime = System.currentTimeMillis() + serverTimeOffset + 1000L
                    dbRef?.child("battles")?.child(roomId)?.child("questionStart")?.setValue(
                        mapOf(
                            "index" to 0L,
                            "startTime" to startTime
                        )
                    )
                }
            }
        }
    }
    /**
     * Zero until the first round starts, which makes the timer hold at 20. Online rounds take the
     * broadcast server time; AI rounds take the local clock when the round starts.
     */
    private var questionStartTime = 0L // synced timestamp in ms
    /**
     * The start time of the last broadcast acted on. A listener delivery that carries the same
     * start time is ignored, so a round is not restarted.
     */
    private var lastHandledQuestionStartTime = 0L

    /**
     * Polls instead of counting down, so a delayed or paused device catches up at once. Before the
     * start time it shows 20 and polls every 100 ms; after it, it recomputes every 250 ms.
     * Example: start 50000, server now 57400, no bonus gives 7 elapsed seconds and 13 left.
     * Because the division floors, the full 20 shows for the whole first second.
     */
    private val timerRunnable: Runnable = object : Runnable {
        override fun run() {
            if (isGameOver) return

            val currentServerTime = System.currentTimeMillis() + serverTimeOffset
            if (questionStartTime > 0 && currentServerTime >= questionStartTime) {
                val elapsedSeconds = ((currentServerTime - questionStartTime) / 1000).toInt()
                // Example: with myExtraTimeMs at 10000, the total is 20 + 10 = 30 seconds.
                val totalDuration = 20 + (myExtraTimeMs / 1000).toInt()
                timerSeconds = totalDuration - elapsedSeconds

                // Once time is up the runnable stops reposting itself. It settles the AI answer
                // first, then either submits a wrong answer for this player or, if they already
                // answered, closes the round.
                if (timerSeconds <= 0) {
                    timerSeconds = 0
                    updateTimerUI()
                    
                    // Force the AI opponent to answer immediately on local timeout
                    if (isAiMode && !opponentAnswered) {
                        // The queued AI answer is removed before it runs inline. Its own
                        // opponentAnswered guard also stops it from scoring the round twice.
                        handler.removeCallbacks(aiAnswerRunnable)
                        aiAnswerRunnable.run()
                    }

                    if (!isAnswerSubmitted) {
                        handleTimerExpired()
                    } else {
                        // Already answered, but timer is up! Trigger fallback advancement!
                        checkAndAdvanceQuestionOnTimeout()
                    }
                    // Marks the poll as stopped so onResume knows it may post it again.
                    isTimerRunning = false
                } else {
                    updateTimerUI()
                    handler.postDelayed(this, 250)
                }
            } else {
                // not started yet, show 20 seconds
                timerSeconds = 20
                updateTimerUI()
                handler.postDelayed(this, 100)
            }
        }
    }

    /**
     * Whether the timer runnable is believed to be scheduled. onResume checks it so that it does
     * not post a second copy, which would poll twice as often.
     */
    private var isTimerRunning = false
    /**
     * The pending 10 s grace action after the opponent's node vanishes. While it is non-null, a
     * second grace wait is not started, and the opponent's return cancels it.
     */
    private var opponentLeftRunnable: Runnable? = null
    /**
     * Milliseconds to add to the local clock to estimate Firebase server time, kept current by the
     * .info/serverTimeOffset listener; 0 until the first value arrives.
     */
    private var serverTimeOffset: Long = 0
    private var serverTimeOffsetListener: ValueEventListener? = null

    /**
     * Simulated opponent answer. (0..100).random() has 101 outcomes, and 70 of them (0 to 69) are
     * below 70, so it answers correctly about 69% of the time. A wrong pick is uniform over the
     * other three letters. As for the player, a correct answer adds 20 points and a wrong one
     * costs a life.
     */
    private val aiAnswerRunnable = Runnable {
        if (isGameOver || opponentAnswered) return@Runnable
        opponentAnswered = true
        val question = loadedQuestions.getOrNull(currentQuestionIndex) ?: return@Runnable
        val correctOpt = question.correctOption
        val isCorrect = (0..100).random() < 70
        opponentSelectedAnswer = if (isCorrect) correctOpt else {
            listOf("A", "B", "C", "D").filter { it != correctOpt }.random()
        }
        opponentRoundResults[currentQuestionIndex] = (opponentSelectedAnswer == correctOpt)
        if (!opponentRoundResults[currentQuestionIndex]) {
            opponentLives--
        }
        if (opponentRoundResults[currentQuestionIndex]) {
            opponentScore += 20
        }
        runOnUiThread {
            updateScoreboard()
            updateOpponentLivesUI()
            // If user already submitted, proceed to next question after showing result for 2.5 seconds
            if (isAnswerSubmitted && opponentAnswered) {
                handler.removeCallbacks(timerRunnable)
                isTimerRunning = false
                handler.postDelayed({
                    moveToNextQuestion()
                }, 2500)
            }
        }
    }

    /**
     * Used when time runs out after this player answered but the opponent has not. It stops the
     * poll and advances after 2.5 s whether or not the opponent answers. Called from the timer and
     * from onResume.
     */
    private fun checkAndAdvanceQuestionOnTimeout() {
        // Timer is finished. Wait exactly 2.5s for stragglers, and move to next question!
        handler.removeCallbacks(timerRunnable)
        isTimerRunning = false
        handler.postDelayed({
            moveToNextQuestion()
        }, 2500)
    }

    /**
     * Kept in fields so that cleanUpSession can detach the same listener objects.
     */
    private var opponentListener: ValueEventListener? = null
    private var questionsListener: ValueEventListener? = null
    private var questionStartListener: ValueEventListener? = null

    /**
     * Needs a signed-in user and non-empty opponentId and roomId extras; without them the activity
     * finishes. Views and click handlers are set up before the saved charges are shown. The
     * database reference and offset listener are created before initializeMatchSession, because
     * the session code reads dbRef.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_play)

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser ?: run { finish(); return }
        userId = currentUser.uid
        isAiMode = intent.getBooleanExtra("isAiMode", false)
        opponentId = intent.getStringExtra("opponentId") ?: ""
        roomId = intent.getStringExtra("roomId") ?: ""

        if (opponentId.isEmpty() || roomId.isEmpty()) {
            Toast.makeText(this, "Matchmaking error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initViews()
        setupUserData()
        setupClickListeners()
        
        // Charges are stored per uid, with defaults 3, 3, 2 and 2 on first use; a button with no
        // charges left is dimmed to half opacity.
        val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        charges5050 = prefs.getInt("powerup_5050_$userId", 3)
        chargesHint = prefs.getInt("powerup_hint_$userId", 3)
        chargesSkip = prefs.getInt("powerup_skip_$userId", 2)
        chargesExtraTime = prefs.getInt("powerup_extratime_$userId", 2)
        txtPowerup5050Count.text = charges5050.toString()
        txtPowerupHintCount.text = chargesHint.toString()
        txtPowerupSkipCount.text = chargesSkip.toString()
        txtPowerupExtraTimeCount.text = chargesExtraTime.toString()
        if (charges5050 == 0) btnPowerup5050.alpha = 0.5f
        if (chargesHint == 0) btnPowerupHint.alpha = 0.5f
        if (chargesSkip == 0) btnPowerupSkip.alpha = 0.5f
        if (chargesExtraTime == 0) btnPowerupExtraTime.alpha = 0.5f

        // Any exception while getting the database or starting the session shows the message and
        // finishes the activity.
        try {
            dbRef = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/").reference
            
            // Get Firebase server time offset
            serverTimeOffsetListener = dbRef?.child(".info/serverTimeOffset")?.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    serverTimeOffset = snapshot.getValue(Long::class.java) ?: 0L
                }
                override fun onCancelled(error: DatabaseError) {}
            })
            
            initializeMatchSession()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Firebase Connection Error: ${e.message}", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Binds every view field. It must run before any UI update, because reading a lateinit field
     * before assignment throws UninitializedPropertyAccessException.
     */
    private fun initViews() {
        txtCoins = findViewById(R.id.txt_coins)
        txtGems = findViewById(R.id.txt_gems)
        txtUserName = findViewById(R.id.txt_user_name)
        txtUserScore = findViewById(R.id.txt_user_score)
        txtOpponentName = findViewById(R.id.txt_opponent_name)
        txtOpponentScore = findViewById(R.id.txt_opponent_score)
        txtQuestionIndex = findViewById(R.id.txt_question_index)
        txtTimerSeconds = findViewById(R.id.txt_timer_seconds)
        txtScoreDisplay = findViewById(R.id.txt_score_display)
        progressTimer = findViewById(R.id.progress_timer)
        layoutUserLives = findViewById(R.id.layout_user_lives)
        layoutOpponentLives = findViewById(R.id.layout_opponent_lives)
        imgOpponentAvatar = findViewById(R.id.img_opponent_avatar)
        imgUserAvatar = findViewById(R.id.img_user_avatar)
        
        txtCategory = findViewById(R.id.txt_category)
        txtQNumber = findViewById(R.id.txt_q_number)
        txtQuestionText = findViewById(R.id.txt_question_text)
        
        optionA = findViewById(R.id.option_a)
        optionB = findViewById(R.id.option_b)
        optionC = findViewById(R.id.option_c)
        optionD = findViewById(R.id.option_d)
        txtOptionA = findViewById(R.id.txt_option_a)
        txtOptionB = findViewById(R.id.txt_option_b)
        txtOptionC = findViewById(R.id.txt_option_c)
        txtOptionD = findViewById(R.id.txt_option_d)
        icOptACheck = findViewById(R.id.ic_opt_a_check)
        icOptBCheck = findViewById(R.id.ic_opt_b_check)
        icOptCCheck = findViewById(R.id.ic_opt_c_check)
        icOptDCheck = findViewById(R.id.ic_opt_d_check)
        
        btnSubmitAnswer = findViewById(R.id.btn_submit_answer)
        btnPrevious = findViewById(R.id.btn_previous)
        btnNext = findViewById(R.id.btn_next)

        btnPowerup5050 = findViewById(R.id.btn_powerup_50_50)
        txtPowerup5050Count = findViewById(R.id.txt_powerup_50_50_count)
        btnPowerupHint = findViewById(R.id.btn_powerup_hint)
        txtPowerupHintCount = findViewById(R.id.txt_powerup_hint_count)
        btnPowerupSkip = findViewById(R.id.btn_powerup_skip)
        txtPowerupSkipCount = findViewById(R.id.txt_powerup_skip_count)
        btnPowerupExtraTime = findViewById(R.id.btn_powerup_extra_time)
        txtPowerupExtraTimeCount = findViewById(R.id.txt_powerup_extra_time_count)

        // Listed in round order, so list position i matches question index i in
        // updateProgressStepsUI.
        stepViews = listOf(
            findViewById(R.id.step1),
            findViewById(R.id.step2),
            findViewById(R.id.step3),
            findViewById(R.id.step4),
            findViewById(R.id.step5),
            findViewById(R.id.step6),
            findViewById(R.id.step7),
            findViewById(R.id.step8),
            findViewById(R.id.step9),
            findViewById(R.id.step10)
        )
    }

    /**
     * Fills the header from the signed-in user, the active avatar and the locally stored coin and
     * gem counts (defaults 100 and 10). NumberFormat groups digits by the device locale, so 1250
     * may show as 1,250.
     */
    private fun setupUserData() {
        val currentUser = auth.currentUser ?: return
        txtUserName.text = currentUser.displayName ?: "Player"
        
        val activeAvatar = AvatarHelper.getActiveAvatar(this, userId)
        AvatarHelper.loadAvatar(this, activeAvatar, imgUserAvatar)

        val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        val coins = prefs.getInt("coins_$userId", 100)
        val gems = prefs.getInt("gems_$userId", 10)
        txtCoins.text = NumberFormat.getNumberInstance().format(coins)
        txtGems.text = gems.toString()

        // Stays until the opponent's node is read or the AI branch sets its own name.
        txtOpponentName.text = "Searching..."
    }

    private fun setupClickListeners() {
        // Goes through the confirmation dialog in onBackPressed rather than leaving at once.
        findViewById<View>(R.id.btn_back).setOnClickListener {
            onBackPressed()
        }

        optionA.setOnClickListener { selectOption("A") }
        optionB.setOnClickListener { selectOption("B") }
        optionC.setOnClickListener { selectOption("C") }
        optionD.setOnClickListener { selectOption("D") }

        btnSubmitAnswer.setOnClickListener { submitAnswer() }

        // Disable previous/next navigation (sequential game)
        btnPrevious.isEnabled = false
        btnPrevious.alpha = 0.5f
        btnNext.isEnabled = false
        btnNext.alpha = 0.5f

        btnPowerup5050.setOnClickListener { usePowerup5050() }
        btnPowerupHint.setOnClickListener { usePowerupHint() }
        btnPowerupSkip.setOnClickListener { usePowerupSkip() }
        btnPowerupExtraTime.setOnClickListener { usePowerupExtraTime() }
    }

    /**
     * Overwrites the whole node with setValue, so stale fields from earlier state are replaced.
     * onDisconnect makes the server delete the node when this connection drops, and the opponent's
     * listener treats that as leaving. Called when the session starts and on each onResume.
     */
    private fun writePlayerPresence() {
        val db = dbRef ?: return
        val playerRef = db.child("battles").child(roomId).child("players").child(userId)
        val name = auth.currentUser?.displayName ?: "Player"
        playerRef.setValue(
            mapOf(
                "name" to name,
                "score" to myScore,
                "lives" to myLives,
                "answered" to isAnswerSubmitted,
                "selectedAnswer" to selectedOption,
                "currentQuestionIndex" to currentQuestionIndex,
                "avatar" to AvatarHelper.getActiveAvatar(this, userId)
            )
        )
        playerRef.onDisconnect().removeValue()
    }

    /**
     * The AI branch stays local: it sets up the opponent, fetches questions and starts round 0
     * directly. The online branch registers presence, the join timeout, question loading and three
     * listeners, in the numbered order below.
     */
    private fun initializeMatchSession() {
        if (isAiMode) {
            opponentJoined = true
            opponentAvatar = "robo"
            val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
            val userTrophies = prefs.getInt("trophies_$userId", 1000)
            // Example: 850 trophies and a roll of -80 give 770, which is raised to the floor of
            // 800.
            opponentTrophies = Math.max(800, userTrophies + ((-80)..80).random())
            runOnUiThread {
                txtOpponentName.text = "RoboBrain"
                txtOpponentScore.text = "🏆 0"
                imgOpponentAvatar.setImageResource(R.drawable.ic_robot)
                updateOpponentLivesUI()
            }
            fetchPublicQuestions { questions ->
                if (questions.isEmpty()) {
                    runOnUiThread {
                        Toast.makeText(this@PlayActivity, "No questions found in database!", Toast.LENGTH_LONG).show()
                        finish()
                    }
                    return@fetchPublicQuestions
                }
                loadedQuestions.clear()
                loadedQuestions.addAll(questions)
                startQuestion(0)
            }
            return
        }

        // Without a database reference the online session never starts.
        val db = dbRef ?: return
        // 1. Register this local player's score/status in the matchmaking room
        writePlayerPresence()

        // 2. Start a 10s join-timeout: if opponent never connects, start solo mode
        handler.postDelayed(joinTimeoutRunnable, 10_000)

        // 3. User with smaller UID is room creator responsible for fetching questions
        if (userId.compareTo(opponentId) < 0) {
            val questionsRef = db.child("battles").child(roomId).child("questions")
            questionsRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (!snapshot.exists() || snapshot.childrenCount == 0L) {
                        // Fetch questions from Firebase
                        fetchPublicQuestions { firebaseQuestions ->
                            if (firebaseQuestions.isEmpty()) {
                                runOnUiThread {
                                    Toast.makeText(this@PlayActivity, "No questions found in database!", Toast.LENGTH_LONG).show()
                                    finish()
                                }
                                return@fetchPublicQuestions
                            }
                            // Write to Firebase so opponent fetches them!
                            questionsRef.setValue(firebaseQuestions)
                        }
                    }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        }

        // 4. Listen for loading questions
        questionsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                loadedQuestions.clear()
                for (child in snapshot.children) {
                    // Children that do not map to a Question are skipped.
                    child.getValue(Question::class.java)?.let { loadedQuestions.add(it) }
                }
                if (loadedQuestions.isNotEmpty()) {
                    db.child("battles").child(roomId).child("questions")
                        .removeEventListener(this)
                    // Room creator starts question 0 after a short delay for opponent to load
                    if (userId.compareTo(opponentId) < 0) {
                        // Round 0 is set 2.5 s into the future on the server clock, giving the
                        // other device time to receive the questions.
                        val startTime = System.currentTimeMillis() + serverTimeOffset + 2500
                        db.child("battles").child(roomId).child("questionStart").setValue(
                            mapOf(
                                "index" to 0L,
                                "startTime" to startTime
                            )
                        )
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        db.child("battles").child(roomId).child("questions")
            .addValueEventListener(questionsListener!!)

        // 5. Listen for question start synced Firebase broadcast
        questionStartListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (!snapshot.exists()) return
                val index = snapshot.child("index").getValue(Long::class.java)?.toInt() ?: return
                val startTime = snapshot.child("startTime").getValue(Long::class.java) ?: return
                if (startTime == lastHandledQuestionStartTime) return
                lastHandledQuestionStartTime = startTime
                runOnUiThread {
                    startQuestionSynced(index, startTime)
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        db.child("battles").child(roomId).child("questionStart")
            .addValueEventListener(questionStartListener!!)

        // 6. Opponent live score/lives sync
        val opponentRef = db.child("battles").child(roomId).child("players").child(opponentId)
        opponentListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node before the opponent ever joined is left to the join timeout;
                // after joining, it starts one 10 s grace wait.
                if (!snapshot.exists()) {
                    // Opponent left the match room node!
                    if (opponentJoined && !isGameOver && opponentLeftRunnable == null) {
                        // After 10 s without the node returning: if no questions exist yet, this
                        // device plays solo from a fresh fetch starting now. Otherwise it switches
                        // to solo mode and closes the current round if only this player has
                        // answered.
                        opponentLeftRunnable = Runnable {
                            if (!isGameOver) {
                                // If it's currently the game start phase, trigger local solo start
                                if (loadedQuestions.isEmpty()) {
                                    isOpponentDisconnected = true
                                    fetchPublicQuestions { firebaseQuestions ->
                                        if (firebaseQuestions.isEmpty()) {
                                            runOnUiThread {
                                                Toast.makeText(this@PlayActivity, "No questions found in database!", Toast.LENGTH_LONG).show()
                                                finish()
                                            }
                                            return@fetchPublicQuestions
                                        }
                                        loadedQuestions.clear()
                                        loadedQuestions.addAll(firebaseQuestions)
                                        // Timed from now on the server-adjusted clock, as a broadcast round is.
                                        startQuestionSynced(0, System.currentTimeMillis() + serverTimeOffset)
                                    }
                                } else {
                                    Toast.makeText(this@PlayActivity, "Opponent left the match! Continuing in solo mode.", Toast.LENGTH_SHORT).show()
                                    isOpponentDisconnected = true
                                    // If the opponent left mid-round without answering, that round
                                    // counts as wrong for them and costs a life: here once this player
                                    // has answered, else in the disconnected branch of submitAnswer.
                                    if (!opponentAnswered && isAnswerSubmitted) {
                                        if (currentQuestionIndex < 10) {
                                            opponentRoundResults[currentQuestionIndex] = false
                                        }
                                        opponentLives--
                                        updateOpponentLivesUI()
                                    }
                                    if (isAnswerSubmitted && !opponentAnswered) {
                                        handler.removeCallbacks(timerRunnable)
                                        isTimerRunning = false
                                        handler.postDelayed({ moveToNextQuestion() }, 2500)
                                    }
                                }
                            }
                        }
                        handler.postDelayed(opponentLeftRunnable!!, 10_000)
                        Toast.makeText(this@PlayActivity, "Opponent disconnected. Waiting 10s...", Toast.LENGTH_SHORT).show()
                    }
                    return
                }

                // The first appearance of the node cancels the solo fallback for a missing
                // opponent.
                if (!opponentJoined) {
                    opponentJoined = true
                    handler.removeCallbacks(joinTimeoutRunnable) // cancel solo-fallback
                }

                // A return within the grace period cancels the pending switch to solo mode.
                if (opponentLeftRunnable != null) {
                    handler.removeCallbacks(opponentLeftRunnable!!)
                    opponentLeftRunnable = null
                    Toast.makeText(this@PlayActivity, "Opponent reconnected!", Toast.LENGTH_SHORT).show()
                }
                isOpponentDisconnected = false

                // Missing fields fall back to 0 points, 3 lives, not answered and no selection.
                opponentScore = snapshot.child("score").getValue(Long::class.java)?.toInt() ?: 0
                opponentLives = snapshot.child("lives").getValue(Long::class.java)?.toInt() ?: 3
                opponentAnswered = snapshot.child("answered").getValue(Boolean::class.java) ?: false
                opponentSelectedAnswer = snapshot.child("selectedAnswer").getValue(String::class.java) ?: ""
                val oppIdx = snapshot.child("currentQuestionIndex").getValue(Long::class.java)?.toInt() ?: 0
                
                val opName = snapshot.child("name").getValue(String::class.java) ?: "Opponent"
                opponentAvatar = snapshot.child("avatar").getValue(String::class.java) ?: "girl"
                opponentTrophies = snapshot.child("trophies").getValue(Long::class.java)?.toInt() ?: 1000

                // The opponent's round result is recorded only once questions are loaded and the
                // index fits the ten-entry list.
                if (opponentAnswered && oppIdx < 10) {
                    val correctOpt = loadedQuestions.getOrNull(oppIdx)?.correctOption ?: ""
                    if (correctOpt.isNotEmpty()) {
                        opponentRoundResults[oppIdx] = (opponentSelectedAnswer == correctOpt)
                    }
                }

                runOnUiThread {
                    txtOpponentName.text = opName
                    txtOpponentScore.text = "🏆 $opponentScore"
                    AvatarHelper.loadAvatar(this@PlayActivity, opponentAvatar, imgOpponentAvatar)
                    updateScoreboard()
                    updateOpponentLivesUI()
                    // When both players have answered, the round closes after 2.5 s.
                    // moveToNextQuestion drops an advance that runs after a newer round has
                    // already started.
                    if (isAnswerSubmitted && opponentAnswered) {
                        handler.removeCallbacks(timerRunnable)
                        handler.postDelayed({ moveToNextQuestion() }, 2500)
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {}
        }
        opponentRef.addValueEventListener(opponentListener!!)
    }

    /**
     * Sets the shared start time before startQuestion so that the first timer poll measures from
     * it.
     */
    private fun startQuestionSynced(index: Int, startTime: Long) {
        questionStartTime = startTime
        startQuestion(index)
    }

    /**
     * Ends the game if the index is past the list or either side has no lives left. Otherwise it
     * resets the round state, fills the question UI and restarts the timer. AI rounds also queue
     * the simulated answer; online rounds publish the reset so the opponent sees answered false
     * for the new round.
     */
    private fun startQuestion(index: Int) {
        if (index >= loadedQuestions.size || myLives <= 0 || opponentLives <= 0) {
            endGame()
            return
        }

        currentQuestionIndex = index
        selectedOption = ""
        isAnswerSubmitted = false
        myExtraTimeMs = 0

        updateProgressStepsUI()

        val question = loadedQuestions[currentQuestionIndex]
        txtCategory.text = question.category
        txtQNumber.text = "Q${currentQuestionIndex + 1}"
        txtQuestionText.text = question.text

        findViewById<TextView>(R.id.txt_round_status).text = "ROUND ${currentQuestionIndex + 1} / 10"

        txtOptionA.text = question.optionA
        txtOptionB.text = question.optionB
        txtOptionC.text = question.optionC
        txtOptionD.text = question.optionD

        resetOptionViews()

        btnSubmitAnswer.isEnabled = true
        btnSubmitAnswer.alpha = 1.0f

        timerSeconds = 20
        updateTimerUI()
        handler.removeCallbacks(timerRunnable)
        isTimerRunning = true

        if (isAiMode) {
            questionStartTime = System.currentTimeMillis()
            opponentAnswered = false
            opponentSelectedAnswer = ""
            // The range is inclusive, so the AI answers between 3 and 8 seconds after the round
            // starts.
            val aiDelayMs = (3000..8000).random().toLong()
            handler.postDelayed(aiAnswerRunnable, aiDelayMs)
            handler.post(timerRunnable)
            return
        }

        // Timer starts automatically via timerRunnable polling
        handler.post(timerRunnable)

        // Sync reset state to Firebase
        dbRef?.child("battles")?.child(roomId)?.child("players")?.child(userId)?.updateChildren(
            mapOf(
                "answered" to false,
                "selectedAnswer" to "",
                "currentQuestionIndex" to currentQuestionIndex
            )
        )
    }

    /**
     * Ignored after submission. The chosen option gets the blue ring and the other three are reset
     * to the default background.
     */
    private fun selectOption(option: String) {
        if (isAnswerSubmitted) return
        selectedOption = option
        optionA.setBackgroundResource(if (option == "A") R.drawable.bg_avatar_ring_blue else R.drawable.bg_option_default)
        optionB.setBackgroundResource(if (option == "B") R.drawable.bg_avatar_ring_blue else R.drawable.bg_option_default)
        optionC.setBackgroundResource(if (option == "C") R.drawable.bg_avatar_ring_blue else R.drawable.bg_option_default)
        optionD.setBackgroundResource(if (option == "D") R.drawable.bg_avatar_ring_blue else R.drawable.bg_option_default)
    }

    /**
     * Needs a selection on an unsubmitted round; both failing cases show the same prompt. A
     * correct answer adds 20 points and a wrong one costs a life. One of three branches then
     * decides whether the advance is scheduled here or by the other side's answer.
     */
    private fun submitAnswer() {
        if (selectedOption.isEmpty() || isAnswerSubmitted) {
            Toast.makeText(this, "Please select an answer first!", Toast.LENGTH_SHORT).show()
            return
        }
        // Before the questions have loaded there is no round to answer.
        if (loadedQuestions.isEmpty()) return
        isAnswerSubmitted = true

        // Disable button and correctly highlight answers
        btnSubmitAnswer.isEnabled = false
        btnSubmitAnswer.alpha = 0.5f

        val question = loadedQuestions[currentQuestionIndex]
        val correctOpt = question.correctOption

        if (selectedOption == correctOpt) {
            myScore += 20
            updateScoreboard()
            // Only ten result slots exist.
            if (currentQuestionIndex < 10) {
                myRoundResults[currentQuestionIndex] = true
            }
            Toast.makeText(this, "Correct! +20 Points", Toast.LENGTH_SHORT).show()
        } else {
            myLives--
            if (currentQuestionIndex < 10) {
                myRoundResults[currentQuestionIndex] = false
            }
            updateMyLivesUI()
            Toast.makeText(this, "Incorrect answer!", Toast.LENGTH_SHORT).show()
        }

        highlightAnswers(correctOpt, selectedOption)

        // With the opponent gone, each answered round counts as lost for them. Example: 3 opponent
        // lives reach 0 after three rounds, and the next moveToNextQuestion ends the game.
        if (isOpponentDisconnected) {
            if (currentQuestionIndex < 10) {
                opponentRoundResults[currentQuestionIndex] = false
            }
            opponentLives--
            updateOpponentLivesUI()

            // Still publish this player's state
            val stateUpdate = mapOf(
                "score" to myScore,
                "lives" to myLives,
                "selectedAnswer" to selectedOption,
                "answered" to true
            )
            dbRef?.child("battles")?.child(roomId)?.child("players")?.child(userId)?.updateChildren(stateUpdate)

            handler.removeCallbacks(timerRunnable)
            isTimerRunning = false
            handler.postDelayed({
                moveToNextQuestion()
            }, 2500)
        } else if (isAiMode) {
            // If the AI has not answered yet, aiAnswerRunnable schedules the advance when it
            // fires.
            if (opponentAnswered) {
                handler.removeCallbacks(timerRunnable)
                isTimerRunning = false
                handler.postDelayed({
                    moveToNextQuestion()
                }, 2500)
            } else {
                Toast.makeText(this, "Waiting for RoboBrain...", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Write this state update to Firebase first
            val stateUpdate = mapOf(
                "score" to myScore,
                "lives" to myLives,
                "selectedAnswer" to selectedOption,
                "answered" to true
            )
            dbRef?.child("battles")?.child(roomId)?.child("players")?.child(userId)?.updateChildren(stateUpdate)

            // Check if opponent already answered this question. If yes, finish round after 2.5s
            if (opponentAnswered) {
                handler.removeCallbacks(timerRunnable)
                isTimerRunning = false
                handler.postDelayed({
                    moveToNextQuestion()
                }, 2500)
            } else {
                Toast.makeText(this, "Waiting for opponent...", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * "NONE" never equals any letter from A to D, so submitAnswer counts it as wrong and costs a
     * life, and highlightAnswers leaves it unmarked.
     */
    private fun handleTimerExpired() {
        if (isAnswerSubmitted) return
        // Automatically submit an invalid (incorrect) answer when the local timer runs out
        selectedOption = "NONE"
        submitAnswer()
    }

    /**
     * Marks the correct option green with a check and a wrong selection red with a cross; a letter
     * not in the map is skipped by the lookup.
     */
    private fun highlightAnswers(correct: String, selected: String) {
        val views = mapOf(
            "A" to Pair(optionA, icOptACheck),
            "B" to Pair(optionB, icOptBCheck),
            "C" to Pair(optionC, icOptCCheck),
            "D" to Pair(optionD, icOptDCheck)
        )

        // Highlight actual correct answer
        views[correct]?.let { (layout, icon) ->
            layout.setBackgroundResource(R.drawable.bg_option_correct)
            icon.setImageResource(R.drawable.ic_check)
            icon.visibility = View.VISIBLE
        }

        // Highlight player's selected option if it is incorrect
        if (selected != correct && selected != "NONE") {
            views[selected]?.let { (layout, icon) ->
                layout.setBackgroundResource(R.drawable.bg_option_incorrect)
                icon.setImageResource(R.drawable.ic_cancel_x)
                icon.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Restores the visibility that the 50/50 power-up took away and hides every result icon.
     */
    private fun resetOptionViews() {
        val layouts = listOf(optionA, optionB, optionC, optionD)
        val icons = listOf(icOptACheck, icOptBCheck, icOptCCheck, icOptDCheck)
        layouts.forEach {
            it.setBackgroundResource(R.drawable.bg_option_default)
            it.visibility = View.VISIBLE
        }
        icons.forEach { it.visibility = View.GONE }
    }

    /**
     * Either ends the game or moves to the next round. Offline opponents and the lower uid write
     * the next questionStart 2.5 s ahead, and the listener then starts that round on both devices,
     * this one included. The higher uid waits 5 s and writes only if the round has not moved on.
     */
    private fun moveToNextQuestion() {
        // An advance still queued when the match ended (the player left, say) does nothing.
        if (isGameOver) return
        // An online advance is posted only after this player answered its round, and startQuestion
        // clears isAnswerSubmitted. One that runs after a newer round has started is stale, so it
        // neither ends the match nor broadcasts a round too far.
        if (!isAiMode && !isOpponentDisconnected && !isAnswerSubmitted) return
        // Example: with ten questions at index 9, 9 + 1 >= 10 ends the game.
        if (myLives <= 0 || opponentLives <= 0 || currentQuestionIndex + 1 >= loadedQuestions.size) {
            endGame()
            return
        }

        if (isAiMode) {
            startQuestion(currentQuestionIndex + 1)
        } else {
            // The user with the smaller ID (or a solo player) advances immediately;
            // the other user only acts as a fallback after a 5s wait.
            if (userId.compareTo(opponentId) >= 0 && !isOpponentDisconnected) {
                // Example: at question 3, if the creator has already written index 4, then dbIdx 4
                // is not below nextIndex 4 and nothing is written. If the index is still 3 after
                // 5 s, this device writes 4 itself.
                val nextIndex = currentQuestionIndex + 1
                handler.postDelayed({
                    if (!isGameOver && !isOpponentDisconnected) {
                        // Check if server updated the question already
                        dbRef?.child("battles")?.child(roomId)?.child("questionStart")
                            ?.get()?.addOnSuccessListener { snap ->
                                if (snap.exists()) {
                                    // A missing index reads as -1, which is always below
                                    // nextIndex, so the fallback writes. A missing
                                    // questionStart node writes nothing.
                                    val dbIdx = snap.child("index").getValue(Long::class.java)?.toInt() ?: -1
                                    if (dbIdx < nextIndex) {
                                        val startTime = System.currentTimeMillis() + serverTimeOffset + 2500
                                        dbRef?.child("battles")?.child(roomId)?.child("questionStart")?.setValue(
                                            mapOf(
                                                "index" to nextIndex,
                                                "startTime" to startTime
                                            )
                                        )
                                    }
                                }
                            }
                    }
                }, 5_000)
            } else {
                // Nothing starts locally here; this device enters the round when its own
                // questionStart listener sees the write.
                val nextIndex = currentQuestionIndex + 1
                val startTime = System.currentTimeMillis() + serverTimeOffset + 2500
                dbRef?.child("battles")?.child(roomId)?.child("questionStart")?.setValue(
                    mapOf(
                        "index" to nextIndex,
                        "startTime" to startTime
                    )
                )
            }
        }
    }

    /**
     * The progress bar takes the seconds directly, so its maximum set in the layout decides how
     * full it looks.
     */
    private fun updateTimerUI() {
        txtTimerSeconds.text = "$timerSeconds"
        progressTimer.progress = timerSeconds
    }

    /**
     * Also refreshes the opponent's trophy line, so callers that change either score need only
     * this call.
     */
    private fun updateScoreboard() {
        txtScoreDisplay.text = "SCORE: You $myScore | Opponent $opponentScore"
        txtUserScore.text = "🏆 $myScore"
        txtOpponentScore.text = "🏆 $opponentScore"
    }

    /**
     * Rebuilds three dots from scratch: lives above 3 still show three full dots, and 0 or fewer
     * show all lost. The size 24 and margin 8 are pixels, because LayoutParams takes pixel values.
     */
    private fun updateMyLivesUI() {
        layoutUserLives.removeAllViews()
        for (i in 1..3) {
            val heart = ImageView(this)
            val size = 24
            val params = LinearLayout.LayoutParams(size, size)
            params.marginEnd = 8
            heart.layoutParams = params
            if (i <= myLives) {
                heart.setImageResource(R.drawable.ic_life_dot)
            } else {
                heart.setImageResource(R.drawable.ic_life_dot_lost)
            }
            layoutUserLives.addView(heart)
        }
    }

    private fun updateOpponentLivesUI() {
        layoutOpponentLives.removeAllViews()
        for (i in 1..3) {
            val heart = ImageView(this)
            val size = 24
            val params = LinearLayout.LayoutParams(size, size)
            params.marginEnd = 8
            heart.layoutParams = params
            if (i <= opponentLives) {
                heart.setImageResource(R.drawable.ic_life_dot)
            } else {
                heart.setImageResource(R.drawable.ic_life_dot_lost)
            }
            layoutOpponentLives.addView(heart)
        }
    }

    /**
     * Rounds before the current one show as done, the current one as active and the rest as
     * inactive with gray text.
     */
    private fun updateProgressStepsUI() {
        for (i in stepViews.indices) {
            val tv = stepViews[i]
            if (i < currentQuestionIndex) {
                tv.setBackgroundResource(R.drawable.bg_play_step_done)
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_white))
            } else if (i == currentQuestionIndex) {
                tv.setBackgroundResource(R.drawable.bg_play_step_active)
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_white))
            } else {
                tv.setBackgroundResource(R.drawable.bg_play_step_inactive)
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_gray))
            }
        }
        txtQuestionIndex.text = "QUESTION ${currentQuestionIndex + 1} / 10"
    }

    /**
     * Removes the correct letter, shuffles the three wrong ones and hides the first two, leaving
     * the correct option and one other. If correctOption is not a letter from A to D, nothing is
     * removed and two random options are hidden.
     */
    private fun usePowerup5050() {
        // The charge is spent and saved before the effect is applied. Before the questions have
        // loaded, no power-up does anything.
        if (isAnswerSubmitted || charges5050 <= 0 || loadedQuestions.isEmpty()) return
        
        charges5050--
        txtPowerup5050Count.text = charges5050.toString()
        if (charges5050 == 0) btnPowerup5050.alpha = 0.5f

        val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("powerup_5050_$userId", charges5050).apply()
        incrementPowerupQuestCount()

        val question = loadedQuestions[currentQuestionIndex]
        val options = mutableListOf("A", "B", "C", "D")
        options.remove(question.correctOption)
        options.shuffle()

        val optionsViewsMap = mapOf(
            "A" to optionA,
            "B" to optionB,
            "C" to optionC,
            "D" to optionD
        )

        // INVISIBLE keeps each hidden option's space, so the remaining options do not shift.
        optionsViewsMap[options[0]]?.visibility = View.INVISIBLE
        optionsViewsMap[options[1]]?.visibility = View.INVISIBLE

        Toast.makeText(this, "Power-up: 50/50 applied!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only preselects the correct option; the player still has to submit, and the timer keeps
     * running.
     */
    private fun usePowerupHint() {
        if (isAnswerSubmitted || chargesHint <= 0 || loadedQuestions.isEmpty()) return

        chargesHint--
        txtPowerupHintCount.text = chargesHint.toString()
        if (chargesHint == 0) btnPowerupHint.alpha = 0.5f

        val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("powerup_hint_$userId", chargesHint).apply()
        incrementPowerupQuestCount()

        val question = loadedQuestions[currentQuestionIndex]
        selectOption(question.correctOption)

        Toast.makeText(this, "Power-up: Hint applied (Correct answer selected)!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Submits the correct option at once, so it scores 20 points like a normal correct answer.
     */
    private fun usePowerupSkip() {
        if (isAnswerSubmitted || chargesSkip <= 0 || loadedQuestions.isEmpty()) return

        chargesSkip--
        txtPowerupSkipCount.text = chargesSkip.toString()
        if (chargesSkip == 0) btnPowerupSkip.alpha = 0.5f

        val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("powerup_skip_$userId", chargesSkip).apply()
        incrementPowerupQuestCount()

        val question = loadedQuestions[currentQuestionIndex]
        selectedOption = question.correctOption // Auto-select correct option
        submitAnswer() // Instantly submit

        Toast.makeText(this, "Power-up: Skip applied!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Adds 10 s to this round only and recomputes the display at once; the bonus is kept locally
     * and not written to the room.
     */
    private fun usePowerupExtraTime() {
        if (isAnswerSubmitted || chargesExtraTime <= 0 || loadedQuestions.isEmpty()) return

        chargesExtraTime--
        txtPowerupExtraTimeCount.text = chargesExtraTime.toString()
        if (chargesExtraTime == 0) btnPowerupExtraTime.alpha = 0.5f

        val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
        prefs.edit().putInt("powerup_extratime_$userId", chargesExtraTime).apply()
        incrementPowerupQuestCount()

        myExtraTimeMs += 10000L
        
        val currentServerTime = System.currentTimeMillis() + serverTimeOffset
        val elapsedSeconds = ((currentServerTime - questionStartTime) / 1000).toInt()
        val totalDuration = 20 + (myExtraTimeMs / 1000).toInt()
        // Example: a first use 4 s into the round gives 20 + 10 - 4 = 26 seconds left.
        timerSeconds = totalDuration - elapsedSeconds
        
        // Clamp the displayed value to a maximum of 30 seconds
        if (timerSeconds > 30) timerSeconds = 30
        updateTimerUI()

        Toast.makeText(this, "Power-up: Extra Time applied (+10 seconds)!", Toast.LENGTH_SHORT).show()
    }

    /**
     * Each power-up use counts toward the stored quest counter after QuestActivity.startQuestDay
     * runs. Exceptions are only printed, so the power-up still takes effect.
     */
    private fun incrementPowerupQuestCount() {
        try {
            val prefs = getSharedPreferences("mcq_battle_prefs", Context.MODE_PRIVATE)
            QuestActivity.startQuestDay(this, userId)
            val count = prefs.getInt("quest_powerups_$userId", 0)
            prefs.edit().putInt("quest_powerups_$userId", count + 1).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads public_questions once and maps the fields category, q, a to d and correct, dropping
     * entries with empty text. It shuffles and keeps up to ten, falling back to the built-in set
     * if none remain or the read is cancelled. With no database reference, the callback never
     * runs.
     */
    private fun fetchPublicQuestions(onComplete: (List<Question>) -> Unit) {
        val publicRef = dbRef?.child("public_questions") ?: return
        publicRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = snapshot.children.mapNotNull { child ->
                    Question(
                        category = child.child("category").getValue(String::class.java) ?: "General",
                        text = child.child("q").getValue(String::class.java) ?: "",
                        optionA = child.child("a").getValue(String::class.java) ?: "A",
                        optionB = child.child("b").getValue(String::class.java) ?: "B",
                        optionC = child.child("c").getValue(String::class.java) ?: "C",
                        optionD = child.child("d").getValue(String::class.java) ?: "D",
                        correctOption = child.child("correct").getValue(String::class.java) ?: "A"
                    ).takeIf { it.text.isNotEmpty() }
                }.shuffled().take(10).ifEmpty { getDefaultQuestions() }
                onComplete(list)
            }
            override fun onCancelled(error: DatabaseError) {
                onComplete(getDefaultQuestions())
            }
        })
    }

    /**
     * Ten built-in questions with answers keyed A to D; they are passed positionally, so their
     * order must match Question's constructor.
     */
    private fun getDefaultQuestions(): List<Question> {
        return listOf(
            Question("Which of these data structures follows First-In-First-Out (FIFO) principle?", "Algorithms", "Queue", "Stack", "Tree", "Graph", "A"),
            Question("What does DNS stand for?", "Networking", "Domain Name System", "Dynamic Network Server", "Data Network Selection", "Direct Name Service", "A"),
            Question("Which OS process scheduling is most suitable for real-time operating systems?", "Operating Systems", "Round Robin", "Shortest Job First", "First-Come-First-Serve", "Priority Scheduling", "D"),
            Question("In SQL, which statement is used to extract data from a database?", "Database Systems", "SELECT", "OPEN", "EXTRACT", "GET", "A"),
            Question("Which HTML element is used to specify content to be displayed in a web browser's title bar?", "Web Development", "<title>", "<head>", "<body>", "<meta>", "A"),
            Question("What does 'HTTPS' stand for?", "Cybersecurity", "Hypertext Transfer Protocol Secure", "Hyper Text Trigger Paging System", "Hyperlink Transfer Protocol Service", "Hypertext Transmission Process State", "A"),
            Question("What is the time complexity of binary search on a sorted array?", "Algorithms", "O(log n)", "O(n)", "O(1)", "O(n log n)", "A"),
            Question("Which data structure is primarily used for function call stacks in programming?", "Data Structures", "Stack", "Queue", "Array", "Linked List", "A"),
            Question("Which of the following is a non-preemptive scheduling algorithm?", "Operating Systems", "Shortest Job First", "Round Robin", "Priority Preemptive", "Shortest Remaining Time First", "A"),
            Question("Which layer of the OSI model is responsible for routing packets?", "Networking", "Network Layer", "Data Link Layer", "Transport Layer", "Session Layer", "A")
        )
    }

    /**
     * A win needs this player to have lives left and either an opponent out of lives or a higher
     * score. Example: 40 points with 1 life against 80 points with 0 lives is a win. Example: 60
     * points each with 2 and 1 lives is a draw. The game over flag is set first so that queued
     * runnables do nothing.
     */
    private fun endGame() {
        isGameOver = true
        handler.removeCallbacks(timerRunnable)

        val won = myLives > 0 && (opponentLives <= 0 || myScore > opponentScore)
        val isDraw = !won && myScore == opponentScore
        // The current index plus one; when lives run out mid-list, this counts the rounds reached.
        val totalQuestionsPlayed = currentQuestionIndex + 1

        val intent = Intent(this, ResultActivity::class.java).apply {
            putExtra("win", won)
            putExtra("draw", isDraw)
            putExtra("userScore", myScore)
            putExtra("opponentScore", opponentScore)
            putExtra("opponentName", txtOpponentName.text.toString())
            putExtra("myRoundResults", myRoundResults.toBooleanArray())
            putExtra("opponentRoundResults", opponentRoundResults.toBooleanArray())
            putExtra("playedCount", totalQuestionsPlayed)
            putExtra("userAvatar", AvatarHelper.getActiveAvatar(this@PlayActivity, userId))
            putExtra("opponentAvatar", opponentAvatar)
            putExtra("opponentTrophies", opponentTrophies)
        }
        startActivity(intent)

        // Clear this session's listeners and room state from the database
        cleanUpSession()
        finish()
    }

    /**
     * In online mode it detaches the three room listeners, deletes this player's node, and then
     * deletes the whole room if no player nodes remain.
     */
    private fun cleanUpSession() {
        if (isAiMode) return

        try {
            opponentListener?.let { dbRef?.child("battles")?.child(roomId)?.child("players")?.child(opponentId)?.removeEventListener(it) }
            questionsListener?.let { dbRef?.child("battles")?.child(roomId)?.child("questions")?.removeEventListener(it) }
            questionStartListener?.let { dbRef?.child("battles")?.child(roomId)?.child("questionStart")?.removeEventListener(it) }

            // Remove presence node of this player upon leaving the match
            dbRef?.child("battles")?.child(roomId)?.child("players")?.child(userId)?.removeValue()

            // Cleanup room completely if both players left
            dbRef?.child("battles")?.child(roomId)?.child("players")?.get()?.addOnSuccessListener { snapshot ->
                if (!snapshot.exists() || snapshot.childrenCount == 0L) {
                    dbRef?.child("battles")?.child(roomId)?.removeValue()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only the poll stops; the round's time keeps passing because the remaining time is derived
     * from the start time.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(timerRunnable)
        isTimerRunning = false
    }

    /**
     * Publishes presence again and recomputes the remaining time. If time ran out while away and
     * this player had not answered, the round is submitted as wrong. If they had answered,
     * questionStart is read to join a round that already started, or to close the current one.
     */
    override fun onResume() {
        super.onResume()
        // AI mode never touches the room node.
        if (!isGameOver && !isAiMode) {
            writePlayerPresence() // Re-inform opponent/server that we have reconnected!
        }
        if (!isGameOver && questionStartTime > 0) {
            if (isAiMode) {
                val currentTime = System.currentTimeMillis()
                val elapsedSeconds = ((currentTime - questionStartTime) / 1000).toInt()
                val totalDuration = 20 + (myExtraTimeMs / 1000).toInt()
                timerSeconds = totalDuration - elapsedSeconds
                if (timerSeconds <= 0) {
                    timerSeconds = 0
                    updateTimerUI()
                    if (!isAnswerSubmitted) {
                        handleTimerExpired()
                    }
                } else {
                    updateTimerUI()
                    handler.removeCallbacks(timerRunnable)
                    isTimerRunning = true
                    handler.post(timerRunnable)
                }
                return
            }
            val currentServerTime = System.currentTimeMillis() + serverTimeOffset
            val elapsedSeconds = ((currentServerTime - questionStartTime) / 1000).toInt()
            val totalDuration = 20 + (myExtraTimeMs / 1000).toInt()
            timerSeconds = totalDuration - elapsedSeconds
            
            if (timerSeconds <= 0) {
                timerSeconds = 0
                updateTimerUI()
                if (!isAnswerSubmitted) {
                    handleTimerExpired()
                } else {
                    // Timer finished while we were in background or waiting.
                    // Double check from Firebase if question has actually advanced
                    dbRef?.child("battles")?.child(roomId)?.child("questionStart")
                        ?.get()?.addOnSuccessListener { snap ->
                            if (snap.exists()) {
                                // A missing index reads as 0, so only an index above the current
                                // one counts as missed.
                                val dbIdx = snap.child("index").getValue(Long::class.java)?.toInt() ?: 0
                                val dbStartTime = snap.child("startTime").getValue(Long::class.java) ?: 0L
                                if (dbIdx > currentQuestionIndex) {
                                    // Local client missed the broadcast! Sync to latest!
                                    lastHandledQuestionStartTime = dbStartTime
                                    startQuestionSynced(dbIdx, dbStartTime)
                                } else {
                                    checkAndAdvanceQuestionOnTimeout()
                                }
                            }
                        }
                }
            } else {
                updateTimerUI()
                // Posts only when no poll is believed pending, so two copies do not run at once.
                if (!isTimerRunning) {
                    isTimerRunning = true
                    handler.post(timerRunnable)
                }
            }
        }
    }

    /**
     * Sets the game over flag so queued runnables, such as a pending advance or AI answer, return
     * without acting.
     */
    override fun onDestroy() {
        super.onDestroy()
        isGameOver = true
        handler.removeCallbacks(timerRunnable)
        handler.removeCallbacks(joinTimeoutRunnable)
        opponentLeftRunnable?.let { handler.removeCallbacks(it) }
        opponentLeftRunnable = null
        serverTimeOffsetListener?.let { dbRef?.child(".info/serverTimeOffset")?.removeEventListener(it) }
        cleanUpSession()
    }

    /**
     * Asks for confirmation; on exit, setting myLives to 0 makes won false in endGame before the
     * result screen opens.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this)
            .setTitle("Exit Battle")
            .setMessage("Are you sure you want to leave the battle? This will count as a defeat.")
            .setPositiveButton("Exit") { _, _ ->
                myLives = 0
                endGame()
                super.onBackPressed()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}

/*
 * Lets a signed-in user write multiple-choice questions, stores them in Firebase Realtime Database
 * under creator_questions/<uid>, and shows them as a live list with a delete button on each row.
 * onCreate checks for a signed-in user and resolves the database reference. It then wires the
 * views and attaches a value listener, in that order, because both the save button and the
 * listener depend on databaseQuestionsRef and the adapter. Saving and deleting only write to the
 * database. The on-screen list changes when the listener receives the new snapshot and rebuilds
 * customQuestionsList, which the adapter reads by reference. onDestroy detaches that listener.
 */
package com.alritro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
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

class CreatorActivity : AppCompatActivity() {

    private lateinit var auth: FirebaseAuth
    /**
     * Stays empty until onCreate confirms a signed-in user; the per-user database path is built
     * from it.
     */
    private var userId: String = ""

    // Firebase Database
    private var dbRef: DatabaseReference? = null
    /**
     * Points at creator_questions/<userId>. It stays null if setup failed, and every method that
     * uses it returns early on null.
     */
    private var databaseQuestionsRef: DatabaseReference? = null

    // UI Components
    private lateinit var etQuestionText: EditText
    private lateinit var etQuestionCategory: EditText
    private lateinit var etOptionA: EditText
    private lateinit var etOptionB: EditText
    private lateinit var etOptionC: EditText
    private lateinit var etOptionD: EditText
    private lateinit var rgCorrectOption: RadioGroup
    private lateinit var btnSaveQuestion: Button

    private lateinit var txtNoCustomQuestions: TextView
    private lateinit var rvCustomQuestions: RecyclerView
    private lateinit var adapter: CustomQuestionsAdapter

    /**
     * This same list instance is handed to the adapter, so the listener changes it in place
     * (clear, add, reverse) and then notifies the adapter instead of replacing it.
     */
    private val customQuestionsList = mutableListOf<CustomQuestion>()
    /**
     * Kept so onDestroy can detach exactly the listener that loadCustomQuestions attached.
     */
    private var questionsListener: ValueEventListener? = null

    /**
     * In-memory form of one stored question. key is the database key of its node and is what
     * deletion uses. The defaults match the fallbacks applied when a field is missing from a
     * snapshot.
     */
    data class CustomQuestion(
        val key: String = "",
        val text: String = "",
        val category: String = "GENERAL KNOWLEDGE",
        val optionA: String = "",
        val optionB: String = "",
        val optionC: String = "",
        val optionD: String = "",
        val correctOption: String = ""
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_creator)

        auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        /**
         * Without a user there is no uid to scope the data to, so the screen closes; the return
         * keeps the rest of setup from running after finish().
         */
        if (currentUser == null) {
            finish()
            return
        }
        userId = currentUser.uid

        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_dark)

        // Init Database
        try {
            // Any exception while resolving the database closes the screen, so initViews and
            // loadCustomQuestions only run once the reference is set.
            val firebaseDb = FirebaseDatabase.getInstance("https://quiz-app-default-rtdb.example/")
            dbRef = firebaseDb.reference
            databaseQuestionsRef = dbRef?.child("creator_questions")?.child(userId)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Firebase connection error", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        /**
         * initViews must come first because the listener's callback uses the adapter and the list
         * views that it assigns.
         */
        initViews()
        loadCustomQuestions()
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        // Form elements
        etQuestionText = findViewById(R.id.et_question_text)
        etQuestionCategory = findViewById(R.id.et_question_category)
        etOptionA = findViewById(R.id.et_option_a)
        etOptionB = findViewById(R.id.et_option_b)
        etOptionC = findViewById(R.id.et_option_c)
        etOptionD = findViewById(R.id.et_option_d)
        rgCorrectOption = findViewById(R.id.rg_correct_option)
        btnSaveQuestion = findViewById(R.id.btn_save_question)

        // RecyclerView
        txtNoCustomQuestions = findViewById(R.id.txt_no_custom_questions)
        rvCustomQuestions = findViewById(R.id.rv_custom_questions)
        rvCustomQuestions.layoutManager = LinearLayoutManager(this)
        // Row deletes go through a confirmation dialog before anything is removed.
        adapter = CustomQuestionsAdapter(customQuestionsList) { question ->
            confirmDeleteQuestion(question)
        }
        rvCustomQuestions.adapter = adapter

        btnSaveQuestion.setOnClickListener {
            saveQuestion()
        }
    }

    private fun saveQuestion() {
        val qText = etQuestionText.text.toString().trim()
        var qCategory = etQuestionCategory.text.toString().trim()
        val optA = etOptionA.text.toString().trim()
        val optB = etOptionB.text.toString().trim()
        val optC = etOptionC.text.toString().trim()
        val optD = etOptionD.text.toString().trim()

        // Values are checked after trimming, so whitespace-only input counts as empty; category is
        // optional and is not checked here.
        if (qText.isEmpty() || optA.isEmpty() || optB.isEmpty() || optC.isEmpty() || optD.isEmpty()) {
            Toast.makeText(this, "Please fill out the question and all 4 options!", Toast.LENGTH_SHORT).show()
            return
        }

        val checkedId = rgCorrectOption.checkedRadioButtonId
        if (checkedId == View.NO_ID) {
            Toast.makeText(this, "Please select the correct option!", Toast.LENGTH_SHORT).show()
            return
        }

        // Maps the checked radio button to the stored letter; any other id falls back to A.
        val correctLetter = when (checkedId) {
            R.id.rb_opt_a -> "A"
            R.id.rb_opt_b -> "B"
            R.id.rb_opt_c -> "C"
            R.id.rb_opt_d -> "D"
            else -> "A"
        }

        // An empty category becomes GENERAL KNOWLEDGE, and every category is stored uppercased,
        // e.g. " history " is trimmed to "history" and saved as "HISTORY".
        if (qCategory.isEmpty()) {
            qCategory = "GENERAL KNOWLEDGE"
        }

        val dbRefQuestions = databaseQuestionsRef ?: return
        // push() makes a child reference with a new key generated on the device, and these keys
        // sort by creation time, which the reverse in loadCustomQuestions relies on. A null key
        // ends the save without a message.
        val questionKey = dbRefQuestions.push().key ?: return

        val questionMap = hashMapOf(
            "text" to qText,
            "category" to qCategory.uppercase(),
            "optionA" to optA,
            "optionB" to optB,
            "optionC" to optC,
            "optionD" to optD,
            "correctOption" to correctLetter
        )

        // The form is cleared only after the write succeeds, so a failed save keeps the typed text
        // for another try; the new row appears through the value listener, not here.
        dbRefQuestions.child(questionKey).setValue(questionMap)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(this, "Question saved successfully!", Toast.LENGTH_SHORT).show()
                    resetForm()
                } else {
                    Toast.makeText(this, "Failed to save question. Try again.", Toast.LENGTH_SHORT).show()
                }
            }
    }

    private fun resetForm() {
        etQuestionText.text.clear()
        etQuestionCategory.text.clear()
        etOptionA.text.clear()
        etOptionB.text.clear()
        etOptionC.text.clear()
        etOptionD.text.clear()
        // clearCheck returns checkedRadioButtonId to NO_ID, so the next save needs a fresh choice
        // of answer.
        rgCorrectOption.clearCheck()
    }

    private fun loadCustomQuestions() {
        val dbRefQuestions = databaseQuestionsRef ?: return

        // Fires once with the current data and again on every change under the user's node,
        // including this screen's own saves and deletes; each call rebuilds the whole list from
        // the snapshot.
        questionsListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                customQuestionsList.clear()
                for (child in snapshot.children) {
                    // Children without a key are skipped. Missing fields get the same defaults as
                    // CustomQuestion, so a partial node still shows as a row.
                    val key = child.key ?: continue
                    val text = child.child("text").getValue(String::class.java) ?: ""
                    val category = child.child("category").getValue(String::class.java) ?: "GENERAL KNOWLEDGE"
                    val optA = child.child("optionA").getValue(String::class.java) ?: ""
                    val optB = child.child("optionB").getValue(String::class.java) ?: ""
                    val optC = child.child("optionC").getValue(String::class.java) ?: ""
                    val optD = child.child("optionD").getValue(String::class.java) ?: ""
                    val correct = child.child("correctOption").getValue(String::class.java) ?: ""

                    customQuestionsList.add(
                        CustomQuestion(
                            key = key,
                            text = text,
                            category = category,
                            optionA = optA,
                            optionB = optB,
                            optionC = optC,
                            optionD = optD,
                            correctOption = correct
                        )
                    )
                }
                // Children arrive ordered by key and push keys grow with creation time, so
                // reversing puts the newest first, e.g. keys k1 < k2 < k3 display as k3, k2, k1.
                customQuestionsList.reverse() // Show newest questions first
                adapter.notifyDataSetChanged()

                // Shows the empty-state text in place of the list when the user has no questions.
                if (customQuestionsList.isEmpty()) {
                    txtNoCustomQuestions.visibility = View.VISIBLE
                    rvCustomQuestions.visibility = View.GONE
                } else {
                    txtNoCustomQuestions.visibility = View.GONE
                    rvCustomQuestions.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // The list keeps whatever it last displayed.
                Toast.makeText(this@CreatorActivity, "Failed to load custom questions.", Toast.LENGTH_SHORT).show()
            }
        }

        // questionsListener was assigned just above, so the non-null assertion holds.
        dbRefQuestions.addValueEventListener(questionsListener!!)
    }

    private fun confirmDeleteQuestion(question: CustomQuestion) {
        AlertDialog.Builder(this)
            .setTitle("Delete Question?")
            .setMessage("Are you sure you want to delete this custom MCQ?")
            .setPositiveButton("Delete") { _, _ ->
                deleteQuestion(question)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteQuestion(question: CustomQuestion) {
        val dbRefQuestions = databaseQuestionsRef ?: return
        // Only the database node is removed; the listener then delivers a snapshot without it, and
        // the rebuilt list drops the row.
        dbRefQuestions.child(question.key).removeValue()
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(this, "Question deleted successfully", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Failed to delete question", Toast.LENGTH_SHORT).show()
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the listener so later database changes no longer call into the views of a
        // destroyed activity.
        questionsListener?.let { listener ->
            databaseQuestionsRef?.removeEventListener(listener)
        }
    }

    // Adapter class for listing custom questions
    inner class CustomQuestionsAdapter(
        private val list: List<CustomQuestion>,
        private val onDeleteClick: (CustomQuestion) -> Unit
    ) : RecyclerView.Adapter<CustomQuestionsAdapter.QuestionViewHolder>() {

        /**
         * Looks up the row's views once per inflated row, so binding only sets text, colors and
         * the click handler.
         */
        inner class QuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val txtCategory: TextView = itemView.findViewById(R.id.txt_item_category)
            val txtQuestion: TextView = itemView.findViewById(R.id.txt_item_question)
            val txtOptA: TextView = itemView.findViewById(R.id.txt_item_opt_a)
            val txtOptB: TextView = itemView.findViewById(R.id.txt_item_opt_b)
            val txtOptC: TextView = itemView.findViewById(R.id.txt_item_opt_c)
            val txtOptD: TextView = itemView.findViewById(R.id.txt_item_opt_d)
            val btnDelete: ImageButton = itemView.findViewById(R.id.btn_delete_question)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_custom_question, parent, false)
            return QuestionViewHolder(view)
        }

        override fun onBindViewHolder(holder: QuestionViewHolder, position: Int) {
            val q = list[position]
            // Uppercased again for display, so a lowercase category written elsewhere still shows
            // uppercase.
            holder.txtCategory.text = q.category.uppercase()
            holder.txtQuestion.text = q.text
            holder.txtOptA.text = "A) ${q.optionA}"
            holder.txtOptB.text = "B) ${q.optionB}"
            holder.txtOptC.text = "C) ${q.optionC}"
            holder.txtOptD.text = "D) ${q.optionD}"

            val normalColor = ContextCompat.getColor(this@CreatorActivity, R.color.text_gray)
            val highlightColor = ContextCompat.getColor(this@CreatorActivity, R.color.text_gold)

            // All four colors are reset first because holders are reused; without this a row could
            // keep the gold highlight from the question it showed before.
            holder.txtOptA.setTextColor(normalColor)
            holder.txtOptB.setTextColor(normalColor)
            holder.txtOptC.setTextColor(normalColor)
            holder.txtOptD.setTextColor(normalColor)

            // Only an exact letter A to D is highlighted; an empty or other value leaves all four
            // options gray.
            when (q.correctOption) {
                "A" -> holder.txtOptA.setTextColor(highlightColor)
                "B" -> holder.txtOptB.setTextColor(highlightColor)
                "C" -> holder.txtOptC.setTextColor(highlightColor)
                "D" -> holder.txtOptD.setTextColor(highlightColor)
            }

            // Captures the bound question q, so the callback receives this row's key.
            holder.btnDelete.setOnClickListener {
                onDeleteClick(q)
            }
        }

        /**
         * Reads the size of the shared list, which changes only after the listener rebuilds it and
         * calls notifyDataSetChanged.
         */
        override fun getItemCount(): Int = list.size
    }
}

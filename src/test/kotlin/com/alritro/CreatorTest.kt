package com.alritro

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.Config

class CreatorTest : AppTest() {
    private fun CreatorActivity.fill(question: String, vararg options: String) {
        type(R.id.et_question_text, question)
        listOf(R.id.et_option_a, R.id.et_option_b, R.id.et_option_c, R.id.et_option_d)
            .zip(options) { field, option -> type(field, option) }
    }

    /** Each row's question and its options in gold, newest first, as the list shows them. */
    private fun CreatorActivity.rows(): List<Pair<String, List<String>>> {
        val list = findViewById<RecyclerView>(R.id.rv_custom_questions)
        val gold = ContextCompat.getColor(this, R.color.text_gold)
        return (0 until list.adapter!!.itemCount).map { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            val options = listOf(R.id.txt_item_opt_a, R.id.txt_item_opt_b, R.id.txt_item_opt_c, R.id.txt_item_opt_d)
                .map { row.findViewById<TextView>(it) }
            row.findViewById<TextView>(R.id.txt_item_question).text.toString() to
                options.filter { it.currentTextColor == gold }.map { it.text.toString() }
        }
    }

    /** A phone-size screen, where the page must scroll to show both cards. */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun questionsAreSavedListedNewestFirstAndDeleted() {
        val uid = signUp("Ann").uid
        val next = launch(MainActivity::class.java).apply { click(R.id.mode_creator) }.nextStarted()!!
        assertEquals(CreatorActivity::class.java.name, next.component!!.className)
        val studio = launch(CreatorActivity::class.java, next)

        studio.fill("Capital of France?", "Rome", "Paris", "Oslo", "Bern")
        studio.click(R.id.rb_opt_b)
        studio.click(R.id.btn_save_question)
        assertEquals("Question saved successfully!", toast())
        assertEquals("", studio.text(R.id.et_question_text))
        studio.fill("2 + 2?", "1", "2", "3", "4")
        studio.type(R.id.et_question_category, "math")
        studio.click(R.id.rb_opt_d)
        studio.click(R.id.btn_save_question)

        val saved = db.child("creator_questions/$uid").get().result.children.toList()
        assertEquals(listOf("Paris", "B"), saved[0].run { listOf(child("optionB"), child("correctOption")) }
            .map { it.getValue(String::class.java) })
        assertEquals("MATH", saved[1].child("category").getValue(String::class.java))
        assertEquals(listOf("2 + 2?" to listOf("D) 4"), "Capital of France?" to listOf("B) Paris")), studio.rows())

        val list = studio.findViewById<RecyclerView>(R.id.rv_custom_questions)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_delete_question).performClick()
        idle()
        assertEquals(2L, db.child("creator_questions/$uid").get().result.childrenCount)
        dialog().press(BUTTON_POSITIVE)
        assertEquals("Question deleted successfully", toast())
        assertEquals(listOf(saved[0].key), db.child("creator_questions/$uid").get().result.children.map { it.key })
        assertEquals(listOf("Capital of France?" to listOf("B) Paris")), studio.rows())
    }

    @Test
    fun saveNeedsTheTextAllFourOptionsAndAnAnswer() {
        val uid = signUp("Ben").uid
        val studio = launch(CreatorActivity::class.java)
        studio.fill("Largest planet?", "Mars", "Venus", "", "Jupiter")
        studio.click(R.id.rb_opt_d)
        studio.click(R.id.btn_save_question)
        assertEquals("Please fill out the question and all 4 options!", toast())

        studio.fill("Largest planet?", "Mars", "Venus", "Earth", "Jupiter")
        studio.findViewById<RadioGroup>(R.id.rg_correct_option).clearCheck()
        studio.click(R.id.btn_save_question)
        assertEquals("Please select the correct option!", toast())
        assertFalse(db.child("creator_questions/$uid").get().result.exists())
        assertEquals("Largest planet?", studio.text(R.id.et_question_text))
    }
}

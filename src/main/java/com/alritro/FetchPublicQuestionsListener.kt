/*
 * Turns a Firebase Realtime Database read of questions into a batch of exactly ten, or none, for
 * the caller. Each child is mapped to Question and null results are dropped. With ten or more, a
 * random ten are passed on; with one to nine, the list is padded with repeats; an empty or
 * cancelled read yields an empty list.
 */
package com.alritro

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FetchPublicQuestionsListener(private val onComplete: (List<Question>) -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val list = mutableListOf<Question>()
        if (snapshot.exists() && snapshot.childrenCount > 0) {
            for (postSnapshot in snapshot.children) {
                val q = postSnapshot.getValue(Question::class.java)
                if (q != null) {
                    list.add(q)
                }
            }
        }
        
        if (list.size >= 10) {
            list.shuffle()
            onComplete(list.take(10))
        } else if (list.isNotEmpty()) {
            list.shuffle()
            // Fewer than 10 questions: pad to 10 by repeating questions from a reshuffled copy
            val picked = list.toMutableList()
            // Example: four questions give needed = 6, so indices 0..5 mod 4 take shuffledSource
            // items 0, 1, 2, 3, 0, 1.
            val needed = 10 - picked.size
            val shuffledSource = list.shuffled()
            for (i in 0 until needed) {
                picked.add(shuffledSource[i % shuffledSource.size])
            }
            onComplete(picked)
        } else {
            onComplete(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        onComplete(emptyList())
    }
}

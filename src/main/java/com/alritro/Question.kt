/*
 * Holds one multiple-choice question with four options; all defaults yield a no-argument
 * constructor.
 */
package com.alritro

data class Question(
    val text: String = "",
    val category: String = "GENERAL KNOWLEDGE",
    val optionA: String = "",
    val optionB: String = "",
    val optionC: String = "",
    val optionD: String = "",
    val correctOption: String = ""
)

package com.solnotra.mesinkasir.model;

/**
 * A security question with its id and its position number.
 */
public class SecurityQuestion {
    String question;
    int id;
    int questionNumber;

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }
}

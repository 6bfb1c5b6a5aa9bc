package com.solnotra.mesinkasir.model;

import java.util.ArrayList;

/**
 * List of security questions; null if the reply lacks it.
 */
public class SecurityQuestionList {
    ArrayList<SecurityQuestion> questions;

    public ArrayList<SecurityQuestion> getQuestions() {
        return questions;
    }
}

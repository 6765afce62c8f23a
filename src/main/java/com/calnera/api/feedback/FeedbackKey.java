/*
 * Parameter names under which FeedbackListener sends the rating, comment, age and gender answers.
 */
package com.calnera.api.feedback;

public class FeedbackKey {
    public static final String PROP_RATE = "rate";
    public static final String PROP_COMMENT = "content";
    public static final String PROP_AGE = "age_scope";
    public static final String PROP_GENDER = "gender";

}

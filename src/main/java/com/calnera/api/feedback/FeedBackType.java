/*
 * The four kinds of feedback: rating, comment, age scope and gender.
 */
package com.calnera.api.feedback;

public enum FeedBackType {
	rating, comment, age_scope, gender
}

/*
 * Holds the single string constant EXAM_ORIGIN, whose value is origin.
 */
package com.cydara.classbook.ereader.consts;

public class QuizExamConsts {
	public static final String EXAM_ORIGIN = "origin";
}

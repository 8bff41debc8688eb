/*
 * Submission modes, parsed from their lowercase names.
 */
package com.zenmevel.epraise.model;

public enum OnlineSubmissionType 
{
	none,
	quiz,
	file_upload;

	/**
	 * Any unrecognised string maps to none; a null string throws NullPointerException.
	 */
	public static OnlineSubmissionType fromString(String str)
	{
		switch (str)
		{
		case "quiz":
			return OnlineSubmissionType.quiz;
		case "file_upload":
			return OnlineSubmissionType.file_upload;
		default:
			return OnlineSubmissionType.none;
		}
	}
}

/*
 * Parses the "data" array of a successful API response into intervention records. Numeric fields
 * arrive as strings and are parsed to ints. subject, comments, student_name and teacher_name are
 * optional and default to "".
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Intervention 
{
	public int id;
	public String title;
	public int added;
	public int date;
	public String subject;
	public String teacher_name;
	public String student_name;
	public String comments;
	public int value;
	
	public Intervention(int id, String title, int added, int date, String subject, String teacher_name, String student_name, String comments)
	{
		this.id = id;
		this.title = title;
		this.added = added;
		this.date = date;
		this.subject = subject;
		this.teacher_name = teacher_name;
		this.student_name = student_name;
		this.comments = comments;
	}
	
	/**
	 * Returns an empty list when response.status is false, when "data" is absent, or when it is
	 * not an array; an absent key makes get throw a JSONException, which is caught below. A
	 * JSONException mid-array keeps the entries already parsed. A NumberFormatException from a
	 * non-numeric id, added or date is not caught here.
	 */
	public static ArrayList<Intervention> interventionsWithAPIResponse(APIResponse response)
	{
		ArrayList<Intervention> interventions = new ArrayList<Intervention>();
		
		if (response.status)
		{
			try
			{
				if (response.json.get("data") instanceof JSONArray)
				{
					JSONArray array = response.json.getJSONArray("data");
					int count = array.length();
				
					for (int i = 0; i < count; i++)
					{
						JSONObject json = array.getJSONObject(i);
					
						// title, id, added and date are required; a missing one throws
						// JSONException and ends the loop.
						String title = json.getString("title");
						int id = Integer.parseInt(json.getString("id"));
						int added = Integer.parseInt(json.getString("added"));
						int date = Integer.parseInt(json.getString("date"));
						String subject = "";
						if (json.has("subject")) subject = json.getString("subject");
						String comments = "";
						if (json.has("comments")) comments = json.getString("comments");
						String student_name = "";
						if (json.has("student_name")) student_name = json.getString("student_name");
						String teacher_name = "";
						if (json.has("teacher_name")) teacher_name = json.getString("teacher_name");
						
						interventions.add(new Intervention(id, title, added, date, subject, teacher_name, student_name, comments));
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return interventions;
	}
}

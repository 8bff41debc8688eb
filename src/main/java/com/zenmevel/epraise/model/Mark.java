/*
 * Parses a successful API response's "data" array into assessment marks. The mark itself stays a
 * string, while id and last_updated are parsed to ints.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mark 
{
	public int id;
	public String name;
	public String mark;
	public String type;
	public String teacherName;
	public int lastUpdated;
	
	public Mark(int id, String name, String mark, String type, String teacherName, int lastUpdated)
	{
		this.id = id;
		this.name = name;
		this.mark = mark;
		this.type = type;
		this.teacherName = teacherName;
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Returns an empty list when status is false or when "data" is absent or not an array. All six
	 * keys are required: a missing one stops the loop and returns the marks parsed before it. A
	 * non-numeric id or last_updated throws NumberFormatException to the caller.
	 */
	public static ArrayList<Mark> getStudentAssessmentMarksFromAPIResponse(APIResponse response)
	{
		ArrayList<Mark> marks = new ArrayList<Mark>();
		
		if (response.status)
		{
			try
			{
				if (response.json.get("data") instanceof JSONArray)
				{
					JSONArray markArray = response.json.getJSONArray("data");
					
					int count = markArray.length();
					
					if (count > 0)
					{	
						for (int i = 0; i < count; i++)
						{
							JSONObject markObject = markArray.getJSONObject(i);
								
							int id = Integer.parseInt(markObject.getString("id"));
							String name = markObject.getString("name");
							String mark = markObject.getString("mark");
							String type = markObject.getString("type");
							String teacherName = markObject.getString("teacher_name");
							int lastUpdated = Integer.parseInt(markObject.getString("last_updated"));
							
							marks.add(new Mark(id, name, mark, type, teacherName, lastUpdated));
						}
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return marks;
	}
}

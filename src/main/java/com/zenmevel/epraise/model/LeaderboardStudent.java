/*
 * Parses a successful API response's "data" array into leaderboard rows, each with a name, tutor
 * group, badge, rank and display total. Rank and total are converted from strings with
 * Util.getIntFromString; the other fields are copied as strings.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardStudent 
{
	public String firstName;
	public String lastName;
	public String tutorGroup;
	public String badge; 
	public int rank; 
	public int displayTotal;
	
	public LeaderboardStudent(String firstName, String lastName, String tutorGroup, int displayTotal, String badge, int rank)
	{
		this.firstName = firstName;
		this.lastName = lastName;
		this.tutorGroup = tutorGroup;
		this.displayTotal = displayTotal;
		this.badge = badge;
		this.rank = rank;
	}
	
	/**
	 * Returns an empty list when response.status is false. Rows keep the array's order. If any key
	 * is missing, the JSONException ends the loop and the list holds only the rows before the
	 * failing one.
	 */
	public static ArrayList<LeaderboardStudent> leaderboardWithAPIResponse(APIResponse response)
	{
		ArrayList<LeaderboardStudent> list = new ArrayList<LeaderboardStudent>();
		
		if (response.status)
		{
			try
			{
				JSONArray students = response.json.getJSONArray("data");
				
				for (int i = 0; i < students.length(); i ++)
				{
					JSONObject student = students.getJSONObject(i);
					
					String firstName = student.getString("first_name");
					String lastName = student.getString("last_name");
					String tutorGroup = student.getString("tutor_group");
					int displayTotal = Util.getIntFromString(student.getString("display_total"));
					String badge = student.getString("badge");
					int rank = Util.getIntFromString(student.getString("rank"));
										
					list.add(new LeaderboardStudent(firstName, lastName, tutorGroup, displayTotal, badge, rank));
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return list;
	}
}

/*
 * Turns the "data" array of a successful API response into a list of group members, one per array
 * entry, and joins a member's first and last name for display. Implements Serializable.
 */
package com.zenmevel.epraise.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMember implements Serializable 
{
	public int id;
	public String upn;
	public String first_name;
	public String last_name;
	public int year_group;
	public String tutor_group;
	public String house;
	public String photo_url;
	public int points;
	
	public GroupMember(int id, String upn, String first_name, String last_name, int year_group, String tutor_group, String house, int points, String photo_url)
	{
		this.id = id;
		this.upn = upn; 
		this.first_name = first_name; 
		this.last_name = last_name; 
		this.year_group = year_group; 
		this.tutor_group = tutor_group; 
		this.house = house;
		this.points = points; 
		this.photo_url = photo_url;
	}
	
	/**
	 * Returns an empty list when response.status is false. A JSONException on any entry stops the
	 * loop, so the list holds only the members parsed before it. A non-numeric id, year_group or
	 * points value throws NumberFormatException, which this method does not catch.
	 */
	public static ArrayList<GroupMember> groupMemberWithAPIResponse(APIResponse response)
	{
		ArrayList<GroupMember> group_members = new ArrayList<GroupMember>();
		
		if (response.status)
		{	
			try
			{
				JSONArray data = response.json.getJSONArray("data");
							
				for (int i = 0; i < data.length(); i++)
				{
					JSONObject sub = data.getJSONObject(i);
					
					// "student_id" is used over "id" when both keys are present.
					int id;
					if (sub.has("student_id")) 
					{
						id = Integer.parseInt(sub.getString("student_id"));
					}
					else
					{
						id = Integer.parseInt(sub.getString("id"));
					}
					int year_group = Integer.parseInt(sub.getString("year_group"));
					int points = Integer.parseInt(sub.getString("points"));
					String first_name = sub.getString("first_name");
					String last_name = sub.getString("last_name");
					String house = sub.getString("house");
					String upn = sub.getString("upn");
					String tutor_group = sub.getString("tutor_group");
					// Stays "" when the entry has no photo_url key.
					String photo_url = "";
					if (sub.has("photo_url")) 
					{
						photo_url = sub.getString("photo_url");
					}
					
					group_members.add(new GroupMember(id, upn, first_name, last_name, year_group, tutor_group, house, points, photo_url));
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		
		return group_members;
	}
	
	/**
	 * For example, "Ann" and "Lee" give "Ann Lee".
	 */
	public String formatName()
	{
		return first_name + " " + last_name;	
	}
}

/*
 * Holds a parent user's children and notification counts, and keeps the children list in step with
 * a server JSON array by position. Also answers lookups across the children: finding a child by
 * id, and listing the distinct year groups and houses among them.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;
import com.zenmevel.epraise.util.Util;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parent
{
	/**
	 * Per-content-type counts for menu rows not tied to a child; getNotificationBadgeCount treats
	 * null as no counts.
	 */
	public Map<ContentType, Integer> notification_counts;
    public Integer menu_notification_count;
	public ArrayList<Student> children = new ArrayList<Student>();
	
	public Parent()
	{
		
	}
	
	public Parent(ArrayList<Student> children)
	{
		this.children = children;
	}
	
	/**
	 * Matches children by position: index i updates the existing child at i, or appends a new one
	 * once i is past the list end. Children past the end of the JSON are removed.
	 */
	public void updateChildren(JSONArray json)
	{	
		// For example, with three children and a two-entry array, indices 0 and 1 are updated in
		// place and index 2 is removed. With one child and three entries, index 0 is updated and
		// two children are appended.
		for (int i = 0; i < json.length(); i++) 
		{
			JSONObject child = null;
			try { child = json.getJSONObject(i); } catch (JSONException e) { e.printStackTrace(); }
			
			// i is past the last index, so this entry becomes a new child.
			if (children.size() < i + 1)
			{
				try 
				{
					// A JSONException from a missing key skips this entry without adding a child.
					int id = Integer.parseInt(child.getString("id"));
					String first_name = child.getString("first_name");
					String last_name = child.getString("last_name");
					int year_group = Integer.parseInt(child.getString("year_group"));
					String tutor_group = child.getString("tutor_group");
					// house is optional and defaults to "", the value get_childrens_houses leaves
					// out.
					String house = "";
					if (child.has("house")) house = child.getString("house");																	
					String gender = child.getString("gender");
					int points = Util.getIntFromString(child.getString("points"));
					int demerits = Util.getIntFromString(child.getString("demerits"));
					int demerit_count = Util.getIntFromString(child.getString("demerit_count"));
					int to_spend = Util.getIntFromString(child.getString("to_spend"));
					int donated = Util.getIntFromString(child.getString("donated"));
					int spent = Util.getIntFromString(child.getString("spent")); 
					float attendance = Util.getFloatFromString(child.getString("attendance"));
					
					Student student = new Student(id, first_name, last_name, year_group, tutor_group, house, gender, points, demerits, demerit_count, to_spend, donated, spent, attendance);
					children.add(student);
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			else //child already in the list; update it in place
			{
				try
				{
					// A JSONException partway through leaves this child with new values for the
					// fields read before the failing key and its old values for the rest.
					children.get(i).id = Integer.parseInt(child.getString("id"));
					children.get(i).first_name = child.getString("first_name");
					children.get(i).last_name = child.getString("last_name");
					children.get(i).year_group = Integer.parseInt(child.getString("year_group"));
					children.get(i).tutor_group = child.getString("tutor_group");
					children.get(i).house = "";
					if (child.has("house")) children.get(i).house = child.getString("house");																	
					children.get(i).gender = child.getString("gender");
					children.get(i).points = Util.getIntFromString(child.getString("points"));
					children.get(i).demerits = Util.getIntFromString(child.getString("demerits"));
					children.get(i).demerit_count = Util.getIntFromString(child.getString("demerit_count"));
					children.get(i).to_spend = Util.getIntFromString(child.getString("to_spend"));
					children.get(i).donated = Util.getIntFromString(child.getString("donated"));
					children.get(i).spent = Util.getIntFromString(child.getString("spent")); 
					children.get(i).attendance = Util.getFloatFromString(child.getString("attendance"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Children no longer listed are dropped from the end.
		while (children.size() > json.length()) children.remove(children.size() - 1);
	}
	
	/**
	 * Searches EpraiseApp.user.parent rather than this instance, so it needs a logged-in parent
	 * user. Returns the first child with a matching id, or null if none matches.
	 */
	public static Student getChild(int studentID)
	{
		for (int i = 0; i < EpraiseApp.user.parent.children.size(); i++)
		{
			Student student = EpraiseApp.user.parent.children.get(i);
			
			if (student.id == studentID)
			{
				return student;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the distinct year groups in order of first appearance; for example, children in
	 * years 9, 7 and 9 give [9, 7]. contains compares the boxed Integers by value.
	 */
	public ArrayList<Integer> get_childrens_year_groups()
	{
		ArrayList<Integer> year_groups = new ArrayList<Integer>();
		
		for (int i = 0; i < children.size(); i++)
		{
			if (!year_groups.contains(children.get(i).year_group)) 
			{
				year_groups.add(children.get(i).year_group);
			}
		}
		
		return year_groups;
	}
	
	/**
	 * Returns the distinct non-empty houses in order of first appearance; children whose house is
	 * "" are left out.
	 */
	public ArrayList<String> get_childrens_houses()
	{
		ArrayList<String> houses = new ArrayList<String>();
		
		for (int i = 0; i < children.size(); i++)
		{
			if (!children.get(i).house.equals("") && !houses.contains(children.get(i).house)) 
			{
				houses.add(children.get(i).house);
			}
		}
		
		return houses;
	}
}

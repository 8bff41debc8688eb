/*
 * Parses a successful API response's "data" array into live stream entries, each with a timestamp,
 * event text and image.
 */
package com.zenmevel.epraise.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamItem 
{
	public int timestamp;
	public String event;
	public String type;
	public String image;
	
	public LiveStreamItem(int timestamp, String event, String image)
	{
		this.timestamp = timestamp;
		this.event = event;
		this.image = image;
	}
	
	/**
	 * Returns an empty list when status is false or when "data" is absent or not an array. All
	 * three keys are required; a missing one ends parsing and returns the entries parsed so far. A
	 * non-numeric timestamp throws NumberFormatException out of this method.
	 */
	public static ArrayList<LiveStreamItem> liveStreamWithAPIResponse(APIResponse response)
	{
		ArrayList<LiveStreamItem> liveStreamItems = new ArrayList<LiveStreamItem>();
		
		if (response.status)
		{
			try
			{
				if (response.json.get("data") instanceof JSONArray)
				{
					JSONArray items = response.json.getJSONArray("data");
					
					for (int i = 0; i < items.length(); i++)
					{
						JSONObject item = items.getJSONObject(i);
						
						int timestamp = Integer.parseInt(item.getString("timestamp"));
						String event = item.getString("event");
						String image = item.getString("image");
						
						liveStreamItems.add(new LiveStreamItem(timestamp, event, image));
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		return liveStreamItems;
	}
}

/*
 * Builds the flat row list of a sectioned menu from a JSON object whose keys are section names and
 * whose values are arrays of items. Each section yields a header row followed by one row per item,
 * in the order json.keys() returns the keys. For a parent user, the "Me" section is repeated once
 * per child, headed by the child's first name, with each row tied to that child. Badge counts are
 * read from the logged-in user in EpraiseApp.user, which must be set before getMenuItems runs.
 */
package com.zenmevel.epraise.model;

import com.zenmevel.epraise.EpraiseApp;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuItem 
{
	public String title;
	public String icon;
    public ContentType contentType;
	public Student student; //null for items not tied to a particular child
    public Integer notificationCount;

    /**
     * Header rows are built with a null icon, content type and student.
     */
    public MenuItem(String title, String icon, ContentType contentType, boolean header, Student student)
    {
        this.title = title;
        this.icon = icon;
        this.contentType = contentType;
        this.isHeader = header;
        this.student = student;
    }

    public boolean isHeader;

    /**
     * Every key's value must be an array, or getJSONArray throws JSONException out of this method.
     * An unknown "contentType" name throws IllegalArgumentException from ContentType.valueOf.
     */
    public static ArrayList<MenuItem> getMenuItems(JSONObject json) throws JSONException
	{
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		
		Iterator<?> keys = json.keys();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			JSONArray jsonArray = json.getJSONArray(key);
			
			// For example, a parent with two children and a three-item "Me" array gets 2 × (1
			// header + 3 items) = 8 rows. A parent with no children gets no "Me" rows at all, not
			// even a header.
			if (key.equals("Me") && EpraiseApp.user.type.equals("parent"))
			{
				int childrenCount = EpraiseApp.user.parent.children.size();
				for (int i = 0; i < childrenCount; i++)
				{
					Student student = EpraiseApp.user.parent.children.get(i);
					menuItems.add(new MenuItem(student.first_name, null, null, true, null));
					
					for (int j = 0; j < jsonArray.length(); j++)
					{
						JSONObject itemJSON = jsonArray.getJSONObject(j);
						
						String title = itemJSON.getString("title");
						String icon = itemJSON.getString("image");
						ContentType contentType = null;
						if (itemJSON.has("contentType")) contentType = ContentType.valueOf(itemJSON.getString("contentType"));
						
						MenuItem item = new MenuItem(title, icon, contentType, false, student);
                        item.notificationCount = getNotificationBadgeCount(contentType, student);
						
						menuItems.add(item);
					}
				}
			}
			else
			{
				// Users who are not parents get the section name as the header for every key, and
				// so do parents for any key other than "Me".
				menuItems.add(new MenuItem(key, null, null, true, null));
				
				for (int i = 0; i < jsonArray.length(); i++)
				{
					JSONObject itemJSON = jsonArray.getJSONObject(i);
						
					String title = itemJSON.getString("title");
					String icon = itemJSON.getString("image");
					ContentType contentType = null;
					if (itemJSON.has("contentType")) contentType = ContentType.valueOf(itemJSON.getString("contentType"));
					
					MenuItem item = new MenuItem(title, icon, contentType, false, null);
                    item.notificationCount = getNotificationBadgeCount(contentType, null);
						
					menuItems.add(item);
				}
			}
		}
		
		return menuItems;
	}

    /**
     * Returns the badge count for a row, or null when none applies. For a parent, rows without a
     * student use the parent's own counts and child rows use that child's counts. Students and
     * teachers use their own counts. Any other user type, a null map or a missing key gives null.
     */
    private static Integer getNotificationBadgeCount(ContentType contentType, Student student)
    {
        if (EpraiseApp.user.type.equals("parent"))
        {
            if (student == null && EpraiseApp.user.parent.notification_counts != null && EpraiseApp.user.parent.notification_counts.containsKey(contentType))
            {
                return EpraiseApp.user.parent.notification_counts.get(contentType);
            }
            else if (student != null && student.notification_counts != null && student.notification_counts.containsKey(contentType))
            {
                return student.notification_counts.get(contentType);
            }
        }
        else if (EpraiseApp.user.type.equals("student") && EpraiseApp.user.student.notification_counts != null && EpraiseApp.user.student.notification_counts.containsKey(contentType))
        {
            return EpraiseApp.user.student.notification_counts.get(contentType);
        }
        else if (EpraiseApp.user.type.equals("teacher") && EpraiseApp.user.teacher.notification_counts != null && EpraiseApp.user.teacher.notification_counts.containsKey(contentType))
        {
            return EpraiseApp.user.teacher.notification_counts.get(contentType);
        }

        return null;
    }
}

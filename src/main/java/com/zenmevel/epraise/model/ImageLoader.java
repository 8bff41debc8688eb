/*
 * Downloads an image over HTTP off the main thread. On success it stores the image in ImageCache
 * under its URL and shows it in the given view. getImage starts a new download on every call
 * without checking the cache.
 */
package com.zenmevel.epraise.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader
{
	public void getImage(String imageURL, ImageView viewToDisplayImage)
	{
		new LoadImageAsyncTask(imageURL, viewToDisplayImage).execute();
	}
	
	private class LoadImageAsyncTask extends AsyncTask<Void, Void, Bitmap>
	{
		String imageURL;
		ImageView viewToDisplayImage;
		
		LoadImageAsyncTask(String url, ImageView view)
		{
			imageURL = url;
			viewToDisplayImage = view;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			// Any failure, such as a bad URL or a connection or read error, yields null and leaves
			// the view unchanged.
			try
			{
			    URL url = new URL(imageURL);
			    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			  
			    try 
			    {
			      connection.connect();
			      InputStream inputStream = connection.getInputStream();
			      // Null when the stream cannot be decoded as an image.
			      Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			      inputStream.close();
			      return bitmap;
			    } 
			    finally 
			    {
			      // Runs whether the read succeeded or threw.
			      connection.disconnect();
			    }
			  } 
			  catch(Exception e) 
			  {
			    return null;
			  }
		}
		
		@Override
		protected void onPostExecute(Bitmap image) 
		{
			if (image != null)
			{
				ImageCache.setBitmapToMemoryCache(imageURL, image);
				viewToDisplayImage.setImageBitmap(image);
			}
		}
	}
}

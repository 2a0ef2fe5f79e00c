/*
 * Lets HTML text in a TextView show remote images. Each image source gets an empty URLDrawable at
 * once, while a background task downloads and decodes the image, then fills that placeholder and
 * grows the text view. If the download or decoding fails, the placeholder stays empty.
 */
package com.beltafen.lookbook.util;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.beltafen.lookbook.components.URLDrawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class URLImageGetter implements Html.ImageGetter {
	
	private TextView m_container;
	
	public URLImageGetter(TextView container) {
		m_container = container;
	}


	@Override
	public Drawable getDrawable(String sURL) {
		// The returned drawable is laid out empty until the task sets its inner drawable and
		// bounds.
		URLDrawable urlDrawable = new URLDrawable();
		ImageGetterAsyncTask asyncTask = new ImageGetterAsyncTask(urlDrawable);
		asyncTask.execute(sURL);
		return urlDrawable;
	}
	
	public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
		private URLDrawable m_drawable;
		public ImageGetterAsyncTask(URLDrawable d) {
		m_drawable = d;
		}
		
		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			return fetchDrawable(source);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if(result != null) {
				// Bounds match the image's own size, so a 200 by 40 px image gets bounds from 0,0
				// to 200,40.
				m_drawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0 + result.getIntrinsicHeight());
				m_drawable.drawable = result;
				m_container.invalidate();
				// Grows the view by the image height, for example from 100 to 140 px for a 40 px
				// image, and then clears ellipsizing.
				m_container.setHeight(m_container.getHeight() + result.getIntrinsicHeight());
				m_container.setEllipsize(null);
			}
		}

		public Drawable fetchDrawable(String sURL) {
		    Drawable drawable = null;
		    try {
		        InputStream is = fetch(sURL);
		        // A null result from decoding fails on the next line and lands in the catch, which
		        // also covers network errors.
		        drawable = Drawable.createFromStream(is, "src");
		        drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0 + drawable.getIntrinsicHeight());
		    } catch (Exception e) {
		        // Any failure yields no image
		        drawable = null;
		    }
		
		    return drawable;
		}
		
		// The body is read whole, so the connection is released before the image is decoded.
		private InputStream fetch(String sURL) throws MalformedURLException, IOException {
		    // Uses a new client for each image, shut down in finally whether or not the request
		    // succeeds.
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    try {
		        HttpGet request = new HttpGet(sURL);
		        HttpResponse response = httpClient.execute(request);
		        return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		    } finally {
		        httpClient.getConnectionManager().shutdown();
		    }
		}
	}
}

/*
 * Fetches a URL on a background thread, by GET or by form-encoded POST, and hands the response
 * body as one string to registered observers. The call overloads fill in defaults (GET and an
 * empty parameter list), copy the request settings into a new task and start it. When the task
 * finishes, setResult stores the body and notifyObservers passes it to each observer in
 * registration order.
 */
package com.selsarex.inapppay.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Ajax implements Subject {
	private ArrayList<DoObserve> observers;
	private String result;
	public enum CallType {
		GET, POST
	}
	public String getResult() {
		return this.result;
	}
	/**
	 * The field is set before notifying because notifyObservers reads it, so observers and later
	 * getResult calls see the same value.
	 */
	public void setResult(String result) {
		this.result = result;
		notifyObservers();
	}
	
	public void call(URL url) {
		call(url, CallType.GET);
	}
	
	public void call(URL url, CallType callType) {
		List<NameValuePair> data=new ArrayList<NameValuePair>();
		call(url, callType, data);
	}
	
	/**
	 * The data list is only sent for POST. If url is null, url.toString() throws before the task
	 * starts, the exception is swallowed, and no observer is notified.
	 */
	public void call(URL url, CallType callType, List<? extends NameValuePair> data) {
		try {
			DownloadWebPageTask task = new DownloadWebPageTask();
			// Settings are stored on the task before execute so doInBackground can read them on
			// the worker thread.
			task.data=data;
			task.url=url;
			task.callType=callType;
			task.execute(url.toString());
			
			Log.e("====KB=====", "task.url:"+task.url);
		} catch (Exception e) {}
	}
	
	public Ajax(DoObserve o) {
		observers = new ArrayList<DoObserve>(); 
		registerObserver(o);
	}
	
	@Override
	public void registerObserver(DoObserve o) {
		// Duplicates are kept, so an observer registered twice is notified twice; removal drops
		// only the first occurrence.
		observers.add(o);
	}

	@Override
	public void removeObserver(DoObserve o) {
		observers.remove(o);
	}

	@Override
	public void notifyObservers() {
		for (DoObserve o: observers) 
			try {
				o.update(result);
			} catch (Exception e) {
				Log.e("====KB=====", "observer failed", e);
			}
	}

	// Uses AsyncTask to run the request away from the main UI thread. Each
	// URL is fetched with a DefaultHttpClient (GET or form-encoded POST), the
	// response body is read line by line into a string, and onPostExecute
	// hands that string to the observers.
	private class DownloadWebPageTask extends AsyncTask<String, Void, String> {

		public CallType callType;
		public List<? extends NameValuePair> data;
		public URL url;
		
		@Override
		protected String doInBackground(String... urls) {
			// Starting from an empty string means a failed request still returns an empty string,
			// and observers are notified with it.
			String response = "";
			try {
				for (String url : urls) {

					DefaultHttpClient client = new DefaultHttpClient();
					try {
						HttpResponse httpResponse;
						if(callType == CallType.GET) {
							HttpGet request = new HttpGet(url);
							httpResponse = client.execute(request);
						} else {
							HttpPost request = new HttpPost(url);
							
							request.setEntity(new UrlEncodedFormEntity(data));
							
							httpResponse=client.execute(request);
						}
						InputStream inputStream = httpResponse.getEntity()
								.getContent();
						BufferedReader bufferedReader = new BufferedReader(
								new InputStreamReader(inputStream));
						String bufferedStrChunk = null;
						while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
							// readLine drops line endings, so a two-line body of a and b becomes
							// ab.
							response += bufferedStrChunk;
						}
						bufferedReader.close();
					} catch (Exception e) {
					} finally {
						// Runs whether the request succeeded or failed, releasing the client's
						// connections.
						client.getConnectionManager().shutdown();
					}
				}
			} catch (Exception e) {}
				
			return response;
		}
		
		
	
      @Override
      protected void onPostExecute(String result) {
      	Log.e("====KB=====", "onPostExecute ");
	
      	try {
      		Ajax.this.setResult(result);
      	} catch (Exception e1) {}
      	
      }
      
	}
}

/*
 * Resolves a video resource to a file in the app cache directory and hands it to a callback,
 * fetching it from the Sarah backend when not cached. start checks the cache first; on a miss a
 * background task registers a listener and requests the video, and the listener saves the arriving
 * bytes, rereads the file and calls back. The listener removes itself after a correlated error,
 * empty data or a save. Files are named by prefix, client id and resource id, so purge can delete
 * one client's videos.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.ResourceBinaryData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoCache {
	private static final String TAG = "VideoCache";
	private static final String FILE_PREFIX = "video_";
	private int resourceId;
	private Context context;
	private File video;
	private File cacheDir;
	private String fileName;
	private Callback callback;
	private Message inputMessage;
	/**
	 * Ignores messages without ResourceBinaryData or for another resource id; an error correlated
	 * with the request stops listening without calling back.
	 */
	private Sarah.SarahListener sarahListener = new Sarah.SarahListener() {
		
		@Override
		public void messageArrived(Message msg) {
			if (msg.isCorrelated(inputMessage) && msg.getType().equals("error")){
				SarahLog.d(TAG, "Video loading error");
				Sarah.getInstance().removeListener(sarahListener);
				return;
			}
			if (!(msg.getData() instanceof ResourceBinaryData)) return;
			
			ResourceBinaryData imgData = (ResourceBinaryData) msg.getData();
			if (imgData.getResourceId() != resourceId) return;
			
			byte[] data = imgData.getData();
			if (data == null) {
				Sarah.getInstance().removeListener(sarahListener);
				return;
			}
			
			// saveToFile swallows write errors, so the file is reread and the callback runs only
			// if it exists.
			saveToFile(data);
			video = loadFromFile();
			SarahLog.d(TAG, "Loaded form backend: " + fileName);
			
			if (video != null) {
				applyVideo();
			}
			
			Sarah.getInstance().removeListener(sarahListener);
		}
	};
	
	public interface Callback {
		void loaded(File video);
	}
	
	public VideoCache(Context context, int resourceId, Callback callback) {
		this.context = context;
		this.callback = callback;
		this.resourceId = resourceId;
		// A zero resource id leaves fileName null, which start rejects.
		if (resourceId != 0){
			String clientId = Sarah.getInstance().getClientId();
			if (clientId == null) clientId = "";
			// E.g. client abc and resource 42 give video_abc_42.mp4; a null client id becomes
			// empty.
			fileName = String.format("%s%s_%d.mp4", FILE_PREFIX, clientId, resourceId);
			cacheDir = context.getCacheDir();
		}
	}
	
	public void start(){
		if (fileName == null) {
			SarahLog.d(TAG, "Cannot load video for invalid resourceId!");
			return;
		}
		
		video = loadFromFile();
		if (video != null) {
			applyVideo();
		} else {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					loadFromBackend();
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					// video is set here only if the listener already stored it; otherwise delivery
					// happens from the listener.
					if (video != null) {
						applyVideo();
					}
				}
			}.execute();
		}
	}
	
	private void applyVideo(){
		if (callback != null) {
			callback.loaded(video);
		}
	}

	private File loadFromFile() {
		File result =  null;
		File vide = new File(cacheDir, fileName);
		if (vide.exists()){
			result = vide;
		}
		return result;
	}
	
	private void saveToFile(byte[] video) {
		File vide = new File(cacheDir, fileName);
		try {
			FileOutputStream output = new FileOutputStream(vide);
			output.write(video);
			output.close();
			SarahLog.d(TAG, "Saved to file: " + fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The listener is added before the request so a fast reply is not missed; the returned message
	 * is kept to correlate error replies.
	 */
	private void loadFromBackend() {
		SarahLog.d(TAG, "Loading from backend: " + fileName);
		Sarah sarah = Sarah.getInstance();
		sarah.addListener(sarahListener);
		inputMessage = sarah.getVideo(resourceId);
	}
	
	public static void purge(Context aContext, String clientId){
		if (clientId == null) clientId = "";
		SarahLog.d(TAG, "Purging VideoCache for clientId: " + clientId);
	    try {
	        File dir = aContext.getCacheDir();
	        if (dir != null && dir.isDirectory()) {
	            String[] children = dir.list();
	            for (int i = 0; i < children.length; i++) {
	            	String filename = children[i];
	            	// Matches by prefix, so an empty client id matches every cached video file.
	            	if (filename.startsWith(FILE_PREFIX+clientId)){
	            		SarahLog.d(TAG, "Deleting file: " + children[i] + "...");
		                new File(dir, children[i]).delete();
	            	}
	            }
	        }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
}

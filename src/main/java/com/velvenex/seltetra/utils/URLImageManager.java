package com.velvenex.seltetra.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Loads images into ImageViews from a memory map, then the file cache on external storage, then
 * the network, downloading one URL at a time.
 */
public class URLImageManager {
	private Map<String, Bitmap> cacheMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Queue<ImageEntry> queue = new LinkedList<ImageEntry>();
	/**
	 * True while a DownloadThread is running; loadNext starts nothing else until onLoad clears it.
	 */
	private boolean isBusy = false;
	private DownloadThread thread;
	private Bitmap currentBitmap;
	private static URLImageManager instance = null;

	public URLImageManager() {
		// Makes sure the cache folder exists before any file is written to it.
		File dir = new File(getDirs());
		dir.mkdirs();
	}
	
    /**
     * Reads only the file cache; returns null when there is no file or it cannot be decoded.
     */
    public Bitmap get(String url, CompressFormat format){
        Bitmap bitmap = null;
        try {
			bitmap = BitmapFactory.decodeFile(this.getFilePath(url, format));
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
        return bitmap;
    }

	/**
	 * Lazily created and not synchronized, so it must first be called from a single thread.
	 */
	public static URLImageManager getInstance() {
		if (instance == null)
			instance = new URLImageManager();
		return instance;
	}

	public void clearCache() {
		cacheMap.clear();
	}
	
    private String getFilePath(String url, CompressFormat format)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String extension = format.equals(CompressFormat.JPEG) ? ".jpg" : ".png";
        // The file name is the SHA1 of the URL, so one URL always maps to the same file, and the
        // extension follows the format.
        return getDirs() + CryptHelper.SHA1(url) + extension;
    }
    
    private String getDirs(){
    	return Environment.getExternalStorageDirectory() + File.separator + "SelteTra" + File.separator;
    }
	
    /**
     * A null bitmap still creates an empty file, which later decodes to null and so is downloaded
     * again.
     */
    private void saveToFile(String url, Bitmap bmp, CompressFormat format){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if(bmp != null) 
        	bmp.compress(format, 90, bytes);
        FileOutputStream fo;
        File f;
        try {
            f = new File(getFilePath(url, format));
            f.createNewFile();
            fo = new FileOutputStream(f);
            try {
                fo.write(bytes.toByteArray());
            } finally {
                fo.close();
            }
        } catch (NoSuchAlgorithmException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Loads an image from the memory cache, the file cache or a remote URL.
     * Downloaded images are kept in the memory cache if the cache flag has been set to true.
     * 
     * @param iv The ImageView of which the URL-Based image should be loaded into
     * @param url The image URL
     * @param tmpDrawable (Optional) A Temporary Drawable that is shown before the image has been loaded/read from cache.
     * @param cache If enabled, the image will be kept in the internal cache for later uses
     * @param format JPEG or PNG
     */
    public void loadImageViewFromResource(ImageView iv, String url, Drawable tmpDrawable, boolean cache, CompressFormat format) {
    	if (url != null && url.length() > 0) { // Check if empty
	    	// Order: memory map, then disk, then the network queue.
	    	Bitmap img = this.cacheMap.get(url);
	    	if(img == null){
	    		img = get(url, format);
	    	}
	    	// While downloading, the temporary drawable is shown, and it may be null.
	    	if(img == null){
	    		iv.setImageDrawable(tmpDrawable);
	    		queue(iv, url, cache, format);
	    	}
	    	if (iv != null && img != null)
	    		iv.setImageBitmap(img);
    	}
    	else
    	{
    		// Always load a temporary drawable if it exists in the case of null url
    		iv.setImageDrawable(tmpDrawable);
    	}
    }
    
    public void loadImageViewForMealThumbnailFromLocalResource(ImageView iv, String image, Drawable tmp, Context context) {
    	try {
    		loadImageViewFromLocalResource(iv, "mealthumb"+image, tmp, context);
    	}
    	catch (Resources.NotFoundException e) {
    		
    	}
    }
    
    public void loadImageViewForMealFromLocalResource(ImageView iv, String image, Drawable tmp, Context context) {
    	loadImageViewFromLocalResource(iv, "meal"+image, tmp, context);
    }
    
	public void loadImageViewFromLocalResource(ImageView iv, String image, Drawable tmpDrawable, Context context) {
    	if (context != null) {
    		int resourceId = context.getResources().getIdentifier(image, 
    											 "drawable", 
    											 context.getPackageName());
    		
    		Drawable imageResource = null;
    		
    		try {
    			imageResource = context.getResources().getDrawable(resourceId);
    		}
    		catch (Resources.NotFoundException e) {
    			imageResource = null;
    		}
    			
    		if (iv != null) {
    			if (imageResource == null)
    				imageResource = tmpDrawable;
    			iv.setImageDrawable(imageResource);
    		}
    	}
    }
    
    public void queue(ImageView iv, String url, boolean cache, CompressFormat format) {
    	// Cancel a previous load of a queue item if it is trying to be shown to the same image
    	Iterator<ImageEntry> it = queue.iterator();
    	// Only one older entry is dropped per call, either for the same view or, when there is no
    	// view, for the same URL.
    	if (iv != null) {
    		while (it.hasNext()) {
    			if (iv.equals(it.next().image)) {
    				it.remove();
    				break;
    			}
    		}
    	}
    	else if (url != null) {
    		while (it.hasNext()) {
    			if (url.equals(it.next().url)) {
    				it.remove();
    				break;
    			}
    		}
    	}
    	// Queue item and process
    	queue.add(new ImageEntry(iv, url, null, cache, format));
        loadNext();
    }
    
    /**
     * Takes the head of the queue; entries already in the memory map are applied at once,
     * recursing until a download starts or the queue is empty.
     */
    private void loadNext() {
        Iterator<ImageEntry> it = this.queue.iterator();        
        if (!isBusy && it.hasNext()) {
            isBusy = true;
            ImageEntry entry = it.next();
            it.remove();
        	if(this.cacheMap.get(entry.url) != null){
        		if(entry.image != null) entry.image.setImageBitmap(this.cacheMap.get(entry.url));
        		isBusy = false;
        		loadNext();
        	}else{
	            thread = new DownloadThread(entry);
	            thread.start();
        	}
        }
    }
    
    
	/**
	 * Runs on the thread that built the DownloadThread through its Handler, so views are updated
	 * there; it then clears isBusy and moves on to the next entry.
	 */
	private void onLoad() {
		if(this.thread != null){
			ImageEntry entry = this.thread.entry;
			if(entry.bitmap != null){
				if(entry.cache){
					this.cacheMap.put(entry.url, entry.bitmap);
				}
				if(entry.image != null) entry.image.setImageBitmap(entry.bitmap);
			}else{
				// On a failed download, currentBitmap, if set, is shown as the fallback image.
				if(this.currentBitmap != null && entry.image != null) entry.image.setImageBitmap(this.currentBitmap);
			}
		}
		this.thread = null;
		this.isBusy = false;
        loadNext();
	}
    
    private class DownloadThread extends Thread{
    	/**
    	 * The Handler binds to the looper of the thread that creates it, so loadNext must run on a
    	 * looper thread, normally the UI thread.
    	 */
    	final Handler threadHandler = new Handler();
    	final Runnable callback = new Runnable() {
            public void run() {
            	onLoad();
            }
        };
        
        private HttpURLConnection connection;
        private ImageEntry entry;
        public DownloadThread(ImageEntry entry){
        	super();
        	this.entry = entry;
        }
        
        public void run() {
        	Bitmap img;
        	String url = this.entry.url;
        	boolean cache = this.entry.cache;
            try {
                // A malformed URL throws MalformedURLException, an IOException, so the catch below
                // takes it and the callback is still posted.
                URL newurl = new URL(url);
                this.connection = (HttpURLConnection) newurl.openConnection();
                InputStream stream = this.connection.getInputStream();

                img = BitmapFactory.decodeStream(stream);

                this.entry.bitmap = img;
                // This writes to cacheMap from the download thread while the UI thread reads it, so
                // the map is synchronized; onLoad writes the same value again.
                if(cache) URLImageManager.this.cacheMap.put(url, img);
                URLImageManager.this.saveToFile(url, img, this.entry.format);
                
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ex) {
            } finally {
                if (this.connection != null) {
                	this.connection.disconnect();
                }
            }
            this.disconnect();
            this.connection = null;
        	// Posting the callback always happens, even when the download fails, so the queue
        	// keeps moving.
        	threadHandler.post(callback);
        }

        public void disconnect() {
            if (this.connection != null) {
            	this.connection.disconnect();
            }
        }
    }
    
    private class ImageEntry{
    	public ImageView image;
    	public String url;
    	public Bitmap bitmap;
    	public boolean cache;
    	public CompressFormat format;

		public ImageEntry(ImageView image, String url, Bitmap bitmap, boolean cache, CompressFormat format){
    		this.image = image;
    		this.url = url;
    		this.bitmap = bitmap;
    		this.cache = cache;
    		this.format = format;
    	}
    }

	/**
	 * Clears the URL queue
	 */
	public void clearQueue() {
		// Only entries not yet started are dropped; a running download still finishes and calls
		// back.
		queue = new LinkedList<ImageEntry>();
	}

    public void setCurrentBitmap(Bitmap currentBitmap){
    	this.currentBitmap = currentBitmap;
    }
}

/*
 * Caches thumbnail bitmaps by file name and decodes missing ones on a single background thread
 * started on first need. getBitmap returns the cached bitmap, or returns null and queues a
 * request. The worker takes requests in order, decodes the file, stores the result and sends the
 * handler a message with what 0 and arg1 set to the request's idx, so the caller can ask again.
 * mQueueLock guards both the map and the queue, and the idle worker sleeps on mWaitObj.
 */
package com.drarorel.android.cnkireader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ThumbnailCache {
	Handler handler;
	private Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();
	List<LoadIt> mLoadQueue = new ArrayList<LoadIt>();
	Thread mLoadBitmapThread = null;
	Lock mQueueLock = new ReentrantLock();
	Object mWaitObj = new Object();
	volatile boolean mStopLoadThread = false;
	/**
	 * Static, so the options set in the constructor are shared by every cache.
	 */
	static BitmapFactory.Options mOptions = new BitmapFactory.Options();

	public class LoadIt{
		public String filename;
		public int idx;
		public LoadIt(String fName, int Idx){
			filename = fName;
			idx = Idx;
		}
	}

	public ThumbnailCache(){
		mOptions.inPurgeable = true;
	}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	public void close(){
		if(mLoadBitmapThread != null){
			// The flag is set before the notify so the woken worker sees it and leaves its loop.
			// close then spins until the thread has ended, and only after that recycles the
			// bitmaps.
			mStopLoadThread = true;
			synchronized(mWaitObj){
				mWaitObj.notify();
			}
			while(mLoadBitmapThread.isAlive())
				;
		}
		clearCache();
	}

	public void clearCache(){
		// Every cached bitmap is recycled under the lock, including ones already handed out by
		// getBitmap.
		mQueueLock.lock();
		Iterator<Map.Entry<String,Bitmap>> iter = mBitmaps.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String, Bitmap> entry=iter.next();
			Bitmap bitmap = entry.getValue();
			if(bitmap != null){
				bitmap.recycle();
				bitmap = null;
			}
		}
		mBitmaps.clear();
		mQueueLock.unlock();
	}
	
	private void loadBitmap(String filename, int idx){
		mQueueLock.lock();
		// The same file can be queued many times. The worker skips requests whose file is already
		// cached.
		mLoadQueue.add(new LoadIt(filename, idx));
		mQueueLock.unlock();
		// The worker starts on the first request and is reused for every later one.
		if(mLoadBitmapThread == null){
			mLoadBitmapThread = new Thread(){
				@Override
				public void run() {
					while(!mStopLoadThread){
							LoadIt load = null;
							mQueueLock.lock();
							if(mLoadQueue.size() > 0){
								load = mLoadQueue.get(0);
								mLoadQueue.remove(0);
								if(mBitmaps.get(load.filename) != null){
									mQueueLock.unlock();
									continue;
								}
							}
							mQueueLock.unlock();
							if(load == null){
								// Sleeps while the queue is empty. loadBitmap notifies after each
								// enqueue; the queue and the flag are checked again under the
								// monitor, so a notify that came before the wait is not lost.
								synchronized(mWaitObj){
									try {
										if(mLoadQueue.isEmpty() && !mStopLoadThread)
											mWaitObj.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							else{
								Bitmap b = null;
								try{
									Bitmap tmp = BitmapFactory.decodeFile(load.filename, mOptions);
									// a missing or unreadable file decodes to null
									if(tmp != null){
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										// The decoded image is re-encoded as PNG in memory and
										// decoded again with the same options. The first bitmap is
										// recycled before the second decode.
										tmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
										tmp.recycle();
										tmp = null;
										byte [] byteArray = stream.toByteArray();
										b = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, mOptions);
									}
								}catch(OutOfMemoryError ex){
									// Running out of memory drops the request. The file is queued
									// again only when getBitmap asks for it again.
									Log.d("ThumbnailCache", "OutOfMemoryError");
								}
								if(b != null){
									mQueueLock.lock();
									mBitmaps.put(load.filename, b);
									mQueueLock.unlock();
									// With no handler, the bitmap is still cached but no message
									// is sent.
									if(handler != null){
										Message msg = handler.obtainMessage(); 
								        msg.what = 0; 
								        msg.arg1 = load.idx;
								        handler.sendMessage(msg);
								    }
								}
							}
					}
				}
			};
			mLoadBitmapThread.start();
		}
		synchronized(mWaitObj){
			mWaitObj.notify();
		}
	}
	
	public Bitmap getBitmap(String filename, int idx){
		Bitmap b;
		mQueueLock.lock();
		b = mBitmaps.get(filename);
		mQueueLock.unlock();
		if(b == null)
			loadBitmap(filename, idx);
		return b;
	}
}

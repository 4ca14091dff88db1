/*
 * Wraps a file handle and an error handle from ReaderExLib, with 0 meaning no handle. close frees
 * each non-zero handle under mOpenLock and zeroes it, so a second close makes no native calls.
 * lock and unlock expose the same lock, so callers can keep close from running while they use the
 * file. Two objects are equal, and hash alike, when their file handles match.
 */
package com.drarorel.android.cnkireader;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CAJObject implements Serializable {
    private final static long serialVersionUID = 1L;
    protected int mFileHandle = 0;
    protected int mErrorHandle = 0; 
    Lock mOpenLock = new ReentrantLock();
    public CAJObject(int handle, int error) 
    {
        mFileHandle = handle;
        mErrorHandle = error;
    }
    
    int getFileHandle()
    {
        return mFileHandle;
    }
    
    int getErrorHandle()
    {
        return mErrorHandle;
    }
    
    boolean isOpened()
    {
        return mFileHandle != 0;
    }
    
    int getErrorCode()
    {
        if (mErrorHandle != 0)
            return ReaderExLib.GetErrorCode(mErrorHandle);
        return 0;
    }
    
    void close()
    {
        lock();
        if (mFileHandle != 0) {
            ReaderExLib.CloseEx(mFileHandle, 1);
            mFileHandle = 0;
        }
        if (mErrorHandle != 0) {
            ReaderExLib.ReleaseErrorObject(mErrorHandle);
            mErrorHandle = 0;
        }
        unlock();
    }
    
    void lock()
    {
    	mOpenLock.lock();
    }
    
    void unlock()
    {
    	mOpenLock.unlock();
    }
	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		CAJObject other = (CAJObject)o;
		return other.getFileHandle() == getFileHandle();
	}
	
	@Override
	public int hashCode() {
		return getFileHandle();
	}
}

/*
 * Forwards a message code and its two integer parameters to the listener given at construction; a
 * null listener makes ReaderMessage throw.
 */
package com.drarorel.android.cnkireader;

public class ReaderMessageObj {
    private ReaderMessageListener mListener;
    
    public ReaderMessageObj(ReaderMessageListener listener){
        mListener=listener;
    }
    
    public void ReaderMessage(int nMessage, int wParam, int lParam){
        mListener.onReaderMessage(nMessage, wParam, lParam);
    }
    
    public interface ReaderMessageListener {
        public void onReaderMessage(int nMessage, int wParam, int lParam);
    }
    
}

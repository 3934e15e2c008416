/*
 * Base for a Handler that runs on a background looper and reports to a UiHandler; the constructor
 * rejects the main looper. quit() raises a volatile flag, drops pending requests and queues
 * MSG_QUIT. When the looper reaches that message, requests are cleared again, onQuit runs, and the
 * looper stops. Subclasses supply start, stop, rebind and clearing.
 */
package com.cyvevo.bookstall;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class AnotherThreadHandler extends Handler {

    protected final UiHandler mUiHandler;
    protected volatile boolean mQuited;
    protected static final int MSG_QUIT = 10001;
    
    public AnotherThreadHandler(Looper looper, UiHandler uiHandler) {
        super(looper);
        this.mUiHandler = uiHandler;
        // Fails at construction, so a subclass can never be bound to the UI thread's looper.
        checkThreads();
    }
    
    private void checkThreads(){
        if (Looper.getMainLooper() == getLooper())
            throw new RuntimeException(getClass().getName() + " can work in non ui thread only");        
    }
    
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case MSG_QUIT:
            clearLastRequests();
            onQuit();
            // The looper is quit last, so clearLastRequests and onQuit still run on this thread.
            getLooper().quit();
            break;

        default:
            break;
        }
    }

    protected void sendMessageSelf(int what, int arg1, int arg2, Object obj){
        Message.obtain(this, what, arg1, arg2, obj).sendToTarget();
    }
    
    protected void sendMessageToUiHandler(int what, int arg1, int arg2, Object obj){
        Message.obtain(mUiHandler, what, arg1, arg2, obj).sendToTarget();
    }
    
    public void quit() {
        // Readable from other threads because the field is volatile.
        mQuited = true;
        clearLastRequests();
        sendEmptyMessage(MSG_QUIT);
    }
    
    abstract void rebindWithDataService();
    
    protected abstract void onQuit();
    
    public abstract void onStart();
    
    public abstract void onStop();
    
    public abstract void clearLastRequests();
}

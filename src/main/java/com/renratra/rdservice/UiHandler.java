/*
 * Turns Message codes into updates of the static RDserviceActivity.msgTextView. Codes 1, 2 and 3
 * each set its text from msg.obj, code 0 only logs, and any other value is ignored.
 */
package com.renratra.rdservice;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public class UiHandler extends Handler {
    private String TAG = "HandlerClass";

    /**
     * The context is ignored. The implicit super() binds the handler to the creating thread's
     * Looper, so it must be created on the main thread for setText to run there.
     */
    public UiHandler(Context context) {

    }

    @Override
    public void handleMessage(Message msg) {
        Logger.log(TAG, "handler handleMessage " + msg.what);
        switch (msg.what) {
            case 0: {
                Logger.log(TAG, "handler getToken");
                break;
            }
            case 1: {
                // msg.obj must be a String or null here, or the cast throws ClassCastException.
                RDserviceActivity.msgTextView.setText((String)msg.obj);
                Logger.log(TAG, "handler progressDialogStart" + msg.obj);
                break;
            }
            case 2: {
                RDserviceActivity.msgTextView.setText((String)msg.obj);
                Logger.log(TAG, "handler progressUpdate" + msg.obj);
                break;
            }
            case 3: {
                RDserviceActivity.msgTextView.setText((String)msg.obj);

                Logger.log(TAG, "handler progressDialogCancel");
                break;
            }
            default:
                break;
        }
    }
}

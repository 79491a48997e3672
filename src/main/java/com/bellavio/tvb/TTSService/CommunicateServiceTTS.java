/*
 * Binds to a text-to-speech service inside this app and forwards text to it over the
 * IRemoteServiceTTS binder interface. connect binds with an AdditionServiceConnection; when the
 * system calls onServiceConnected, that inner class stores the interface and registers the
 * iRemoteCallback stub so the service can report back. speak and stop act only while that
 * interface is set, so calls made before the connection arrives or after disconnect are silently
 * skipped. One flag, shared by speak, stop and the callback, tracks whether speech is in progress.
 * The registered OnHandleCompleteTextToSpeech listener hears when the service reports completion.
 */
package com.bellavio.tvb.TTSService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.bellavio.tvb.AIDL.IRemoteCallback;
import com.bellavio.tvb.AIDL.IRemoteServiceTTS;

public class CommunicateServiceTTS extends BaseCommunicateServiceTTS {
    private static final String LOG_TAG = CommunicateServiceTTS.class.getSimpleName();
    private static final String ACTION_CALL_DICTIONARY = "com.cydara.dictionary.TextToSpeechIvona1";
    /**
     * True means no speech is in flight; speak clears it, and only stop or a completion callback
     * sets it again, so isRunning returns its inverse.
     */
    private boolean flagAllowSpeak = true; // default allow speak
    private Context mContext;
    private IRemoteServiceTTS iRemoteServiceTTS;
    private OnHandleCompleteTextToSpeech onHandleCompleteTextToSpeech;
    private AdditionServiceConnection additionServiceConnection;

    public CommunicateServiceTTS(Context context) {

        mContext = context;
    }

    @Override
    protected boolean connectToService() {
        // Starts true, so with a null context neither branch runs and the method still reports
        // success.
        boolean isConnected = true;
        // Only the first call after creation or disconnect creates the connection object. Later
        // calls bind again with that same instance until disconnect drops it.
        if (additionServiceConnection == null && mContext != null) {

            additionServiceConnection = new AdditionServiceConnection();
            Intent intent = new Intent();
            intent.setAction(ACTION_CALL_DICTIONARY);
            // Android 5+ binds no implicit intent; the action's service is this app's RemoteServiceTTS.
            intent.setPackage(mContext.getPackageName());
            // bindService returns false when no matching service can be bound, but the connection
            // object stays assigned, so the next call takes the rebind branch.
            isConnected = mContext.bindService(intent,
                    additionServiceConnection, Context.BIND_AUTO_CREATE);
            Log.d(LOG_TAG, " connect to service TTS "
                    + isConnected);
        } else if (additionServiceConnection != null && mContext != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_CALL_DICTIONARY);
            intent.setPackage(mContext.getPackageName());
            isConnected = mContext.bindService(intent,
                    additionServiceConnection, Context.BIND_AUTO_CREATE);
        }
        return isConnected;
    }

    @Override
    protected void disconnectToService() {
        if (additionServiceConnection != null && mContext != null) {
            try {
                if (iRemoteServiceTTS != null) {
                    // The callback is unregistered while the interface is still set, because the
                    // lines below clear it and leave no way to reach the service.
                    iRemoteServiceTTS.unregisterCallback(iRemoteCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The interface field is cleared here, because onServiceDisconnected does not run on
            // unbind.
            mContext.unbindService(additionServiceConnection);
            additionServiceConnection = null;
            iRemoteServiceTTS = null;
            Log.d(LOG_TAG, "disconnect to service TTS ");
        }

    }

    public void speak(String mes) {
        try {
            // A null message, a missing connection or speech already in progress drops the call;
            // for example, of two speak calls in a row only the first is sent until completion is
            // reported or stop is called.
            if (mes != null && iRemoteServiceTTS != null && flagAllowSpeak) {
                iRemoteServiceTTS.speakTTS(mes);
                setStatusSpeak(false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (iRemoteServiceTTS != null) {
                iRemoteServiceTTS.stopTTS();
                setStatusSpeak(true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    public void connect() {
        connectToService();
    }

    public void disconnect() {
        disconnectToService();
    }

    private void setStatusSpeak(boolean flag) {
        this.flagAllowSpeak = flag;
    }

    public boolean isRunning() {
        return !flagAllowSpeak;
    }

    public void registerCompleteTTS(OnHandleCompleteTextToSpeech onHandleCompleteTextToSpeech) {
        this.onHandleCompleteTextToSpeech = onHandleCompleteTextToSpeech;
    }

    public void unregisterCompleteTTS() {
        this.onHandleCompleteTextToSpeech = null;
    }

    class AdditionServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This runs each time the system delivers the binder, so the callback is registered
            // again after a reconnect.
            iRemoteServiceTTS = IRemoteServiceTTS.Stub.asInterface(service);
            try {
                iRemoteServiceTTS.registerCallback(iRemoteCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "onServiceConnected() connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder reference is cleared; the connection object stays, so a later
            // connect rebinds with it.
            iRemoteServiceTTS = null;
            Log.d(LOG_TAG, "onServiceDisconnected() disconnected");
        }
    }

    private IRemoteCallback.Stub iRemoteCallback = new IRemoteCallback.Stub() {
        @Override
        public void receiveFromService(boolean isComplete) throws RemoteException {
            Log.d(LOG_TAG, "Receive from service");
            // The listener is optional; the speaking flag is reset whether or not one is
            // registered, whatever isComplete value arrives.
            if (onHandleCompleteTextToSpeech != null) {
                onHandleCompleteTextToSpeech.onHandleComplete(isComplete);
            }
            setStatusSpeak(true);
        }

        @Override
        public void callBackStart() throws RemoteException {
            Log.d(LOG_TAG, "Start service");
        }
    };
}

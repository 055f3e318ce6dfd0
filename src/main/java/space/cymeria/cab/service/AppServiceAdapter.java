package space.cymeria.cab.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Starts and binds DriverService, then trades Messages with it both ways. Subclasses handle
 * incoming messages and the bound event.
 */
public abstract class AppServiceAdapter {

    private Messenger msgToMeMsng = null;
    private Handler msgToMeHandler = null;
    private Messenger msgToServiceMsng = null;
    private Context context = null;
    private ServiceConnection svceConn = null;

    /**
     * Constructor of AppServiceAdapter. Initialize some necessary fields.
     * @param context the context used to start and bind the service; must not be null
     */
    public AppServiceAdapter(Context context) {
        if(context == null)
            throw new NullPointerException("Context cannot be null.");
        this.context = context;
    }

    public Messenger getMsgToServiceMsng() {
        return msgToServiceMsng;
    }

    /**
     * Must run on a thread with a Looper, because the Handler attaches to it. The service is
     * started before binding so it keeps running after unbind.
     */
    public void start() {
        context.startService(new Intent(context, DriverService.class));
        msgToMeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                handleMessageFromService(msg);
                // Returning false lets the Handler's own handleMessage run as well, and that does
                // nothing here.
                return false;
            }
        });
        msgToMeMsng = new Messenger(msgToMeHandler);
        svceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Nulled so that stop() skips the unregister message once the service is gone.
                msgToServiceMsng = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Registration runs first so that onBound receives a non-null messenger.
                initMessenger(service);
                onBound(msgToServiceMsng);
            }
        };
        context.bindService(new Intent(context, DriverService.class),
                svceConn, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if(msgToServiceMsng != null) {
            // Ask the service to drop this adapter's messenger
            Message msg = Message.obtain();
            // replyTo tells it which messenger to drop.
            msg.what = DriverService.REMOVE_MESSENGER;
            msg.replyTo = msgToMeMsng;
            try {
                // A failed send means the service is already gone, so unbinding still goes ahead.
                msgToServiceMsng.send(msg);
            } catch (RemoteException e) {
            }
        }
        // Nulled so that a second stop() skips unbindService, which throws for an unregistered
        // connection.
        if(svceConn != null) {
            context.unbindService(svceConn);
            svceConn = null;
        }
    }

    private void initMessenger(IBinder service) {
        msgToServiceMsng = new Messenger(service);
        // Register this adapter's messenger with the service
        Message msg = Message.obtain();
        msg.what = DriverService.ADD_MESSENGER;
        msg.replyTo = msgToMeMsng;
        if(msgToServiceMsng != null) {
            try {
                msgToServiceMsng.send(msg);
            } catch (RemoteException e) {
                // Trying to restart
                context.startService(new Intent(context, DriverService.class));
                context.bindService(new Intent(context, DriverService.class),
                        svceConn, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Handler of the {@code Message}s received from the service. Please note that
     * do not send {@code Message}s to the service through {@code getMsgToServiceMsng()}
     * if there are uncertainties whether the service has been bound, or else a
     * {@code NullPointerException} would be thrown.
     * @param msg the actual {@code Message} received from the service
     */
    public abstract void handleMessageFromService(Message msg);

    /**
     * It would be better if getMsgToServiceMsng() is called only after this method is called.
     * @param msng messenger to the service
     */
    public abstract void onBound(Messenger msng);
}

/*
 * Opens a TCP socket on a background thread, wraps its streams in a UTF-8 ReadingManager and
 * WritingManager, and starts a daemon Timer that writes a heartbeat JSON message through the
 * writing manager at each configured interval. Instances come only from forConnection, which hands
 * the new object to a callback; the Connection.Callback should be set before connect() so that
 * connect failures, onConnected, heartbeat errors and onDisconnected reach it. The mClosed flag,
 * set by close and checked by the connect thread under the same lock, lets a close that lands
 * during connecting discard the fresh socket. getReadingManager and getWritingManager return null
 * until a connect has succeeded.
 */
package space.cymeria.longcnn;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import space.cymeria.longcnn.exception.ConnectException;

/**
 * A TCP connection carrying one UTF-8 message a line, with a heartbeat at the configured interval.
 * Callbacks come on the connection's own threads.
 */
public class SplConnection implements Connection {
    /**
     * Connect timeout in milliseconds (10 000 ms = 10 s), passed to Socket.connect so an
     * unreachable host ends in an IOException on the connect thread rather than a wait with no
     * limit.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    public interface ConnCallback {
        void onCreated(SplConnection conn);
    }

    private final ConnConf mConf;
    private Connection.Callback mCallback = null;
    private Socket mSocket = null;
    private ReadingManager mReadingManager = null;
    private WritingManager mWritingManager = null;
    private Timer mHeartbeat = null;
    /**
     * Volatile because close sets it on the caller's thread while the connect thread's error path
     * and the heartbeat thread read it without taking the lock.
     */
    private volatile boolean mClosed = false;

    private SplConnection(ConnConf conf) {
        mConf = conf;
    }

    /**
     * The constructor is private, so this is the only way to get an instance; the callback runs
     * synchronously on the caller's thread.
     */
    public static void forConnection(ConnConf conf, ConnCallback callback) {
        callback.onCreated(new SplConnection(conf));
    }

    @Override
    public void setCallback(Connection.Callback callback) {
        mCallback = callback;
    }

    /**
     * Opens the socket on a new thread; a failure reaches onException as a ConnectException.
     */
    @Override
    public void connect() {
        new Thread("longcnn-connect") {
            @Override
            public void run() {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(mConf.getIP(), mConf.getPort()), CONNECT_TIMEOUT);
                    // Checking mClosed and publishing the socket and managers under the lock close
                    // also takes means a close either runs first, and the new socket is closed
                    // here, or runs after, and close finds and closes mSocket.
                    synchronized (SplConnection.this) {
                        if (mClosed) {
                            socket.close();
                            return;
                        }
                        mSocket = socket;
                        mReadingManager = new ReadingManager(new BufferedReader(
                                new InputStreamReader(socket.getInputStream(), "UTF-8")));
                        mWritingManager = new WritingManager(
                                new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                    }
                } catch (IOException e) {
                    // An IOException that arrives after close is not reported, so destroy stays
                    // quiet even when it interrupts a connect in progress.
                    if (!mClosed && mCallback != null) {
                        mCallback.onException(new ConnectException(
                                "Cannot connect to " + mConf.getIP() + ":" + mConf.getPort(), e));
                    }
                    return;
                }
                startHeartbeat();
                if (mCallback != null) {
                    mCallback.onConnected();
                }
            }
        }.start();
    }

    private void startHeartbeat() {
        // A daemon timer does not keep the JVM alive; the first heartbeat comes one interval after
        // connecting and then every interval, in milliseconds as Timer takes them (e.g. 30000
        // gives writes at 30 s, 60 s, ...).
        mHeartbeat = new Timer("longcnn-heartbeat", true);
        long interval = mConf.getHeartbeatInterval();
        mHeartbeat.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Goes through WritingManager's synchronized write, so the heartbeat line
                    // never interleaves with a message another thread is writing.
                    mWritingManager.write(new Gson().toJson(new JSONMsg(JSONMsg.TYPE_HEART_BEAT)));
                } catch (IOException e) {
                    // Cancels only this task, so no further heartbeats are tried on a stream that
                    // has failed; the error is passed on unless the connection was closed.
                    cancel();
                    if (!mClosed && mCallback != null) {
                        mCallback.onException(e);
                    }
                }
            }
        }, interval, interval);
    }

    /**
     * Closes the connection and reports onDisconnected.
     */
    @Override
    public void disconnect() {
        // Closes first, so by the time onDisconnected runs mClosed is set and later IO errors are
        // no longer reported.
        close();
        if (mCallback != null) {
            mCallback.onDisconnected();
        }
    }

    /**
     * Closes the connection quietly: nothing is reported afterwards.
     */
    @Override
    public void destroy() {
        close();
    }

    private synchronized void close() {
        mClosed = true;
        if (mHeartbeat != null) {
            mHeartbeat.cancel();
        }
        // Stops the reader before the socket is closed beneath it.
        if (mReadingManager != null) {
            mReadingManager.stop();
        }
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    public ReadingManager getReadingManager() {
        // Null before a connect has succeeded.
        return mReadingManager;
    }

    @Override
    public WritingManager getWritingManager() {
        return mWritingManager;
    }
}

/*
 * Built inside the package around the connection's reader. Callers register callbacks and call
 * startListening, which starts a thread that loops on readLine and gives each registered callback
 * a new MessageUnit for every line. An IOException, including the end of the stream, goes to every
 * callback through onReadingException unless stop was called first.
 */
package space.cymeria.longcnn;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the connection's lines on its own thread and hands each one to the callbacks.
 */
public class ReadingManager {
    public interface Callback {
        void onReceived(MessageUnit messageUnit);

        void onReadingException(Exception e);
    }

    private final BufferedReader mReader;
    /**
     * Copy-on-write lets callbacks be added from other threads while the reader thread iterates
     * the list.
     */
    private final CopyOnWriteArrayList<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();
    /**
     * Volatile so the reader thread sees a stop() made on another thread.
     */
    private volatile boolean mStopped = false;

    ReadingManager(BufferedReader reader) {
        mReader = reader;
    }

    public void addCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    /**
     * The end of the stream counts as a broken connection; nothing is reported after stop().
     */
    public void startListening() {
        new Thread("longcnn-reader") {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = mReader.readLine()) != null) {
                        // stop only sets the flag, so a readLine that is already blocking returns
                        // first, and the line it got is then dropped.
                        if (mStopped) {
                            return;
                        }
                        for (Callback callback : mCallbacks) {
                            callback.onReceived(new MessageUnit(line));
                        }
                    }
                    // Thrown so that a clean end of stream takes the same reporting path as a read
                    // error.
                    throw new IOException("The connection was closed by the server.");
                } catch (IOException e) {
                    if (!mStopped) {
                        for (Callback callback : mCallbacks) {
                            callback.onReadingException(e);
                        }
                    }
                }
            }
        }.start();
    }

    void stop() {
        mStopped = true;
    }
}

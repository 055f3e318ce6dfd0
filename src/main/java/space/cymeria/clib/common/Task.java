package space.cymeria.clib.common;

import android.os.AsyncTask;

/**
 * Runs onBackground off the main thread. Afterwards, on the main thread, the callback's
 * onException gets the first exception that was set or thrown (nothing runs when the callback is
 * null); without one, onFinished gets the result.
 */
public abstract class Task<T> extends AsyncTask<Object, Void, T> {
    private final UICallback mCallback;
    private Exception mException = null;

    public Task(UICallback callback) {
        mCallback = callback;
    }

    protected abstract T onBackground(Object... params) throws Exception;

    protected abstract void onFinished(T result);

    /**
     * Only the first exception is kept.
     */
    protected synchronized void setException(Exception e) {
        if (mException == null) {
            mException = e;
        }
    }

    @Override
    protected final T doInBackground(Object... params) {
        try {
            return onBackground(params);
        } catch (Exception e) {
            setException(e);
            return null;
        }
    }

    @Override
    protected final void onPostExecute(T result) {
        Exception e;
        synchronized (this) {
            e = mException;
        }
        if (e == null) {
            onFinished(result);
        } else if (mCallback != null) {
            mCallback.onException(e);
        }
    }
}

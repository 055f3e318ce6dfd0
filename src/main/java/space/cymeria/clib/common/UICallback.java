package space.cymeria.clib.common;

/**
 * Receives a background job's outcome on the main thread: its result or the exception that ended
 * it.
 */
public interface UICallback<T> {
    void onFinished(T result);

    void onException(Exception e);
}

package space.cymeria.cab.exception;

/**
 * Base of the app's own failures; the screens route them in processException.
 */
public class AppException extends Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}

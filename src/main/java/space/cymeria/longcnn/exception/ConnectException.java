package space.cymeria.longcnn.exception;

/**
 * The connection could not be opened.
 */
public class ConnectException extends Exception {
    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}

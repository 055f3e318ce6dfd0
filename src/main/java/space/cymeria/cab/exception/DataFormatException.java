/*
 * BaseManager's empty-input checks throw this with a localized message.
 */
package space.cymeria.cab.exception;

public class DataFormatException extends AppException {
    public DataFormatException(String msg) {
        super(msg);
    }

    public DataFormatException() {
    }
}

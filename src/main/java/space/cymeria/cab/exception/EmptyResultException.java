/*
 * Message-carrying AppException; DriverManager raises it when nearby locations are missing.
 */
package space.cymeria.cab.exception;

public class EmptyResultException extends AppException {
    public EmptyResultException(String msg) {
        super(msg);
    }
}

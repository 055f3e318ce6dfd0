/*
 * AppException subtype that adds nothing beyond a required message.
 */
package space.cymeria.cab.exception;

public class CodingException extends AppException {
    public CodingException(String message) {
        super(message);
    }
}

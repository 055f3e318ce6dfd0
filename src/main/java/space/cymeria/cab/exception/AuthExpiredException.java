/*
 * Message-less AppException; AuthAPI throws it when the token lookup fails.
 */
package space.cymeria.cab.exception;

public class AuthExpiredException extends AppException {
}

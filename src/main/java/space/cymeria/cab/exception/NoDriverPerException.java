/*
 * AppException subtype with no message, fields or added behavior.
 */
package space.cymeria.cab.exception;

public class NoDriverPerException extends AppException {
}

/*
 * Declares a public class that has no fields, constructors or methods.
 */
package space.cymeria.cab.util;

public class DefImgOptFactory {
}

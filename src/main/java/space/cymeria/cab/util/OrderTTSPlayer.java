/*
 * Declares a public class with no fields, constructors or methods.
 */
package space.cymeria.cab.util;

public class OrderTTSPlayer {
}

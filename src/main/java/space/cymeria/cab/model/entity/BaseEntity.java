/*
 * Empty serializable base type extended by DriverInfo, Order, OrderItem and User.
 */
package space.cymeria.cab.model.entity;

import java.io.Serializable;

public class BaseEntity implements Serializable {
}

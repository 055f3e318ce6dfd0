package space.cymeria.cab.model.entity;

/**
 * A dialled phone number in the contact history.
 */
public class Contact extends BaseEntity {
    private long id;
    private String phoneNumber;

    public Contact(long id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}

/*
 * Supplies the user's dial history to a UICallback. The list is built in memory from two fixed
 * Contact entries and delivered synchronously on the caller's thread, with no network or storage
 * access.
 */
package space.cymeria.cab.model;

import java.util.ArrayList;

import space.cymeria.cab.model.entity.Contact;
import space.cymeria.clib.common.UICallback;

public class ContactManager extends BaseManager {
    private static ContactManager mContactManager = null;

    private ContactManager() {
    }

    public static ContactManager getManager() {
        if (mContactManager == null) {
            mContactManager = new ContactManager();
        }
        return mContactManager;
    }

    /**
     * 用户的拨号列表.
     *
     * @param callback
     */
    public void forHistory(UICallback<ArrayList<Contact>> callback) {
        // A new list is built on every call, so callers may change it freely.
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        contacts.add(new Contact(0, "12313123"));
        contacts.add(new Contact(1, "123343553"));
        callback.onFinished(contacts);
    }
}

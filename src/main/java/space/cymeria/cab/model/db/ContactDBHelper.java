/*
 * Opens a single database named "contact" at version 1 through one lazily created shared helper.
 * When the database is first created, it makes the contact_history table of phone numbers with an
 * autoincrement _id. The table and column names are public so other code can query them.
 */
package space.cymeria.cab.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ContactDBHelper extends SQLiteHelper {

    public static final String TABLE_CONTACT_HISTORY = "contact_history";
    public static final String CH_PHONE_NUMBER = "phone_number";

    private static final String DB_NAME = "contact";
    private static final int DB_VERSION = 1;
    /**
     * Created on the first getDBHelper call and then reused.
     */
    private static ContactDBHelper mContactDBHelper = null;

    /**
     * Builds: CREATE TABLE contact_history(_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_number VARCHAR(30));
     */
    private static final String SQL_TABLE_CONTACT_HISTORY = "CREATE TABLE " + TABLE_CONTACT_HISTORY +
            "(" +
            "_id " + SQLiteHelper.TYPE_INTEGER +
            " " + SQLiteHelper.PK + " AUTOINCREMENT" + ", " +
            CH_PHONE_NUMBER + " VARCHAR" +
            "(30)" + ");";

    public static ContactDBHelper getDBHelper(Context context) {
        if (mContactDBHelper == null) {
            mContactDBHelper = new ContactDBHelper(context);
        }
        return mContactDBHelper;
    }

    /**
     * Passes its own version 1 rather than relying on the base class default.
     */
    private ContactDBHelper(Context context) {
        super(context, DB_NAME, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file does not exist yet, so changing
        // the statement has no effect on existing installs.
        db.execSQL(SQL_TABLE_CONTACT_HISTORY);
    }
}

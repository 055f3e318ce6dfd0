/*
 * Opens "user.db" at the base version 1 with two tables, user and driver_info, each keyed by an
 * INTEGER PRIMARY KEY id. The public constants are the column names that other code uses to read
 * and write rows. avatar appears in both tables.
 */
package space.cymeria.cab.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class UserDBHelper extends SQLiteHelper {

    public static final String USER_TABLE_NAME = "user";
    public static final String ID = "id";
    public static final String UID = "uid";
    public static final String AVATAR = "avatar";
    public static final String BIRTHDAY = "birthday";
    public static final String NICK_NAME = "nick_name";
    public static final String MOBILE = "mobile";
    public static final String EMAIL = "email";
    public static final String INTRO = "intro";

    public static final String DRIVER_INFO_TABLE_NAME = "driver_info";
    public static final String CAB_NUM = "cab_num";
    public static final String TYPE = "type";
    public static final String RATING = "rating";
    public static final String BLOCKED = "blocked";
    public static final String ORDER_COUNT = "order_count";
    public static final String RATING_COUNT = "rating_count";
    public static final String PHONE_NUM = "phone_num";
    public static final String NAME = "name";

    private static final String USER_DB_NAME = "user.db";

    /**
     * Created on the first getDBHelper call and reused afterwards.
     */
    private static UserDBHelper mUserDBHelper = null;

    public static UserDBHelper getDBHelper(Context context) {
        if (mUserDBHelper == null) {
            mUserDBHelper = new UserDBHelper(context);
        }
        return mUserDBHelper;
    }

    private UserDBHelper(Context context) {
        super(context, USER_DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The second item of a pair can be a whole definition, so id gets "INTEGER PRIMARY KEY".
        // In this table uid is TEXT and birthday is INTEGER.
        createTable(db, USER_TABLE_NAME,
                ID, TYPE_INTEGER + " " + PK, UID, TYPE_TEXT, AVATAR, TYPE_TEXT,
                BIRTHDAY, TYPE_INTEGER, NICK_NAME, TYPE_TEXT, MOBILE, TYPE_TEXT,
                EMAIL, TYPE_TEXT, INTRO, TYPE_TEXT);

        // In this table uid is INTEGER rather than TEXT as in user, and rating is REAL. type,
        // blocked and the two counts are stored as INTEGER.
        createTable(db, DRIVER_INFO_TABLE_NAME,
                ID,         TYPE_INTEGER + " " + PK,
                UID,        TYPE_INTEGER,
                CAB_NUM,    TYPE_TEXT,
                TYPE,       TYPE_INTEGER,
                RATING,     TYPE_REAL,
                BLOCKED,    TYPE_INTEGER,
                ORDER_COUNT,TYPE_INTEGER,
                RATING_COUNT,TYPE_INTEGER,
                PHONE_NUM,  TYPE_TEXT,
                AVATAR,     TYPE_TEXT,
                NAME,       TYPE_TEXT
        );
    }

}

/*
 * Shared base for the app's SQLite helpers. Subclasses pass a file name, and optionally a version,
 * and implement onCreate. The type and PRIMARY KEY constants plus createTable let them describe
 * tables as alternating column names and definitions instead of writing CREATE TABLE statements by
 * hand.
 */
package space.cymeria.cab.model.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base for the app's databases. The version is 1 unless a helper gives its own, and onUpgrade does
 * nothing, so changes in onCreate reach only newly created databases.
 */
public abstract class SQLiteHelper extends SQLiteOpenHelper {

    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_TEXT = "TEXT";
    public static final String TYPE_REAL = "REAL";
    public static final String TYPE_BLOB = "BLOB";
    public static final String TYPE_NUMERIC = "NUMERIC";

    public static final String PK = "PRIMARY KEY";

    private static final int DB_VERSION = 1;


    public SQLiteHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    public SQLiteHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // now we have no upgrade database plan
    }

    /**
     * Arguments in nameDefine alternate column name and definition. Example: ("md5", "TEXT",
     * "content", "TEXT") on table exc gives "CREATE TABLE exc(md5 TEXT,content TEXT);". A null or
     * odd-length array throws IllegalArgumentException.
     */
    protected void createTable(SQLiteDatabase sqLiteDatabase, String tabName
            , String... nameDefine) throws SQLException {
        if (nameDefine == null || nameDefine.length % 2 != 0) {
            throw new IllegalArgumentException("Name Format Error");
        }

        String names = "";
        int i;
        int length = nameDefine.length;

        // Appends every pair but the last with a trailing comma; the last pair is added without
        // one just below.
        for (i = 0; i < length - 2; i+=2) {
            names += nameDefine[i] + " " + nameDefine[i + 1] + ",";
        }

        // An empty array passes the even-length check but fails here with
        // ArrayIndexOutOfBoundsException, because index 0 does not exist.
        names += nameDefine[i] + " " + nameDefine[i + 1];

        String sql = "CREATE TABLE " +
                tabName +
                "(" +
                names +
                ");";

        // Uses the database handed in (as in onCreate) when there is one, and opens the helper's
        // writable database only when null is passed.
        if (sqLiteDatabase == null) {
            getWritableDatabase().execSQL(sql);
        } else {
            sqLiteDatabase.execSQL(sql);
        }
    }
}

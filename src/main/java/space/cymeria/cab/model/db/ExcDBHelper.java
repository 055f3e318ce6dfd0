/*
 * Opens a database named "exc_db" at the base version 1 with a single table, exc, holding md5 and
 * content TEXT columns. All callers share one instance through getHelper.
 */
package space.cymeria.cab.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ExcDBHelper extends SQLiteHelper {
    public static ExcDBHelper mExcDBHelper = null;

    public static final String MD5 = "md5";
    public static final String CONTENT = "content";

    public static final String TABLE_EXC = "exc";

    private static final String DB_NAME = "exc_db";

    private ExcDBHelper(Context context) {
        super(context, DB_NAME);
    }

    public static ExcDBHelper getHelper(Context context) {
        if (mExcDBHelper == null) {
            mExcDBHelper = new ExcDBHelper(context);
        }

        return mExcDBHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns are given as name and type pairs. No primary key is declared, so SQLite's
        // implicit rowid is the only key.
        createTable(db, TABLE_EXC,
                MD5, TYPE_TEXT,
                CONTENT, TYPE_TEXT
        );
    }
}

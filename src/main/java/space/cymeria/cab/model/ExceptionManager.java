/*
 * Records uncaught crashes in a local database and later sends them to the server. Once installed
 * as the default handler, uncaughtException flattens the throwable's message and stack frames into
 * text and stores it with its MD5 hash through ExcDBHelper. It then passes the crash on to the
 * handler that was installed before. upload reads the stored rows on a new thread and posts them
 * as one JSON array via AppAPI. It deletes them only after the server reports success.
 */
package space.cymeria.cab.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import space.cymeria.cab.api.AppAPI;
import space.cymeria.cab.model.db.ExcDBHelper;
import space.cymeria.cab.model.resp.BaseResp;
import space.cymeria.clib.third.MD5;

public class ExceptionManager extends BaseManager implements
        Thread.UncaughtExceptionHandler {
    private static ExceptionManager mExceptionManager = null;
    /**
     * Context from the first getManager call; contexts passed to later calls are ignored.
     */
    private Context mContext = null;
    /**
     * Handler that was the default before installation. When it is null, the crash is saved but
     * not passed on.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler = null;

    private ExceptionManager(Context context) {
        mContext = context;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ExceptionManager getManager(Context context) {
        if (mExceptionManager == null) {
            mExceptionManager = new ExceptionManager(context);
        }
        return mExceptionManager;
    }

    /**
     * Keeps the handler installed before, which still ends the process once the report is saved.
     * Installing again (a new service start) does not chain this handler to itself.
     */
    public void setUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous != this) {
            mDefaultHandler = previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, java.lang.Throwable ex) {
        // Only the top-level throwable's own frames are written; its causes are not included.
        StackTraceElement[] es = ex.getStackTrace();
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("MESSAGE:" + ex.getMessage() + "\n");
        for (StackTraceElement e : es) {
            stringBuffer.append("CLASSNAME:" + e.getClassName() + "\n"
                    + ",FILENAME:" + e.getFileName() + "\n" + ",METHODNAME:"
                    + e.getMethodName() + "\n" + ",LINENUMBER:"
                    + e.getLineNumber() + "\n");
        }
        String msg = stringBuffer.toString();
        // Identical trace texts hash to the same md5, which is stored next to the text.
        String md5 = MD5.encode(msg);
        save(mContext, md5, msg);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * The database helper is opened with mContext, not the context parameter.
     */
    private void save(Context context, String md5, String msg) {
        ContentValues values = new ContentValues();
        values.put(ExcDBHelper.MD5, md5);
        values.put(ExcDBHelper.CONTENT, msg);
        ExcDBHelper.getHelper(mContext).getWritableDatabase()
                .insert(ExcDBHelper.TABLE_EXC, null, values);
    }

    public void upload() {
        new Thread() {
            @Override
            public void run() {
                upload0();
            }
        }.start();
    }

    private void upload0() {
        JSONArray jsonArray = null;
        // Holds the rowid of the last row read, which bounds the delete after a successful upload.
        long lastRowId = 0;
        Cursor cursor = ExcDBHelper.getHelper(mContext).getReadableDatabase()
                .query(ExcDBHelper.TABLE_EXC, new String[] {"rowid", ExcDBHelper.MD5, ExcDBHelper.CONTENT}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            lastRowId = cursor.getLong(0);
            // The array is created only once a row exists, so an empty table sends no request at
            // all.
            if (jsonArray == null) {
                jsonArray = new JSONArray();
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("md5",
                        cursor.getString(cursor.getColumnIndex(ExcDBHelper.MD5)));
                jsonObject.put("content",
                        cursor.getString(cursor.getColumnIndex(ExcDBHelper.CONTENT)));
            } catch (JSONException e) {
                // A row that fails to serialize is skipped. Its rowid was already recorded, so it
                // is still deleted with the batch.
                continue;
            }
            jsonArray.put(jsonObject);
        }
        cursor.close();
        if (jsonArray != null) {
            BaseResp resp;
            try {
                resp = new Gson()
                        .fromJson(
                                AppAPI.reportException(jsonArray
                                        .toString()), BaseResp.class);
                checkRemoteException(resp);
            } catch (Exception e) {
                // Any failure, whether network, parsing or a result code other than 1, leaves
                // every row in place for the next upload.
                return;
            }
            // Rows are deleted only after the server accepts the batch, and only the rows read for
            // it; a report saved meanwhile stays for the next upload.
            ExcDBHelper.getHelper(mContext).getWritableDatabase()
                    .delete(ExcDBHelper.TABLE_EXC, "rowid <= ?", new String[] {String.valueOf(lastRowId)});
        }
    }
}

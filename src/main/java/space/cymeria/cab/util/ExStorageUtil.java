/*
 * Finds a per-app folder on external storage. The storage root is used only while it is mounted,
 * the folder name comes from the package name, and the folder is created the first time it is
 * asked for.
 */
package space.cymeria.cab.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExStorageUtil {

    public static File getExStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        } else {
            return null;
        }
    }

    public static String getAppFolderName(Context context) {
        String name = context.getApplicationInfo().packageName;
        if (name == null) {
            name = String.valueOf(System.currentTimeMillis());
        } else {
            // split takes a regex, so the dot is escaped; "a.b.c" yields "c", and a name without
            // dots is kept whole.
            String[] nameSplited = name.split("\\.");
            name = nameSplited[nameSplited.length - 1];
        }
        return name;
    }

    public static File getExStorageFolder(Context context) {
        File exs = getExStorage();
        File exsf;
        if (exs == null) {
            exsf = null;
        } else {
            exsf = new File(exs, getAppFolderName(context));
            if (!exsf.exists()) {
                exsf.mkdir();
            }
        }
        return exsf;
    }

}

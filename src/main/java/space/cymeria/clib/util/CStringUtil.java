package space.cymeria.clib.util;

import java.util.List;

public class CStringUtil {
    /**
     * Joins the items' texts with the separator, e.g. [1, 2] and "," give "1,2".
     */
    public static String join(List<?> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}

package space.cymeria.clib.common;

/**
 * Application-wide lookups through the context that CApplication keeps.
 */
public class CAppEnv {
    public static String getString(int resId) {
        return CApplication.getAppContext().getString(resId);
    }
}

package space.cymeria.cab.conf;

/**
 * These are static final literals, so their uses are inlined into callers at compile time.
 */
public class Conf {
    /**
     * Mob app key
     */
    public static final String MOB_APP_KEY = "YOUR_MOB_APP_KEY";

    /**
     * Mob app secret
     */
    public static final String MOB_APP_SECRET = "YOUR_MOB_APP_SECRET";
}

package space.cymeria.cab.model.entity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A point in time shown as "yyyy-MM-dd HH:mm" in the device's time zone.
 */
public class DateTime extends BaseEntity {
    private long timeInLong;

    public void setTimeInLong(long timeInLong) {
        this.timeInLong = timeInLong;
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(timeInLong));
    }
}

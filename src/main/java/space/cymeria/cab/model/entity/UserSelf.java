/*
 * Keeps the signed-in user's session locally. The token and user id go to private
 * SharedPreferences named after this class, while the User and optional DriverInfo go to SQLite
 * through their own save and sync. sync rebuilds the object from both stores. delete clears the
 * preferences and fields but leaves the database rows in place.
 */
package space.cymeria.cab.model.entity;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.NoDriverPerException;

/**
 * 在本地保留一份
 */
public class UserSelf implements Savable {

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("user")
    private User user;

    @Expose
    @SerializedName("driver_info")
    private DriverInfo driverInfo;

    @Override
    public void save(Context context) throws AppException {

        // Nothing is stored while user is null, not even the token.
        if (user != null) {
            user.save(context);
            SharedPreferences preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Each put is committed on its own, so the token is written before the id.
            editor.putString("token", token).commit();
            editor.putLong("id", user.getId()).commit();
            if (driverInfo != null) {
                driverInfo.save(context);
            }
        }
    }

    @Override
    public void sync(Context context) throws AppException {
        if (user == null) {
            user = new User();
        }

        token = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE).getString("token", null);
        // An id of 0 comes back when none was saved. user.sync then finds no row unless one has id
        // 0.
        user.setId(context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE).getLong("id", 0l));

        user.sync(context);
        // A driver already held is kept as is and not refreshed.
        if (driverInfo == null) {
            driverInfo = new DriverInfo();
            driverInfo.setUid(user.getId());
            driverInfo.sync(context);

            // DriverInfo.sync leaves id at 0 when no row matches the uid, so a value below 1 means
            // no driver is stored and the field is cleared.
            if (driverInfo.getId() < 1) {
                driverInfo = null;
            }
        }
    }

    @Override
    public void delete(Context context) throws AppException {

        SharedPreferences preferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", null).commit();
        editor.putLong("id", 0l).commit();

        token = null;
        user = null;
        driverInfo = null;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public DriverInfo getDriverInfo() throws AppException {
        if (driverInfo == null) {
            // Throws rather than returning null when no driver is held.
            throw new NoDriverPerException();
        }
        return driverInfo;
    }

    public void setDriverInfo(DriverInfo driverInfo) {
        this.driverInfo = driverInfo;
    }
}

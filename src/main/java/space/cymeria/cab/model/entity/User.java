/*
 * Holds a user profile received through Gson and mirrors it into a local SQLite table via
 * UserDBHelper, implementing Savable. save writes the row, sync refills the fields from the row
 * with the same id, and delete removes that row. Every query and delete is keyed by id, so id must
 * be set before sync or delete.
 */
package space.cymeria.cab.model.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.model.db.UserDBHelper;

public class User extends BaseEntity implements Savable {

    /**
     * Key for every table operation here. sync reads by it and never changes it.
     */
    @Expose
    @SerializedName("id")
    private long id;

    /**
     * <pre>
     * description:<p/>
     * Image name
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("avatar")
    private String avatar;

    /**
     * <pre>
     * description:<p/>
     * Timestamp
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("birthday")
    private long birthday;

    /**
     * Sent as nick_name in JSON and stored under UserDBHelper.NICK_NAME.
     */
    @Expose
    @SerializedName("nick_name")
    private String nickName;

    @Expose
    @SerializedName("mobile")
    private String mobile;

    @Expose
    @SerializedName("email")
    private String email;

    /**
     * <pre>
     * description:<p/>
     * Intro
     * <p/>
     * <p/>
     * <pre/>
     */
    @Expose
    @SerializedName("intro")
    private String introduce;

    /**
     * When non-null, save and delete use this handle rather than the helper's writable database.
     * sync always opens a readable one.
     */
    private SQLiteDatabase mWritableDatabase = null;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The birthday travels as a long timestamp and is stored and read back as a long.
     */
    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Serialized as intro and stored under UserDBHelper.INTRO.
     */
    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    @Override
    public void save(Context context) throws AppException {

        // id is included, so the stored row carries the same key that sync and delete query by.
        ContentValues values = new ContentValues();
        values.put(UserDBHelper.ID, getId());
        values.put(UserDBHelper.AVATAR, getAvatar());
        values.put(UserDBHelper.BIRTHDAY, getBirthday());
        values.put(UserDBHelper.NICK_NAME, getNickName());
        values.put(UserDBHelper.MOBILE, getMobile());
        values.put(UserDBHelper.EMAIL, getEmail());
        values.put(UserDBHelper.INTRO, getIntroduce());

        SQLiteDatabase db = null;
        if (mWritableDatabase != null) {
            db = mWritableDatabase;
        }else {
            db = UserDBHelper.getDBHelper(context).getWritableDatabase();
        }
        // replace inserts the row, or replaces an existing one that clashes on a unique key.
        // Repeated saves of one user therefore overwrite rather than add rows when id is such a
        // key.
        db.replace(UserDBHelper.USER_TABLE_NAME, null, values);
    }

    @Override
    public void sync(Context context) throws AppException {

        SQLiteDatabase db = UserDBHelper.getDBHelper(context).getReadableDatabase();
        // Only the first matching row is read. When none matches, every field keeps its current
        // value, so a fresh User with only an id stays otherwise empty.
        Cursor c = db.query(UserDBHelper.USER_TABLE_NAME, null, "id=?", new String[]{String.valueOf(getId())}, null, null, null);

        if (c.moveToNext()) {
            setAvatar(c.getString(c.getColumnIndex(UserDBHelper.AVATAR)));
            setBirthday(c.getLong(c.getColumnIndex(UserDBHelper.BIRTHDAY)));
            setNickName(c.getString(c.getColumnIndex(UserDBHelper.NICK_NAME)));
            setMobile(c.getString(c.getColumnIndex(UserDBHelper.MOBILE)));
            setEmail(c.getString(c.getColumnIndex(UserDBHelper.EMAIL)));
            setIntroduce(c.getString(c.getColumnIndex(UserDBHelper.INTRO)));
        }

        c.close();
    }

    @Override
    public void delete(Context context) throws AppException {

        SQLiteDatabase db = null;
        if (mWritableDatabase != null) {
            db = mWritableDatabase;
        }else {
            db = UserDBHelper.getDBHelper(context).getWritableDatabase();
        }
        // Removes the row with this id and leaves the object's fields untouched.
        db.delete(UserDBHelper.USER_TABLE_NAME, "id=?", new String[]{String.valueOf(getId())});
    }
}

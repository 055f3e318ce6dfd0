/*
 * Holds a driver's profile as received through Gson and mirrors it into a local SQLite table via
 * UserDBHelper. Through Savable, save writes a row, sync reads one back by uid, and delete removes
 * one by id, so uid must be set before sync and id before delete. UserSelf calls save and sync on
 * it next to its User. The type label and score text are built lazily from app resources and then
 * cached on the instance.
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
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CAppEnv;

public class DriverInfo extends BaseEntity implements Savable {

    /**
     * Row key in the local table. delete matches on it, and sync copies it from the matching row,
     * leaving it unchanged when no row matches.
     */
    @Expose
    @SerializedName("id")
    private long id;

    /**
     * User id the driver belongs to. sync looks the row up by this value and never overwrites it.
     */
    @Expose
    @SerializedName("uid")
    private long uid;

    /**
     * 车牌号
     */
    @Expose
    @SerializedName("cab_num")
    private String cabNum;

    /**
     * 类型，人力车/出租车
     */
    @Expose
    @SerializedName("type")
    private int type;

    /**
     * 评分
     */
    @Expose
    @SerializedName("rating")
    private float rating;

    /**
     * 是否被禁用
     */
    @Expose
    @SerializedName("blocked")
    private int blocked;

    /**
     * 完成的订单数量
     */
    @Expose
    @SerializedName("order_count")
    private int orderFinishedCount;

    /**
     * 用于评分的订单数量
     */
    @Expose
    @SerializedName("rating_count")
    private int ratingCount;

    /**
     * 手机号
     */
    @Expose
    @SerializedName("phone_num")
    private String phoneNum;

    /**
     * 头像
     */
    @Expose
    @SerializedName("avatar")
    private String avatar;

    /**
     * 姓名
     */
    @Expose
    @SerializedName("name")
    private String name;

    private String typeInString;
    private String scoreInString;

    /**
     * When non-null, save and delete write through this handle instead of asking UserDBHelper for
     * a writable database. sync always opens a readable one.
     */
    private SQLiteDatabase mWritableDatabase = null;

    @Override
    public void save(Context context) throws AppException {

        ContentValues values = new ContentValues();
        values.put(UserDBHelper.ID, id);
        values.put(UserDBHelper.UID, uid);
        values.put(UserDBHelper.CAB_NUM, cabNum);
        values.put(UserDBHelper.TYPE, type);
        values.put(UserDBHelper.RATING, rating);
        values.put(UserDBHelper.BLOCKED, blocked);
        values.put(UserDBHelper.ORDER_COUNT, orderFinishedCount);
        values.put(UserDBHelper.RATING_COUNT, ratingCount);
        values.put(UserDBHelper.PHONE_NUM, phoneNum);
        values.put(UserDBHelper.AVATAR, avatar);
        values.put(UserDBHelper.NAME, name);

        SQLiteDatabase db = null;
        if (mWritableDatabase != null) {
            db = mWritableDatabase;
        }else {
            db = UserDBHelper.getDBHelper(context).getWritableDatabase();
        }
        // SQLite replace inserts the row, or first removes an existing row that clashes on a
        // unique or primary key, so saving the same driver again overwrites rather than adds when
        // the table declares such a key.
        db.replace(UserDBHelper.DRIVER_INFO_TABLE_NAME, null, values);
    }

    @Override
    public void sync(Context context) throws AppException {

        SQLiteDatabase db = UserDBHelper.getDBHelper(context).getReadableDatabase();
        // Selects every column of rows with this uid, but only the first row is copied.
        Cursor c = db.query(UserDBHelper.DRIVER_INFO_TABLE_NAME, null, "uid=?", new String[]{String.valueOf(getUid())}, null, null, null);

        // With no match, every field keeps its current value, so a fresh instance keeps id 0;
        // UserSelf relies on that to detect a missing driver.
        if (c.moveToNext()) {
            setId(c.getLong(c.getColumnIndex(UserDBHelper.ID)));
            setCabNum(c.getString(c.getColumnIndex(UserDBHelper.CAB_NUM)));
            setType(c.getInt(c.getColumnIndex(UserDBHelper.TYPE)));
            setRating(c.getFloat(c.getColumnIndex(UserDBHelper.RATING)));
            setBlocked(c.getInt(c.getColumnIndex(UserDBHelper.BLOCKED)));
            setOrderFinishedCount(c.getInt(c.getColumnIndex(UserDBHelper.ORDER_COUNT)));
            setRatingCount(c.getInt(c.getColumnIndex(UserDBHelper.RATING_COUNT)));
            setPhoneNum(c.getString(c.getColumnIndex(UserDBHelper.PHONE_NUM)));
            setAvatar(c.getString(c.getColumnIndex(UserDBHelper.AVATAR)));
            setName(c.getString(c.getColumnIndex(UserDBHelper.NAME)));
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
        // Deletes by id, not by uid, so id must already be set, for example by a prior sync.
        db.delete(UserDBHelper.DRIVER_INFO_TABLE_NAME, "id=?", new String[]{String.valueOf(getId())});
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getCabNum() {
        return cabNum;
    }

    public void setCabNum(String cabNum) {
        this.cabNum = cabNum;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getBlocked() {
        return blocked;
    }

    public void setBlocked(int blocked) {
        this.blocked = blocked;
    }

    public int getOrderFinishedCount() {
        return orderFinishedCount;
    }

    public void setOrderFinishedCount(int orderFinishedCount) {
        this.orderFinishedCount = orderFinishedCount;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public void setRatingCount(int ratingCount) {
        this.ratingCount = ratingCount;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScoreInString() {
        // Built once, so a later setRating does not refresh it. Every occurrence of the text score
        // in the resource string is replaced by String.valueOf(rating); a rating of 4.5f puts 4.5
        // in its place.
        if (scoreInString == null) {
            scoreInString = CAppEnv.getString(R.string.score_).replace("score", String.valueOf(rating));
        }
        return scoreInString;
    }

    public String getTypeInString() {
        if (typeInString == null) {

            // Type 1 selects the texi label, and any other value, 0 included, selects the pedicab
            // label. The result is cached, so a later setType is not reflected.
            if (type == 1) {
                typeInString = CAppEnv.getString(R.string.texi);
            } else {
                typeInString = CAppEnv.getString(R.string.pedicab);
            }
        }
        return typeInString;
    }
}

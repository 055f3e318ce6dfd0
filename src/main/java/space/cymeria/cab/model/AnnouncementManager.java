/*
 * Fetches announcement-style texts from the server and hands them to a UICallback. Each public
 * method starts a RespCheckingTask: onResponse parses the AnnounceAPI JSON into an AnnounceResp
 * with Gson, onResult pulls the announcement text out, and onFinished passes that text to the
 * callback. The announcement endpoint is asked for audience 2 when AppConf.isDriver is set and 1
 * otherwise. forNewAnnouncement also keeps the highest announcement id seen in SharedPreferences,
 * so a given announcement is returned only the first time it is fetched.
 */
package space.cymeria.cab.model;

import android.content.Context;

import com.google.gson.Gson;

import space.cymeria.cab.AppConf;
import space.cymeria.cab.api.AnnounceAPI;
import space.cymeria.cab.model.resp.AnnounceResp;
import space.cymeria.cab.util.RespCheckingTask;
import space.cymeria.clib.common.UICallback;

public class AnnouncementManager extends BaseManager {
    /**
     * Created on the first getManager call and reused by every later call.
     */
    private static AnnouncementManager mAnnouncementManager = null;

    private AnnouncementManager() {
    }

    public static AnnouncementManager getManager() {
        if (mAnnouncementManager == null) {
            mAnnouncementManager = new AnnouncementManager();
        }
        return mAnnouncementManager;
    }

    /**
     * 系统公告.
     *
     * @param callback
     */
    public void forAnnouncement(UICallback<String> callback) {
        new RespCheckingTask<AnnounceResp, String>(callback) {
            @Override
            public AnnounceResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(AnnounceAPI
                        .ann(AppConf.isDriver ? 2 : 1), AnnounceResp.class);
            }

            @Override
            public String onResult(AnnounceResp resp) throws Exception {
                // A response without an announcement object yields null text rather than an error.
                return resp.getAnnounce() != null ? resp.getAnnounce()
                        .getText() : null;
            }

            @Override
            protected void onFinished(String s) {
                callback.onFinished(s);
            }
        }.execute();
    }

    /**
     * 新的系统公告.
     *
     * @param ctx
     * @param callback
     */
    public void forNewAnnouncement(final Context ctx, UICallback<String> callback) {
        new RespCheckingTask<AnnounceResp, String>(callback) {
            @Override
            public AnnounceResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(AnnounceAPI
                        .ann(AppConf.isDriver ? 2 : 1), AnnounceResp.class);
            }

            @Override
            public String onResult(AnnounceResp resp) throws Exception {
                if (resp.getAnnounce() == null) {
                    return null;
                }
                // The stored id defaults to 0, so on a first run any announcement with a positive
                // id counts as new. For example, with 5 stored, a server id of 7 stores 7 and
                // returns the text, while a server id of 5 returns null.
                long id = ctx.getSharedPreferences("ann_id", Context.MODE_PRIVATE)
                        .getLong("ann_id", 0);
                if (resp.getAnnounce().getId() > id) {
                    // The new id is committed synchronously before the text is returned. A later
                    // call that sees the same announcement therefore gets null, whatever happens
                    // to this result.
                    ctx.getSharedPreferences("ann_id", Context.MODE_PRIVATE).edit()
                            .putLong("ann_id", resp.getAnnounce().getId())
                            .commit();
                    return resp.getAnnounce().getText();
                } else {
                    return null;
                }
            }

            @Override
            protected void onFinished(String s) {
                callback.onFinished(s);
            }
        }.execute();
    }

    /**
     * 关于.
     *
     * @param callback
     */
    public void forAbout(UICallback<String> callback) {
        // Same flow as forAnnouncement, but against the about endpoint, which takes no driver or
        // passenger audience value.
        new RespCheckingTask<AnnounceResp, String>(callback) {
            @Override
            public AnnounceResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(AnnounceAPI
                        .about(), AnnounceResp.class);
            }

            @Override
            public String onResult(AnnounceResp resp) throws Exception {
                return resp.getAnnounce() != null ? resp.getAnnounce()
                        .getText() : null;
            }

            @Override
            protected void onFinished(String s) {
                callback.onFinished(s);
            }
        }.execute();
    }

    /**
     * 用户协议.
     *
     * @param callback
     */
    public void forUserProtocol(UICallback<String> callback) {
        // Same flow again for the user agreement text, again without an audience value.
        new RespCheckingTask<AnnounceResp, String>(callback) {
            @Override
            public AnnounceResp onResponse(Object... cookies) throws Exception {
                return new Gson().fromJson(AnnounceAPI
                        .userProtocol(), AnnounceResp.class);
            }

            @Override
            public String onResult(AnnounceResp resp) throws Exception {
                return resp.getAnnounce() != null ? resp.getAnnounce()
                        .getText() : null;
            }

            @Override
            protected void onFinished(String s) {
                callback.onFinished(s);
            }
        }.execute();
    }
}

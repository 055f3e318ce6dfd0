/*
 * Keeps the signed-in driver and looks up other users' profiles for the cab app, using one shared
 * instance from getUserManager. Login, code login, registration, password reset, logout and coin
 * balance each run in a background Task: run the inherited format checks, call UserAPI, parse the
 * JSON with Gson, pass the response to checkRemoteException, then save the user and store it in
 * the static mUserSelf. Profile lookups try three places in turn: the in-memory LRU cache, the
 * user's locally saved copy (loaded with sync), and the server. The batch lookup chains a
 * local-store task and a server task through callbacks and merges both into one map.
 */
package space.cymeria.cab.model;

import android.content.Context;
import android.support.v4.util.LruCache;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import space.cymeria.cab.api.UserAPI;
import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.exception.DataFormatException;
import space.cymeria.cab.exception.NoDriverPerException;
import space.cymeria.cab.model.entity.User;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cab.model.resp.BaseResp;
import space.cymeria.cab.model.resp.CoinResp;
import space.cymeria.cab.model.resp.LoginResp;
import space.cymeria.cab.model.resp.ProfileResp;
import space.cymeria.cab.model.resp.ProfilesResp;
import space.cymeria.cab.util.RespCheckingTask;
import space.cymeria.clib.common.Task;
import space.cymeria.clib.common.UICallback;
import space.cymeria.clib.util.CLogger;

/**
 * Constructed only through getUserManager, so all callers share the same cache and signed-in user.
 */
public class UserManager extends BaseManager {
    /**
     * Created on the first call to getUserManager and kept for the life of the process.
     */
    private static UserManager mUserManager = null;
    /**
     * The signed-in user. getUserSelf fills it from local storage, and login, vlogin and register
     * replace it with the server's user. Being static, it is empty again after a process restart,
     * and getUserSelf then reloads it.
     */
    private static UserSelf mUserSelf = null;
    /**
     * Holds up to 50 users keyed by id, with the least recently used one evicted first. Only the
     * single-uid profile method adds entries; the batch lookup reads it but never puts into it.
     */
    private LruCache<Long, User> lruCacheIdUser = new LruCache<Long, User>(50);

    private UserManager() {

    }

    /**
     * Lazily creates the shared instance on first use.
     */
    public static UserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager();
        }

        return mUserManager;
    }

    /**
     * On the first call, loads the saved user with sync and keeps it only if both a token and a
     * user are present. Later calls return the kept object without checking storage again.
     */
    public UserSelf getUserSelf(Context context) throws AppException {
        if (mUserSelf == null){
            UserSelf userSelf = new UserSelf();
            userSelf.sync(context);
            String token = userSelf.getToken();
            // A null or empty token ("" has length 0) means nobody is signed in, so the caller
            // gets AuthExpiredException instead of a half-filled user.
            if (token == null || token.length() < 1) {
                throw new AuthExpiredException();
            }

            User user = userSelf.getUser();
            if (user == null) {
                throw new AuthExpiredException();
            }

            mUserSelf = userSelf;
        }

        return mUserSelf;
    }

    /**
     * Signs in with account and password on a background task. Only a user with driver info whose
     * blocked flag is 0 is accepted, saved and made the current user.
     */
    public void login(final Context context, String account, String password, final UICallback<UserSelf> callback) {
        Task<UserSelf> loginTask = new Task<UserSelf>(callback) {

            @Override
            protected UserSelf onBackground(Object... params) throws Exception {
                // Read by position, matching the order passed to execute at the bottom of this
                // method.
                String account = (String) params[0];
                String password = (String) params[1];

                // Input is checked before any network call. The return values are not used, so
                // these calls can change the flow only by throwing.
                UserManager.this.formatAccount(context, account);
                UserManager.this.formatPassword(context, password);

                LoginResp resp = null;
                String result = UserAPI.login(account, password);
                try {
                    // On malformed JSON the error message is shown in a Toast through
                    // CLogger.codeSnippet, and resp is still null when it reaches
                    // checkRemoteException.
                    resp = new Gson().fromJson(result, LoginResp.class);
                } catch (JsonSyntaxException e) {
                    CLogger.codeSnippet(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                // Runs before the user is read, so a response judged to be an error by
                // checkRemoteException never reaches the save below.
                checkRemoteException(resp);
                UserSelf user = resp.getUser();
                if (user == null) {
                    // A response without a user is recorded on the task as DataFormatException,
                    // and null is returned.
                    setException(new DataFormatException());
                } else {
                    // Fixed to true, so the driver check below runs on every password login.
                    boolean isDriverMode = true;
                    if (isDriverMode) {
                        // For example, driver info with blocked 1, or no driver info at all, gives
                        // NoDriverPerException and a null result. Nothing is saved, and mUserSelf
                        // keeps its previous value.
                        if (user.getDriverInfo() == null || user.getDriverInfo().getBlocked() != 0) {
                            // user is blocked or user has no driver permission
                            setException(new NoDriverPerException());

                            user = null;
                        } else {
                            // Saved before being kept in memory, so getUserSelf can still find
                            // this user through sync after a restart.
                            user.save(context);
                            mUserSelf = user;
                        }
                    }
                }
                return user;
            }

            @Override
            protected void onFinished(UserSelf user) {
                callback.onFinished(user);
            }
        };
        // The argument order must match the params indexes read in onBackground.
        loginTask.execute(account, password);
    }

    /**
     * Same flow as login, but sends mobile and vcode through UserAPI.vlogin and skips the driver
     * check.
     */
    public void vlogin(final Context context,
                             String mobile, String vcode, final UICallback<UserSelf> callback) {
        Task<UserSelf> task = new Task<UserSelf>(callback) {

            @Override
            protected UserSelf onBackground(Object... params) throws Exception {
                String mobile = (String) params[0];
                String vcode = (String) params[1];

                formatMobile(context, mobile);
                formatVerifyCode(context, vcode);
                // Unlike login, there is no JsonSyntaxException catch here, so a malformed body is
                // thrown out of onBackground.
                String result = UserAPI.vlogin(mobile, vcode);
                LoginResp resp = new Gson().fromJson(result, LoginResp.class);
                checkRemoteException(resp);
                UserSelf user = resp.getUser();
                if (user == null) {
                    setException(new DataFormatException());
                } else {
                    user.save(context);
                    mUserSelf = user;
                }

                return user;
            }

            @Override
            protected void onFinished(UserSelf userSelf) {
                callback.onFinished(userSelf);
            }
        };

        task.execute(mobile, vcode);
    }

    /**
     * Creates an account from mobile, verification code and password, then saves the returned user
     * and makes it the current user, just as vlogin does.
     */
    public void register(final Context context,
                         String mobile, String vcode, String password,
                         final UICallback<UserSelf> callback) {
        Task<UserSelf> task = new Task<UserSelf>(callback) {
            @Override
            protected UserSelf onBackground(Object... params) throws Exception {
                String mobile = (String) params[0];
                String vcode = (String) params[1];
                String password = (String) params[2];

                formatMobile(context, mobile);
                formatVerifyCode(context, vcode);
                formatPassword(context, password);
                String result = UserAPI.register(mobile, vcode, password);
                LoginResp resp = new Gson().fromJson(result, LoginResp.class);
                checkRemoteException(resp);

                UserSelf user = resp.getUser();
                if (user == null) {
                    setException(new DataFormatException());
                } else {
                    user.save(context);
                    mUserSelf = user;
                }

                return user;
            }

            @Override
            protected void onFinished(UserSelf userSelf) {
                callback.onFinished(userSelf);
            }
        };

        // Three values in the order onBackground reads them: mobile, vcode, password.
        task.execute(mobile, vcode, password);
    }

    /**
     * Resets the password and reports true once checkRemoteException has passed. The response body
     * is not otherwise read.
     */
    public void resetPW(final Context context,
                        String mobile, String vcode, String password,
                        final UICallback<Boolean> callback) {
        Task<Boolean> task = new Task<Boolean>(callback) {
            @Override
            protected Boolean onBackground(Object... params) throws Exception {
                String mobile = (String) params[0];
                String vcode = (String) params[1];
                String password = (String) params[2];

                formatMobile(context, mobile);
                formatVerifyCode(context, vcode);
                formatPassword(context, password);
                String result = UserAPI.resetPW(mobile, vcode, password);
                BaseResp resp = new Gson().fromJson(result, BaseResp.class);
                checkRemoteException(resp);
                return true;
            }

            @Override
            protected void onFinished(Boolean aBoolean) {
                callback.onFinished(aBoolean);
            }
        };

        task.execute(mobile, vcode, password);
    }

    /**
     * Tells the server to end the given token's session. Only the server call is made here;
     * mUserSelf and the locally saved user are left as they are.
     */
    public void logout(final Context context, String token, final UICallback<Boolean> callback) {
        Task<Boolean> task = new Task<Boolean>(callback) {
            @Override
            protected Boolean onBackground(Object... params) throws Exception {
                String token = (String) params[0];

                formatToken(context, token);
                String result = UserAPI.logout(token);
                BaseResp resp = new Gson().fromJson(result, BaseResp.class);
                checkRemoteException(resp);

                return true;
            }

            @Override
            protected void onFinished(Boolean aBoolean) {
                callback.onFinished(aBoolean);
            }
        };

        task.execute(token);
    }

    /**
     * Blocking lookup of one user. It tries the LRU cache, then the saved copy (a non-null
     * nickname counts as found, even ""), then UserAPI.profile. Users found locally or on the
     * server are put into the cache, and server results are also saved to local storage.
     */
    public User profile(Context context, long uid)
            throws java.util.zip.DataFormatException,URISyntaxException,ClientProtocolException,
            IOException, AppException {

        User user = lruCacheIdUser.get(uid);
        if (user != null) {
            return user;
        } else {
            User userNew = new User();
            userNew.setId(uid);
            userNew.sync(context);

            // The test here is only non-null. The batch path also needs a non-empty nickname, so a
            // saved user with nickname "" is found here but fetched from the server by the batch
            // lookup.
            if(userNew.getNickName() != null) {
                lruCacheIdUser.put(uid, userNew);
                return userNew;
            } else {
                String jsonResult = UserAPI.profile(uid);
                ProfileResp resp = new Gson().fromJson(jsonResult, ProfileResp.class);
                checkRemoteException(resp);

                User userNet = resp.getUser();
                userNet.save(context);
                lruCacheIdUser.put(uid, userNet);

                return userNet;
            }
        }
    }

    /**
     * Runs the blocking lookup above on a background Task and passes the user to the callback.
     */
    public void profile(final Context context, final long uid, final UICallback<User> callback) {
        Task<User> task = new Task<User>(callback) {
            @Override
            protected User onBackground(Object... objects) throws Exception {
                return profile(context, uid);
            }

            @Override
            protected void onFinished(User user) {
                callback.onFinished(user);
            }
        };
        task.execute();
    }

    /**
     * Resolves many uids in three stages. Example: for uids [1, 2, 3] with 1 cached, 2 saved
     * locally and 3 only on the server, mapResult gets 1 right away, 2 after profileNative and 3
     * after profileServer. The callback fires once, after all stages. Uids the server does not
     * return are simply missing from the map.
     */
    public void profile(final Context context,
                        ArrayList<Long> uids, final UICallback<HashMap<Long, User>> callback) {
        // Shared by the nested callbacks, which add to it in turn before handing it to the caller.
        final HashMap<Long, User> mapResult = new HashMap<Long, User>();
        final ArrayList<Object> uidsNotExist = new ArrayList<Object>();
        for (Long uid : uids) {
            User user = lruCacheIdUser.get(uid);
            if (user != null) {
                mapResult.put(uid, user);
            } else {
                uidsNotExist.add(uid);
            }
        }

        // Runs even when every uid was cached; profileNative then gets an empty list and returns
        // an empty map.
        profileNative(context, uidsNotExist, new UICallback<ProfileEntity>() {
            @Override
            public void onFinished(ProfileEntity entity) {
                mapResult.putAll(entity.userMap);
                // The server is asked only when local storage could not resolve some uids;
                // otherwise the result is delivered straight away.
                if (entity.uidsNotExist.size() > 0) {
                    profileServer(context, entity.uidsNotExist, new UICallback<ProfileEntity>() {
                        @Override
                        public void onFinished(ProfileEntity entity) {
                            mapResult.putAll(entity.userMap);

                            callback.onFinished(mapResult);
                        }

                        @Override
                        public void onException(Exception e) {
                            callback.onException(e);
                        }
                    });
                } else {
                    callback.onFinished(mapResult);
                }
            }

            @Override
            public void onException(Exception e) {
                callback.onException(e);
            }
        });
    }

    /**
     * Fetches several users in one UserAPI.profiles call. onResponse fetches and parses, and
     * onResult saves each returned user locally and maps it by id. The entity it returns leaves
     * uidsNotExist null.
     */
    private void profileServer(final Context context,
                               final ArrayList<Object> uids, final UICallback<ProfileEntity> callback) {
        RespCheckingTask<ProfilesResp, ProfileEntity> task =
                new RespCheckingTask<ProfilesResp, ProfileEntity>(callback) {

                    @Override
                    public ProfilesResp onResponse(Object... params) throws Exception {
                        // The list passed to execute at the end of profileServer.
                        ArrayList<Object> uids = (ArrayList<Object>) params[0];
                        return new Gson().fromJson(UserAPI.profiles(uids), ProfilesResp.class);
                    }

                    @Override
                    public ProfileEntity onResult(ProfilesResp resp) throws Exception {
                        ProfileEntity pEntity = new ProfileEntity();
                        pEntity.userMap = new HashMap<Long, User>();
                        ArrayList<User> users = resp.getUsers();
                        // A null or empty users list gives an empty map rather than an error.
                        if (users != null && users.size() > 0) {
                            for (User user : users) {
                                // Saving here lets later batch lookups find these users through
                                // profileNative without another server call.
                                user.save(context);
                                pEntity.userMap.put(user.getId(), user);
                            }
                        }
                        return pEntity;
                    }

                    @Override
                    protected void onFinished(ProfileEntity entity) {
                        callback.onFinished(entity);
                    }
                };

        task.execute(uids);
    }

    /**
     * Loads each uid's saved copy on a background task. A user with a non-empty nickname counts as
     * found; every other non-null uid is returned in uidsNotExist. A null list, or null entries in
     * it, are skipped.
     */
    private void profileNative(final Context context,
                        ArrayList<Object> uids, final UICallback<ProfileEntity> callback) {
        Task<ProfileEntity> task = new Task<ProfileEntity>(callback) {
            @Override
            protected ProfileEntity onBackground(Object... params) throws Exception {
                ArrayList<Object> uids = (ArrayList<Object>) params[0];

                ProfileEntity pEntity = new ProfileEntity();
                pEntity.userMap = new HashMap<Long, User>();
                pEntity.uidsNotExist = new ArrayList<Object>();

                if (uids != null) {
                    for (Object uid : uids) {
                        if (uid != null) {
                            User user = new User();
                            // The entries are typed Object, but each one must be a Long or this
                            // cast throws.
                            user.setId((Long) uid);
                            user.sync(context);

                            if (user.getNickName() != null && user.getNickName().length() > 0) {
                                pEntity.userMap.put(user.getId(), user);
                            } else {
                                pEntity.uidsNotExist.add(uid);
                            }
                        }
                    }
                }

                return pEntity;
            }

            @Override
            protected void onFinished(ProfileEntity entity) {
                callback.onFinished(entity);
            }
        };

        task.execute(uids);
    }

    /**
     * Fetches the coin balance for the context's user and gives it to the callback as an Integer.
     */
    public void coin(final Context context, final UICallback<Integer> callback) {
        RespCheckingTask<CoinResp, Integer> task = new RespCheckingTask<CoinResp, Integer>(callback) {
            @Override
            public CoinResp onResponse(Object... params) throws Exception {
                String result = UserAPI.coin(context);
                return new Gson().fromJson(result, CoinResp.class);
            }

            @Override
            public Integer onResult(CoinResp resp) throws Exception {
                return (int) resp.getCoin();
            }

            @Override
            protected void onFinished(Integer integer) {
                callback.onFinished(integer);
            }
        };

        task.execute();
    }

    /**
     * Carries one stage's results in the batch lookup: the users it found, keyed by id, and the
     * uids it still could not resolve.
     */
    private class ProfileEntity {
        private HashMap<Long, User> userMap;
        private ArrayList<Object> uidsNotExist;
    }
}

/*
 * Adds the current user's token to every request before handing it to the inherited get and post
 * helpers. The two buildTokenParam overloads cover the two request shapes: a Bundle of named
 * parameters, or a flat key-value array that gets TOKEN and the token appended as a final pair.
 * Both read the token from UserManager's current user and store an empty token as null. Both turn
 * any AppException from that lookup into AuthExpiredException, so callers see only that failure
 * besides IOException.
 */
package space.cymeria.cab.api.spe;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

import space.cymeria.cab.api.API;
import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.AuthExpiredException;
import space.cymeria.cab.model.UserManager;
import space.cymeria.clib.util.CLogger;

public class AuthAPI extends API {
    /**
     * Reuses the caller's Bundle when one is given, so the token is written into that same object
     * and replaces any TOKEN entry already there. A null bundle gets a fresh one.
     */
    private static Bundle buildTokenParam(Context ctx, Bundle params)
            throws AuthExpiredException {
        if (params == null) {
            params = new Bundle();
        }
        try {
            String token = UserManager.getUserManager().getUserSelf(ctx)
                    .getToken();
            if (token == null || token.length() < 1) {
                token = null;
            }
            params.putString(TOKEN, token);
            return params;
        } catch (AppException e) {
            CLogger.e("" + e.getMessage());
            throw new AuthExpiredException();
        }
    }

    /**
     * Copies kv into an array two slots longer and puts the TOKEN pair in the tail. For example,
     * {"a", 1} becomes {"a", 1, TOKEN, token}, and a null kv yields just {TOKEN, token}.
     */
    private static Object[] buildTokenParam(Context ctx, Object... kv)
            throws AuthExpiredException {
        Object[] kvExt;
        if (kv != null) {
            kvExt = new Object[kv.length + 2];
            for (int i = 0; i < kv.length; i++) {
                kvExt[i] = kv[i];
            }
        } else {
            kvExt = new Object[2];
        }
        kvExt[kvExt.length - 2] = TOKEN;
        try {
            String token = UserManager.getUserManager().getUserSelf(ctx)
                    .getToken();
            kvExt[kvExt.length - 1] = (token == null || token.length() < 1) ? null
                    : token;
        } catch (AppException e) {
            // Unlike the Bundle overload, this one does not log the cause.
            throw new AuthExpiredException();
        }
        return kvExt;
    }

    public static String getWithToken(Context ctx, String path, Bundle headers,
                                      Bundle params) throws IOException, AuthExpiredException {
        return get(path, headers, buildTokenParam(ctx, params));
    }

    public static String postWithToken(Context ctx, String path,
                                       Bundle headers, Bundle params) throws IOException,
            AuthExpiredException {
        return post(path, headers, buildTokenParam(ctx, params));
    }

    /**
     * The varargs forms call the headerless get and post with the extended key-value array.
     */
    public static String getWithToken(Context ctx, String path, Object... kvs)
            throws IOException, AuthExpiredException {
        return get(path, buildTokenParam(ctx, kvs));
    }

    public static String postWithToken(Context ctx, String path, Object... kvs)
            throws IOException, AuthExpiredException {
        return post(path, buildTokenParam(ctx, kvs));
    }
}

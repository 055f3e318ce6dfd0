/*
 * Shared checks for the manager classes. checkRemoteException turns a server response whose result
 * code is not 1 into a RemoteException. The format methods reject null or empty strings with a
 * DataFormatException carrying a localized string resource. They test length only, so any
 * non-empty value, even a single space, passes.
 */
package space.cymeria.cab.model;

import android.content.Context;

import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.exception.DataFormatException;
import space.cymeria.cab.exception.RemoteException;
import space.cymeria.cab.model.resp.BaseResp;
import space.cymeria.cabdriver.R;

public class BaseManager<T> {
    /**
     * Result code 1 is the only value treated as success. Any other code throws, carrying the
     * server's error number and message, and resp itself must be non-null.
     */
    protected void checkRemoteException(BaseResp resp) throws AppException {
        if (resp.getResultCode() != 1) {
            throw new RemoteException(resp.getErrNum(),
                    resp.getErrMsg());
        }
    }

    /**
     * The Context is needed only to resolve the error message; for example, null or "" throws,
     * while "x" passes.
     */
    protected void formatAccount(Context context, String account) throws AppException {
        if (account == null || account.length() < 1) {
            throw new DataFormatException(
                    context.getString(R.string.account_format_error));
        }
    }

    protected void formatMobile(Context context, String mobile) throws AppException {
        if (mobile == null || mobile.length() < 1) {
            throw new DataFormatException(
                    context.getString(R.string.mobile_format_error));
        }
    }

    protected void formatVerifyCode(Context context, String vcode) throws AppException {
        if (vcode == null || vcode.length() < 1) {
            throw new DataFormatException(
                    context.getString(R.string.vcode_format_error));
        }
    }

    protected void formatPassword(Context context, String password) throws AppException {
        if (password == null || password.length() < 1) {
            throw new DataFormatException(
                    context.getString(R.string.password_format_error));
        }
    }

    protected void formatToken(Context context, String token) throws AppException {
        if (token == null || token.length() < 1) {
            throw new DataFormatException(
                    context.getString(R.string.token_format_error));
        }
    }
}

/*
 * Runs a background request in two steps: onResponse fetches a BaseResp, and only a result code of
 * 1 lets onResult turn it into the task's result. Any other code becomes a RemoteException that
 * carries the response's error number and message.
 */
package space.cymeria.cab.util;

import space.cymeria.cab.exception.RemoteException;
import space.cymeria.cab.model.resp.BaseResp;
import space.cymeria.clib.common.Task;
import space.cymeria.clib.common.UICallback;

public abstract class RespCheckingTask<Resp extends BaseResp, Result> extends Task<Result> {


    public RespCheckingTask(UICallback callback) {
        super(callback);
    }

    @Override
    protected Result onBackground(Object... params) throws Exception {
        Resp resp = onResponse(params);
        if (resp.getResultCode() == 1) {
            return onResult(resp);
        } else {
            throw new RemoteException(resp.getErrNum(), resp.getErrMsg());
        }
    }

    public abstract Resp onResponse(Object... params) throws Exception;

    public abstract Result onResult(Resp resp) throws Exception;
}

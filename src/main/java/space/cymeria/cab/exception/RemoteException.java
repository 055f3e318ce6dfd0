package space.cymeria.cab.exception;

/**
 * The server refused a request: its error number and message.
 */
public class RemoteException extends AppException {
    private final int errCode;
    private final String errMessage;

    public RemoteException(int errCode, String errMessage) {
        super(errMessage);
        this.errCode = errCode;
        this.errMessage = errMessage;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMessage() {
        return errMessage;
    }
}

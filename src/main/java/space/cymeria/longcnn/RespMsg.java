package space.cymeria.longcnn;

/**
 * Acknowledges the server's message with the given id.
 */
public class RespMsg extends JSONMsg {
    public RespMsg(String id) {
        super(TYPE_RESPONSE);
        setId(id);
    }
}

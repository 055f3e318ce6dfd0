package space.cymeria.longcnn;

/**
 * One message as it came off the connection.
 */
public class MessageUnit {
    private final String content;

    public MessageUnit(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}

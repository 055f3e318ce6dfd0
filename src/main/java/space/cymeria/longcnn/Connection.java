package space.cymeria.longcnn;

/**
 * A long connection to a server that carries one message a line.
 */
public interface Connection {
    interface Callback {
        void onConnected();

        void onDisconnected();

        void onReconnected();

        void onException(Exception e);
    }

    void setCallback(Callback callback);

    void connect();

    void disconnect();

    void destroy();

    ReadingManager getReadingManager();

    WritingManager getWritingManager();
}

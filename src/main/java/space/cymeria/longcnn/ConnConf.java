package space.cymeria.longcnn;

/**
 * Where a long connection goes and how often it sends a heartbeat.
 */
public interface ConnConf {
    long getHeartbeatInterval();

    String getIP();

    int getPort();
}

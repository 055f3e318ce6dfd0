// The socket side of StubServer's stand-in long-connection hub (driver-hub.example:8889): accepts
// clients, reads one line at a time, writes lines. What a line means is decided by StubServer.
package stub.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class Hub {

    /** One connected client; uid is 0 until the client registers with a live token. */
    static final class Client {
        final Socket socket;
        final Writer out;
        long uid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }
    }

    // Every method here that touches clients or writes holds the server's lock, like StubServer's own.
    private final StubServer server;
    private final ServerSocket serverSocket;
    private final List<Client> clients = new ArrayList<>();

    Hub(StubServer server, InetAddress address, int port) throws IOException {
        this.server = server;
        this.serverSocket = new ServerSocket(port, 50, address);
        Thread t = new Thread(this::acceptLoop, "stub-hub-accept");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Client c = new Client(serverSocket.accept());
                synchronized (server) {
                    clients.add(c);
                    server.connections++;
                }
                Thread t = new Thread(() -> readLoop(c), "stub-hub-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // the server socket was closed, or one accept failed
            }
        }
    }

    private void readLoop(Client c) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                server.onHubLine(c, line);
            }
        } catch (IOException e) {
            // connection closed
        }
        synchronized (server) {
            drop(c);
        }
    }

    boolean isOpen(Client c) {
        synchronized (server) {
            return clients.contains(c);
        }
    }

    /** Writes one line; a failed write drops the connection. */
    void send(Client c, String line) {
        synchronized (server) {
            try {
                c.out.write(line);
                c.out.write('\n');
                c.out.flush();
            } catch (IOException e) {
                drop(c);
            }
        }
    }

    /** Sends the line on every registered connection of that user. */
    void sendToUser(long uid, String line) {
        synchronized (server) {
            for (Client c : new ArrayList<>(clients)) {
                if (c.uid == uid) {
                    send(c, line);
                }
            }
        }
    }

    boolean connected(long uid) {
        synchronized (server) {
            for (Client c : clients) {
                if (c.uid == uid) {
                    return true;
                }
            }
            return false;
        }
    }

    private void drop(Client c) {
        clients.remove(c);
        try {
            c.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void dropAll() {
        synchronized (server) {
            for (Client c : new ArrayList<>(clients)) {
                drop(c);
            }
        }
    }

    void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        dropAll();
    }
}

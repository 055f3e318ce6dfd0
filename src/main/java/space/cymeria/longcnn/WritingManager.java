package space.cymeria.longcnn;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes whole messages, one a line; writes from several threads do not interleave.
 */
public class WritingManager {
    private final Writer mWriter;

    WritingManager(Writer writer) {
        mWriter = writer;
    }

    public synchronized void write(String message) throws IOException {
        mWriter.write(message + "\n");
        mWriter.flush();
    }
}

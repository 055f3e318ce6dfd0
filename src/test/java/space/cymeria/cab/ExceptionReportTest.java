/*
 * Checks the app's crash reporting: an uncaught exception is written to the exc table and passed
 * on to the previous default handler, and the next service start uploads stored rows and deletes
 * them. Rows stay when the upload cannot reach the server. The test's own recording handler is
 * installed before the service binds and the original is restored afterwards.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.model.ExceptionManager;
import space.cymeria.cab.model.db.ExcDBHelper;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExceptionReportTest {
    private StubServer server;
    private Thread.UncaughtExceptionHandler before;
    private final List<Throwable> passedOn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The default handler is process-wide, so the one in place before the test is saved and
        // put back in tearDown.
        before = Thread.getDefaultUncaughtExceptionHandler();
        server = Host.start();
        // Set before bindService, so the handler the app installs when the service binds has this
        // one to pass exceptions on to, and passedOn records what it passes.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e)); // as the system's, which ends the process
        Host.bindService();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    /**
     * All columns of every row of the exc table; callers close the cursor.
     */
    private static Cursor rows() {
        return ExcDBHelper.getHelper(Host.app()).getReadableDatabase().query("exc", null, null, null, null, null, null);
    }

    private static int count() {
        try (Cursor c = rows()) {
            return c.getCount();
        }
    }

    /** An uncaught exception is stored, then uploaded when the service starts again. */
    @Test
    public void uncaughtExceptionIsStoredAndUploadedAtNextServiceStart() throws Exception {
        Thread.sleep(500); // the first start's upload finds the table empty
        IllegalStateException boom = new IllegalStateException("boom");
        // Calls the installed handler directly, as the runtime would for an exception no code
        // caught.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertEquals(List.of(boom), passedOn);
        String md5;
        try (Cursor c = rows()) {
            c.moveToFirst();
            md5 = c.getString(c.getColumnIndex("md5"));
            assertEquals(1, c.getCount());
        }
        // Binding again starts the service again, which uploads the stored row; the table empties
        // and the server has received exactly that row's md5.
        Host.bindService();
        Host.pumpUntil(() -> count() == 0);
        assertEquals(List.of(md5), server.exceptionReports());
    }

    @Test
    public void rowsStayWhenTheServerDidNotTakeThem() throws Exception {
        ExceptionManager.getManager(Host.app()).uncaughtException(Thread.currentThread(), new RuntimeException("x"));
        // With the server stopped the upload fails, and after 1 s the row is still there; the
        // finally block starts a fresh server so later tests have one.
        server.stop();
        try {
            ExceptionManager.getManager(Host.app()).upload();
            Thread.sleep(1000);
            assertEquals(1, count());
        } finally {
            StubServer.startFresh();
        }
    }
}

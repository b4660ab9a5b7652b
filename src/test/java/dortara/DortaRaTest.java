package dortara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Runs DortaRa.main on BlueCove's in-process emulator, with the test thread as the Bluetooth client.
 */
public class DortaRaTest {

    private final File sendFile = new File("C:/Temp/BTsend.txt");
    private final File receiveFile = new File("C:/Temp/BTreceive.txt");

    private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    private Thread program;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    @Before
    public void startProgramAndConnect() throws Exception {
        deleteTree(new File("C:"));
        EmulatorTestsHelper.startInProcessServer();
        program = EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    DortaRa.main(new String[0]);
                } catch (Throwable e) {
                    failure.set(e);
                }
            }
        });

        EmulatorTestsHelper.useThreadLocalEmulator();
        String url = null;
        for (int i = 0; url == null && i < 50; i++) {
            url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                    .selectService(new UUID(0x1101), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            if (url == null) Thread.sleep(100);
        }
        connection = (StreamConnection) Connector.open(url);
        in = connection.openInputStream();
        out = connection.openOutputStream();
    }

    @After
    public void stopEmulator() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    @Test(timeout = 30000)
    public void relaysCommandsAndRepliesUntilExit() throws Exception {
        // An empty command file sends a single space.
        assertEquals(" ", receive());
        assertTrue(sendFile.exists());
        command("first");
        reply("reply to space");

        assertEquals("first", receive());
        command("second");
        // The result file can't be opened for a while: the reply waits for it.
        receiveFile.delete();
        receiveFile.mkdir();
        reply("reply to first");
        Thread.sleep(5000);
        receiveFile.delete();

        assertEquals("second", receive());
        assertEquals("reply to first", read(receiveFile));
        command("EXIT");
        reply("reply to second");

        assertEquals("EXIT", receive());
        assertEquals("reply to second", read(receiveFile));
        reply("reply to EXIT");

        program.join(10000);
        assertFalse(program.isAlive());
        assertNull(failure.get());
        assertEquals("reply to EXIT", read(receiveFile));
        assertArrayEquals(new byte[0], Files.readAllBytes(sendFile.toPath()));
        connection.close();
    }

    @Test(timeout = 30000)
    public void endsWhenTheClientDisconnects() throws Exception {
        assertEquals(" ", receive());
        in.close();
        out.close();
        connection.close();
        program.join(10000);
        assertFalse(program.isAlive());
        assertNull(failure.get());
    }

    private String receive() throws IOException {
        byte[] buffer = new byte[1000];
        int n = in.read(buffer);
        return new String(buffer, 0, Math.max(n, 0), StandardCharsets.UTF_8);
    }

    private void reply(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // Written while the program waits for the client's reply, so it never reads a half-written command.
    private void command(String text) throws IOException {
        Files.write(sendFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}

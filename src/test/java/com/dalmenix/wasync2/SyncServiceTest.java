/*
 * Drives SyncService through its local command port 49000. Each test sends one wasync URI line and
 * reads a one-line answer, 1 for started or 0 for refused, then plays the desktop side on a
 * ServerSocket that the phone connects back to. The exchanges cover the device info hello and bye,
 * an unknown command, an unreachable desktop, and a list, delete and bad-command session.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceController<SyncService> service;

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(SyncService.class).create();
        // Gives the service time to open its listening port before the tests connect.
        Thread.sleep(200);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static String send(String line) throws Exception {
        // Each command uses a fresh connection, which is closed after the single reply line.
        try (Socket s = new Socket("127.0.0.1", 49000)) {
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    @Test
    public void getDeviceInfoSaysHelloAndWaitsForBye() throws Exception {
        try (ServerSocket desk = new ServerSocket(0)) {
            assertEquals("1", send("wasync://127.0.0.1:" + desk.getLocalPort() + "/getdeviceinfo"));
            try (Socket s = desk.accept()) {
                String hello = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                assertTrue(hello, hello.startsWith("$hello:version=1;") && hello.contains(";storage1="));
                OutputStream out = s.getOutputStream();
                out.write("$bye:\n".getBytes());
                out.flush();
            }
        }
    }

    @Test
    public void unknownCommandAndDeadDesktopAreRefused() throws Exception {
        // A path that SyncAllocThread does not know gets a bare 0.
        assertEquals("0", send("wasync://127.0.0.1:1/format"));
        int port;
        // Binding port 0 and closing it again gives a port with no listener, so the connect back
        // is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String answer = send("wasync://127.0.0.1:" + port + "/listfiles");
        assertTrue(answer, answer.startsWith("0:"));
        // After "0:" comes the Base64 of the UTF-8 error text, here the connection-refused
        // message.
        String err = new String(java.util.Base64.getDecoder().decode(answer.substring(2)), StandardCharsets.UTF_8);
        assertTrue(err, err.contains("refused"));
    }

    private static String b64(String s) {
        return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void listFilesListsDeletesAndEndsOnABadCommand() throws Exception {
        File dir = tmp.newFolder("sd", "d");
        new File(dir, "sub").mkdir();
        Files.write(new File(dir, "f.txt").toPath(), new byte[3]);
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        try (ServerSocket desk = new ServerSocket(0)) {
            assertEquals("1", send("wasync://127.0.0.1:" + desk.getLocalPort() + "/listfiles"));
            try (Socket s = desk.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                // The path ~e1/d names folder d under the external storage root set above.
                out.write("$path:~e1/d\n".getBytes());
                java.util.Set<String> lines = new java.util.HashSet<String>();
                // The listing ends at the $end: line.
                for (String l; !(l = in.readLine()).equals("$end:"); )
                    lines.add(l.replaceFirst(",\\d+$", ""));
                assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(
                        "$file:" + b64(dir + "/f.txt") + "," + b64("f.txt") + ",3",
                        "$folder:" + b64(dir + "/sub") + "," + b64("sub"))), lines);
                // The same folder is deleted twice: the first request answers $end:1, and the
                // second answers $end:0 because the folder is already gone.
                out.write(("$del:" + dir + "/sub\n$del:" + dir + "/sub\n").getBytes());
                assertEquals("$end:1", in.readLine());
                assertEquals("$end:0", in.readLine());
                assertFalse(new File(dir, "sub").exists());
                // An unknown command ends the session and the phone closes the socket, so readLine
                // returns null.
                out.write("$zap:\n".getBytes());
                assertNull(in.readLine());
            }
        }
    }
}

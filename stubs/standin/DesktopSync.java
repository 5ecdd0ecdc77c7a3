/*
 * Stand-in for the desktop sync program, loopback only. Run with java's single-file launcher:
 *   java stubs/standin/DesktopSync.java getdeviceinfo
 *   java stubs/standin/DesktopSync.java listfiles '$path:~e1/some/folder' '$del:/full/path'
 * It opens its own listener, sends wasync://127.0.0.1:<port>/<command> to port 49000, prints the
 * answer, then carries out the exchange on the app's connection back.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DesktopSync {
    private static String decode(String b64) {
        return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, lo)) {
            listener.setSoTimeout(20000);
            String answer;
            try (Socket s = new Socket(lo, 49000)) {
                s.getOutputStream().write(("wasync://127.0.0.1:" + listener.getLocalPort() + "/" + args[0] + "\n")
                        .getBytes(StandardCharsets.UTF_8));
                answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            }
            System.out.println("answer: " + answer + (answer != null && answer.startsWith("0:") ? " (" + decode(answer.substring(2)) + ")" : ""));
            if (!"1".equals(answer))
                return;
            try (Socket c = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
                if ("getdeviceinfo".equals(args[0])) {
                    String hello = in.readLine();
                    for (String field : hello.substring("$hello:".length()).split(";"))
                        System.out.println("  " + field);
                } else {
                    for (int i = 1; i < args.length; i++) {
                        out.write(args[i] + "\n");
                        out.flush();
                        System.out.println("> " + args[i]);
                        String line;
                        while ((line = in.readLine()) != null) {
                            if (line.startsWith("$end:")) {
                                System.out.println("  " + line);
                                break;
                            }
                            String kind = line.substring(0, line.indexOf(':') + 1);
                            String[] p = line.substring(kind.length()).split(",");
                            System.out.println("  " + kind + " " + decode(p[0]) + " name=" + decode(p[1])
                                    + (p.length > 3 ? " size=" + p[2] : "") + " modified=" + p[p.length - 1]);
                        }
                    }
                }
                out.write("$bye:\n");
                out.flush();
            }
        }
    }
}

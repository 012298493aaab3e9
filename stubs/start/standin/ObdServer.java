package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for an OBD platform server on this machine's loopback: it prints each packet it
 * receives and answers it with an FA FA framed packet that carries the packet back, so the SDK's
 * reply path to the HUD runs.
 */
public class ObdServer {
    private final ServerSocket server;

    public ObdServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                System.out.println("OBD server: got " + hex(buffer, n));
                byte[] answer = new byte[n + 14];
                answer[0] = (byte) 0xFA;
                answer[1] = (byte) 0xFA;
                answer[10] = (byte) (n >> 8);
                answer[11] = (byte) n;
                System.arraycopy(buffer, 0, answer, 12, n);
                answer[n + 13] = (byte) 0xFB;
                out.write(answer);
                out.flush();
                System.out.println("OBD server: answered " + hex(answer, answer.length));
            }
        } catch (IOException e) {
            System.out.println("OBD server: " + e);
        }
    }

    private static String hex(byte[] bytes, int n) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < n; i++) {
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}

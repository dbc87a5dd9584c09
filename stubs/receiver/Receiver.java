/*
 * Stand-in for the program on the computer that receives the app's messages. It does not move the
 * pointer or press keys: it listens on the port given on its command line, accepts any number of
 * connections and prints what each one sends as it arrives.
 *
 *     java stubs/receiver/Receiver.java 5000
 */
package receiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class Receiver {

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("Listening on port " + server.getLocalPort());
        while (true) {
            final Socket client = server.accept();
            new Thread(new Runnable() {
                public void run() {
                    String from = client.getRemoteSocketAddress().toString();
                    byte[] buffer = new byte[1024];
                    try (InputStream in = client.getInputStream()) {
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            System.out.println(from + ": " + new String(buffer, 0, n));
                        }
                    } catch (IOException e) {
                        System.out.println(from + ": " + e);
                    }
                }
            }).start();
        }
    }
}

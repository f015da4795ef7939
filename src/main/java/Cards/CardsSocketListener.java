package Cards;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the saved replies on the Port setting of this machine: a connection sends one line, a
 * user id, and gets that user's last reply, or an empty one.
 */
public class CardsSocketListener extends Thread {
    Cards_2 program = null;

    public CardsSocketListener(Cards_2 program) {
        this.program = program;
    }

    @Override
    public void run() {
        ServerSocket server = null;
        try {
            server = new ServerSocket(program.config.getPort(), 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            program.logException(e);
            return;
        }
        while (true) {
            try {
                Socket socket = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String user = in.readLine();
                String reply = user == null ? null : (String) program.replies.get(user.trim());
                program.sendReply(reply == null ? "" : reply, socket);
            } catch (Exception e) {
                program.logException(e);
            }
        }
    }
}

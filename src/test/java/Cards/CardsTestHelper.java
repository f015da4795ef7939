package Cards;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import processor.ProcessorHost;

/**
 * Working folders with their settings, the processor stand-in, requests and the reply socket.
 */
public class CardsTestHelper {
    static {
        // A test that reaches handleException's dialog fails at once instead of waiting on it.
        System.setProperty("java.awt.headless", "true");
    }
    static final String PROJECT = System.getProperty("basedir", System.getProperty("user.dir"));
    static ProcessorHost host = null;

    static synchronized String hostUrl() throws Exception {
        if (host == null) {
            host = ProcessorHost.start(0, null, null);
        }
        return "http://127.0.0.1:" + host.server.getAddress().getPort();
    }

    static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** The settings of a processor on the stand-in, or of demo with no host. */
    static String settings(String processor, int port) throws Exception {
        if (processor.equals("Demo")) {
            return "<Demo>true</Demo><Port>" + port + "</Port>";
        }
        return "<Processor>" + processor + "</Processor><Host>" + hostUrl() + "</Host><User>494901</User>"
                + "<Password>xyz</Password><MerchantId>888000001</MerchantId><Log>true</Log><Port>" + port + "</Port>";
    }

    /** A new working folder holding Cards.xml with these settings, made the program's. */
    static File workingFolder(String settings) throws IOException {
        File folder = Files.createTempDirectory("cards").toFile();
        CardsUtilities.writeXml(folder + "/Cards.xml", "<Cards>" + settings + "</Cards>");
        System.setProperty("user.dir", folder.getPath());
        return folder;
    }

    static String request(String user, String card, String amount, String ticket) {
        return "<XML_FILE><XML_REQUEST><USER_ID>" + user + "</USER_ID><ACCT_NUM>" + card + "</ACCT_NUM>"
                + "<EXP_DATE>1229</EXP_DATE><TRANS_AMOUNT>" + amount + "</TRANS_AMOUNT><TICKET_NUM>" + ticket
                + "</TICKET_NUM></XML_REQUEST></XML_FILE>";
    }

    /** What the program's socket hands out for this user. */
    static String fetch(int port, String user) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write((user + "\n").getBytes());
        String reply = new String(socket.getInputStream().readAllBytes());
        socket.close();
        return reply;
    }
}

package Cards;

import static Cards.CardsTestHelper.*;
import static Cards.CardsUtilities.getElement;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import processor.ProcessorHost;

class RequestJobTest {

    /**
     * Polls fetch up to 100 times, 200 ms apart, so it waits about 20 seconds in all; it returns
     * the first non-empty reply, or "" on timeout, which then fails the element assertions.
     */
    static String waitForReply(int port, String user) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                String reply = fetch(port, user);
                if (reply.length() > 0) {
                    return reply;
                }
            } catch (java.net.ConnectException notListeningYet) {
            }
            // A ConnectException means nothing is listening on the port yet, so it is treated like
            // an empty reply and the loop tries again.
            Thread.sleep(200);
        }
        return "";
    }

    @ParameterizedTest
    @ValueSource(strings = {"Mercury", "MercuryMToken", "TSYS", "Sage", "Sterling", "Cynergy", "Demo"})
    void requestFilesBecomeRepliesHandedOutByUser(String processor) throws Exception {
        int port = freePort();
        File folder = workingFolder(settings(processor, port));
        File sys = new File(folder, "sys.pcc");
        sys.createNewFile();
        Cards_2 program = new Cards_2();
        // The sys.pcc made just above is expected to be gone once the constructor returns.
        assertFalse(sys.exists());
        program.watch();
        File first = new File(folder, "a.inx");
        File second = new File(folder, "b.inx");
        CardsUtilities.writeXml(first.getPath(), request("lane1", "4111111111111111", "12.50", "1001"));
        CardsUtilities.writeXml(second.getPath(), request("lane2", "", "3.00", "1002"));

        String approved = waitForReply(port, "lane1");
        String declined = waitForReply(port, "lane2");
        boolean demo = processor.equals("Demo");
        assertEquals("APPROVED", getElement("RESULT", approved));
        assertEquals("1001", getElement("TICKET_NUM", approved));
        assertEquals(!demo, getElement("TROUTD", approved).startsWith("R"));
        // Of the seven processors, only MercuryMToken is expected to return a RecordNo.
        assertEquals(processor.equals("MercuryMToken"), getElement("RecordNo", approved).length() > 0);
        assertEquals(demo ? "APPROVED" : "NOT APPROVED", getElement("RESULT", declined));
        // A user with no pending reply is expected to get an empty body, not an error.
        assertEquals("", fetch(port, "nobody"));
        // Both .inx files must be consumed once they are processed.
        assertFalse(first.exists() || second.exists());
        String log = CardsUtilities.getXml(program.logger.fileName);
        assertTrue(log.contains("Cards version 5.2 started"));
        // In the log, each reply is expected in this exact layout, with the TROUTD as the first
        // element of XML_REQUEST.
        assertEquals(!demo, log.contains("Reply to lane1:\n<XML_FILE>\n   <XML_REQUEST>\n       <TROUTD>"
                + getElement("TROUTD", approved) + "</TROUTD>"));
    }

    @Test
    void sysPccIsWrittenWhenTheProgramStops() throws Exception {
        File folder = workingFolder("<Demo>true</Demo><Port>" + freePort() + "</Port>");
        File sys = new File(folder, "sys.pcc");
        sys.createNewFile();
        String java = System.getProperty("java.home") + "/bin/java";
        Process cards = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "Cards.Cards_2").directory(folder).start();
        // Waits up to about 10 seconds for the separately started program to delete sys.pcc, which
        // shows that it has started.
        for (int i = 0; i < 100 && sys.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(sys.exists());
        cards.destroy();
        cards.waitFor();
        // After the process is destroyed, the file it rewrote on the way out must hold exactly
        // this text.
        assertEquals("Cards not running.", new String(Files.readAllBytes(sys.toPath())));
    }

    @Test
    void statusCheckOpensTheHost() throws Exception {
        workingFolder("<Processor>Sage</Processor><Host>" + hostUrl() + "</Host>");
        assertTrue(new Cards_2().statusIsOk());
        workingFolder("<Processor>Sage</Processor><Host>http://127.0.0.1:" + freePort() + "</Host>");
        assertFalse(new Cards_2().statusIsOk());
        workingFolder("<Processor>Sage</Processor>");
        assertFalse(new Cards_2().statusIsOk());
        // Demo with uppercase TRUE counts as on, and needs no host to pass.
        workingFolder("<Demo>TRUE</Demo>");
        assertTrue(new Cards_2().statusIsOk());
    }

    @Test
    void anUnreachableHostGivesNotApprovedAndLogsTheException() throws Exception {
        workingFolder("<Processor>TSYS</Processor><Host>http://127.0.0.1:" + freePort() + "</Host>");
        Cards_2 program = new Cards_2();
        // run is called on this thread, with no folder watcher, so the reply is in program.replies
        // as soon as it returns.
        new RequestProcessor(program, request("lane1", "4111111111111111", "12.50", "1001")).run();
        String reply = (String) program.replies.get("lane1");
        assertEquals("NOT APPROVED", getElement("RESULT", reply));
        // The text of the connection failure travels back in AUTH_CODE.
        assertTrue(getElement("AUTH_CODE", reply).contains("Connection refused"));
        assertTrue(CardsUtilities.getXml(program.exceptionLogger.fileName)
                .contains("RequestProcessor ticket: 1001 amount: 12.50 java.net.ConnectException"));
    }

    @Test
    void theAlternateHostIsPostedOverHttps() throws Exception {
        File keys = new File(Files.createTempDirectory("keys").toFile(), "host.p12");
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "host",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        // The keystore doubles as the trust store for the whole test JVM, so the client trusts the
        // self-signed certificate.
        System.setProperty("javax.net.ssl.trustStore", keys.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Port 0 lets the system pick a free port, which is read back from the server when the
        // AltHost setting is built.
        ProcessorHost https = ProcessorHost.start(0, keys.getPath(), "changeit");
        workingFolder("<Processor>Cynergy</Processor><Host>" + hostUrl() + "</Host><AltHost>https://127.0.0.1:"
                + https.server.getAddress().getPort() + "</AltHost>");
        Cards_2 program = new Cards_2();
        new RequestProcessor(program, request("lane1", "4111111111111111", "12.50", "1001")).run();
        String reply = (String) program.replies.get("lane1");
        assertEquals("APPROVED", getElement("RESULT", reply));
        // The reference is found in the HTTPS host's records, which shows the authorization went
        // to AltHost.
        assertTrue(https.authorizations.containsKey(getElement("TROUTD", reply)));
    }
}

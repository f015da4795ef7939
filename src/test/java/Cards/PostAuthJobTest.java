package Cards;

import static Cards.CardsTestHelper.*;
import static Cards.CardsUtilities.getElement;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import pos.PosDatabase;

class PostAuthJobTest {
    static {
        try {
            // The notice goes to GreenMail over SMTPS, whose certificate greenmail.p12 holds.
            File trust = File.createTempFile("greenmail", ".p12");
            InputStream in = PostAuthJobTest.class.getResourceAsStream("/greenmail.p12");
            Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // These system properties are set in the static block before any test opens an SSL
            // connection. This points the default trust store at GreenMail's certificate and the
            // SMTP host and port at its local SMTPS listener.
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("mail.smtp.host", "127.0.0.1");
            System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTPS.getPort());
        } catch (Exception e) {
            // A failure here fails class loading, so no test runs without the trust store.
            throw new ExceptionInInitializerError(e);
        }
    }

    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTPS)
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

    static String tender(String card, String reference, String auth, String amount, int tran, String reply, String code) {
        // Values are spliced in as SQL text, so the arguments must hold no single quotes. The
        // #...# date literal is Access syntax, matching the .mdb database.
        return "INSERT INTO apcstend (znum, ccnum, ccexp, CCTransactionID, ccaprval, Amount, [Date], Tran, ResponseData, code)"
                + " VALUES (1, '" + card + "', '1229', '" + reference + "', '" + auth + "', " + amount
                + ", #2026-12-17 10:00:00#, " + tran + ", '" + reply + "', '" + code + "');\n";
    }

    /** A program whose POS database, made from the stand-in's SQL file, holds these rows. */
    static Cards_2 program(String settings, String rows) throws Exception {
        // The folder starts with an empty Cards.xml, which is rewritten below once the database
        // path is known.
        File folder = workingFolder("");
        String schema = new String(Files.readAllBytes(new File(PROJECT, "stubs/pos/apcs.sql").toPath()));
        // Only VI and CASH get tender types; the non-credit test uses a CASH tender to produce its
        // NotCredit log line.
        PosDatabase.run(folder + "/pos.mdb", schema + "INSERT INTO aptndcd (code, type) VALUES ('VI', 'D');\n"
                + "INSERT INTO aptndcd (code, type) VALUES ('CASH', 'C');\n" + rows);
        CardsUtilities.writeXml(folder + "/Cards.xml", "<Cards>" + settings + "<PostAuth>true</PostAuth>"
                + "<Email>owner@shop.example</Email><DatabasePath>" + folder + "/pos.mdb</DatabasePath></Cards>");
        // Constructed last, so its configuration reads the final Cards.xml.
        return new Cards_2();
    }

    /** An approved authorization of 12.50 for ticket 1001, made through the request path. */
    static String authorize(String processor) throws Exception {
        workingFolder(settings(processor, 0));
        Cards_2 program = new Cards_2();
        // run is called on this thread, so the reply is already saved when it is looked up.
        new RequestProcessor(program, request("lane1", "4111111111111111", "12.50", "1001")).run();
        return (String) program.replies.get("lane1");
    }

    static Vector tenders(Cards_2 program) throws Exception {
        Vector rows = new Vector();
        Connection con = new ApPostAuthProcessor(program).getDatabaseConnection(program.config.getDatabasePath());
        // Rows are ordered by Key, which the tests index as insertion order.
        ResultSet rs = con.createStatement().executeQuery("SELECT ccnum, status FROM apcstend ORDER BY Key");
        while (rs.next()) {
            rows.add(rs.getString("ccnum") + " " + rs.getString("status"));
        }
        con.close();
        return rows;
    }

    static String amountAtHost(String reference) {
        return ((String[]) host.authorizations.get(reference))[3].replace(".", "");
    }

    @ParameterizedTest
    @ValueSource(strings = {"Mercury", "MercuryMToken", "TSYS", "Sage", "Sterling", "Cynergy"})
    void tipsArePostedAndAFailedPostIsFlaggedAndMailed(String processor) throws Exception {
        String reply = authorize(processor);
        String reference = getElement("TROUTD", reply);
        // The third tender's reference R999999999 was never authorized in this test, so its post
        // is the one expected to fail.
        Cards_2 program = program(settings(processor, 0) + "<Gratuity>true</Gratuity>",
                tender("4111111111111111", reference, getElement("AUTH_CODE", reply), "12.50", 7, reply.replace("\n", ""), "VI")
                + "INSERT INTO apcstend (znum, Amount, CCTransactionID, Tran, code) VALUES (1, 2.25, 'T-" + reference + "', 7, 'VI');\n"
                + tender("4222222222222", "R999999999", "A99999", "5.00", 8, "", "VI")
                + "INSERT INTO apcshead (Key, InvNum) VALUES (7, 1001);\nINSERT INTO apcshead (Key, InvNum) VALUES (8, 1002);\n");

        new ApPostAuthProcessor(program).run();

        Vector rows = tenders(program);
        // A posted tender keeps a null status and has its card masked to the last four digits,
        // while the failed tender keeps its number and gets status F.
        assertEquals("XXXXXXXXZZZZ1111 null", rows.get(0));
        assertEquals("4222222222222 F", rows.get(2));
        assertEquals("1475", amountAtHost(reference));
        assertTrue(CardsUtilities.getXml(program.logger.fileName).contains("Post Auth Failed:"));
        MimeMessage[] notices = mail.getReceivedMessages();
        // Exactly one notice, for the single failed tender.
        assertEquals(1, notices.length);
        assertEquals("Force Authorization Failed", notices[0].getSubject());
        assertEquals("owner@shop.example", notices[0].getAllRecipients()[0].toString());
    }

    @Test
    void aCynergyZeroTotalIsForcedAtANominalAmountAndVoided() throws Exception {
        String reply = authorize("Cynergy");
        String reference = getElement("TROUTD", reply);
        Cards_2 program = program(settings("Cynergy", 0) + "<Gratuity>true</Gratuity>",
                tender("4111111111111111", reference, getElement("AUTH_CODE", reply), "0", 7, "", "VI"));

        new ApPostAuthProcessor(program).run();

        assertEquals("XXXXXXXXZZZZ1111 null", tenders(program).get(0));
        assertEquals("054", amountAtHost(reference));
    }

    @Test
    void aTenderDeletedWhileItIsPostedDoesNotHoldTheRun() throws Exception {
        String reply = authorize("TSYS");
        String reference = getElement("TROUTD", reply);
        Cards_2 program = program(settings("TSYS", 0) + "<Gratuity>true</Gratuity>",
                tender("4111111111111111", reference, getElement("AUTH_CODE", reply), "12.50", 7, "", "VI")
                + "INSERT INTO apcstend (znum, Amount, CCTransactionID, Tran, code) VALUES (1, 2.25, 'T-" + reference + "', 7, 'VI');\n");
        // The run gets its own thread so the test can delete rows while it is still going.
        Thread run = new Thread(new ApPostAuthProcessor(program));
        run.start();
        for (int i = 0; i < 100 && !amountAtHost(reference).equals("1475"); i++) {
            Thread.sleep(100);
        }
        assertEquals("1475", amountAtHost(reference));
        // The POS removes the tender during the five seconds that follow its post.
        Connection con = new ApPostAuthProcessor(program).getDatabaseConnection(program.config.getDatabasePath());
        con.createStatement().executeUpdate("DELETE FROM apcstend WHERE ccnum IS NOT NULL");
        con.close();
        // Waits at most 20 seconds; the run must end on its own after its tender is gone.
        run.join(20000);
        assertFalse(run.isAlive());
    }

    @Test
    void nonCreditTendersAndDisabledRunsPostNothing() throws Exception {
        String nonCredit = tender("4333333333333333", "R999999998", "", "4.00", 9, "", "CASH");
        Cards_2 program = program(settings("Mercury", 0) + "<Gratuity>true</Gratuity>", nonCredit);
        new ApPostAuthProcessor(program).run();
        assertEquals("4333333333333333 null", tenders(program).get(0));
        assertTrue(CardsUtilities.getXml(program.logger.fileName).contains("*** NotCredit in transaction ->9"));

        program = program(settings("Mercury", 0) + "<Gratuity>false</Gratuity>",
                tender("4111111111111111", "R999999997", "", "4.00", 7, "", "VI"));
        new ApPostAuthProcessor(program).run();
        assertEquals("4111111111111111 null", tenders(program).get(0));

        // This Cards.xml has no DatabasePath, so the run only logs that it skipped.
        workingFolder(settings("Mercury", 0) + "<Gratuity>true</Gratuity><PostAuth>true</PostAuth>");
        program = new Cards_2();
        new ApPostAuthProcessor(program).run();
        assertTrue(CardsUtilities.getXml(program.logger.fileName).contains("post auth skipped, no databasePath defined"));
        // No notice was mailed across any of the three runs.
        assertEquals(0, mail.getReceivedMessages().length);
    }
}

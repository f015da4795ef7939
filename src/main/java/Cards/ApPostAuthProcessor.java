/*
 * Runs as a TimerTask that posts the final amount of each stored card tender, tips included, to
 * the payment host selected in the configuration. run() reads unmarked apcstend rows over ODBC,
 * adds the linked tip rows, checks the card code with isCredit, then calls one processor method.
 * Each processor builds a form, pipe or SOAP/XML request, sends it through sendHttpPost or
 * sendHttpsCertPost, and turns the reply into a small XML_FILE document with TROUTD, RESULT and
 * AUTH_CODE. run() reads RESULT back: approval scrambles the stored card number so the row is not
 * selected again, and a clear failure sets status F and sends an e-mail notice. Config, logger and
 * error handling are shared with the rest of the program through the Cards_2 instance.
 */
package Cards;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The timer calls run(); the processor, parsing and lookup methods below are helpers that run()
 * uses once per tender.
 */
public class ApPostAuthProcessor extends TimerTask {

    /**
     * Read from the configuration once in the constructor. run() skips all work while it is null
     * or empty.
     */
    String databasePath = "";
    Cards_2 program = null;
    /**
     * Sent unchanged as the Version element of every request built by processCreditPostAuthTSYS.
     */
    String TSYSVersion = "000000|001";
    /**
     * Sent as the Memo of the item-detail request and of the record-number adjust.
     * processCreditPostAuthMercury writes its own Memo text instead.
     */
    String mercuryVersion = "AccuPOS v1.5";

    /**
     * Keeps the program reference for config, logger and error handling. The database path is read
     * only here, so a later change to it in config is not seen by this instance.
     */
    public ApPostAuthProcessor(Cards_2 program) {
        this.program = program;
        databasePath = program.config.getDatabasePath();
    }

    /**
     * Tries up to five times with no delay between attempts. When every attempt fails the last
     * SQLException is thrown.
     */
    public Connection getDatabaseConnection(String path) throws Exception {
        // Loads the JDBC-ODBC bridge driver class so DriverManager can resolve the jdbc:odbc URL.
        // A missing class throws ClassNotFoundException out of this method before any connection
        // attempt.
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        Connection con = null;
        // The connection string names an ODBC driver and passes the path as DBQ, so path must
        // point at the database file itself.
        String url = "jdbc:odbc:" + "DRIVER=Microsoft Access Driver (*.mdb);DBQ=" + path;
        int trys = 5;
        while (trys > 0 && con == null) {
            try {
                con = DriverManager.getConnection(url);
            } catch (SQLException de) {
                // trys counts the attempts left. Failures on attempts one to four decrement it and
                // the fifth failure rethrows, so the method never returns a null connection.
                if (trys > 1) {
                    trys--;
                } else {
                    throw de;
                }
            }
        }
        return con;
    }

    /**
     * Synchronized on this instance, though it touches no field. Null maps to an empty string so
     * that optional values become empty form fields. For example, a b&c becomes a+b%26c. A failed
     * encoding is passed to handleException and also yields an empty string.
     */
    public synchronized String urlEncode(String s) {
        if (s == null) {
            return "";
        }

        try {
            return (URLEncoder.encode(s, "UTF-8"));
        } catch (Exception e) {
            program.handleException(e);
            return ("");
        }
    }

    /**
     * This is a simple https post
     *
     * @param url      the url to post to
     * @param sData    the request data
     * @param timeout  the time out
     * @param verbose  if verbose it puts the request size and response in output
     * @return  returns the response from the host
     */
    public String sendHttpsCertPost(
            String url,
            String sData,
            int timeout,
            boolean verbose) throws IOException, NoSuchAlgorithmException, KeyManagementException {

        // Only the size of the request is printed; the full reply is printed after it arrives.
        if (verbose) {
            System.out.println("URL: " + url);
            System.out.println("Send to host: " + sData.length() + " bytes");
        }

        OutputStream ostream = null;
        InputStream istream = null;
        ByteArrayOutputStream baos = null;

        try {

            byte data[] = sData.getBytes();
            // default trust managers, so the server certificate is validated
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented, and the null trust
            // managers give the default validation noted above.
            sc.init(null, null, new SecureRandom());
            // This replaces the JVM-wide default socket factory. Every HttpsURLConnection opened
            // later in the process uses this context, including https URLs sent through
            // sendHttpPost.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            URL theUrl = new URL(url);
            System.out.println("Attempting to connect ");
            // The cast needs an https URL. An http URL yields a connection of another class and a
            // ClassCastException that is not caught here.
            HttpsURLConnection conn = (HttpsURLConnection) theUrl.openConnection();
            System.out.println("Connected ");
            // Values are in milliseconds. Zero disables both timeouts, so a host that never
            // answers blocks the calling thread with no limit.
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoInput(true);
            // Enabling output makes the HTTP connection send a POST once the body is written
            // below.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "AccuPOS Cards" + program.getVersion());

            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

            // getOutputStream opens the connection. The body must be written and flushed before
            // getInputStream, which completes the request and waits for the reply status.
            ostream = conn.getOutputStream();
            ostream.write(data);
            ostream.flush();

            StringBuffer sb = new StringBuffer();
            byte b[] = new byte[1024];
            // For HTTP error statuses getInputStream throws IOException, so a host error comes
            // back as an exception rather than as a reply string.
            istream = conn.getInputStream();
            int byteRead = istream.read(b);
            // Reads 1 KB chunks until read returns -1 at end of stream. Each chunk is decoded on
            // its own with the platform default charset and appended, so sResult holds the whole
            // body as text.
            while (byteRead > 0) {
                baos = new ByteArrayOutputStream();
                baos.write(b, 0, byteRead);
                byte[] result = baos.toByteArray();
                sb.append(new String(result));
                byteRead = istream.read(b);
            }

            String sResult = sb.toString();

            if (verbose) {
                System.out.println("Receive from host:\r\n" + sResult);
            }

            return sResult;
        } catch (NoSuchAlgorithmException ex) {
            throw ex;
        } catch (IOException e) {
            throw e;
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip the
            // others. Close errors are ignored.
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
            }

            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (Exception e) {
            }
            try {

                if (ostream != null) {
                    ostream.close();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Sends through a generic URLConnection, so it also handles https URLs, using whatever default
     * socket factory is current. Headers depend on which processor the configuration selects. When
     * config.log is set, the request size and the full reply go to the program log.
     */
    public String sendHttpPost(
            String url,
            String sData,
            int timeout,
            boolean verbose) throws IOException {

        if (verbose) {
            System.out.println("URL: " + url);
            System.out.println("Send to host: " + sData.length() + " bytes");
        }

        // Only the byte count of the request is logged; the reply is logged in full further down.
        if (program.config.log) {
            program.logger.log("\nUrl: " + url +
                    "\nData: " + sData.length() + " bytes");
        }

        OutputStream ostream = null;
        InputStream istream = null;
        ByteArrayOutputStream baos = null;

        try {

            byte data[] = sData.getBytes();
            URL theUrl = new URL(url);
            // setDoOutput(true) below turns this into a POST for HTTP URLs; callers pass timeout 0
            // for no limit, or 45000 from processCreditSalePostAuth.
            URLConnection conn = theUrl.openConnection();
            conn.setReadTimeout(timeout);
            conn.setConnectTimeout(timeout);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);

            // The SOAPAction header goes only to the isMercury and isMercuryMToken paths, whose
            // SOAP envelopes are built in this class. The TSYS check that follows is a separate
            // if, so a configuration matching both ends with the second User-Agent value.
            if (program.config.isMercury() || program.config.isMercuryMToken()) {
                conn.setRequestProperty("User-Agent", "AccuPOS Cards" + program.getVersion());
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                conn.setRequestProperty("SOAPAction", "http://www.mercurypay.com/CreditTransaction");
            }

            if (program.config.isTSYS()) {
                conn.setRequestProperty("User-Agent", "Infonox");
                conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            }

            // Form-encoded bodies from the other processors get none of these headers and go out
            // with the connection's default headers.
            ostream = conn.getOutputStream();
            ostream.write(data);
            ostream.flush();

            StringBuffer sb = new StringBuffer();
            byte b[] = new byte[1024];
            istream = conn.getInputStream();
            int byteRead = istream.read(b);
            while (byteRead > 0) {
                baos = new ByteArrayOutputStream();
                baos.write(b, 0, byteRead);
                byte[] result = baos.toByteArray();
                sb.append(new String(result));
                byteRead = istream.read(b);
            }

            String sResult = sb.toString();

            if (verbose) {
                System.out.println("Receive from host:\r\n" + sResult);
            }

            // Unlike the request, the reply is logged in full, including every field the host
            // returns.
            if (program.config.log) {
                program.logger.log("\nReceive from host:\n" + sResult);
            }


            return sResult;
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
            }

            try {
                if (istream != null) {
                    istream.close();
                }
            } catch (Exception e) {
            }
            try {

                if (ostream != null) {
                    ostream.close();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * We request the item detail of a stored transaction
     *
     * @param invoice the invoice number we need to retrieve from the mercury item detail
     * @param reference the reference number we need to retrieve from the mercury item detail
     */
    private String getCardNumber(int invoice,
                                 String reference,
                                 String user,
                                 String password) throws IOException {
        // Returns the unescaped item-detail reply. A failed request is logged and thrown, so the
        // adjust is not sent without the card fields.
        String reply = "";
        // Builds an ItemDetail request for the invoice and reference. The inner TStream is written
        // with &lt; and &gt; so it travels as text inside the tran element. User, invoice,
        // reference and password are concatenated without escaping, so they must hold no XML
        // markup characters.
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\r\n");
            sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "\r\n");
            sb.append("  <soap:Body>" + "\r\n");
            sb.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">" + "\r\n");
            sb.append("      <tran>&lt;?xml version=\"1.0\"?&gt;" + "\r\n");
            sb.append("        &lt;TStream&gt;&lt;Admin&gt;" + "\r\n");
            sb.append("        &lt;MerchantID&gt;" + user + "&lt;/MerchantID&gt;" + "\r\n");
            sb.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;" + "\r\n");
            sb.append("        &lt;TranCode&gt;ItemDetail&lt;/TranCode&gt;" + "\r\n");
            sb.append("        &lt;InvoiceNo&gt;" + invoice + "&lt;/InvoiceNo&gt;" + "\r\n");
            sb.append("        &lt;RefNo&gt;" + reference + "&lt;/RefNo&gt;" + "\r\n");
            sb.append("        &lt;Memo&gt;" + mercuryVersion + "&lt;/Memo&gt;" + "\r\n");
            sb.append("        &lt;/Admin&gt;&lt;/TStream&gt;</tran>" + "\r\n");
            sb.append("      <pw>" + password + "</pw>" + "\r\n");
            sb.append("    </CreditTransaction>" + "\r\n");
            sb.append("  </soap:Body>" + "\r\n");
            sb.append("</soap:Envelope>" + "\r\n");

            String postData = sb.toString();
            // Posted to the configured host with no timeout and with verbose console output.
            String responseData = sendHttpPost(program.config.getHost(), postData, 0, true);
            // The inner TStream travels as escaped text inside <tran>. Unescaping &lt; and &gt;
            // lets getElement find its tags. These patterns contain no regex metacharacters, so
            // replaceAll matches them literally.
            responseData = responseData.replaceAll("&lt;", "<");
            responseData = responseData.replaceAll("&gt;", ">");
            reply = responseData;
        } catch (IOException e) {
            program.logException(e);
            throw e;
        }
        return (reply);
    }


    /**
     * We adjust a transaction that has been authorized before
     *
     * @param amountText amount text 12.67 say
     * @param invoice invoice we've grabbed from the apcshead or from the transaction
     * @param reference reference number for the capture
     * @param auth authorization number
     * @return Strings  XML formatted result
     */
    private String processCreditPostAuthMercury(String amountText,
                                                int invoice,
                                                String reference,
                                                String auth) {
        String reply = "";
        try {
            // The credentials are read once and used for both the item-detail lookup and the
            // adjust, so both requests carry the same merchant and password.
            String user = program.config.getUser();
            String password = program.config.getPassword();

// get the card details from the item detail
            String itemDetail = getCardNumber(invoice, reference, user, password);

            // The adjust has to repeat the stored card's account, expiry, originally authorized
            // amount (ItemAmount1), auth code and AcqRefData, so these are read from the unescaped
            // item-detail reply. An IOException from the lookup skips the adjust and falls to the
            // catch below.
            String account = program.config.getElement("AcctNo", itemDetail);
            String exp = program.config.getElement("ExpDate", itemDetail);
            String authorized = program.config.getElement("ItemAmount1", itemDetail);
            String authCode = program.config.getElement("AuthCode", itemDetail);
            String refData = program.config.getElement("AcqRefData", itemDetail);


// now capture the transaction
            StringBuffer sb = new StringBuffer();
            // Adjust request: Purchase carries the new total, tips included, and Authorize keeps
            // the amount from the item detail. The AuthCode sent is the one from the item detail,
            // not the auth argument.
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\r\n");
            sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "\r\n");
            sb.append("  <soap:Body>" + "\r\n");
            sb.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">" + "\r\n");
            sb.append("      <tran>&lt;?xml version=\"1.0\"?&gt;" + "\r\n");
            sb.append("        &lt;TStream&gt;&lt;Transaction&gt;" + "\r\n");
            sb.append("        &lt;MerchantID&gt;" + user + "&lt;/MerchantID&gt;" + "\r\n");
            sb.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;" + "\r\n");
            sb.append("        &lt;TranType&gt;Credit&lt;/TranType&gt;" + "\r\n");
            sb.append("        &lt;TranCode&gt;Adjust&lt;/TranCode&gt;" + "\r\n");
            sb.append("        &lt;InvoiceNo&gt;" + invoice + "&lt;/InvoiceNo&gt;" + "\r\n");
            sb.append("        &lt;RefNo&gt;" + reference + "&lt;/RefNo&gt;" + "\r\n");
            sb.append("        &lt;Memo&gt;AccuPOS v1.1 &lt;/Memo&gt;" + "\r\n");
            sb.append("        &lt;Account&gt;" + "\r\n");
            sb.append("             &lt;AcctNo&gt;" + account + "&lt;/AcctNo&gt;" + "\r\n");
            sb.append("             &lt;ExpDate&gt;" + exp + "&lt;/ExpDate&gt;" + "\r\n");
            sb.append("        &lt;/Account&gt;" + "\r\n");
            sb.append("        &lt;Amount&gt;" + "\r\n");
            sb.append("          &lt;Purchase&gt;" + amountText + "&lt;/Purchase&gt;" + "\r\n");
            sb.append("          &lt;Authorize&gt;" + authorized + "&lt;/Authorize&gt;" + "\r\n");
            sb.append("        &lt;/Amount&gt;" + "\r\n");
            sb.append("        &lt;TranInfo&gt;" + "\r\n");
            sb.append("          &lt;AuthCode&gt;" + authCode + "&lt;/AuthCode&gt;" + "\r\n");
            sb.append("          &lt;AcqRefData&gt;" + refData + "&lt;/AcqRefData&gt;" + "\r\n");
            sb.append("        &lt;/TranInfo&gt;" + "\r\n");
            sb.append("        &lt;/Transaction&gt;&lt;/TStream&gt;</tran>" + "\r\n");
            sb.append("      <pw>" + password + "</pw>" + "\r\n");
            sb.append("    </CreditTransaction>" + "\r\n");
            sb.append("  </soap:Body>" + "\r\n");
            sb.append("</soap:Envelope>" + "\r\n");

            String postData = sb.toString();
            // The reply is unescaped the same way as in getCardNumber so that getElement can find
            // CmdStatus, RefNo and TextResponse.
            String responseData = sendHttpPost(program.config.getHost(), postData, 0, true);
            responseData = responseData.replaceAll("&lt;", "<");
            responseData = responseData.replaceAll("&gt;", ">");

            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            // TROUTD takes RefNo and falls back to AcqRefData when RefNo comes back empty.
            String troutD = program.config.getElement("RefNo", responseData);
            if (troutD.length() == 0) {
                troutD = program.config.getElement("AcqRefData", responseData);
            }

            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String result = program.config.getElement("CmdStatus", responseData);

            // Only a CmdStatus of Approved, in any case, counts as approval, and AUTH_CODE then
            // echoes the auth argument. Otherwise AUTH_CODE is the status with the text response
            // appended with no separator, so Declined and DECLINED give DeclinedDECLINED.
            if (result.compareToIgnoreCase("Approved") == 0) {
                result = "APPROVED";
            } else {
                auth = result;
                result = "NOT APPROVED";
                auth += program.config.getElement("TextResponse", responseData);
            }
            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            // Any exception, including a failed item-detail lookup, yields a NOT APPROVED document
            // with the exception text as AUTH_CODE and no TROUTD. run() reads that as a failure.
            program.logException(e);
            reply = "<XML_FILE>\n";
            reply += ("   <XML_REQUEST>\n");
            reply += ("       <RESULT>NOT APPROVED</RESULT>\n");
            reply += ("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
            reply += ("    </XML_REQUEST>\n");
            reply += ("</XML_FILE>\n");

        }
        return (reply);

    }


    /**
     * This adjusts the transaction by Record No
     *
     * @param amountText   amount text 12.67 say
     * @param invoice      invoice we've grabbed from the apcshead or from the transaction
     * @param reference    reference number for the capture
     * @param auth         authorization number
     * @param recordNo     the record number of the transaction to adjust
     * @return reply , XML formatted result
     */
    private String processCreditPostAuthMercuryMToken(String amountText,
                                                int invoice,
                                                String reference,
                                                String auth,
                                                String recordNo) {
        String reply = "";
        try {

// now capture the transaction
            StringBuffer sb = new StringBuffer();
            // Unlike the plain adjust, this makes no item-detail lookup. The card is identified by
            // the RecordNo that run() takes from the tender's stored ResponseData, with Frequency
            // OneTime, and only the Purchase amount and the auth argument are sent with it.
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\r\n");
            sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" + "\r\n");
            sb.append("  <soap:Body>" + "\r\n");
            sb.append("    <CreditTransaction xmlns=\"http://www.mercurypay.com\">" + "\r\n");
            sb.append("      <tran>&lt;?xml version=\"1.0\"?&gt;" + "\r\n");
            sb.append("        &lt;TStream&gt;&lt;Transaction&gt;" + "\r\n");
            // Merchant id and password come straight from config inside the envelope instead of
            // being passed in.
            sb.append("        &lt;MerchantID&gt;" + program.config.getUser() + "&lt;/MerchantID&gt;" + "\r\n");
            sb.append("        &lt;OperatorID&gt;1&lt;/OperatorID&gt;" + "\r\n");
            sb.append("        &lt;TranType&gt;Credit&lt;/TranType&gt;" + "\r\n");
            sb.append("        &lt;TranCode&gt;AdjustByRecordNo&lt;/TranCode&gt;" + "\r\n");
            sb.append("        &lt;InvoiceNo&gt;" + invoice + "&lt;/InvoiceNo&gt;" + "\r\n");
            sb.append("        &lt;RefNo&gt;" + reference + "&lt;/RefNo&gt;" + "\r\n");
            sb.append("        &lt;Memo&gt;" + mercuryVersion + "&lt;/Memo&gt;" + "\r\n");
            sb.append("        &lt;Account&gt;" + "\r\n");
            sb.append("          &lt;RecordNo&gt;" + recordNo + "&lt;/RecordNo&gt;" + "\r\n");
            sb.append("          &lt;Frequency&gt;OneTime&lt;/Frequency&gt;" + "\r\n");
            sb.append("        &lt;/Account&gt;" + "\r\n");
            sb.append("        &lt;Amount&gt;" + "\r\n");
            sb.append("          &lt;Purchase&gt;" + amountText + "&lt;/Purchase&gt;" + "\r\n");
            sb.append("        &lt;/Amount&gt;" + "\r\n");
            sb.append("        &lt;TranInfo&gt;" + "\r\n");
            sb.append("          &lt;AuthCode&gt;" + auth + "&lt;/AuthCode&gt;" + "\r\n");
            sb.append("        &lt;/TranInfo&gt;" + "\r\n");
            sb.append("        &lt;/Transaction&gt;&lt;/TStream&gt;</tran>" + "\r\n");
            sb.append("      <pw>" + program.config.getPassword() + "</pw>" + "\r\n");
            sb.append("    </CreditTransaction>" + "\r\n");
            sb.append("  </soap:Body>" + "\r\n");
            sb.append("</soap:Envelope>" + "\r\n");

            String postData = sb.toString();
            // Reply handling matches processCreditPostAuthMercury: the same unescaping, RefNo then
            // AcqRefData for TROUTD, and the same CmdStatus test and AUTH_CODE concatenation.
            String responseData = sendHttpPost(program.config.getHost(), postData, 0, true);
            responseData = responseData.replaceAll("&lt;", "<");
            responseData = responseData.replaceAll("&gt;", ">");

            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            String troutD = program.config.getElement("RefNo", responseData);
            if (troutD.length() == 0) {
                troutD = program.config.getElement("AcqRefData", responseData);
            }

            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String result = program.config.getElement("CmdStatus", responseData);

            if (result.compareToIgnoreCase("Approved") == 0) {
                result = "APPROVED";
            } else {
                auth = result;
                result = "NOT APPROVED";
                auth += program.config.getElement("TextResponse", responseData);
            }
            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            // As in the plain adjust, any exception becomes a NOT APPROVED document carrying the
            // exception text.
            program.logException(e);
            reply = "<XML_FILE>\n";
            reply += ("   <XML_REQUEST>\n");
            reply += ("       <RESULT>NOT APPROVED</RESULT>\n");
            reply += ("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
            reply += ("    </XML_REQUEST>\n");
            reply += ("</XML_FILE>\n");

        }
        return (reply);

    }


    /**
     * We postAuth a credit card sales transaction for debit cards
     *
     * @param cardNumber      the credit card number
     * @param expiration      the credit card expiration
     * @param amount          the amount to charge
     * @param reference       the reference to use
     */
    private String processDebitSalePostAuth(String cardNumber, String expiration, String amount,
                                             String reference) {
        String reply = "";
        String responseData = "";
        try {

// now capture the transaction
            StringBuffer sb = new StringBuffer();
            // Form body of name=value pairs joined by &. Every value passes through urlEncode, so
            // empty fields are still sent as Name= with nothing after the equals sign.
            sb.append("UserName=" + urlEncode(program.config.getUser()));
            sb.append("&Password=" + urlEncode(program.config.getPassword()));
            sb.append("&TransType=" + urlEncode("Force"));
            sb.append("&CardNum=" + urlEncode(cardNumber));
            sb.append("&ExpDate=" + urlEncode(expiration));
            sb.append("&MagData=" + urlEncode(""));
            sb.append("&NameOnCard=" + urlEncode(""));
            sb.append("&Amount=" + urlEncode(amount));
            sb.append("&InvNum=" + urlEncode(""));
            sb.append("&InvNum=" + urlEncode(""));
            sb.append("&PNRef=" + urlEncode(reference));
            sb.append("&Zip=" + urlEncode(""));
            sb.append("&Street=" + urlEncode(""));
            sb.append("&CVNum=" + urlEncode(""));
            sb.append("&ExtData=" + urlEncode(""));

            String postData = sb.toString();
            // Posted to the ProcessDebitCard path under the configured host, with no timeout.
            responseData = sendHttpPost(program.config.getHost() + "/ProcessDebitCard", postData, 0, true);


            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            // PNRef becomes TROUTD and a Result of 0 means approved. Any other Result replaces the
            // auth code with the Message text.
            String troutD = program.config.getElement("PNRef", responseData);
            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String auth = program.config.getElement("AuthCode", responseData);
            String result = program.config.getElement("Result", responseData);
            if (result.compareToIgnoreCase("0") == 0) {
                result = "APPROVED";
            } else {
                result = "NOT APPROVED";
                auth = program.config.getElement("Message", responseData);
            }

            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            program.logException(e);
        }
        return (responseData);
    }

    /**
     * We do a void on the credit card
     *
     * @param cardNumber      the credit card number
     * @param expiration      the credit card expiration
     * @param amount          the amount to charge
     * @param reference       the reference to use
     * @return the XML formatted result
     */
    private String processCreditSaleVoid(String cardNumber, String expiration, String amount,
                                        String reference) {

        String reply = "";
        String responseData = "";
        try {

// now capture the transaction
            StringBuffer sb = new StringBuffer();
            // A void names the original transaction only through PNRef. Card number, expiry and
            // amount go out empty whatever the arguments hold.
            sb.append("UserName=" + urlEncode(program.config.getUser()));
            sb.append("&Password=" + urlEncode(program.config.getPassword()));
            sb.append("&TransType=" + urlEncode("Void"));
            sb.append("&CardNum=" + urlEncode(""));
            sb.append("&ExpDate=" + urlEncode(""));
            sb.append("&MagData=" + urlEncode(""));
            sb.append("&NameOnCard=" + urlEncode(""));
            sb.append("&Amount=" + urlEncode(""));
            sb.append("&InvNum=" + urlEncode(""));
            sb.append("&PNRef=" + urlEncode(reference));
            sb.append("&Zip=" + urlEncode(""));
            sb.append("&Street=" + urlEncode(""));
            sb.append("&CVNum=" + urlEncode(""));
            sb.append("&ExtData=" + urlEncode(""));

            String postData = sb.toString();
            // Sent over plain sendHttpPost with no timeout, even when config.usingAltHost is set.
            responseData = sendHttpPost(program.config.getHost() + "/ProcessCreditCard", postData, 0, true);


            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            String troutD = program.config.getElement("PNRef", responseData);
            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String auth = program.config.getElement("AuthCode", responseData);
            String result = program.config.getElement("Result", responseData);
            if (result.compareToIgnoreCase("0") == 0) {
                result = "APPROVED";
            } else {
                result = "NOT APPROVED";
                auth = program.config.getElement("Message", responseData);
            }

            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            // On an exception the error is logged and reply stays empty, so the caller gets no
            // RESULT element.
            program.logException(e);
        }
        return (reply);
    }

    /**
     * We postAuth a credit card sales transaction
     *
     * @param cardNumber      the credit card number
     * @param expiration      the credit card expiration
     * @param amount          the amount to charge
     * @param reference       the reference to use
     * @return the XML response
     */
    private String processCreditSalePostAuth(
            String cardNumber,
            String expiration,
            String amount,
            String reference) {

        String reply = "";
        String responseData = "";
        try {

            StringBuffer sb = new StringBuffer();
            // Same form layout as the void, but TransType is Force and the card number, expiry and
            // amount are filled in. The stored reference goes in PNRef.
            sb.append("UserName=" + urlEncode(program.config.getUser()));
            sb.append("&Password=" + urlEncode(program.config.getPassword()));
            sb.append("&TransType=" + urlEncode("Force"));
            sb.append("&CardNum=" + urlEncode(cardNumber));
            sb.append("&ExpDate=" + urlEncode(expiration));
            sb.append("&MagData=" + urlEncode(""));
            sb.append("&NameOnCard=" + urlEncode(""));
            sb.append("&Amount=" + urlEncode(amount));
            sb.append("&InvNum=" + urlEncode(""));
            sb.append("&PNRef=" + urlEncode(reference));
            sb.append("&Zip=" + urlEncode(""));
            sb.append("&Street=" + urlEncode(""));
            sb.append("&CVNum=" + urlEncode(""));
            sb.append("&ExtData=" + urlEncode(""));

            String postData = sb.toString();
            // usingAltHost switches to the HTTPS path with its own SSL context. Both paths use a
            // 45 second connect and read timeout.
            if (program.config.usingAltHost) {
                responseData = sendHttpsCertPost(program.config.getHost() + "/ProcessCreditCard", postData, 45000, true);
            } else
            responseData = sendHttpPost(program.config.getHost() + "/ProcessCreditCard", postData, 45000, true);

            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            String troutD = program.config.getElement("PNRef", responseData);
            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String auth = program.config.getElement("AuthCode", responseData);
            String result = program.config.getElement("Result", responseData);
            // A Result of 0 is the only approval. Otherwise NOT APPROVED is reported with the
            // Message text as the auth code.
            if (result.compareToIgnoreCase("0") == 0) {
                result = "APPROVED";
            } else {
                result = "NOT APPROVED";
                auth = program.config.getElement("Message", responseData);
            }

            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            // Unlike the XML-reply processors, an exception here leaves reply empty instead of
            // building a NOT APPROVED document.
            program.logException(e);
        }
        return (reply);

    }

    /**
     * We booked, do a capture
     *
     * @param cardNumber      the credit card number
     * @param expiration      the credit card expiration
     * @param amount          the amount to charge
     * @param reference       the reference to use
     * @param authorization   is what we got back from authorization capture
     * @return  returns the XML response from the capture
     */
    private String processCreditPostAuthSage(
            String cardNumber,
            String expiration,
            String amount,
            String reference,
            String authorization) {

        String reply = "";
        try {

            StringBuffer sb = new StringBuffer();
            // Form body with the merchant id and key from config. T_auth carries the auth code
            // stored on the tender and T_reference carries its stored transaction id.
            sb.append("M_id=" + urlEncode(program.config.getUser()));
            sb.append("&M_key=" + urlEncode(program.config.getPassword()));
            sb.append("&T_amt=" + urlEncode(amount));
            sb.append("&T_code=" + urlEncode("11"));
            sb.append("&T_auth=" + urlEncode(authorization));
            sb.append("&T_reference=" + urlEncode(reference));
            String postData = sb.toString();
            // The Retail_Transaction query string is appended to the host. SageResponse takes the
            // raw reply and exposes the reference, code, message and approvalIndicator fields read
            // below.
            String responseData = sendHttpPost(program.config.getHost() + "?Retail_Transaction", postData, 0, true);
            SageResponse response = new SageResponse(responseData);

            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            String troutD = response.reference;
            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String auth = response.code;
            String result = response.message;
            // Approval is an approvalIndicator of A, in any case. On decline the code and message
            // are joined with a space, so code NA and message DECLINED give NA DECLINED.
            if (response.approvalIndicator.compareToIgnoreCase("A") == 0) {
                result = "APPROVED";
            } else {
                result = "NOT APPROVED";
                auth += " " + response.message;
            }

            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            program.logException(e);
            reply = "<XML_FILE>\n";
            reply += ("   <XML_REQUEST>\n");
            reply += ("       <RESULT>NOT APPROVED</RESULT>\n");
            reply += ("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
            reply += ("    </XML_REQUEST>\n");
            reply += ("</XML_FILE>\n");

        }
        return (reply);

    }

    /**
     * This breaks up the responses sent into the various values
     *
     * @param responseData the response text in the pipe delimited format
     * @return an array of the individual responses that are pipe delimited
     */
    String[] parseResponses(String responseData) {
        // Splits on the pipe character and keeps only fields that are followed by a pipe. For
        // a|b|c the result is [a, b]: text after the last pipe is dropped and empty fields such as
        // the middle of a||b| are kept. A reply with no pipe makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        ArrayList values = new ArrayList();
        int loc = responseData.indexOf('|');
        values.add(responseData.substring(0, loc));
        int lastLoc = loc + 1;
        // loc becomes -1 once no further pipe exists, which ends the loop. lastLoc always points
        // just past the last pipe consumed.
        while (loc > -1) {
            loc = responseData.indexOf('|', lastLoc);
            if (loc > -1) {
                values.add(responseData.substring(lastLoc, loc));
                lastLoc = loc + 1;
            }
        }

        int len = values.size();
        String[] result = new String[len];
        for (int i = 0; i < len; i++) {
            result[i] = (String) values.get(i);
        }
        return (result);
    }

    /**
     * We do a forced transaction, similar to a postAuth for sterling
     *
     * @param cardNumber      the credit card number
     * @param expiration      the credit card expiration
     * @param amount          the amount to charge
     * @param reference       the reference to use
     * @param  orderId   a unique order id associated with this transaction
     */
    private String processCreditPostAuthSterling(
            String cardNumber,
            String expiration,
            String amount,
            String reference,
            String orderId) {
        String reply = "";
        try {

// now capture the transaction
            StringBuffer sb = new StringBuffer();
            // Form body: the id and key from config, s_test fixed to FALSE, a PRIOR_AUTH_CAPTURE
            // of the stored transaction id, and the tender key that run() passes as the order id.
            sb.append("s_securenetid=" + urlEncode(program.config.getUser()));
            sb.append("&s_securekey=" + urlEncode(program.config.getPassword()));
            sb.append("&s_test=FALSE");
            sb.append("&s_type=" + urlEncode("PRIOR_AUTH_CAPTURE"));
            sb.append("&s_card_num=" + urlEncode(cardNumber));
            sb.append("&s_exp_date=" + urlEncode(expiration));
            sb.append("&s_amount=" + urlEncode(amount));
            sb.append("&s_method=CC");
            sb.append("&s_orderid=" + urlEncode(orderId));
            sb.append("&s_trans_id=" + urlEncode(reference));

            String postData = sb.toString();
            String responseData = sendHttpPost(program.config.getHost(), postData, 0, true);

            // Fields are read by position. Index 0 decides approval (1 approves), 4 is the auth
            // code, 3 replaces it on decline and 8 becomes TROUTD. The reply therefore needs at
            // least nine pipe-terminated fields, or an ArrayIndexOutOfBoundsException lands in the
            // catch as NOT APPROVED.
            String[] responses = parseResponses(responseData);
            String outXml = "<XML_FILE>\n";
            outXml += ("   <XML_REQUEST>\n");

            String troutD = responses[8];
            outXml += ("       <TROUTD>" + troutD + "</TROUTD>\n");

            String auth = responses[4];
            String result = responses[0];
            if (result.compareToIgnoreCase("1") == 0) {
                result = "APPROVED";
            } else {
                result = "NOT APPROVED";
                auth = responses[3];
            }

            outXml += ("       <RESULT>" + result + "</RESULT>\n");
            outXml += ("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml += ("    </XML_REQUEST>\n");
            outXml += ("</XML_FILE>\n");

            reply = outXml;
        } catch (Exception e) {
            program.logException(e);
            reply = "<XML_FILE>\n";
            reply += ("   <XML_REQUEST>\n");
            reply += ("       <RESULT>NOT APPROVED</RESULT>\n");
            reply += ("       <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
            reply += ("    </XML_REQUEST>\n");
            reply += ("</XML_FILE>\n");

        }
        return (reply);

    }

    /**
     * We modify the amount of an earlier transaction for TSYS
     *
     * @param amount     the new amount of the transaction
     * @param reference  the reference of the transaction we are now tipping
     *
     * @return an xml string that identifies what happened
     */
    private String processCreditPostAuthTSYS(
            String amount,
            String reference) {
        // reply is replaced by outXml on success or filled with the error document in the catch;
        // either way it is returned as a string.
        StringBuffer reply = new StringBuffer();

        try {
            // User and password are URL-encoded although they go into XML elements, so a space
            // arrives as + in the Operator and Password values.
            String user = urlEncode(program.config.getUser());
            String password = urlEncode(program.config.getPassword());
            String merchantId = program.config.getMerchantId();
            // Device_ID is the merchant id with 01 appended, so merchant M100 gives M10001.
            String deviceId = merchantId + "01";
            boolean isOpen247 = program.config.isOpen247;

// now capture the transaction
            StringBuffer sb = new StringBuffer();
            sb.append("<?xml version=\"1.0\"?>" + "\r\n");
            sb.append("<InfoNox_Interface>" + "\r\n");
            sb.append("  <TransNox_API_Interface>" + "\r\n");
            sb.append("    <CardRQ>" + "\r\n");
            sb.append("      <Device_Info>" + "\r\n");
            sb.append("        <Merchant_ID>" + merchantId + "</Merchant_ID>" + "\r\n");
            sb.append("        <Device_ID>" + deviceId + "</Device_ID>" + "\r\n");
            sb.append("        <Version>" + TSYSVersion + "</Version>" + "\r\n");
            sb.append("        <Operator>" + user + "</Operator>" + "\r\n");
            sb.append("        <Password>" + password + "</Password>" + "\r\n");
            sb.append("      </Device_Info>" + "\r\n");
            sb.append("      <Transaction_Info>" + "\r\n");
            sb.append("        <Service_Code>CREDIT</Service_Code>" + "\r\n");
            sb.append("        <SubServiceCode>MODIFY</SubServiceCode>" + "\r\n");

            // With config.isOpen247 the modify is sent with Type SETTLE; otherwise the Type
            // element is present but empty.
            if ( isOpen247 ) {
                sb.append("        <Type>SETTLE</Type>" + "\r\n");
            }else {
                sb.append("        <Type></Type>" + "\r\n");
            }
            // The amount is sent in cents by dropping the decimal point: 25.50 becomes 2550 and
            // -3.00 becomes -300. This depends on run() formatting with exactly two decimals,
            // since 25.5 would become 255.
            sb.append("        <Amount>" + amount.replace(".", "") + "</Amount>" + "\r\n");
            sb.append("        <Transaction_ID>" + reference + "</Transaction_ID>" + "\r\n");
            sb.append("      </Transaction_Info>" + "\r\n");
            sb.append("      <Card_Info>" + "\r\n");
            sb.append("      </Card_Info>" + "\r\n");
            sb.append("    </CardRQ>" + "\r\n");
            sb.append("  </TransNox_API_Interface>" + "\r\n");
            sb.append("</InfoNox_Interface>" + "\r\n");

            String postData = sb.toString();
            // Posted with no timeout. The reply is unescaped so that tags sent as &lt; and &gt;
            // become visible to getElement.
            String responseData = sendHttpPost(program.config.getHost(), postData, 0, true);
            responseData = responseData.replaceAll("&lt;", "<");
            responseData = responseData.replaceAll("&gt;", ">");

// now create the response
            String troutD = program.config.getElement("Transaction_ID", responseData);
            // fall back to the host reference number
            if (troutD.length() == 0) {
                troutD = program.config.getElement("Host_Ref_Number", responseData);
            }

            // Approval needs a Message of Approved, in any case. Otherwise the Message text
            // becomes the auth code.
            String auth = program.config.getElement("Auth_Code", responseData);
            String result = program.config.getElement("Message", responseData);

            if (result.compareToIgnoreCase("Approved") == 0) {
                result = "APPROVED";
            } else {
                auth = result;
                result = "NOT APPROVED";
            }

            StringBuffer outXml = new StringBuffer();
            outXml.append("<XML_FILE>\n");
            outXml.append("  <XML_REQUEST>\n");
            outXml.append("    <TROUTD>" + troutD + "</TROUTD>\n");
            outXml.append("    <RESULT>" + result + "</RESULT>\n");
            outXml.append("    <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
            outXml.append("  </XML_REQUEST>\n");
            outXml.append("</XML_FILE>");

            reply = outXml;
        } catch (Exception e) {
            program.logException(e);
            reply.append("<XML_FILE>\n");
            reply.append("  <XML_REQUEST>\n");
            reply.append("    <RESULT>NOT APPROVED</RESULT>\n");
            reply.append("    <AUTH_CODE>" + e.toString() + "</AUTH_CODE>\n");
            reply.append("  </XML_REQUEST>\n");
            reply.append("</XML_FILE>\n");
        }
        return reply.toString();
    }

    /**
     * Replaces all but the last four digits of a line so that it can't be processed again
     * @param cardNumber    the actual card number
     * @return  the scrambled card number
     */
    String scrambleNumber(String cardNumber) {
        // Characters before len-8 become X, those from len-8 up to len-5 become Z, and the last
        // four are kept. For example, the 16-character 1234567890123456 gives XXXXXXXXZZZZ3456.
        // Lengths 5 to 8 get only Z's, and four or fewer characters come back unchanged.
        String number = "";
        int len = cardNumber.length();
        int prefix = len - 4;
        int secondGroup = len - 8;
        // A result of five or more characters starts with X or Z. Neither sorts below X, so the
        // ccnum < 'X' condition in run()'s query no longer selects the row.
        for (int i = 0; i < len; i++) {
            if (i < prefix) {
                if (i < secondGroup) {
                    number += "X";
                } else
                    number += "Z";
            } else {
                number += cardNumber.charAt(i);
            }
        }
        return number;
    }

    /**
     *check to see if this is a debit card
     *
     * @param code  the type of the card
     * @return  true if it is a debit card
     */
    public boolean isDebit(String code) {
        // Looks up the card code in aptndcd on a fresh connection. Only a type of B, in any case,
        // gives true.
        boolean result = false;

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = getDatabaseConnection(databasePath);
            stmt = con.prepareStatement("Select * from aptndcd where code = ?");
            stmt.setString(1, code);
            rs = stmt.executeQuery();
            // Only the first matching row is read. A missing row or a null or empty type leaves
            // the result false.
            if (rs.next()) {
                String type = rs.getString("type");
                if (type != null && type.length() > 0) {
                    result = ((type.compareToIgnoreCase("B") == 0));
                }
            }
        } catch (Exception e) {
            // Any failure, including running out of connection attempts, is reported and leaves
            // the result false.
            program.handleException(e);
        } finally {
            // Closes result set, statement and connection in that order inside one try. An
            // exception closing one skips the rest and goes to handleException.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception ex) {
                program.handleException(ex);
            }
        }
        return result;
    }

    /**
     *check to see if this is a credit card
     *
     * @param code  the type of the card
     * @return  true if it is a credit card
     */
    public boolean isCredit(String code) {
        // Same lookup as isDebit, but a type of D gives true. run() calls this once per tender,
        // and each call opens and closes its own connection while run()'s connection stays open.
        boolean result = false;

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            con = getDatabaseConnection(databasePath);
            stmt = con.prepareStatement("Select * from aptndcd where code = ?");
            stmt.setString(1, code);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String type = rs.getString("type");
                if (type != null && type.length() > 0) {
                    result = ((type.compareToIgnoreCase("D") == 0));
                }
            }
        } catch (Exception e) {
            program.handleException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception ex) {
                program.handleException(ex);
            }
        }
        return result;
    }

    /**
     * This is the override of timerTask
     *
     * Posts the gratuities of the stored credit card tenders
     */
    public void run() {
        // Without a database path there is nothing to read, so the pass is logged and skipped.
        // With config.gratuity off it returns without logging.
        if (databasePath == null || databasePath.isEmpty()) {
            System.out.println("post auth skipped, no databasePath defined ...");
            program.logger.log("post auth skipped, no databasePath defined ...");
            return;
        }

        if (!program.config.gratuity) {
            return;
        }

        System.out.println("post auth process running.... ");
        program.logger.log("post auth starting...");

        // Always two decimals, with a leading minus for negatives: 25.5 formats as 25.50 and -1.5
        // as -1.50. processCreditPostAuthTSYS depends on those two decimals.
        DecimalFormat format = new DecimalFormat("####0.00;-####0.00");
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement tipsStmt = null;
        ResultSet tipsRs = null;
        PreparedStatement headStmt = null;
        ResultSet headRs = null;
        ResultSet rs = null;
        try {
            con = getDatabaseConnection(databasePath);
            // Selects tenders with znum above zero, a card number that is not blank and sorts
            // before X, and no status. Scrambled numbers start with X or Z and failed rows carry
            // status F, so both drop out. Rows left unmarked, such as non-credit codes, come back
            // on every pass.
            stmt = con.prepareStatement("Select * from apcstend where znum > 0 and ccnum is not null and ccnum > ' ' and ccnum < 'X' and (status is null or status <= ' ')");
            rs = stmt.executeQuery();
            while (rs.next()) {
                int key = rs.getInt("Key");
                // The key, the amount and Succeeded or Failed are printed on one console line per
                // tender.
                System.out.print(key);

                String cardNumber = rs.getString("ccnum");
// if there is an X in the string, it has been processed
                int posX = cardNumber.indexOf('X');
                // A selectable number can still contain an X after its first character. Such a row
                // is treated as already processed: it is scrambled again and skipped without any
                // post.
                if (posX > -1) {
                    tipsStmt = con.prepareStatement("Update apcstend set ccnum = ? " +
                            "where key = ?");
                    tipsStmt.setString(1, scrambleNumber(cardNumber));
                    tipsStmt.setInt(2, key);
                    tipsStmt.executeUpdate();
                    tipsStmt.close();
                    continue;
                }

                String expiration = rs.getString("ccexp");
                String reference = rs.getString("CCTransactionID");
                String auth = rs.getString("ccaprval");
                double amount = rs.getDouble("Amount");
                Timestamp date = rs.getTimestamp("Date");
                int transaction = rs.getInt("Tran");
                // The stored host reply is used only for its RecordNo, which the isMercuryMToken
                // adjust needs.
                String respData = rs.getString("ResponseData");
                String recordNo = program.config.getElement("RecordNo", respData);

//--------------GRATUITY

// add up the tips recorded against this tender

                tipsStmt = con.prepareStatement("Select * from apcstend where CCTransactionID = ? and Tran = ?");
                // Tip rows are linked by a transaction id of T- plus this tender's id and by the
                // same Tran. Their amounts are added to the tender, with null counted as zero, so
                // a 20.00 tender with tips of 3.00 and 2.50 totals 25.50.
                tipsStmt.setString(1, "T-" + reference);
                tipsStmt.setInt(2, transaction);
                tipsRs = tipsStmt.executeQuery();
                while (tipsRs.next()) {
                    double thisAmount = tipsRs.getDouble("Amount");
                    if (tipsRs.wasNull()) {
                        thisAmount = 0;
                    }
                    amount += thisAmount;
                }
                // Closed for each tender because tipsStmt is reassigned for every query and update
                // inside the loop.
                tipsRs.close();
                tipsRs = null;
                tipsStmt.close();

                String amountText = format.format(amount);
                System.out.print(" amount " + amountText);
                String responseData = "";

                String code = rs.getString("code");
                // Only tenders whose code passes isCredit are posted; the others are only logged.
                if (isCredit(code)) {
                    // Totals within 0.0001 of zero count as no amount, and only the isCynergy
                    // branch acts on them: it forces and then voids 0.54. responseData ends up
                    // holding the void's reply, so the void alone decides the outcome.
                    if (amount < 0.0001 && amount > -0.0001) {
                        if (program.config.isCynergy()) {
                            // there is no actual tip to process, force and void a nominal amount
                            responseData = processCreditSalePostAuth(
                                    cardNumber, expiration, "0.54", reference);
                            responseData = processCreditSaleVoid("",
                                    "", "0.54", reference);
                        }
                    } else {
                        // The processor checks are separate ifs rather than an else chain. If the
                        // configuration matched several, the last one to assign responseData
                        // decides the result.
                        if (program.config.isSterling()) {
                            responseData = processCreditPostAuthSterling(
                                    cardNumber, expiration, amountText, reference, "" + key);
                        }
                        // The isCynergy force sends an empty card number and relies on the stored
                        // reference in PNRef.
                        if (program.config.isCynergy()) {
                            responseData = processCreditSalePostAuth(
                                    "", expiration, amountText, reference);
                        }
                        if (program.config.isSage()) {
                            responseData = processCreditPostAuthSage(
                                    cardNumber, expiration, amountText, reference, auth);
                        }
                        if ( program.config.isTSYS()) {
                            responseData = processCreditPostAuthTSYS(amountText, reference);
                        }
                        // The isMercury adjusts need the invoice number from the apcshead row
                        // whose key is the tender's Tran. When Tran is zero, the row is missing or
                        // InvNum is not positive, no request is sent and responseData stays empty.
                        if ((program.config.isMercury() || program.config.isMercuryMToken()) && transaction > 0) {
                            headStmt = con.prepareStatement("Select * from apcshead where key = ?");
                            headStmt.setInt(1, transaction);
                            headRs = headStmt.executeQuery();
                            if (headRs.next()) {
                                int invoice = headRs.getInt("InvNum");
                                if (invoice > 0) {
                                    if (program.config.isMercury()) {
                                        // isMercury looks the card up by invoice and reference;
                                        // otherwise isMercuryMToken adjusts by the stored
                                        // RecordNo.
                                        responseData = processCreditPostAuthMercury(
                                                amountText, invoice, reference, auth);
                                    } else {
                                        responseData = processCreditPostAuthMercuryMToken(
                                                amountText, invoice, reference, auth, recordNo);
                                    }
                                }
                            }
                            headRs.close();
                            headStmt.close();
                        }

                        // Demo mode replaces whatever reply came back with a bare approved RESULT,
                        // so the tender is scrambled as if the host had approved it.
                        if ( program.config.isDemo() ) {
                            responseData = "<RESULT>APPROVED</RESULT>";
                        }

                        // wait five seconds before the next entry
                        Thread.sleep(5000);
                    }

                    // Every processor reply is read through its RESULT element, so each processor
                    // must return a document containing that tag.
                    String result = program.config.getElement("RESULT", responseData);
                    boolean succeeded = false;
                    if (result.compareToIgnoreCase("APPROVED") == 0) {
                        succeeded = true;
                    }

// mark the tender as processed by scrambling the card number
                    if (succeeded) {
                        System.out.println(" Succeeded");

                        boolean tenderUpdated = false;
                        // Tries up to five times, a second apart after a failed update, until the
                        // update reports a changed row, because an approved post whose card number
                        // stays readable would be selected and charged again on the next run. A
                        // key that matches no row has no tender left to select.
                        int trys = 5;
                        while (!tenderUpdated && trys-- > 0) {
                            try {
                                tipsStmt = con.prepareStatement("Update apcstend set ccnum = ? " +
                                        "where key = ?");
                                tipsStmt.setString(1, scrambleNumber(cardNumber));
                                tipsStmt.setInt(2, key);
                                int rows = tipsStmt.executeUpdate();
                                tipsStmt.close();
                                if (rows > 0) {
                                    tenderUpdated = true;
                                }
                            } catch (SQLException se) {
                                tenderUpdated = false;
                                program.logger.log("DB update for tender record failed for key" + key);
                                // Pauses a second before the next attempt. An InterruptedException
                                // here escapes to the outer catch and ends the pass.
                                Thread.sleep(1000);
                            }
                        }
                    } else {
                        System.out.println(" Failed");

                        // Only a non-empty result that sorts above a space, such as NOT APPROVED,
                        // marks the tender F, logs the reply and sends the e-mail. An empty result
                        // leaves the status untouched, so the tender is tried again on the next
                        // pass.
                        if (result.compareToIgnoreCase(" ") > 0) {
                            tipsStmt = con.prepareStatement("Update apcstend set status = ? where key = ?");
                            tipsStmt.setString(1, "F");
                            tipsStmt.setInt(2, key);
                            tipsStmt.executeUpdate();
                            tipsStmt.close();

                            program.logger.log("Post Auth Failed:\r\n" + responseData);
                            // The notice carries the reference, the formatted total, the tender
                            // date as yyyy-MM-dd HH:mm and the raw processor reply.
                            program.emailNotice("Force Authorization Failed. reference:" + reference +
                                    " amount: " + amountText + " original date: " + timeFormat.format(date) +
                                    " response: " + responseData);

                        }

                    }
                } else {
                    program.logger.log("*** NotCredit in transaction ->" + transaction);
                }

/*------------END GRATUITY */
            }

        } catch (Exception e) {
            // An exception anywhere in the loop ends the whole pass; tenders not yet reached wait
            // for the next run.
            program.handleException(e);
        } finally {
            // All closes share one try, so a failure closing one resource skips the ones after it
            // and goes to handleException.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
                if (tipsStmt != null) {
                    tipsStmt.close();
                    tipsStmt = null;
                }
                if (headStmt != null) {
                    headStmt.close();
                    headStmt = null;
                }
                if (con != null) {
                    con.close();
                    con = null;
                }
            } catch (Exception ex) {
                program.handleException(ex);
            }
        }

        // Logged on every pass that got past the path and gratuity checks, whether the loop
        // finished or stopped on an exception.
        program.logger.log("post auth exiting ...");
    }
}

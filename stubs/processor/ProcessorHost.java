/*
 * Stand-in for the card processors' hosts (Mercury, TSYS, Sage, Sterling, Cynergy): they are
 * billing services and are not rebuilt. One HTTP server on this machine, HTTPS when a keystore is
 * given, that tells the request kinds apart by their bodies and answers each in the form its
 * caller reads. It approves and remembers an authorization with a card number and declines one
 * without; it approves a completion of a reference it issued and declines any other.
 * Start: java -cp target/classes processor.ProcessorHost PORT [KEYSTORE.p12 PASSWORD]
 */
package processor;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import Cards.CardsUtilities;

public class ProcessorHost implements HttpHandler {
    /** reference or record number -> reference, card, expiry, amount, auth code */
    public Hashtable authorizations = new Hashtable();
    int issued = 0;
    public HttpServer server = null;

    public static ProcessorHost start(int port, String keystore, String password) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream(keystore), password.toCharArray());
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(context));
            server = httpsServer;
        }
        ProcessorHost host = new ProcessorHost();
        host.server = server;
        server.createContext("/", host);
        server.start();
        return host;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "changeit");
        System.out.println("Processor stand-in listening on 127.0.0.1:" + args[0]);
    }

    public void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String reply;
            if (body.indexOf("CreditTransaction") > -1) {
                reply = mercury(body.replace("&lt;", "<").replace("&gt;", ">"));
            } else if (body.indexOf("<CardRQ>") > -1) {
                reply = tsys(body);
            } else {
                Hashtable form = new Hashtable();
                for (String pair : body.split("&")) {
                    int equals = pair.indexOf('=');
                    form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
                if (form.containsKey("T_code")) {
                    reply = sage(form);
                } else if (form.containsKey("s_type")) {
                    reply = sterling(form);
                } else {
                    reply = cynergy(form);
                }
            }
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** Approves and remembers an authorization that has a card number; null declines it. */
    synchronized String[] authorize(String card, String expiry, String amount) {
        if (card.length() == 0) {
            return null;
        }
        issued++;
        String reference = "R" + String.format("%09d", issued);
        String[] record = {reference, card, expiry, amount, "A" + String.format("%05d", issued)};
        authorizations.put(reference, record);
        authorizations.put("TK" + reference, record);
        return record;
    }

    /** The authorization of a reference this host issued, now for the amount, or null. */
    synchronized String[] complete(String reference, String amount) {
        String[] record = (String[]) authorizations.get(reference);
        if (record != null && amount != null) {
            record[3] = amount;
        }
        return record;
    }

    static String declineText(boolean authorization) {
        return authorization ? "NO CARD NUMBER" : "UNKNOWN REFERENCE";
    }

    static String element(String name, String xml) {
        return CardsUtilities.getElement(name, xml);
    }

    static String pad(String text, int width) {
        return String.format("%-" + width + "." + width + "s", text);
    }

    /** Sale, ItemDetail, Adjust and AdjustByRecordNo; the reply travels escaped in SOAP. */
    String mercury(String tran) {
        String code = element("TranCode", tran);
        boolean sale = code.equals("Sale");
        String[] record;
        if (sale) {
            record = authorize(element("AcctNo", tran), element("ExpDate", tran), element("Purchase", tran));
        } else if (code.equals("AdjustByRecordNo")) {
            record = complete(element("RecordNo", tran), element("Purchase", tran));
        } else if (code.equals("Adjust")) {
            record = complete(element("RefNo", tran), element("Purchase", tran));
        } else {
            record = complete(element("RefNo", tran), null);
        }
        StringBuffer rs = new StringBuffer("<RStream><CmdResponse><CmdStatus>");
        rs.append(record == null ? "Declined" : "Approved").append("</CmdStatus><TextResponse>");
        rs.append(record == null ? declineText(sale) : "AP").append("</TextResponse></CmdResponse><TranResponse>");
        if (record != null) {
            rs.append("<RefNo>" + record[0] + "</RefNo><AcqRefData>" + record[0] + "</AcqRefData>");
            rs.append("<AuthCode>" + record[4] + "</AuthCode><RecordNo>TK" + record[0] + "</RecordNo>");
            rs.append("<AcctNo>" + record[1] + "</AcctNo><ExpDate>" + record[2] + "</ExpDate>");
            rs.append("<ItemAmount1>" + record[3] + "</ItemAmount1>");
        }
        rs.append("</TranResponse></RStream>");
        String escaped = rs.toString().replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><CreditTransactionResponse xmlns=\"http://www.mercurypay.com\"><CreditTransactionResult>"
                + escaped + "</CreditTransactionResult></CreditTransactionResponse></soap:Body></soap:Envelope>";
    }

    /** CREDIT SALE and MODIFY. */
    String tsys(String body) {
        boolean sale = element("SubServiceCode", body).equals("SALE");
        String[] record = sale
                ? authorize(element("Card_Number", body), element("Expiry_Date", body), element("Amount", body))
                : complete(element("Transaction_ID", body), element("Amount", body));
        String fields = record == null ? "<Message>" + declineText(sale) + "</Message>"
                : "<Transaction_ID>" + record[0] + "</Transaction_ID><Auth_Code>" + record[4] + "</Auth_Code><Message>Approved</Message>";
        return "<?xml version=\"1.0\"?><InfoNox_Interface><TransNox_API_Interface><CardRS>" + fields
                + "</CardRS></TransNox_API_Interface></InfoNox_Interface>";
    }

    /** T_code 02 authorizes and 11 captures; the reply is fixed-width, framed by STX and FS ETX. */
    String sage(Hashtable form) {
        boolean sale = form.get("T_code").equals("02");
        String[] record = sale
                ? authorize((String) form.get("C_cardnumber"), (String) form.get("C_exp"), (String) form.get("T_amt"))
                : complete((String) form.get("T_reference"), (String) form.get("T_amt"));
        String order = form.containsKey("T_ordernum") ? (String) form.get("T_ordernum") : "";
        return "\u0002" + (record == null ? "X" : "A") + pad(record == null ? "000000" : record[4], 6)
                + pad(record == null ? declineText(sale) : "APPROVED", 32) + pad("", 6)
                + pad(record == null ? "" : record[0], 10) + order + "\u001c\u0003";
    }

    /** AUTH_ONLY and PRIOR_AUTH_CAPTURE; nine pipe-terminated fields. */
    String sterling(Hashtable form) {
        boolean sale = form.get("s_type").equals("AUTH_ONLY");
        String[] record = sale
                ? authorize((String) form.get("s_card_num"), (String) form.get("s_exp_date"), (String) form.get("s_amount"))
                : complete((String) form.get("s_trans_id"), (String) form.get("s_amount"));
        return (record == null ? "2" : "1") + "|1|1|" + (record == null ? declineText(sale) : "APPROVED") + "|"
                + (record == null ? "" : record[4]) + "|||" + form.get("s_orderid") + "|"
                + (record == null ? "" : record[0]) + "|";
    }

    /** Auth, Force and Void, by PNRef for the last two. */
    String cynergy(Hashtable form) {
        String type = (String) form.get("TransType");
        boolean sale = type.equals("Auth");
        String[] record = sale
                ? authorize((String) form.get("CardNum"), (String) form.get("ExpDate"), (String) form.get("Amount"))
                : complete((String) form.get("PNRef"), type.equals("Void") ? null : (String) form.get("Amount"));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><Result>" + (record == null ? "12" : "0")
                + "</Result><Message>" + (record == null ? declineText(sale) : "Approved") + "</Message>"
                + (record == null ? "" : "<AuthCode>" + record[4] + "</AuthCode><PNRef>" + record[0] + "</PNRef>")
                + "</Response>";
    }
}

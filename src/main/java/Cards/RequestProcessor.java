/*
 * Turns one POS authorization request into a processor call and a reply document saved under the
 * request's user id. run pulls the request fields, dispatches on the configured processor, and
 * maps the response onto buildReply's fields. In demo mode it overrides the result with an
 * approval, then optionally logs it and passes it to program.saveReply; the socket listener later
 * serves it from program.replies. HTTP posting, URL-encoding, response splitting and the version
 * strings all come from the ApPostAuthProcessor made in the constructor.
 */
package Cards;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Authorizes the amount of one request with the configured processor and saves the reply for the
 * request's user. The completion that adds the tips is sent later by ApPostAuthProcessor.
 */
public class RequestProcessor extends Thread {
    Cards_2 program = null;
    String request = "";
    /**
     * Used here only for its posting and encoding helpers and version fields, never run.
     */
    ApPostAuthProcessor poster = null;

    /**
     * Reads the request file and deletes it, so the watcher's next tick does not hand it over
     * again.
     */
    public RequestProcessor(Cards_2 program, File file) {
        this(program, CardsUtilities.getXml(file.getPath()));
        // The file is deleted right after reading, whatever getXml returned.
        file.delete();
    }

    public RequestProcessor(Cards_2 program, String request) {
        this.program = program;
        this.request = request;
        poster = new ApPostAuthProcessor(program);
    }

    /**
     * True in demo; else true when a connection to the host opens within five seconds.
     */
    public boolean isStatusOk() {
        if (program.config.isDemo()) {
            return true;
        }
        try {
            URL url = new URL(program.config.getHost());
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            Socket socket = new Socket();
            // Only TCP reachability is tested and nothing is sent. A malformed URL, a refused
            // connection or the five-second timeout all fall into the catch and give false.
            socket.connect(new InetSocketAddress(url.getHost(), port), 5000);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void run() {
        CardsConfiguration config = program.config;
        // Fields absent from the request come back as "" and are sent on as they are.
        String user = config.getElement("USER_ID", request);
        String account = config.getElement("ACCT_NUM", request);
        String expiry = config.getElement("EXP_DATE", request);
        String amount = config.getElement("TRANS_AMOUNT", request);
        String ticket = config.getElement("TICKET_NUM", request);
        String reply = "";
        try {
            // These are separate ifs, but the names compare exactly, so at most one runs. An
            // unknown or empty Processor runs none and leaves reply as "".
            if (config.isMercury() || config.isMercuryMToken()) {
                reply = authorizeMercury(account, expiry, amount, ticket);
            }
            if (config.isTSYS()) {
                reply = authorizeTSYS(account, expiry, amount, ticket);
            }
            if (config.isSage()) {
                reply = authorizeSage(account, expiry, amount, ticket);
            }
            if (config.isSterling()) {
                reply = authorizeSterling(account, expiry, amount, ticket);
            }
            if (config.isCynergy()) {
                reply = authorizeCynergy(account, expiry, amount, ticket);
            }
        } catch (Exception e) {
            program.logException("RequestProcessor", ticket, amount, e.toString());
            // Any exception from building, posting or reading a response ends as a NOT APPROVED
            // reply whose AUTH_CODE carries the exception text, so the user still gets a reply.
            reply = buildReply("", false, e.toString(), ticket, "");
        }
        // Demo mode replaces any reply with an approval, as the post-auth does.
        if (config.isDemo()) {
            // Example: even a host decline becomes APPROVED here, with empty TROUTD and AUTH_CODE.
            reply = buildReply("", true, "", ticket, "");
        }
        if (config.log) {
            program.logger.log("Reply to " + user + ":\n" + reply);
        }
        // Saved in every case, declines and empty replies included.
        program.saveReply(user, reply);
    }

    /**
     * A Sale; with tokens it also asks for the record number that the adjust uses later.
     */
    String authorizeMercury(String account, String expiry, String amount, String ticket) throws IOException {
        CardsConfiguration config = program.config;
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n");
        sb.append("  <soap:Body><CreditTransaction xmlns=\"http://www.mercurypay.com\">\r\n");
        // The inner TStream transaction is escaped with &lt; and &gt; because it travels as text
        // inside the tran element of the SOAP body.
        sb.append("      <tran>&lt;?xml version=\"1.0\"?&gt;&lt;TStream&gt;&lt;Transaction&gt;");
        // MerchantID is filled from the User setting, not from MerchantId.
        sb.append("&lt;MerchantID&gt;" + config.getUser() + "&lt;/MerchantID&gt;&lt;OperatorID&gt;1&lt;/OperatorID&gt;");
        sb.append("&lt;TranType&gt;Credit&lt;/TranType&gt;&lt;TranCode&gt;Sale&lt;/TranCode&gt;");
        sb.append("&lt;InvoiceNo&gt;" + ticket + "&lt;/InvoiceNo&gt;&lt;RefNo&gt;" + ticket + "&lt;/RefNo&gt;");
        sb.append("&lt;Memo&gt;" + poster.mercuryVersion + "&lt;/Memo&gt;&lt;Account&gt;");
        sb.append("&lt;AcctNo&gt;" + account + "&lt;/AcctNo&gt;&lt;ExpDate&gt;" + expiry + "&lt;/ExpDate&gt;");
        if (config.isMercuryMToken()) {
            sb.append("&lt;RecordNo&gt;RecordNumberRequested&lt;/RecordNo&gt;&lt;Frequency&gt;OneTime&lt;/Frequency&gt;");
        }
        sb.append("&lt;/Account&gt;&lt;Amount&gt;&lt;Purchase&gt;" + amount + "&lt;/Purchase&gt;&lt;/Amount&gt;");
        sb.append("&lt;/Transaction&gt;&lt;/TStream&gt;</tran>\r\n");
        sb.append("      <pw>" + config.getPassword() + "</pw>\r\n");
        sb.append("  </CreditTransaction></soap:Body>\r\n</soap:Envelope>\r\n");

        String responseData = poster.sendHttpPost(config.getHost(), sb.toString(), 0, true);
        // The inner response comes back escaped the same way; unescaping lets getElement find
        // CmdStatus, RefNo and the rest.
        responseData = responseData.replaceAll("&lt;", "<");
        responseData = responseData.replaceAll("&gt;", ">");

        // TROUTD prefers RefNo and falls back to AcqRefData when RefNo is absent or empty.
        String troutD = config.getElement("RefNo", responseData);
        if (troutD.length() == 0) {
            troutD = config.getElement("AcqRefData", responseData);
        }
        String status = config.getElement("CmdStatus", responseData);
        boolean approved = status.compareToIgnoreCase("Approved") == 0;
        // Example: CmdStatus Declined with TextResponse DECLINED gives AUTH_CODE
        // "DeclinedDECLINED", joined without a separator.
        String auth = approved ? config.getElement("AuthCode", responseData)
                : status + config.getElement("TextResponse", responseData);
        String recordNo = config.isMercuryMToken() ? config.getElement("RecordNo", responseData) : "";
        return buildReply(troutD, approved, auth, ticket, recordNo);
    }

    /**
     * A CardRQ CREDIT SALE; the amount goes without its point, as the MODIFY sends it.
     */
    String authorizeTSYS(String account, String expiry, String amount, String ticket) throws IOException {
        CardsConfiguration config = program.config;
        String merchantId = config.getMerchantId();
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"?>\r\n<InfoNox_Interface><TransNox_API_Interface><CardRQ>\r\n");
        // Device_ID is the merchant id with 01 appended; for example, 888000001 gives 88800000101.
        sb.append("  <Device_Info><Merchant_ID>" + merchantId + "</Merchant_ID><Device_ID>" + merchantId + "01</Device_ID>");
        sb.append("<Version>" + poster.TSYSVersion + "</Version><Operator>" + poster.urlEncode(config.getUser()) + "</Operator>");
        sb.append("<Password>" + poster.urlEncode(config.getPassword()) + "</Password></Device_Info>\r\n");
        sb.append("  <Transaction_Info><Service_Code>CREDIT</Service_Code><SubServiceCode>SALE</SubServiceCode>");
        // Example: 12.50 becomes 1250, while an amount sent as 12 goes through unchanged as 12.
        sb.append("<Amount>" + amount.replace(".", "") + "</Amount></Transaction_Info>\r\n");
        sb.append("  <Card_Info><Card_Number>" + account + "</Card_Number><Expiry_Date>"
                + CardsUtilities.formatTSYSExpireDate(expiry) + "</Expiry_Date></Card_Info>\r\n");
        sb.append("</CardRQ></TransNox_API_Interface></InfoNox_Interface>\r\n");

        String responseData = poster.sendHttpPost(config.getHost(), sb.toString(), 0, true);
        String troutD = config.getElement("Transaction_ID", responseData);
        if (troutD.length() == 0) {
            // Host_Ref_Number is used only when Transaction_ID is absent or empty.
            troutD = config.getElement("Host_Ref_Number", responseData);
        }
        String message = config.getElement("Message", responseData);
        boolean approved = message.compareToIgnoreCase("Approved") == 0;
        // On a decline, AUTH_CODE is the Message text itself.
        String auth = approved ? config.getElement("Auth_Code", responseData) : message;
        return buildReply(troutD, approved, auth, ticket, "");
    }

    /**
     * T_code 02 authorizes only; the post-auth captures with T_code 11.
     */
    String authorizeSage(String account, String expiry, String amount, String ticket) throws IOException {
        CardsConfiguration config = program.config;
        StringBuffer sb = new StringBuffer();
        sb.append("M_id=" + poster.urlEncode(config.getUser()));
        sb.append("&M_key=" + poster.urlEncode(config.getPassword()));
        sb.append("&T_amt=" + poster.urlEncode(amount));
        sb.append("&T_code=02");
        sb.append("&C_cardnumber=" + poster.urlEncode(account));
        sb.append("&C_exp=" + poster.urlEncode(expiry));
        sb.append("&T_ordernum=" + poster.urlEncode(ticket));

        // The body is form-encoded, and ?Retail_Transaction is appended to the Host URL.
        String responseData = poster.sendHttpPost(config.getHost() + "?Retail_Transaction", sb.toString(), 0, true);
        // SageResponse reads its fields by fixed position, and a response too short for them
        // throws, which run's catch turns into a decline.
        SageResponse response = new SageResponse(responseData);
        boolean approved = response.approvalIndicator.compareToIgnoreCase("A") == 0;
        // Example: code 000000 with message DECLINED gives "000000 DECLINED".
        String auth = approved ? response.code : response.code + " " + response.message;
        return buildReply(response.reference, approved, auth, ticket, "");
    }

    /**
     * AUTH_ONLY; the post-auth captures with PRIOR_AUTH_CAPTURE.
     */
    String authorizeSterling(String account, String expiry, String amount, String ticket) throws IOException {
        CardsConfiguration config = program.config;
        StringBuffer sb = new StringBuffer();
        sb.append("s_securenetid=" + poster.urlEncode(config.getUser()));
        sb.append("&s_securekey=" + poster.urlEncode(config.getPassword()));
        // s_test is always FALSE; demo mode only replaces the saved reply afterwards.
        sb.append("&s_test=FALSE&s_type=AUTH_ONLY");
        sb.append("&s_card_num=" + poster.urlEncode(account));
        sb.append("&s_exp_date=" + poster.urlEncode(expiry));
        sb.append("&s_amount=" + poster.urlEncode(amount));
        sb.append("&s_method=CC&s_orderid=" + poster.urlEncode(ticket));

        // Result field 0 decides approval ("1" approves). Field 4 is sent as AUTH_CODE on
        // approval, field 3 on decline, and field 8 becomes TROUTD. A response split into fewer
        // than nine fields throws.
        String[] responses = poster.parseResponses(poster.sendHttpPost(config.getHost(), sb.toString(), 0, true));
        boolean approved = responses[0].compareToIgnoreCase("1") == 0;
        return buildReply(responses[8], approved, approved ? responses[4] : responses[3], ticket, "");
    }

    /**
     * TransType Auth; the post-auth forces it by PNRef. The alternate host is posted over HTTPS.
     */
    String authorizeCynergy(String account, String expiry, String amount, String ticket) throws Exception {
        CardsConfiguration config = program.config;
        StringBuffer sb = new StringBuffer();
        sb.append("UserName=" + poster.urlEncode(config.getUser()));
        sb.append("&Password=" + poster.urlEncode(config.getPassword()));
        sb.append("&TransType=Auth");
        sb.append("&CardNum=" + poster.urlEncode(account));
        sb.append("&ExpDate=" + poster.urlEncode(expiry));
        // Unused fields are sent with empty values rather than left out.
        sb.append("&MagData=&NameOnCard=");
        sb.append("&Amount=" + poster.urlEncode(amount));
        sb.append("&InvNum=" + poster.urlEncode(ticket));
        sb.append("&PNRef=&Zip=&Street=&CVNum=&ExtData=");

        String url = config.getHost() + "/ProcessCreditCard";
        String responseData;
        if (config.usingAltHost) {
            // Cynergy posts pass 45000 where the other processors pass 0.
            responseData = poster.sendHttpsCertPost(url, sb.toString(), 45000, true);
        } else {
            responseData = poster.sendHttpPost(url, sb.toString(), 45000, true);
        }
        // Only a Result of exactly 0 approves; any other value, empty included, is a decline whose
        // AUTH_CODE is the Message text.
        boolean approved = config.getElement("Result", responseData).compareToIgnoreCase("0") == 0;
        String auth = config.getElement(approved ? "AuthCode" : "Message", responseData);
        return buildReply(config.getElement("PNRef", responseData), approved, auth, ticket, "");
    }

    /**
     * The reply document the POS reads, as the post-auth builds it, with the ticket and, for
     * tokens, the record number.
     */
    String buildReply(String troutD, boolean approved, String auth, String ticket, String recordNo) {
        StringBuffer outXml = new StringBuffer();
        outXml.append("<XML_FILE>\n");
        outXml.append("   <XML_REQUEST>\n");
        outXml.append("       <TROUTD>" + troutD + "</TROUTD>\n");
        outXml.append("       <RESULT>" + (approved ? "APPROVED" : "NOT APPROVED") + "</RESULT>\n");
        outXml.append("       <AUTH_CODE>" + auth + "</AUTH_CODE>\n");
        outXml.append("       <TICKET_NUM>" + ticket + "</TICKET_NUM>\n");
        // RecordNo is left out entirely when empty, so only MercuryMToken replies can carry it.
        if (recordNo.length() > 0) {
            outXml.append("       <RecordNo>" + recordNo + "</RecordNo>\n");
        }
        outXml.append("    </XML_REQUEST>\n");
        outXml.append("</XML_FILE>\n");
        return outXml.toString();
    }
}

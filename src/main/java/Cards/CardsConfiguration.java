/*
 * Reads the card-processing settings once, in the constructor, from Cards.xml in the working
 * folder, and exposes them as fields and getters that the rest of the program consults. Each text
 * comes from CardsUtilities.getElement. A flag is true only when its element reads "true" in any
 * letter case. The processor name stays as text, and the is-processor methods compare it exactly,
 * ignoring case, so at most one of them holds for any name.
 */
package Cards;

/**
 * The settings read from Cards.xml in the working folder. A missing file leaves every text ""
 * and every flag false.
 */
public class CardsConfiguration {
    public boolean log = false;
    public String email = "";
    public boolean usingAltHost = false;
    public boolean isOpen247 = false;
    public boolean gratuity = false;

    String processor = "";
    String host = "";
    String user = "";
    String password = "";
    String merchantId = "";
    String databasePath = "";
    String shvaDataPath = "";
    String port = "";
    boolean postAuth = false;
    boolean demo = false;

    public CardsConfiguration() {
        String xml = CardsUtilities.getXml(System.getProperty("user.dir") + "/" + "Cards.xml");
        if (xml == null) {
            // With no XML, every lookup below searches an empty document and yields "", which
            // gives the empty-text, all-false state.
            xml = "";
        }
        processor = getElement("Processor", xml);
        host = getElement("Host", xml);
        // The alternate host, when set, replaces the host.
        String altHost = getElement("AltHost", xml);
        usingAltHost = altHost.length() > 0;
        if (usingAltHost) {
            host = altHost;
        }
        user = getElement("User", xml);
        password = getElement("Password", xml);
        merchantId = getElement("MerchantId", xml);
        databasePath = getElement("DatabasePath", xml);
        shvaDataPath = getElement("SHVADataPath", xml);
        email = getElement("Email", xml);
        port = getElement("Port", xml);
        isOpen247 = isTrue("Open247", xml);
        demo = isTrue("Demo", xml);
        postAuth = isTrue("PostAuth", xml);
        gratuity = isTrue("Gratuity", xml);
        log = isTrue("Log", xml);
    }

    private boolean isTrue(String name, String xml) {
        // "TRUE" and "True" count as true, while "yes" or "1" read as false.
        return getElement(name, xml).compareToIgnoreCase("true") == 0;
    }

    public String getElement(String name, String xml) {
        return CardsUtilities.getElement(name, xml);
    }

    public boolean getPostAuth() {
        return postAuth;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public String getSHVADataPath() {
        return shvaDataPath;
    }

    public String getHost() {
        return host;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getMerchantId() {
        return merchantId;
    }

    /**
     * The port the socket listener serves replies on; a missing Port throws.
     */
    public int getPort() {
        // parseInt also throws NumberFormatException on non-digit text; the socket listener's
        // catch logs it and the listener thread ends without serving.
        return Integer.parseInt(port);
    }

    public boolean isMercury() {
        return processor.compareToIgnoreCase("Mercury") == 0;
    }

    public boolean isMercuryMToken() {
        // RequestProcessor handles this as a Mercury Sale that also asks for a RecordNo and
        // returns it in the reply.
        return processor.compareToIgnoreCase("MercuryMToken") == 0;
    }

    public boolean isTSYS() {
        return processor.compareToIgnoreCase("TSYS") == 0;
    }

    public boolean isSage() {
        return processor.compareToIgnoreCase("Sage") == 0;
    }

    public boolean isSterling() {
        return processor.compareToIgnoreCase("Sterling") == 0;
    }

    public boolean isCynergy() {
        return processor.compareToIgnoreCase("Cynergy") == 0;
    }

    public boolean isDemo() {
        // Demo only changes RequestProcessor's outcome: isStatusOk passes, and each saved reply
        // becomes an approval even after a real processor call.
        return demo;
    }
}

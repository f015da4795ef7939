/*
 * Static helpers for SHVA card processing: expiry date and amount formatting, UTF-8 file reads and
 * writes, a small string-search XML reader, and lookups that turn SHVA codes into display text.
 * Five static Hashtables cache code-to-text maps. Each map is filled lazily on its first lookup
 * from SHVAStatusCodes.xml under the configured SHVA data path. The file is read with getXml,
 * split into repeated blocks with getElementList, and each block's Code and Text are read with
 * getElement. A table that ends up empty is reloaded on the next lookup, and errors are shown with
 * handleException's dialog rather than thrown.
 */
package Cards;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class CardsUtilities {
    /**
     * Maps Code to Text from the file's Status blocks; it stays null until the first
     * getSHVAStatusCodeText call.
     */
    private static Hashtable shvaStatusCodeTable = null;
    
    /**
     * These four are filled together by loadSHVATypeTables from the CardType, TransactionType,
     * ChargeType and CurrencyType blocks of the same file that holds the status codes.
     */
    private static Hashtable shvaCardTypeTable = null;
    private static Hashtable shvaTransactionTypeTable = null;
    private static Hashtable shvaChargeTypeTable = null;
    private static Hashtable shvaCurrencyTypeTable = null;
   
    private static final String SHVA_STATUS_CODE_FILE = "SHVAStatusCodes.xml";

    /**
     * Turns an expiry of month then year (MMYY or MMYYYY) into year then month. A two-digit year
     * below 30 goes into the 2000s and any other into the 1900s, so "1225" gives "202512" and
     * "0599" gives "199905". Any other year length yields "000000", and input shorter than two
     * characters throws from substring.
     */
    public static String formatTSYSExpireDate(  String expiry) {
		String ret = "000000";
               
        String monthText = expiry.substring(0, 2);
        String yearText = expiry.substring(2);
                 
        if (yearText.length() == 2) {
            int year = Integer.parseInt(yearText);
            if (year < 30)
               year += 2000;
            else
              year += 1900;
            
            ret =  String.valueOf(year) + monthText;
        }
        else if (yearText.length() == 4) {
           ret = yearText + monthText;
        }
              
        return ret;
    }


    /**
     * Writes the request text to filename as UTF-8, replacing any existing file. Failures are
     * shown in a dialog and not thrown, so the caller cannot tell whether the file was written.
     */
    public static void createSHVARequestFile(   String filename,             String request) {
        FileOutputStream fileStream = null;
        
        try {
            File outFile = new File(filename);
            fileStream = new FileOutputStream(outFile);
            OutputStreamWriter outStream = new OutputStreamWriter(fileStream, "UTF-8");

            //Construct the BufferedWriter object
            BufferedWriter out = new BufferedWriter(outStream);

            try {
                // Write to the buffer
                out.write(request);
            } finally {
                //Close the BufferedWriter
                out.close();
            } 
        } catch (Exception ex) {
            handleException (ex);
        } finally {
            // The raw stream is closed here as well, because the writer chain is never built if
            // creating the UTF-8 writer throws.
            try {
                if (fileStream != null)
                    fileStream.close();
            } catch (Exception ex) {
                handleException (ex);
            }
        } 
    }              
      
        
        
    /**
     * Returns null when the file does not exist, and callers treat that as no data. Otherwise each
     * line is appended with "\n", so line endings are normalized and the result ends with a
     * newline unless the file is empty. If a read fails midway, the dialog is shown and the lines
     * read so far are returned.
     */
    public static String getXml( String filename) {
        File file = new File(filename);
        if (file.exists() == false) {
            return null;
        }

        StringBuffer xml = new StringBuffer();
        FileInputStream fstream = null;
        
        try {
          // Open the file
           fstream = new FileInputStream(filename);
          // Get the object of DataInputStream
          DataInputStream in = new DataInputStream(fstream);
          BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
          String strLine = "";
         
          //Read File Line By Line
          while ((strLine = br.readLine()) != null)   {
            // Append the line to the result
              xml.append(strLine + "\n");
          }
        } catch (Exception ex) {
            handleException (ex);
        }  finally {
            //Close the input stream
            try {
                if (fstream != null)
                    fstream.close();
            } catch (IOException ex) {
                 handleException (ex);
            }
        }
       
        return xml.toString();
    }

	
	
     /**
      * Returns the text of the first name element, or "" when it is not found. For example,
      * getElement("Code", "<Status><Code>000</Code></Status>") gives "000".
      */
     public static String getElement( String name,  String xml) {
		 String result = "";
		 int startPos = 0;
		 int endPos = 0;
		 String startTag = "<" + name + ">";
		 String endTag = "</" + name + ">";
		 startPos = xml.indexOf(startTag);
		 
		 // A bare <name> is tried first, and an opening tag with attributes only when no bare tag
		 // exists, so a later <Code> wins over an earlier <Code id=...>.
		 if (startPos < 0)
		 {
			 startTag = "<" + name + " "; // look for attributes
			 startPos = xml.indexOf(startTag);
		 }
		 
		 if (startPos < 0)
		 {
			 return "";
		 }
		 
		 // Content starts after the '>' that ends the opening tag. A missing '>' gives -1, which
		 // fails this check.
		 int startTagEnd = xml.indexOf(">", startPos);
		 if (startTagEnd < startPos)
		 {
			return "";
		}
		 
		 // The closing tag is searched from the start of xml, so the first </name> anywhere is
		 // used, and if it lies before the opening tag the result stays empty. Nested elements of
		 // the same name end at the inner closing tag.
		 endPos = xml.indexOf(endTag);
		 if (endPos > startPos)
		 {
			 result = xml.substring(startTagEnd + 1, endPos);
		 }
		 
		 return result;
	 }

     /**
      * Collects the contents of each successive name element, with each search resuming at the
      * previous closing tag. Scanning stops at the first opening tag that lacks a '>' or a later
      * closing tag, so blocks after a broken one are not collected. For
      * "<Status>a</Status><Status>b</Status>" the result is ["a", "b"].
      */
     private static Vector getElementList(String name,  String xml) {
         Vector result = new Vector();
         int blockStart = 0;
         int blockEnd = 0;
		 
		 boolean done = false;
		 
         while (done != true)
         {
            blockStart = xml.indexOf("<" + name, blockEnd);
			
			int startTagEnd = xml.indexOf(">", blockStart);
			blockEnd = xml.indexOf("</" + name + ">", blockStart);
			// When no further opening tag exists, blockStart is -1 and the blockStart >= 0 test
			// ends the loop.
			if (startTagEnd > blockStart && blockStart >= 0 && blockEnd > blockStart )
            {
				 result.add(xml.substring(startTagEnd + 1, blockEnd));
		    }
			else
			{
				done = true;
			}
        }

        return result;
     }

     /**
      * Builds a Code-to-Text map from the Status blocks. Entries with empty Text are dropped, and
      * a repeated Code keeps the text of its last block. Null or empty xml gives an empty map.
      */
     private static Hashtable loadStatusCodeTable( String xml) {
         Hashtable statusCodes = new Hashtable();
		 
		 if (xml != null && xml.isEmpty() != true)
		 {
			Vector statusCodesList = getElementList("Status", xml);
		
			int len = statusCodesList.size();
			for (int i = 0; i < len; i++) {
				String statusCodeXml = (String) statusCodesList.get(i);

				String name = getElement("Code", statusCodeXml);
				String text = getElement("Text", statusCodeXml);

				if (text != null && text.length() > 0) {
					 statusCodes.put(name, text);
				}
			}
		 }
                
         return statusCodes;
     }


    /**
     * Looks up the text for an SHVA status code, loading the table on first use or whenever it is
     * empty, so a missing file is retried on each call. Code "000" returns the bare text, and any
     * other known code gets " - " and the code appended: code "051" with text "T" returns "T -
     * 051". An unknown code returns a message naming the file path, which is filled in only when
     * this call attempted a load.
     */
    public static String getSHVAStatusCodeText( String authCode) {
		String result = null;
		String statusCodeFile = "";
		
       
		if (shvaStatusCodeTable == null || shvaStatusCodeTable.isEmpty() == true) {
            // Replaced before the read, so a failed read leaves it empty, not null.
            shvaStatusCodeTable = new Hashtable();
            try {
                CardsConfiguration config = new CardsConfiguration();
                // The path is the configured SHVA data directory joined with the platform's file
                // separator and SHVAStatusCodes.xml.
                statusCodeFile = config.getSHVADataPath() + System.getProperty("file.separator") + SHVA_STATUS_CODE_FILE;
				String shvaXml = getXml(statusCodeFile);
                shvaStatusCodeTable = loadStatusCodeTable(shvaXml);
            } catch (Exception ex) {
                 handleException (ex);
            }
        }
		
		result = (String) shvaStatusCodeTable.get(authCode);
		
		if (result == null)
		{
			result = "Unknown Error = " + authCode + ", check that the '" + statusCodeFile + "' file exists.";
		}
		else if (authCode.equals("000") != true)
		{
			result = result + " - " + authCode;
		}
		
		return result;
    }

 

 

    /**
     * Converts an amount in minor units to a decimal string by putting a point before the last two
     * characters. "12345" gives "123.45", "45" gives "0.45", "5" gives "0.05" and "" gives "0.00".
     * The characters are not checked to be digits.
     */
    public static String convertApprovedAmount( String amount) {
        String approvedAmt = "0.00";
        int len = amount.length();
        if (len > 2){
            approvedAmt = amount.substring(0, len - 2) + "." + amount.substring(len - 2);
        }
        else if (len == 2){
            approvedAmt = "0." + amount;
        }
        else if (len == 1){
            approvedAmt = "0.0" + amount;
        }
        
        return approvedAmt;

    }

    /**
     * Shows the stack frames, one per line, and then the message in a modal error dialog. The
     * calling thread waits until the dialog is closed, and nothing is logged or rethrown.
     */
    public static void handleException(Exception e) {
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        String logText="";
        for (int i = 0; i < len; i++){
            logText += traces[i] + "\n";
        }
        
        logText += e.getMessage() + "\n";
        
        JOptionPane.showMessageDialog(null, logText, "Exception", JOptionPane.ERROR_MESSAGE);

    }
	
	/**
     * Write the XML to the passed in filename
     * @param   filename
     * @param   xml         element to write
     */
    public static void  writeXml(       String filename,       String xml) throws IOException {
        // Unlike createSHVARequestFile, errors reach the caller as IOException instead of a
        // dialog.
        File outFile = new File(filename);
        FileOutputStream fileStream = new FileOutputStream(outFile);
        OutputStreamWriter outStream = new OutputStreamWriter(fileStream, "UTF-8");

        //Construct the BufferedWriter object
        BufferedWriter out = new BufferedWriter(outStream);

        try {
            // Write the file
            out.write(xml);
        } finally {
            //Close the BufferedWriter
            out.close();
        } 
    }

    /**
     * The four type lookups share one pattern. If their own table is empty, all four tables are
     * reloaded together, and an unknown code gets a fixed fallback string.
     */
    public static String getSHVACardTypeText(   String cardType) {
		String result = null;
		
        if (shvaCardTypeTable == null || shvaCardTypeTable.isEmpty()) {
            loadSHVATypeTables();
        }
       
		result = (String) shvaCardTypeTable.get(cardType);
        
        if (result == null) {
			result = "Unknown Card Type";
		}

        return result;
    }
    public static String getSHVATransactionTypeText( String transactionType) {
		String result = null;
		
        if (shvaTransactionTypeTable == null || shvaTransactionTypeTable.isEmpty()) {
            loadSHVATypeTables();
        }
       
        result = (String) shvaTransactionTypeTable.get(transactionType);
        if (result == null) {
			result = "Unknown Type";
		}

        return result;
    }

	  public static String getSHVAChargeTypeText(String chargeType) {
		String result = null;
		
        if (shvaChargeTypeTable == null || shvaChargeTypeTable.isEmpty()) {
            loadSHVATypeTables();
        }
       
        result = (String) shvaChargeTypeTable.get(chargeType);
        if (result == null) {
			result = "Unknown Charge Type";
		}

        return result;
    }

    public static String getSHVACurrencyTypeText( String currencyType) {
		String result = null;
		
        if (shvaCurrencyTypeTable == null || shvaCurrencyTypeTable.isEmpty()) {
           loadSHVATypeTables();
        }
       
        result = (String) shvaCurrencyTypeTable.get(currencyType);
        if (result == null) {
			result = "Unknown Currency Type";
		}

        return result;
    }

	private static void loadSHVATypeTables() {
		
		String xml = "";
		
		// All four tables are replaced before the read, so lookups see empty maps rather than null
		// when the file cannot be read, and the next lookup tries again.
		shvaCardTypeTable = new Hashtable();
		shvaTransactionTypeTable = new Hashtable();
		shvaChargeTypeTable = new Hashtable();
		shvaCurrencyTypeTable = new Hashtable();
		
		
		
        try {
            CardsConfiguration config = new CardsConfiguration();
            // Reads the same file that supplies the status codes.
            String statusCodeFile = config.getSHVADataPath() + System.getProperty("file.separator") + SHVA_STATUS_CODE_FILE;
            xml = getXml(statusCodeFile);
        } catch (Exception ex) {
             handleException (ex);
        }
		
		// Each section is parsed like the status codes: its repeated blocks are split out, Code
		// maps to Text, empty Text is skipped, and a repeated Code keeps its last text.
		if (xml != null && xml.isEmpty() != true)
		{
			Vector cardTypesList = getElementList("CardType", xml);
			if (cardTypesList != null) {
				int len = cardTypesList.size();
				for (int i = 0; i < len; i++) {
					String cardTypeXml = (String) cardTypesList.get(i);

					String name = getElement("Code", cardTypeXml);
					String text = getElement("Text", cardTypeXml);

					if (text != null && text.length() > 0) {
					   shvaCardTypeTable.put(name, text);
					}
				}
			}
			Vector transactionTypesList = getElementList("TransactionType", xml);
			if (transactionTypesList != null) {
				int len = transactionTypesList.size();
				for (int i = 0; i < len; i++) {
					String transactionTypeXml = (String) transactionTypesList.get(i);

					String name = getElement("Code", transactionTypeXml);
					String text = getElement("Text", transactionTypeXml);

					if (text != null && text.length() > 0) {
					   shvaTransactionTypeTable.put(name, text);
					}
				}
			}
			
			Vector chargeTypesList = getElementList("ChargeType", xml);
			if (chargeTypesList != null) {
				int len = chargeTypesList.size();
				for (int i = 0; i < len; i++) {
					String chargeTypeXml = (String) chargeTypesList.get(i);

					String name = getElement("Code", chargeTypeXml);
					String text = getElement("Text", chargeTypeXml);

					if (text != null && text.length() > 0) {
					   shvaChargeTypeTable.put(name, text);
					}
				}
			}
			
			Vector currencyTypesList = getElementList("CurrencyType", xml);
			if (currencyTypesList != null) {
				int len = currencyTypesList.size();
				for (int i = 0; i < len; i++) {
					String currencyTypeXml = (String) currencyTypesList.get(i);

					String name =  getElement("Code", currencyTypeXml);
					String text = getElement("Text", currencyTypeXml);

					if (text != null && text.length() > 0) {
					   shvaCurrencyTypeTable.put(name, text);
					}
				}
			}
			
		}
		
	}
	
}

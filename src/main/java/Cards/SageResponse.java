/*
 * Holds the fields of a Sage reply, parsed either by fixed character positions or by named
 * elements.
 */
package Cards;

/*
 * For Sage
 */

public class SageResponse {
     public String approvalIndicator = "";
     public String code = "";
     public String message = "";
     public String reference = "";
     public String orderNumber = "";
     
     /**
      * In the fixed layout, index 1 is the approval indicator, 2-7 the code, 8-39 the message and
      * 46-55 the reference. The order number runs from 56 to two characters before the end, and
      * the first character and indices 40-45 are skipped. A response shorter than 58 characters
      * throws.
      */
     public SageResponse(String response) {
         int len = response.length();
         approvalIndicator = response.substring(1, 2);
        
         code = response.substring(2, 8);
         message = response.substring(8,40);
         reference = response.substring(46, 56);
         orderNumber = response.substring(56, len-2);
         
     }

    /**
     * Reads each field as a named element of response through the program's configuration.
     */
    public SageResponse(Cards_2 program, String response) {
       approvalIndicator = program.config.getElement("APPROVAL_INDICATOR", response);
       code = program.config.getElement("CODE", response);
       message =  program.config.getElement("MESSAGE", response);
       reference = program.config.getElement("REFERENCE", response);
       orderNumber = program.config.getElement("ORDER_NUMBER", response);
       
    }
    
     
}

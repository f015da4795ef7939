/*
 * Dialog that lists guest accounts from an XML response so the user can pick one. setResponseXml
 * extracts each Account element with the static getElement and getElementList helpers and builds a
 * GuestAccountPanel for each. It adds only the accounts allowed to charge to mainPanel. Each panel
 * refers back to this dialog, so a click calls select, which stores the panel in selected and
 * hides the dialog. For a modal dialog, setVisible(true) returns once select hides it; selected
 * stays null if the dialog is closed without a pick.
 */
package Screens;

import java.util.Vector;

import javax.swing.JDialog;

public class PickGuestScreen extends JDialog
{

    /**
     * Creates new form PickGuestScreen
     */
    public PickGuestScreen(java.awt.Frame parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
    }

    public GuestAccountPanel selected = null;

    public void select(GuestAccountPanel panel)
    {
        this.selected = panel;
        this.setVisible(false);
    }

    /**
     * Returns true only if at least one account has ChargeAllowed equal to "true", ignoring case.
     * Other accounts get a panel built but never added.
     */
    public boolean setResponseXml(String xml)
    {
        boolean result = false;

        responseXml = xml;
        String accountsXml = getElement("Accounts", responseXml);
        Vector accountsList = getElementList("Account", accountsXml);
        int len = accountsList.size();
        for (int i = 0; i < len; i++)
        {
            String thisAccountXml = (String)accountsList.get(i);
            String posting = getElement("PostingNumber", thisAccountXml);
            String name = getElement("Name", thisAccountXml);
            String canCharge = getElement("ChargeAllowed", thisAccountXml);
            GuestAccountPanel guest = new GuestAccountPanel();
            guest.name = name;
            guest.posting = posting;
            // A missing ChargeAllowed element gives an empty string from getElement, which
            // compares unequal, so that account counts as not chargeable.
            guest.canCharge = canCharge.compareToIgnoreCase("true") == 0;
            guest.screen = this;
            if (guest.canCharge)
            {
                this.mainPanel.add(guest);
                result = true;
            }
        }
        return result;
    }

    String responseXml = "";

    /**
     * Returns the text between the first opening tag of name and the first closing tag, or an
     * empty string if either is missing or the closing tag comes first. For example,
     * getElement("Name", "<A><Name>Bo</Name></A>") finds the tag at 3, its '>' at 8 and </Name> at
     * 11, returning substring(9, 11) = "Bo".
     */
    public static String getElement(String name, String xml)
    {
        String result = "";
        String startTag = "<"+name+">";
        int startPos = xml.indexOf(startTag);
        if (startPos < 0)
        {
            // A plain <name> is tried first. This second form matches an opening tag followed by a
            // space, and the '>' search below then skips past its attributes.
            startTag = "<"+name+" "; // accommodate attributes
            startPos = xml.indexOf(startTag);
        }
        if (startPos < 0) return "";
        int startTagEnd = xml.indexOf(">", startPos);
        if (startTagEnd < startPos) return "";
        String endTag = "</"+name+">";
        // The closing tag is searched from the start of the string, not from startPos.
        int endPos = xml.indexOf(endTag);
        if (endPos > startPos)
        {
            result = xml.substring(startTagEnd+1, endPos);
        }
        return result;
    }

    /**
     * Collects the inner text of each name element in order, with each search resuming at the
     * previous closing tag. With "<Account>x</Account><Account>y</Account>", the first pass
     * returns "x", the second starts at 10, finds the next opening tag at 20 and returns "y", and
     * the third finds no opening tag and stops.
     */
    public static Vector getElementList(String name, String xml)
    {
        Vector result = new Vector();
        int blockStart = 0;
        int blockEnd = 0;
        boolean done = false;
        while (!done)
        {
            blockStart = xml.indexOf("<" + name, blockEnd);
            int startTagEnd = xml.indexOf(">", blockStart);
            blockEnd = xml.indexOf("</" + name + ">", blockStart);
            // Stops when there is no further opening tag, no '>' after it, or no matching closing
            // tag. Elements found before that point are still returned.
            if (!(startTagEnd > blockStart && blockStart >= 0 && blockEnd > blockStart))
            {
                done = true;
                break;
            }
            result.add(xml.substring(startTagEnd + 1, blockEnd));
        }
        return result;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        mainPanel.setBackground(new java.awt.Color(48, 48, 128));
        mainPanel.setPreferredSize(new java.awt.Dimension(990, 670));
        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        pack();
    }
   
    /**
     * Shows an empty dialog on its own; closing it exits the process.
     */
    public static void main(String args[])
    {
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                PickGuestScreen dialog = new PickGuestScreen(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Holds the chargeable account panels. It is created in initComponents, so it is null until
     * the constructor has run.
     */
    private javax.swing.JPanel mainPanel;

}

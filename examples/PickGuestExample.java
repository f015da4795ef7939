/*
 * Example: picks a guest account with Screens.PickGuestScreen from an accounts reply in a file,
 * and prints the guest whose panel is clicked.
 * Run: java -cp target/classes examples/PickGuestExample.java examples/accounts.xml
 */
import Cards.CardsUtilities;
import Screens.PickGuestScreen;

public class PickGuestExample {
    public static void main(String[] args) {
        PickGuestScreen dialog = new PickGuestScreen(new javax.swing.JFrame(), true);
        if (!dialog.setResponseXml(CardsUtilities.getXml(args[0]))) {
            System.out.println("No guest in " + args[0] + " may charge to an account.");
            System.exit(0);
        }
        // The dialog is modal: this returns once a guest panel is clicked or the dialog is closed.
        dialog.setVisible(true);
        if (dialog.selected != null) {
            System.out.println("Picked " + dialog.selected.name + ", posting number " + dialog.selected.posting);
        }
        System.exit(0);
    }
}

/*
 * Feeds account XML to PickGuestScreen and checks that only accounts that may charge get a
 * GuestAccountPanel, and that clicking a panel records it as selected and hides the dialog.
 */
package Screens;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.event.MouseEvent;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (xvfb-run).
 */
class PickGuestScreenTest {

    /**
     * Builds one Account element with the three fields the screen reads.
     */
    static String account(String posting, String name, String chargeAllowed) {
        return "<Account><PostingNumber>" + posting + "</PostingNumber><Name>" + name + "</Name><ChargeAllowed>"
                + chargeAllowed + "</ChargeAllowed></Account>";
    }

    @Test
    void onlyGuestsThatMayChargeGetAPanelAndAClickPicksOne() {
        PickGuestScreen dialog = new PickGuestScreen(null, false);
        // ChargeAllowed is expected to match case-insensitively: "true" and "TRUE" are kept,
        // "false" is dropped, and the call returns true because at least one panel was made.
        assertTrue(dialog.setResponseXml("<Reply><Accounts>" + account("1204", "Ada", "true")
                + account("1310", "Alan", "false") + account("1422", "Grace", "TRUE") + "</Accounts></Reply>"));
        // The first child of the content pane holds the panels in document order, so Grace, the
        // second kept account, sits at index 1.
        Container panels = (Container) dialog.getContentPane().getComponent(0);
        assertEquals(2, panels.getComponentCount());
        GuestAccountPanel grace = (GuestAccountPanel) panels.getComponent(1);
        assertEquals("Grace", grace.name);

        // Made before the dialog shows: MouseEvent's first use then cannot deadlock with the X events.
        MouseEvent click = new MouseEvent(grace, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false);
        // The test expects setVisible to return at once here, so the click below can be dispatched
        // on this thread.
        dialog.setVisible(true);
        grace.dispatchEvent(click);
        assertSame(grace, dialog.selected);
        assertEquals("1422", dialog.selected.posting);
        assertFalse(dialog.isVisible());
    }

    @Test
    void noGuestThatMayChargeMeansNothingToPick() {
        PickGuestScreen dialog = new PickGuestScreen(null, false);
        assertFalse(dialog.setResponseXml("<Accounts>" + account("1310", "Alan", "false") + "</Accounts>"));
        // A reply with no Accounts element counts the same as one with no account that may charge.
        assertFalse(dialog.setResponseXml("<Reply></Reply>"));
        assertEquals(0, ((Container) dialog.getContentPane().getComponent(0)).getComponentCount());
    }
}

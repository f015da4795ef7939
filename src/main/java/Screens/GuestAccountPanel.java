/*
 * Draws one guest account as a clickable tile. paint fills the tile and writes the guest's name. A
 * mouse click passes the tile to its owning PickGuestScreen, which records it as the selection and
 * hides itself.
 */
package Screens;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

public class GuestAccountPanel extends JPanel
{

    /**
     * Creates new form GuestAccountPanel
     */
    public GuestAccountPanel()
    {
        initComponents();
    }

    public String name = "";
    public String posting = "";
    /**
     * Set by PickGuestScreen from the ChargeAllowed element. When false, paint switches the
     * background to pink before drawing.
     */
    boolean canCharge = false;
    public PickGuestScreen screen = null;

    @Override
    public void paint(Graphics g)
    {
        if (!canCharge) this.setBackground(Color.PINK);
        super.paint(g);
        // The name is drawn after super.paint so the background fill does not cover it. (10, 30)
        // is the text baseline inside the 100x65 preferred size.
        g.drawString(name, 10, 30);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        setBackground(new java.awt.Color(255, 255, 255));
        setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14)); // NOI18N
        setPreferredSize(new java.awt.Dimension(100, 65));
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                formMouseClicked(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }

    /**
     * When no owning screen has been set, a click does nothing.
     */
    private void formMouseClicked(MouseEvent evt) {
        if (screen != null) screen.select(this);
    }
    // </editor-fold>

}

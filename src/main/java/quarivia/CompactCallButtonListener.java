/*
 * Passes each action event it receives, unchanged, to the QuariVia adaptee's
 * compactCallButton_actionPerformed; it keeps no state besides that reference.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.compactCallButton_actionPerformed.
 */
class CompactCallButtonListener implements ActionListener {
  private QuariVia adaptee;
  CompactCallButtonListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.compactCallButton_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.compactCallButton_actionPerformed.
 */
class Button14Listener implements ActionListener {
  private QuariVia adaptee;
  Button14Listener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.compactCallButton_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.button5_actionPerformed.
 */
class Button5Listener implements ActionListener {
  private QuariVia adaptee;
  Button5Listener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.button5_actionPerformed(e);
  }
}

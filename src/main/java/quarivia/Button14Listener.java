package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.jButton14_actionPerformed.
 */
class Button14Listener implements ActionListener {
  private QuariVia adaptee;
  Button14Listener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jButton14_actionPerformed(e);
  }
}

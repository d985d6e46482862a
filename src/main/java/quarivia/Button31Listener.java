package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.stopVideoButton_actionPerformed.
 */
class Button31Listener implements ActionListener {
  private QuariVia adaptee;
  Button31Listener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.stopVideoButton_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.jButton14_actionPerformed.
 */
class Button14Listener implements ActionListener {
  private quarivia_2 adaptee;
  Button14Listener(quarivia_2 adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.jButton14_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.button5_actionPerformed.
 */
class Button5Listener implements ActionListener {
  private quarivia_2 adaptee;
  Button5Listener(quarivia_2 adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.button5_actionPerformed(e);
  }
}

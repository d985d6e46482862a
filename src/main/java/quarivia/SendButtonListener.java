/*
 * Passes each action event it receives, unchanged, to the QuariVia adaptee's
 * sendButton_actionPerformed; it keeps only the adaptee reference.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.sendButton_actionPerformed.
 */
class SendButtonListener implements ActionListener {
  private QuariVia adaptee;
  SendButtonListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.sendButton_actionPerformed(e);
  }
}

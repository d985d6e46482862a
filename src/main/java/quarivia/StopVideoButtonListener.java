/*
 * Passes each action event it receives, unchanged, to the QuariVia adaptee's
 * stopVideoButton_actionPerformed; the adaptee reference is its only field.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to adaptee.stopVideoButton_actionPerformed.
 */
class StopVideoButtonListener implements ActionListener {
  private QuariVia adaptee;
  StopVideoButtonListener(QuariVia adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.stopVideoButton_actionPerformed(e);
  }
}

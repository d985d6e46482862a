package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to QuariVia.callButton_actionPerformed; holds no state.
 */
class CallButtonListener implements ActionListener
{
  private QuariVia frame;

  CallButtonListener(QuariVia frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.frame.callButton_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to QuariVia.key1_actionPerformed; holds no state.
 */
class Button1ActionListener implements ActionListener
{
  private QuariVia frame;

  Button1ActionListener(QuariVia frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.frame.key1_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to QuariVia.key4_actionPerformed; holds no state.
 */
class Button4ActionListener implements ActionListener
{
  private QuariVia frame;

  Button4ActionListener(QuariVia frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.frame.key4_actionPerformed(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards button clicks to QuariVia.key7_actionPerformed; holds no state.
 */
class Button7ActionListener implements ActionListener
{
  private QuariVia frame;

  Button7ActionListener(QuariVia frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.frame.key7_actionPerformed(e);
  }
}

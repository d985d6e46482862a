package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Fired by the window's 100 ms Swing timer: brings what the engine threads changed onto the GUI.
 */
class GuiRefreshListener implements ActionListener
{
  private QuariVia app;

  GuiRefreshListener(QuariVia app)
  {
    this.app = app;
  }

  public void actionPerformed(ActionEvent e)
  {
    app.refreshGui();
  }
}

package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to IncomingCallFrame.onReject; holds no state.
 */
class RejectListener implements ActionListener
{
  private IncomingCallFrame frame;

  RejectListener(IncomingCallFrame frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.frame.onReject(e);
  }
}

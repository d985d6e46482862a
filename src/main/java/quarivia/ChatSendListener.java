package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards clicks to ChatFrame.onSend; holds no state.
 */
class ChatSendListener implements ActionListener
{
  private ChatFrame frame;

  ChatSendListener(ChatFrame frame)
  {
    this.frame = frame;
  }

  public void actionPerformed(ActionEvent e)
  {
    this.frame.onSend(e);
  }
}

package quarivia;

import java.awt.event.ActionEvent;

/**
 * What ActionForwarder hands its events to.
 */
interface ActionTarget
{
  void onAction(ActionEvent e);
}

package quarivia;

import javax.swing.event.PopupMenuEvent;

/**
 * What MenuPopupListener hands the will-become-visible event to.
 */
interface PopupOwner
{
  void handlePopup(PopupMenuEvent event);
}

/*
 * Passes each popup menu's will-become-visible event to its PopupOwner through handlePopup before
 * the menu shows; the hide and cancel events do nothing.
 */
package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class MenuPopupListener implements PopupMenuListener
{

  private PopupOwner owner;

  MenuPopupListener(PopupOwner owner)
  {
    this.owner = owner;
  }

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent event)
  {
    owner.handlePopup(event);
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
  {}

  @Override
  public void popupMenuCanceled(PopupMenuEvent event)
  {}
}

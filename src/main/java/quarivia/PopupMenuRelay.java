package quarivia;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** Forwards popup-menu visibility notifications to its owner. */
class PopupMenuRelay implements PopupMenuListener {
	private ComboTestFrame owner;

	PopupMenuRelay(ComboTestFrame owner) {
		this.owner = owner;
	}

	/**
	 * Only this notification is forwarded. Hiding and cancel are ignored.
	 */
	public void popupMenuWillBecomeVisible(PopupMenuEvent arg) {
		owner.onPopupVisible(arg);
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
	}

	public void popupMenuCanceled(PopupMenuEvent arg0) {
	}
}

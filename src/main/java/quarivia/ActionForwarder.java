/*
 * Passes every action event it receives, unchanged, to the target given at construction by calling
 * its onAction.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener
{
	private ActionTarget t;
	ActionForwarder(ActionTarget target)
	{
		t=target;
	}

	public void actionPerformed(ActionEvent e)
	{
		t.onAction(e);
	}

}

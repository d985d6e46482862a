package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder2 implements ActionListener
{
	private IncomingCallFrame what;
	
	ActionForwarder2(IncomingCallFrame r)
	{
		what = r;
	}
	
	/**
	 * Every action event from the source goes to the frame's onAccept.
	 */
	public void actionPerformed(ActionEvent event)
	{
		what.onAccept(event);
	}
	

}

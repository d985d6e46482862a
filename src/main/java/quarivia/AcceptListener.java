package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AcceptListener implements ActionListener
{
	private IncomingCallFrame frame;
	
	AcceptListener(IncomingCallFrame frame)
	{
		this.frame = frame;
	}
	
	/**
	 * Every action event from the source goes to the frame's onAccept.
	 */
	public void actionPerformed(ActionEvent event)
	{
		frame.onAccept(event);
	}
	

}

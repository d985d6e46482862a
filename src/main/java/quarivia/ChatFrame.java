/*
 * Provides a fixed-size chat window with a read-only history pane, a target combo box, a message
 * editor and a Send button. The constructor builds the layout in jbInit, then applies each color
 * from the QuariVia settings that is not empty. It gives parseColor the current color of the
 * component. onSend sends the message as command 1, over the call's connection or else the phone's
 * main thread, and then echoes it into the history. appendLine adds lines to the same history.
 */
package quarivia;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

public class ChatFrame extends JFrame
{
	XYLayout l=new XYLayout();
	JLabel jLabel1 = new JLabel();
	JEditorPane jEditorPane1 = new JEditorPane();
	JEditorPane jEditorPane2 = new JEditorPane();
	JButton jButton1 = new JButton();
	JComboBox jComboBox1 = new JComboBox();
	public QuariVia ph=null;
	public Call e=null;
	JScrollPane jsp2 = new JScrollPane();
	JScrollPane jsp = new JScrollPane();
	PhoneCore c=null;

	/**
	 * Any error, including one from jbInit, is reported and the constructor still returns
	 * normally, so the frame may be only partly built or styled.
	 */
	public ChatFrame(PhoneCore core,QuariVia phone)
	{
		try
		{
			c=core;
			ph=phone;
			jbInit();	
			c.styleComponent(jLabel1);
			c.styleComponent(jButton1);

			// An empty color setting leaves that component's existing color unchanged.
			if(ph.color_background.length()>0)
			{
				setBackground(c.parseColor(ph.color_background,getBackground()));
				getContentPane().setBackground(c.parseColor(ph.color_background,getBackground()));
			}
			if(ph.color_label_background.length()>0)
			{
				jLabel1.setBackground(c.parseColor(ph.color_label_background,jLabel1.getBackground()));
			}
			if(ph.color_label_foreground.length()>0)
			{
				jLabel1.setForeground(c.parseColor(ph.color_label_foreground,jLabel1.getForeground()));
			}
			if(ph.color_edit_background.length()>0)
			{
				jComboBox1.setBackground(c.parseColor(ph.color_edit_background,jComboBox1.getBackground()));
				jEditorPane1.setBackground(c.parseColor(ph.color_edit_background,jEditorPane1.getBackground()));
				jEditorPane2.setBackground(c.parseColor(ph.color_edit_background,jEditorPane2.getBackground()));
			}
			if(ph.color_edit_foreground.length()>0)
			{
				jComboBox1.setForeground(c.parseColor(ph.color_edit_foreground,jComboBox1.getForeground()));
				jEditorPane1.setForeground(c.parseColor(ph.color_edit_foreground,jEditorPane1.getForeground()));
				jEditorPane2.setForeground(c.parseColor(ph.color_edit_foreground,jEditorPane2.getForeground()));
			}
			if(ph.color_buton_background.length()>0)
			{
				jButton1.setBackground(c.parseColor(ph.color_buton_background,jButton1.getBackground()));
			}
			if(ph.color_buton_foreground.length()>0)
			{
				jButton1.setForeground(c.parseColor(ph.color_buton_foreground,jButton1.getForeground()));
			}
		}catch(Throwable t)
		{
			c.reportException(1,"chatjbinit",t);
		}
	}

	/**
	 * Places every component at absolute coordinates inside a 369 by 227 XYLayout; a height of -1
	 * lets the component use its preferred height.
	 */
	private void jbInit() throws Throwable {
		this.getContentPane().setLayout(l);
		jLabel1.setForeground(Color.darkGray);
		jLabel1.setText("Send to: ");
		jButton1.setToolTipText("Send message");
		jButton1.setSelectedIcon(null);
		jButton1.setText("Send");
		jButton1.addActionListener(new ChatSendListener(this));
		l.setWidth(369);
		l.setHeight(227);
		jEditorPane1.setBackground(new Color(249, 249, 255));
		jEditorPane1.setEditable(false);
		
		// The bold Tahoma editor font is not applied in uiMode 9.
		if(c.uiMode!=9)
			{
			jEditorPane2.setFont(new java.awt.Font("Tahoma", 1, 11));
			}
		// Pressing Tab in the editor moves focus straight to the Send button.
		jEditorPane2.setNextFocusableComponent(jButton1);
		jEditorPane2.setToolTipText("");
		this.setResizable(false);
		jComboBox1.setEditable(true);
		jsp.getViewport().add(jEditorPane2);
		jsp2.getViewport().add(jEditorPane1);
		this.getContentPane().add(jLabel1, new XYConstraints(5, 153, 71, -1));
		this.getContentPane().add(jComboBox1, new XYConstraints(76, 150, 169, -1));
		this.getContentPane().add(jsp2, new XYConstraints(6, 7, 357, 139));
		this.getContentPane().add(jButton1, new XYConstraints(293, 174, 70, 46));
		this.getContentPane().add(jsp, new XYConstraints(2, 175, 291, 46));
	}

	/**
	 * Does nothing for a blank message. If no target is entered it logs an error and sends
	 * nothing. The untrimmed editor text is what gets sent and echoed.
	 */
	public void onSend(ActionEvent e)
	{
		try
		{
			if(jEditorPane2.getText().trim().length()<1)

				return;
	
			String s;
			s="";
	
			if(jComboBox1.getSelectedItem()!=null)
				s=(String)jComboBox1.getSelectedItem();
	
			s=s.trim();
	
			if(s.length()<1)

			{
				c.log(1,"ERROR,No target found");
	
				return;
			}
	
	
			ConnectMode conn=null;

			// The connection of this window's call takes priority over the phone's main thread.
			if(this.e!=null && this.e.connectMode!=null)
			{
				conn=this.e.connectMode;
			}
	
			else if(ph!=null && ph.mainthread!=null)
			{
				conn=ph.mainthread;
			}

			if(conn==null)
			{
				c.log(1,"ERROR,No phone instance found");

				return;
			}
	
			// Sends the target and the raw text; the call is passed as it is and may be null.
			conn.sendCommand(1,this.e,-1,s,jEditorPane2.getText());

			// The local echo uses the user's own name and is added only after sendCommand returns
			// without throwing.
			jEditorPane1.setText(jEditorPane1.getText()+ph.usr_username+": "+jEditorPane2.getText()+"\r\n");

			jEditorPane2.setText("");

			jEditorPane2.requestFocus();
		}
		catch(Throwable t)
		{
			c.reportException(1,"SendChat",t);
		}
	}

	/**
	 * Appends one "name: text" line ending in CRLF, the same format onSend uses for outgoing
	 * messages. Each append rewrites the whole pane text.
	 */
	public void appendLine(String n, String s)
	{
		jEditorPane1.setText(jEditorPane1.getText()+n+": "+s+"\r\n");
	}
}

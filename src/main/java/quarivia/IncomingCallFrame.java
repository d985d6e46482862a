/*
 * Asks the user to accept or reject an incoming call. The constructor lays out fixed-position
 * controls, then recolors them from the main frame's color strings; an empty string keeps the
 * current color. endpoint is a public field that stays null until assigned, and without it and its
 * controller both handlers only log an error. onAccept records the video choices on PhoneCore and
 * sends action 2, while onReject sends action 25 or 3. Both mark the call as handled, store an end
 * code if none is positive yet, and hide the frame.
 */
package quarivia;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

public class IncomingCallFrame extends JFrame
{
  JLabel statusLabel = new JLabel();
  XYLayout layout = new XYLayout();
  JButton acceptButton = new JButton();
  JButton rejectButton = new JButton();
  
  public CallEndpoint endpoint = null;
  
  TitledBorder titleBorder = new TitledBorder("");
  TitledBorder secondaryBorder = new TitledBorder("");
  PhoneCore phone = null;
  QuariVia mainFrame = null;

  JCheckBox acceptVideoBox = new JCheckBox();
  JCheckBox sendVideoBox = new JCheckBox();
  

  public IncomingCallFrame(PhoneCore ph)
  {
    try
    {
      phone = ph;
      // The color code below dereferences mainFrame, so if phone.quariVia is null that code
      // throws, the catch logs it, and the default colors remain.
      mainFrame = phone.quariVia;

      initComponents();

      phone.applyStyle(statusLabel);
      phone.applyStyle(acceptButton);
      phone.applyStyle(rejectButton);
      
      if (mainFrame.color_background.length() > 0)
      {
        
        // Each parseColor call receives the control's current color as its second argument.
        setBackground(phone.parseColor(mainFrame.color_background, getBackground()));
      }
      
      if (mainFrame.color_label_background.length() > 0)
      {
 
        statusLabel.setBackground(phone.parseColor(mainFrame.color_label_background, statusLabel.getBackground()));
      }  
      
      if (mainFrame.color_label_foreground.length() > 0)
      {
        
        statusLabel.setForeground(phone.parseColor(mainFrame.color_label_foreground, statusLabel.getForeground()));
      }  
      
      if (mainFrame.color_buton_background.length() > 0)
      {
        
        acceptButton.setBackground(phone.parseColor(mainFrame.color_buton_background, acceptButton.getBackground()));
        rejectButton.setBackground(phone.parseColor(mainFrame.color_buton_background, rejectButton.getBackground()));
      }
      
      if (mainFrame.color_buton_foreground.length() > 0)
      {
 
        acceptButton.setForeground(phone.parseColor(mainFrame.color_buton_foreground, acceptButton.getForeground()));
        rejectButton.setForeground(phone.parseColor(mainFrame.color_buton_foreground, rejectButton.getForeground()));
      }
    }
    catch (Throwable theException)
    {
      phone.logException(1, "incomingjbinit", theException);
    }
  }

  

  private void initComponents()
    throws Throwable
  {
    getContentPane().setLayout(layout);

    statusLabel.setToolTipText("");
    statusLabel.setText("Incoming call ...");
    layout.setHeight(43);

    
    rejectButton.setForeground(Color.red);
    rejectButton.setBorder(null);


    rejectButton.setDoubleBuffered(true);
    rejectButton.setText(phone.rejectButtonText);
    rejectButton.addActionListener(new RejectListener(this));



    // The bold Tahoma font on the accept button is skipped only when guiMode is 9.
    if (phone.guiMode != 9)
    {
      acceptButton.setFont(new Font("Tahoma", 1, 11));
    }
    
    acceptButton.setForeground(new Color(0, 161, 0));
    acceptButton.setBorder(null);


    acceptButton.setDoubleBuffered(true);
    acceptButton.setText(phone.acceptButtonText);
    acceptButton.addActionListener(new AcceptListener(this));



    setResizable(false);

    // When video is off, both boxes are unchecked and hidden; onAccept reads acceptVideoBox only
    // while it is visible.
    if (PhoneCore.videoEnabled)
    {
      acceptVideoBox.setToolTipText("Enable incoming video stream");
      acceptVideoBox.setSelected(true);
      acceptVideoBox.setText("Accept video");
      
      sendVideoBox.setToolTipText("Start outgoing video stream");
      sendVideoBox.setSelected(true);
      sendVideoBox.setText("Send my video");
    }
    else
    {
      acceptVideoBox.setToolTipText("Video disabled");
      acceptVideoBox.setSelected(false);
      acceptVideoBox.setText("Video disabled");
      acceptVideoBox.setVisible(false);

      sendVideoBox.setToolTipText("Video disabled");
      sendVideoBox.setSelected(false);
      sendVideoBox.setText("Video disabled");
      sendVideoBox.setVisible(false);
    }

    // XYConstraints take x, y, width and height. The status label is on top, accept and reject
    // share row 19 at the left and right, and the video boxes sit below at rows 43 and 63.
    getContentPane().add(rejectButton, new XYConstraints(148, 19, 133, 20));

    getContentPane().add(acceptButton, new XYConstraints(1, 19, 141, 20));
    getContentPane().add(acceptVideoBox, new XYConstraints(2, 43, 140, -1));
    getContentPane().add(sendVideoBox, new XYConstraints(2, 63, 140, -1));
    getContentPane().add(statusLabel, new XYConstraints(2, 1, 279, 11));

  }
  


  public void onAccept(ActionEvent e)
  {
    // Defaults to not refused. Only a visible, unchecked accept-video box sets it to true, and the
    // two timestamps record the latest choice while zeroing the other.
    phone.incomingVideoRefused = false;

    if ((PhoneCore.videoEnabled) && (acceptVideoBox.isVisible()))
    {
      if (acceptVideoBox.isSelected())
      {
        phone.incomingVideoRefused = false;

        phone.videoAcceptTime = PhoneCore.now();
        phone.videoRefuseTime = 0L;
      }
      else
      {
        phone.incomingVideoRefused = true;

        phone.videoRefuseTime = PhoneCore.now();
        phone.videoAcceptTime = 0L;
      }
    }


    // Needs video enabled and the send box checked. Visibility is not tested, but with video
    // disabled the box was left unchecked anyway.
    if ((PhoneCore.videoEnabled) && (sendVideoBox.isSelected()))
    {
      phone.sendVideo = true;
    }
    else
    {
      phone.sendVideo = false;
    }
    

    if ((endpoint != null) && (endpoint.controller != null))
    {
      endpoint.controller.handleAction(2, endpoint, -1, "", "");
    }
    else
    {
      phone.log(2, "ERROR, no ep on action1");
    }

    phone.incomingHandled = true;
    

    // An end code that is already positive is kept; otherwise 252 is stored here, and onReject
    // stores 253 in the same way.
    if (phone.callEndCode < 1)
    {
      phone.callEndCode = 252;
    }

    phone.log(1, "Accepted");


    // Only accepting enables the main frame's hangupButton; rejecting leaves it as it is.
    mainFrame.hangupButton.setEnabled(true);


    setVisible(false);
  }


  public void onReject(ActionEvent e)
  {
    if ((endpoint != null) && (endpoint.controller != null))
    {
      // A rejectMode of 1 sends action 25, and every other value sends action 3.
      if (phone.rejectMode == 1)
      {
        endpoint.controller.handleAction(25, endpoint, -1, "", "");
      }
      else
      {
        endpoint.controller.handleAction(3, endpoint, -1, "", "");
      }
    }
    else
    {
      phone.log(2, "ERROR, no ep on action2");
    }
    
    phone.incomingHandled = true;
    

    if (phone.callEndCode < 1)
    {
      phone.callEndCode = 253;
    }
    
    phone.log(1, "Rejected");

    setVisible(false);
  }
}

/*
 * Shows a combo box at the top of a frame and hands the frame to a PopupMenuRelay. Each call to
 * onPopupVisible appends another "alma" item, so repeated calls add duplicate entries.
 */
package quarivia;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.event.PopupMenuEvent;

public class ComboTestFrame extends JFrame
{
  BorderLayout layout = new BorderLayout();
  JComboBox comboBox = new JComboBox();
  
  public ComboTestFrame()
  {
    try
    {
      initComponents();
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }
  
  private void initComponents()
    throws Throwable
  {
    getContentPane().setLayout(layout);
    
    getContentPane().add(comboBox, "North");
    comboBox.addPopupMenuListener(new PopupMenuRelay(this));
  }
  
  public void onPopupVisible(PopupMenuEvent e)
  {
    comboBox.addItem("alma");
  }
}

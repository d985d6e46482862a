package quarivia;

import java.awt.BorderLayout;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "Logs" window: shows what the engine has logged; GuiRefreshListener keeps it current.
 */
public class LogFrame extends JFrame
{
  JTextArea text = new JTextArea();

  public LogFrame()
  {
    text.setEditable(false);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
    javax.swing.JButton send = new javax.swing.JButton("Send to support");
    send.addActionListener(e -> PhoneCore.getInstance().sendMail(PhoneCore.productName + " log", text.getText(), ""));
    getContentPane().add(send, BorderLayout.SOUTH);
  }

  public void setText(String s)
  {
    if (s.length() != text.getDocument().getLength())
    {
      text.setText(s);
    }
  }
}

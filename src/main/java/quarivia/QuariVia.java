package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;

/**
 * The main window of the phone. It runs as an applet inside a page, or on its own from main(),
 * which puts its key=value arguments into the command line that ConfigApplier reads.
 */
public class QuariVia extends JApplet
{
  /** Command-line "key=value" lines separated by CRLF; ConfigApplier consumes them. */
  static String commandline = "";

  /** 0 not started, 1 init running, 2 init finished, 8 and above stopping. */
  int modulestatus = 0;
  PhoneCore common = null;
  ConnectMode mainthread = null;
  Locale deflocale = null;
  int[] blinkiglines = new int[6];
  int loadedcfgfileversion = 0;
  int generatedhkeys = 0;
  long asynccfgsave = 0L;
  LogFrame logframe = null;
  JFrame frame = null;

  boolean iscompact = false;
  boolean auto_call = false;
  boolean auto_register = false;
  boolean auto_capabilityrequest = false;
  boolean auto_natkeepalive = false;
  boolean wrongserveraddress = false;
  boolean hascalltosetting = false;
  boolean usestatuscolors = true;

  String cfgproxyaddress = "";
  String usr_proxydomainandport = "";
  String origproxyaddress = "";
  String serverdomainandport = "";
  String usr_username = "";

  String color_background = "";
  String color_label_background = "";
  String color_label_foreground = "";
  String color_edit_background = "";
  String color_edit_foreground = "";
  String color_buton_background = "";
  String color_buton_foreground = "";
  String color_other_foreground = "";
  Color deftextcolor = Color.black;

  JLabel label1 = new JLabel("Password:");
  JLabel label2 = new JLabel("Username:");
  JLabel label3 = new JLabel(" ");
  JLabel label4 = new JLabel("Server:");
  JLabel label5 = new JLabel(" ");
  JLabel label7 = new JLabel(" ");
  JLabel jLabel1 = new JLabel("Auth name:");
  JLabel jLabel2 = new JLabel("Speaker");
  JLabel jLabel3 = new JLabel("Microphone");
  JLabel jLabel4 = new JLabel("Display name:");
  JLabel jLabel1xx = new JLabel(" ");

  JTextField field_server = new JTextField(16);
  JTextField field_username = new JTextField(16);
  JPasswordField field_password = new JPasswordField(16);
  JTextField field_authusername = new JTextField(16);
  JTextField field_displayname = new JTextField(16);
  JTextField field_callto = new JTextField(16);
  JCheckBox jCheckBox1 = new JCheckBox("Save");

  JButton button1 = new JButton("Connect");
  JButton button2 = new JButton("Call");
  JButton button3 = new JButton("Clear");
  JButton button4 = new JButton("Copy");
  JButton button5 = new JButton("Send");
  JButton jButton1 = new JButton("1");
  JButton jButton2 = new JButton("2");
  JButton jButton3 = new JButton("3");
  JButton jButton4 = new JButton("4");
  JButton jButton5 = new JButton("5");
  JButton jButton6 = new JButton("6");
  JButton jButton7 = new JButton("7");
  JButton jButton8 = new JButton("8");
  JButton jButton9 = new JButton("9");
  JButton jButton10 = new JButton("*");
  JButton jButton11 = new JButton("0");
  JButton jButton12 = new JButton("#");
  JButton jButton13 = new JButton("Chat");
  JButton jButton14 = new JButton("Call");
  JButton jButton15 = new JButton("Chat");
  JButton jButton16 = new JButton("Logs");
  JButton jButton17 = new JButton("Redial");
  JButton jButton18 = new JButton("Hold");
  JButton jButton19 = new JButton("Hangup");
  JButton jButton20 = new JButton("Transfer");
  JButton jButton21 = new JButton("Conference");
  JButton jButton22 = new JButton("Forward");
  JButton jButton23 = new JButton("Settings");
  JButton jButton24 = new JButton("Voicemail");
  JButton jButton25 = new JButton("Mute");
  JButton jButton26 = new JButton();
  JButton jButton27 = new JButton();
  JButton jButton28 = new JButton();
  JButton jButton29 = new JButton("Extra");
  JButton jButton30 = new JButton("Video");
  JButton jButton31 = new JButton("Stop video");
  JSlider jSlider1 = new JSlider(0, 100, 50);
  JSlider jSlider2 = new JSlider(0, 100, 50);
  JSlider jSlider3 = new JSlider(0, 100, 50);
  JSlider jSlider4 = new JSlider(0, 100, 50);
  JTextArea jTextArea1 = new JTextArea(4, 30);
  JScrollPane jScrollPane1 = new JScrollPane();

  public QuariVia()
  {
    jButton29.setVisible(false);
    jButton16.setVisible(false);
  }

  /** Starts the phone from the command line: each argument is one key=value setting. */
  public static void main(String[] args)
  {
    StringBuilder sb = new StringBuilder(commandline);
    for (String a : args)
    {
      sb.append(a).append("\r\n");
    }
    commandline = sb.toString();
    PhoneCore.isDesktopPlatform = true;
    PhoneCore.suppressUrlParamErrors = true;
    SwingUtilities.invokeLater(() -> {
      QuariVia app = new QuariVia();
      app.frame = new JFrame(PhoneCore.productName);
      app.frame.getContentPane().add(app);
      app.frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      app.frame.addWindowListener(new WindowAdapter()
      {
        @Override
        public void windowClosed(WindowEvent e)
        {
          new FtpDownloadThread(app).start();
        }
      });
      app.init();
      Runtime.getRuntime().addShutdownHook(new Thread(() -> app.DoStop(0)));
      app.frame.pack();
      app.frame.setVisible(true);
    });
  }

  /** The applet entry point: loads the settings and builds the window. */
  @Override
  public void init()
  {
    if (common == null)
    {
      common = new PhoneCore();
      common.attach(this);
    }
    new DefaultsLoader(common).initialize();
    new ConfigLoader(common).load();
    new ConfigApplier(this, common).initialize();
    if (common.startSipStack > 0 || auto_register)
    {
      StartEngine();
    }
    if (auto_register && mainthread != null)
    {
      mainthread.register();
    }
    if (auto_call && GetFieldCallto().length() > 0 && StartEngine())
    {
      mainthread.call(GetFieldCallto());
    }
  }

  /** Creates and starts the signalling engine once. */
  public boolean StartEngine()
  {
    if (mainthread == null)
    {
      ConnectMode engine = new ConnectMode(common, this);
      if (!engine.startStack())
      {
        return false;
      }
      mainthread = engine;
    }
    return true;
  }

  @Override
  public void destroy()
  {
    DoStop(1);
  }

  /** Stops the phone's modules; mode 1 is the window closing. */
  public synchronized void DoStop(int mode)
  {
    if (modulestatus >= 10)
    {
      return;
    }
    if (modulestatus < 8)
    {
      modulestatus = 8;
    }
    PutToDebugLog(3, "EVENT,stopping (" + mode + ")");
    if (jCheckBox1.isSelected())
    {
      SaveSettings();
    }
    if (mainthread != null)
    {
      mainthread.stopStack();
      mainthread = null;
    }
    if (frame != null && mode > 1)
    {
      frame.dispose();
    }
    modulestatus = 10;
  }

  public void PutToDebugLog(int level, String msg)
  {
    if (common != null)
    {
      common.log(level, msg);
    }
  }

  /** The page URL when running as an applet; null on its own. */
  @Override
  public URL getDocumentBase()
  {
    try
    {
      return super.getDocumentBase();
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  /** An applet parameter of the hosting page, or def. */
  public String getParameter(String name, String def)
  {
    String v = null;
    try
    {
      v = getParameter(name);
    }
    catch (Throwable t)
    {
      // no applet stub: no page parameters
    }
    return v == null ? def : v;
  }

  /** The page URL query "a=b&c=d": each pair is stored and applied as source 3. */
  public void parseDOCParams(String query)
  {
    for (String pair : query.split("&"))
    {
      int i = pair.indexOf('=');
      if (i < 1)
      {
        continue;
      }
      try
      {
        String key = URLDecoder.decode(pair.substring(0, i), "UTF-8").trim();
        String value = URLDecoder.decode(pair.substring(i + 1), "UTF-8").trim();
        common.storeParam(key, value);
        common.applyParam(key, value, false, 3);
      }
      catch (Throwable t)
      {
        common.logError(4, "parseDOCParams", t);
      }
    }
  }

  /** The page's JavaScript window object, when the window runs inside a page. */
  public void InitJSObj()
  {
  }

  public void LogEnvironment()
  {
    PutToDebugLog(4, "EVENT,environment: " + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ", java " + System.getProperty("java.version") + ", dir " + System.getProperty("user.dir"));
  }

  // ---------------------------------------------------------------- stored settings

  static final String[] storedKeys = {"serveraddress", "username", "password", "authusername", "displayname", "callto"};

  /** Loads the stored settings file; keys already given in wpcfg.ini or on the command line win. */
  public void LoadSettings()
  {
    String text = common.readFile(common.getConfigFilePath());
    for (String line : text.split("\r\n"))
    {
      int i = line.indexOf('=');
      if (i < 1)
      {
        continue;
      }
      String key = line.substring(0, i).trim();
      if (key.equals("cfgfileversion"))
      {
        loadedcfgfileversion = PhoneCore.toInt(line.substring(i + 1), 0);
      }
      else if (common.getParam(key).length() < 1)
      {
        common.storeParam(key, line.substring(i + 1).trim());
      }
    }
  }

  /** Writes the account fields to the stored settings file. */
  public void SaveSettings()
  {
    try
    {
      String[] values = {GetFieldServer(), GetFieldUsername(), GetFieldPwd(), GetFieldAuthusername(), GetFieldDisplayname(), GetFieldCallto()};
      StringBuilder sb = new StringBuilder("cfgfileversion=" + common.cfgFileVersion + "\r\n");
      for (int i = 0; i < storedKeys.length; i++)
      {
        sb.append(storedKeys[i]).append('=').append(values[i]).append("\r\n");
      }
      File f = new File(common.getConfigFilePath());
      try (FileOutputStream out = new FileOutputStream(f))
      {
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    catch (Throwable t)
    {
      common.logError(3, "SaveSettings", t);
    }
  }

  /** Sets the speaker (true) or microphone sliders to the configured volume. */
  public void LoadVolumeSettings(boolean speaker)
  {
    if (speaker)
    {
      jSlider1.setValue(common.getVolume(true, jSlider1.getValue()));
      jSlider3.setValue(jSlider1.getValue());
    }
    else
    {
      jSlider2.setValue(common.getVolume(false, jSlider2.getValue()));
      jSlider4.setValue(jSlider2.getValue());
    }
  }

  // ---------------------------------------------------------------- fields

  public String GetFieldServer() { return field_server.getText().trim(); }

  public void SetFieldServer(String s, boolean notify)
  {
    field_server.setText(s);
    if (notify)
    {
      serverdomainandport = s;
    }
  }

  public String GetFieldUsername() { return field_username.getText().trim(); }

  public void SetFieldUsername(String s)
  {
    field_username.setText(s);
    usr_username = s;
  }

  public String GetFieldPwd() { return new String(field_password.getPassword()); }

  public void SetFieldPwd(String s) { field_password.setText(s); }

  public String GetFieldAuthusername() { return field_authusername.getText().trim(); }

  public void SetFieldAuthusername(String s) { field_authusername.setText(s); }

  public String GetFieldDisplayname() { return field_displayname.getText().trim(); }

  public void SetFieldDisplayname(String s) { field_displayname.setText(s); }

  public String GetFieldCallto() { return field_callto.getText().trim(); }

  public void SetFieldCallto(String s, boolean notify) { field_callto.setText(s); }

  public void SetStatusText(String s)
  {
    label5.setText(s);
    common.setStatus(s);
  }

  // ---------------------------------------------------------------- layout

  private JPanel row(JComponent... items)
  {
    JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
    p.setOpaque(false);
    for (JComponent c : items)
    {
      p.add(c);
    }
    return p;
  }

  /** Lays out every control and wires the listeners to their handlers. */
  public void jbInit() throws Exception
  {
    JPanel main = new JPanel();
    main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
    main.add(row(label7));
    main.add(row(label4, field_server));
    main.add(row(label2, field_username));
    main.add(row(label1, field_password));
    main.add(row(jLabel1, field_authusername));
    main.add(row(jLabel4, field_displayname));
    main.add(row(jCheckBox1, button1));
    main.add(row(field_callto, button2, jButton14, jButton19, jButton13, jButton15));
    JPanel pad = new JPanel(new GridLayout(4, 3, 2, 2));
    JButton[] keys = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
    for (JButton b : keys)
    {
      pad.add(b);
    }
    main.add(row(pad));
    main.add(row(jButton17, jButton18, jButton25, jButton20, jButton21, jButton22, jButton24));
    main.add(row(jButton23, jButton16, jButton29, jButton30, jButton31, jButton28));
    main.add(row(jLabel2, jSlider1, jButton26, jSlider3));
    main.add(row(jLabel3, jSlider2, jButton27, jSlider4));
    jScrollPane1.getViewport().add(jTextArea1);
    main.add(row(jScrollPane1));
    main.add(row(button3, button4, button5));
    main.add(row(label3, jLabel1xx));
    label5.setOpaque(true);
    label5.setBackground(Color.black);
    label5.setForeground(Color.white);
    main.add(row(label5));
    main.setOpaque(false);
    getRootPane().setOpaque(false);
    ((JComponent) getContentPane()).setOpaque(false);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(main, BorderLayout.CENTER);

    jButton1.addActionListener(new Button1ActionListener(this));
    jButton4.addActionListener(new Button4ActionListener(this));
    jButton7.addActionListener(new Button7ActionListener(this));
    for (JButton b : new JButton[] {jButton2, jButton3, jButton5, jButton6, jButton8, jButton9, jButton10, jButton11, jButton12})
    {
      b.addActionListener(e -> dialpad_actionPerformed(e));
    }
    button2.addActionListener(new Button2ActionListener(this));
    jButton14.addActionListener(new Button14Listener(this));
    jButton31.addActionListener(new Button31Listener(this));
    button5.addActionListener(new Button5Listener(this));
    jSlider1.addPropertyChangeListener(new SliderChangeListener(this));
    jSlider2.addChangeListener(new SliderChangeListener2(this));
    jButton16.addActionListener(e -> showLogs());
    button3.addActionListener(e -> jTextArea1.setText(""));
    button1.addActionListener(e -> button1_actionPerformed(e));
    jButton19.addActionListener(e -> jButton19_actionPerformed(e));
  }

  /** Names the controls in the selected language. */
  public void TranslateGUI()
  {
    JLabel[] labels = {label4, label2, label1};
    for (JLabel l : labels)
    {
      l.setText(common.translate(l.getText()));
    }
    JButton[] buttons = {button2, jButton14, jButton19, jButton23, jButton16};
    for (JButton b : buttons)
    {
      b.setText(common.translate(b.getText()));
    }
  }

  /** Opens the log window with what has been logged so far. */
  void showLogs()
  {
    if (logframe == null)
    {
      logframe = new LogFrame();
      logframe.setTitle(common.translate("Logs"));
      logframe.setSize(640, 480);
    }
    logframe.setText(common.logText.toString());
    logframe.setVisible(true);
  }

  /** Called every 100 ms on the GUI thread. */
  void refreshGui()
  {
    if (!label5.getText().equals(common.statusText))
    {
      label5.setText(common.statusText);
    }
    button1.setText(mainthread != null && mainthread.regState <= 2 && mainthread.registerWanted ? "Disconnect" : "Connect");
    if (logframe != null && logframe.isVisible())
    {
      logframe.setText(common.logText.toString());
    }
  }

  /** The RTSP address a local player pulls the call's video from. */
  public String API_GetVideoRTPAddrForPlayback()
  {
    return "rtsp://127.0.0.1:" + common.rtspPort;
  }

  // ---------------------------------------------------------------- handlers

  /** A dial pad key: its digit is added to the call-to field. */
  void dialpad_actionPerformed(ActionEvent e)
  {
    field_callto.setText(field_callto.getText() + ((JButton) e.getSource()).getText());
  }

  void jButton1_actionPerformed(ActionEvent e) { dialpad_actionPerformed(e); }

  void jButton4_actionPerformed(ActionEvent e) { dialpad_actionPerformed(e); }

  void jButton7_actionPerformed(ActionEvent e) { dialpad_actionPerformed(e); }

  /** Connect registers with the fields' account; Disconnect unregisters. */
  void button1_actionPerformed(ActionEvent e)
  {
    if (mainthread != null && mainthread.registerWanted)
    {
      mainthread.unregister();
    }
    else if (StartEngine())
    {
      mainthread.register();
    }
  }

  /** The call button. */
  void button2_actionPerformed(ActionEvent e)
  {
    if (StartEngine())
    {
      mainthread.call(GetFieldCallto());
    }
  }

  /** The hangup button ends the current call. */
  void jButton19_actionPerformed(ActionEvent e)
  {
    if (mainthread != null)
    {
      mainthread.hangup(mainthread.currentCall());
    }
  }

  /** The call button of the compact layout. */
  void jButton14_actionPerformed(ActionEvent e) { button2_actionPerformed(e); }

  /** Stops the video. */
  void jButton31_actionPerformed(ActionEvent e)
  {
    PutToDebugLog(3, "EVENT,video stop button");
  }

  /** Sends the text area's text as a message to the call-to target. */
  void button5_actionPerformed(ActionEvent e)
  {
    if (mainthread != null && jTextArea1.getText().trim().length() > 0)
    {
      mainthread.sendCommand(1, null, -1, GetFieldCallto(), jTextArea1.getText());
    }
  }

  /** The speaker volume slider. */
  void jSlider1_propertyChange(PropertyChangeEvent e)
  {
    common.speakerVolume = jSlider1.getValue();
  }

  /** The microphone volume slider. */
  void jSlider2_stateChanged(ChangeEvent e)
  {
    common.micVolume = jSlider2.getValue();
  }
}

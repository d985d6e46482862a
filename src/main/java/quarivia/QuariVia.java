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
  /** The window's 100 ms refresh (GuiRefreshListener), started by ConfigApplier. */
  javax.swing.Timer guitimer = null;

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
  /** The SIP server and outbound proxy as host and port (the proxy is the server unless one is set). */
  String serveraddr = "";
  int serverport = 5060;
  String proxyaddr = "";
  int proxyport = 5060;
  /** Proxy credentials asked from the user: 0 error, 1 asking, 3 done, 4 cancelled. */
  volatile int asyncneedproxyauthui = 0;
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

  JLabel passwordLabel = new JLabel("Password:");
  JLabel usernameLabel = new JLabel("Username:");
  JLabel spacerLabel = new JLabel(" ");
  JLabel serverLabel = new JLabel("Server:");
  JLabel statusLabel = new JLabel(" ");
  JLabel headerLabel = new JLabel(" ");
  JLabel authNameLabel = new JLabel("Auth name:");
  JLabel speakerLabel = new JLabel("Speaker");
  JLabel microphoneLabel = new JLabel("Microphone");
  JLabel displayNameLabel = new JLabel("Display name:");
  JLabel statusSpacerLabel = new JLabel(" ");

  JTextField field_server = new JTextField(16);
  JTextField field_username = new JTextField(16);
  JPasswordField field_password = new JPasswordField(16);
  JTextField field_authusername = new JTextField(16);
  JTextField field_displayname = new JTextField(16);
  JTextField field_callto = new JTextField(16);
  JCheckBox saveCheckBox = new JCheckBox("Save");

  JButton connectButton = new JButton("Connect");
  JButton callButton = new JButton("Call");
  JButton clearButton = new JButton("Clear");
  JButton copyButton = new JButton("Copy");
  JButton sendButton = new JButton("Send");
  JButton key1 = new JButton("1");
  JButton key2 = new JButton("2");
  JButton key3 = new JButton("3");
  JButton key4 = new JButton("4");
  JButton key5 = new JButton("5");
  JButton key6 = new JButton("6");
  JButton key7 = new JButton("7");
  JButton key8 = new JButton("8");
  JButton key9 = new JButton("9");
  JButton keyStar = new JButton("*");
  JButton key0 = new JButton("0");
  JButton keyHash = new JButton("#");
  JButton chatButton = new JButton("Chat");
  JButton compactCallButton = new JButton("Call");
  JButton compactChatButton = new JButton("Chat");
  JButton logsButton = new JButton("Logs");
  JButton redialButton = new JButton("Redial");
  JButton holdButton = new JButton("Hold");
  JButton hangupButton = new JButton("Hangup");
  JButton transferButton = new JButton("Transfer");
  JButton conferenceButton = new JButton("Conference");
  JButton forwardButton = new JButton("Forward");
  JButton settingsButton = new JButton("Settings");
  JButton voicemailButton = new JButton("Voicemail");
  JButton muteButton = new JButton("Mute");
  JButton speakerIconButton = new JButton();
  JButton microphoneIconButton = new JButton();
  JButton logoButton = new JButton();
  JButton extraButton = new JButton("Extra");
  JButton videoButton = new JButton("Video");
  JButton stopVideoButton = new JButton("Stop video");
  JSlider speakerSlider = new JSlider(0, 100, 50);
  JSlider microphoneSlider = new JSlider(0, 100, 50);
  JSlider speakerIconSlider = new JSlider(0, 100, 50);
  JSlider microphoneIconSlider = new JSlider(0, 100, 50);
  JTextArea messageArea = new JTextArea(4, 30);
  JScrollPane messageScrollPane = new JScrollPane();

  public QuariVia()
  {
    extraButton.setVisible(false);
    logsButton.setVisible(false);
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
    new PhoneRecord().reloadDefaults();
    common.startApi();
    if (common.startSipStack > 0 || auto_register)
    {
      StartEngine();
    }
    if (auto_register && mainthread != null)
    {
      mainthread.register();
    }
    if (auto_capabilityrequest && mainthread != null)
    {
      mainthread.sendRequest("OPTIONS", mainthread.serverHost(), "Accept: application/sdp\r\n", "", "");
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
    if (saveCheckBox.isSelected())
    {
      SaveSettings();
    }
    if (mainthread != null)
    {
      stoppedEngine = mainthread;
      mainthread.stopStack();
      mainthread = null;
    }
    common.stopApi();
    if (guitimer != null)
    {
      guitimer.stop();
    }
    modulestatus = 10;
    if (frame != null && mode > 0)
    {
      // the program ends with its window (not from the shutdown hook, mode 0)
      frame.dispose();
      new Thread(() -> System.exit(0)).start();
    }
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

  /**
   * The page's JavaScript window object: the applet context of a page hands it over; without a
   * page (the window on its own) there is none, and events go to API_Poll only.
   */
  public void InitJSObj()
  {
    try
    {
      Object context = getAppletContext();
      common.jsObject = context instanceof netscape.javascript.JSObject ? (netscape.javascript.JSObject) context : null;
    }
    catch (Throwable t)
    {
      common.jsObject = null;
    }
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

  /** Writes the account fields and the servers' stats to the stored settings file. */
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
      for (java.util.Map.Entry<String, String> e : common.settingsMap.entrySet())
      {
        if (e.getKey().startsWith("encv2_srv_"))
        {
          // the servers' stats (ServerStatus)
          sb.append(e.getKey()).append('=').append(e.getValue()).append("\r\n");
        }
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
      speakerSlider.setValue(common.getVolume(true, speakerSlider.getValue()));
      speakerIconSlider.setValue(speakerSlider.getValue());
    }
    else
    {
      microphoneSlider.setValue(common.getVolume(false, microphoneSlider.getValue()));
      microphoneIconSlider.setValue(microphoneSlider.getValue());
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
    serveraddr = PhoneCore.hostPart(s);
    serverport = PhoneCore.portPart(s, 5060);
    String proxy = usr_proxydomainandport.length() > 0 ? usr_proxydomainandport : s;
    proxyaddr = PhoneCore.hostPart(proxy);
    proxyport = PhoneCore.portPart(proxy, 5060);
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
    statusLabel.setText(s);
    common.showStatus(s);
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
    main.add(row(headerLabel));
    main.add(row(serverLabel, field_server));
    main.add(row(usernameLabel, field_username));
    main.add(row(passwordLabel, field_password));
    main.add(row(authNameLabel, field_authusername));
    main.add(row(displayNameLabel, field_displayname));
    main.add(row(saveCheckBox, connectButton));
    main.add(row(field_callto, callButton, compactCallButton, hangupButton, chatButton, compactChatButton));
    JPanel pad = new JPanel(new GridLayout(4, 3, 2, 2));
    JButton[] keys = {key1, key2, key3, key4, key5, key6, key7, key8, key9, keyStar, key0, keyHash};
    for (JButton b : keys)
    {
      pad.add(b);
    }
    main.add(row(pad));
    main.add(row(redialButton, holdButton, muteButton, transferButton, conferenceButton, forwardButton, voicemailButton));
    main.add(row(settingsButton, logsButton, extraButton, videoButton, stopVideoButton, logoButton));
    main.add(row(speakerLabel, speakerSlider, speakerIconButton, speakerIconSlider));
    main.add(row(microphoneLabel, microphoneSlider, microphoneIconButton, microphoneIconSlider));
    messageScrollPane.getViewport().add(messageArea);
    main.add(row(messageScrollPane));
    main.add(row(clearButton, copyButton, sendButton));
    main.add(row(spacerLabel, statusSpacerLabel));
    statusLabel.setOpaque(true);
    statusLabel.setBackground(Color.black);
    statusLabel.setForeground(Color.white);
    main.add(row(statusLabel));
    main.setOpaque(false);
    getRootPane().setOpaque(false);
    ((JComponent) getContentPane()).setOpaque(false);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(main, BorderLayout.CENTER);

    key1.addActionListener(new Button1ActionListener(this));
    key4.addActionListener(new Button4ActionListener(this));
    key7.addActionListener(new Button7ActionListener(this));
    for (JButton b : new JButton[] {key2, key3, key5, key6, key8, key9, keyStar, key0, keyHash})
    {
      b.addActionListener(e -> dialpad_actionPerformed(e));
    }
    callButton.addActionListener(new CallButtonListener(this));
    compactCallButton.addActionListener(new CompactCallButtonListener(this));
    videoButton.addActionListener(e -> API_AddVideo(-1, 1));
    stopVideoButton.addActionListener(new StopVideoButtonListener(this));
    sendButton.addActionListener(new SendButtonListener(this));
    speakerSlider.addPropertyChangeListener(new SliderChangeListener(this));
    microphoneSlider.addChangeListener(new SliderChangeListener2(this));
    logsButton.addActionListener(e -> showLogs());
    clearButton.addActionListener(e -> messageArea.setText(""));
    connectButton.addActionListener(e -> connectButton_actionPerformed(e));
    hangupButton.addActionListener(e -> hangupButton_actionPerformed(e));
    redialButton.addActionListener(e -> API_Call(-1, lastDialed));
    holdButton.addActionListener(e -> API_HoldChange(-1));
    muteButton.addActionListener(e -> API_Mute(-1, !API_IsMuted(-1)));
    transferButton.addActionListener(e -> API_TransferDialog());
    conferenceButton.addActionListener(e -> askAndRun("Conference with:", p -> API_Conf(p)));
    forwardButton.addActionListener(e -> askAndRun("Forward to:", p -> API_Forward(-1, p)));
    voicemailButton.addActionListener(e -> API_CheckVoicemail(-1));
    settingsButton.addActionListener(e -> API_AudioDevice());
    chatButton.addActionListener(e -> showChat(GetFieldCallto()));
    compactChatButton.addActionListener(e -> showChat(GetFieldCallto()));
  }

  /** Names the controls in the selected language. */
  public void TranslateGUI()
  {
    JLabel[] labels = {serverLabel, usernameLabel, passwordLabel};
    for (JLabel l : labels)
    {
      l.setText(common.translate(l.getText()));
    }
    JButton[] buttons = {callButton, compactCallButton, hangupButton, settingsButton, logsButton};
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
    if (!statusLabel.getText().equals(common.statusText))
    {
      statusLabel.setText(common.statusText);
    }
    connectButton.setText(mainthread != null && mainthread.regState <= 2 && mainthread.registerWanted ? "Disconnect" : "Connect");
    if (logframe != null && logframe.isVisible())
    {
      logframe.setText(common.logText.toString());
    }
  }

  // ---------------------------------------------------------------- the control API (ApiServer)

  ConnectMode engine()
  {
    return StartEngine() ? mainthread : null;
  }

  Call lineCall(int line)
  {
    return mainthread == null ? null : mainthread.callOnLine(line);
  }

  /** The queued events for the page, one a line; "" when there are none. */
  public String API_Poll()
  {
    StringBuilder sb = new StringBuilder();
    String e;
    while ((e = common.events.poll()) != null)
    {
      sb.append(e).append("\r\n");
    }
    return sb.toString();
  }

  public String API_TestEcho(String echo) { return echo; }

  public boolean API_Test() { return true; }

  public String API_TestEx() { return "OK " + PhoneCore.productName + " " + common.statusText; }

  public String API_GetVersion() { return PhoneCore.productName + " " + PhoneCore.buildYear + "." + PhoneCore.buildType; }

  public String API_GetWorkdir() { return common.userDirectory; }

  public boolean API_Start()
  {
    if (modulestatus < 1)
    {
      init();
    }
    return StartEngine();
  }

  public boolean API_StartStack() { return StartEngine(); }

  /** Applies one setting at once (and keeps it for the next start). */
  public boolean API_SetParameter(String param, String value)
  {
    if (param.trim().length() < 1)
    {
      return false;
    }
    common.applyParam(param.trim(), value, false, 4);
    new ConfigApplier(this, common).applyParameter();
    return true;
  }

  /** Several settings, "key=value" a line (or separated by ;). */
  public boolean API_SetParameters(String parameters)
  {
    boolean ok = false;
    for (String line : parameters.split("[\r\n;]+"))
    {
      int i = line.indexOf('=');
      if (i > 0)
      {
        common.applyParam(line.substring(0, i).trim(), line.substring(i + 1).trim(), false, 4);
        ok = true;
      }
    }
    new ConfigApplier(this, common).applyParameter();
    return ok;
  }

  public boolean API_ServerInit(String address)
  {
    SetFieldServer(address, true);
    common.serverAddress = address;
    return true;
  }

  public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname)
  {
    if (server.length() > 0)
    {
      API_ServerInit(server);
    }
    SetFieldUsername(username);
    SetFieldPwd(password);
    SetFieldAuthusername(authname);
    SetFieldDisplayname(displayname);
    return username.length() > 0;
  }

  public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm)
  {
    common.md5 = md5;
    common.realm = realm;
    return API_SetCredentials(server, username, "", "", "");
  }

  public boolean API_SetCredentials(String server, String username, String password)
  {
    return API_SetCredentials(server, username, password, "", "");
  }

  /** Registers with these credentials; with now false they are only set. */
  public boolean API_Register(String server, String username, String password, String authname, String displayname, boolean now)
  {
    return now ? API_Register(server, username, password, authname, displayname) : API_SetCredentials(server, username, password, authname, displayname);
  }

  /** Stops the engine (unregistering first when asked). */
  public boolean API_Stop(boolean unregister)
  {
    if (mainthread != null && !unregister)
    {
      mainthread.regState = 0;
    }
    DoStop(1);
    return true;
  }

  /** Waits until the engine's threads have ended. */
  public void API_WaitFor()
  {
    ConnectMode e = stoppedEngine;
    if (e != null)
    {
      try
      {
        e.join(5000);
        if (e.udp != null)
        {
          e.udp.join(5000);
        }
      }
      catch (InterruptedException x)
      {
        Thread.currentThread().interrupt();
      }
    }
  }

  ConnectMode stoppedEngine = null;

  public String API_GetStatus(int line) { return API_GetStatus(line, 0); }

  /** The call state of a line, or the registration state (0 none, 1 registering, 2 registered, 3 failed...). */
  public int API_GetStatusId(int line)
  {
    Call c = lineCall(line);
    return c != null ? c.state : mainthread != null ? mainthread.regState : 0;
  }

  /** Silences the ring of an incoming call without answering it. */
  public boolean API_Ignore(int line)
  {
    Call c = lineCall(line);
    if (c == null || c.state != Call.STATE_INCOMING)
    {
      return false;
    }
    c.stopRing();
    if (c.incomingFrame != null)
    {
      SwingUtilities.invokeLater(() -> c.incomingFrame.setVisible(false));
    }
    return true;
  }

  public boolean API_SetVolumeIn(int volume) { return API_SetVolume(0, volume); }

  public boolean API_SetVolumeOut(int volume) { return API_SetVolume(1, volume); }

  public boolean API_NATKeepAlive(String server) { return API_NATKeepAlive(); }

  /** 1 when the engine should be restarted: the registration failed. */
  public int API_ShouldReset() { return mainthread != null && mainthread.regState == 3 ? 1 : 0; }

  public boolean API_ClearCredentials() { return API_SetCredentials("", "", "", "", ""); }

  public boolean API_Register(String server, String username, String password, String authname, String displayname)
  {
    if (username.length() > 0)
    {
      API_SetCredentials(server, username, password, authname, displayname);
    }
    return API_RegisterNoParam();
  }

  public boolean API_RegisterNoParam()
  {
    ConnectMode e = engine();
    if (e == null)
    {
      return false;
    }
    e.register();
    return true;
  }

  public boolean API_Unregister()
  {
    if (mainthread == null)
    {
      return false;
    }
    mainthread.unregister();
    return true;
  }

  public boolean API_IsRegistered() { return mainthread != null && mainthread.isRegistered(); }

  public boolean API_IsOnline() { return common.isOnline(); }

  public String API_GetRegFailReason(boolean extended)
  {
    if (mainthread == null)
    {
      return "";
    }
    return extended && mainthread.regFailReason.length() > 0 ? mainthread.regFailReason + " (" + mainthread.server() + ")" : mainthread.regFailReason;
  }

  public boolean API_NewUser(String user) { return false; }

  public boolean API_SetDIDChange(String did1, String did2) { return false; }

  public boolean API_NumExists() { return common.getParam("username").length() > 0 || GetFieldUsername().length() > 0; }

  // lines and status

  public boolean API_SetLine(int line)
  {
    ConnectMode e = engine();
    if (e == null || line < -1)
    {
      return false;
    }
    e.currentLine = line;
    return true;
  }

  public int API_GetLine()
  {
    Call c = lineCall(-1);
    return c != null ? c.line : mainthread != null ? mainthread.currentLine : -1;
  }

  public int API_GetLineStatus(int line)
  {
    Call c = lineCall(line);
    return c == null ? 0 : c.state;
  }

  public String API_GetLineStatusText(int line)
  {
    Call c = lineCall(line);
    if (c == null)
    {
      return "Free";
    }
    switch (c.state)
    {
      case Call.STATE_CALLING: return "Calling";
      case Call.STATE_RINGING: return "Ringing";
      case Call.STATE_INCOMING: return "Incoming";
      case Call.STATE_CONNECTED: return "Speaking";
      case Call.STATE_HOLD: return "Hold";
      default: return "Free";
    }
  }

  public String API_GetStatus(int line, int strict)
  {
    return line > 0 ? API_GetLineStatusText(line) : common.statusText;
  }

  public boolean API_IsInCall() { return mainthread != null && mainthread.isInCall() > 0; }

  public boolean API_IsSpeaking() { return mainthread != null && mainthread.hasCallInSpeaking(); }

  public int API_GetCurrentConnectedCallCount() { return mainthread == null ? 0 : mainthread.getCurrentConnectedCallCount(); }

  // calls

  public boolean API_Call(int line, String peer) { return API_CallEx(line, peer, 0); }

  public boolean API_CallEx(int line, String peer, int calltype)
  {
    ConnectMode e = engine();
    if (e == null || peer.trim().length() < 1)
    {
      return false;
    }
    if (line > 0)
    {
      e.currentLine = line;
    }
    return e.call(peer) != null;
  }

  public boolean API_Hangup(int line, String reasontext)
  {
    Call c = lineCall(line);
    if (c == null)
    {
      return false;
    }
    mainthread.hangup(c);
    return true;
  }

  public boolean API_Accept(int line)
  {
    Call c = lineCall(line);
    if (c == null || c.state != Call.STATE_INCOMING)
    {
      return false;
    }
    mainthread.accept(c);
    return true;
  }

  public boolean API_Reject(int line)
  {
    Call c = lineCall(line);
    if (c == null || c.state != Call.STATE_INCOMING)
    {
      return false;
    }
    mainthread.sendCommand(common.rejectMode == 1 ? 25 : 3, c, line, "", "");
    return true;
  }

  public boolean API_Hold(int line, boolean hold) { return mainthread != null && mainthread.hold(lineCall(line), hold); }

  public boolean API_HoldChange(int line) { return API_Hold(line, !API_IsOnHold(line)); }

  public boolean API_IsOnHold(int line)
  {
    Call c = lineCall(line);
    return c != null && c.state == Call.STATE_HOLD;
  }

  public boolean API_Mute(int line, boolean mute) { return API_MuteEx(line, mute, 4); }

  /** direction 1 the incoming audio, 2 the outgoing, anything else both. */
  public boolean API_MuteEx(int line, boolean mute, int direction)
  {
    Call c = lineCall(line);
    if (c == null)
    {
      return false;
    }
    if (direction != 2)
    {
      c.mutedIn = mute;
    }
    if (direction != 1)
    {
      c.mutedOut = mute;
    }
    return true;
  }

  public boolean API_IsMuted(int line)
  {
    Call c = lineCall(line);
    return c != null && (c.mutedIn || c.mutedOut);
  }

  public boolean API_Dtmf(int line, String dtmf) { return mainthread != null && mainthread.sendDtmf(lineCall(line), dtmf); }

  public boolean API_Transfer(int line, String peer) { return mainthread != null && mainthread.transfer(lineCall(line), peer); }

  /** Asks for the transfer target, then transfers the current call. */
  public boolean API_TransferDialog()
  {
    String target = javax.swing.JOptionPane.showInputDialog(this, "Transfer to:");
    return target != null && API_Transfer(-1, target.trim());
  }

  public boolean API_Forward(int line, String peer) { return mainthread != null && mainthread.forward(lineCall(line), peer); }

  /** Calls peer on another line and joins it with the current call (a three-way call); not with hasconference=false. */
  public boolean API_Conf(String peer)
  {
    ConnectMode e = engine();
    if (e == null || peer.length() < 1 || !common.hasConference)
    {
      return false;
    }
    e.currentLine = e.freeLine();
    return e.call(peer, true) != null;
  }

  public boolean API_CheckVoicemail(int line)
  {
    return common.voicemailNum.length() > 0 && API_Call(line, common.voicemailNum);
  }

  public String API_GetCallerID(int line)
  {
    Call c = lineCall(line);
    return c == null ? "" : ConnectMode.SipMessage.userOf(c.remoteUri);
  }

  public String API_GetIncomingDisplay(int line)
  {
    Call c = lineCall(line);
    return c == null ? "" : c.remoteName.length() > 0 ? c.remoteName : API_GetCallerID(line);
  }

  public String API_GetLastCallDetails()
  {
    if (mainthread == null || mainthread.calls.isEmpty())
    {
      return "";
    }
    Call c = mainthread.calls.get(mainthread.calls.size() - 1);
    return "peer:" + c.remoteUri + ",direction:" + (c.outgoing ? "out" : "in") + ",code:" + c.stateCode + ",reason:" + c.endReason;
  }

  public boolean API_SetSIPHeader(int line, String hdr)
  {
    ConnectMode e = engine();
    if (e == null)
    {
      return false;
    }
    e.customHeaders = hdr.trim().length() > 0 ? e.customHeaders + hdr.trim() + "\r\n" : "";
    return true;
  }

  /** A header of the last INVITE received (line -1) or of the last message. */
  public String API_GetSIPHeader(int line, String hdr)
  {
    if (mainthread == null)
    {
      return "";
    }
    ConnectMode.SipMessage m = ConnectMode.SipMessage.parse(line == -2 ? mainthread.lastReceived : mainthread.lastInvite);
    return m == null ? "" : m.header(hdr);
  }

  public boolean API_SendSIP(String msg)
  {
    ConnectMode e = engine();
    return e != null && e.sendRaw(msg);
  }

  public String API_GetLastRecSIPMessage(String line) { return mainthread == null ? "" : mainthread.lastReceived; }

  public String API_GetLastRecInvite() { return mainthread == null ? "" : mainthread.lastInvite; }

  // chat and presence

  public boolean API_Chat(String peer)
  {
    showChat(peer);
    return true;
  }

  public boolean API_SendChat(int line, String peer, String message)
  {
    ConnectMode e = engine();
    return e != null && peer.length() > 0 && message.length() > 0 && e.sendChat(peer, message);
  }

  public boolean API_SendChatIsComposing(int line, String peer)
  {
    ConnectMode e = engine();
    return e != null && peer.length() > 0 && e.sendRequest("MESSAGE", peer, "", "application/im-iscomposing+xml",
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state><contenttype>text/plain</contenttype></isComposing>");
  }

  public boolean API_SetPresenceStatus(String status)
  {
    common.presenceStatus = status;
    ConnectMode e = engine();
    return e != null && e.publishPresence(status);
  }

  public String API_GetPresenceStatus() { return common.presenceStatus; }

  public boolean API_CheckPresence(String userlist)
  {
    ConnectMode e = engine();
    if (e == null)
    {
      return false;
    }
    for (String u : userlist.split(","))
    {
      if (u.trim().length() > 0)
      {
        e.sendRequest("SUBSCRIBE", u.trim(), "Event: presence\r\nAccept: application/pidf+xml\r\nExpires: 600\r\n", "", "");
      }
    }
    return true;
  }

  public String API_GetContactPresenceStr(String name) { return common.contactPresence.getOrDefault(name, ""); }

  public int API_GetContactPresence(String name)
  {
    String s = API_GetContactPresenceStr(name).toLowerCase();
    return s.length() < 1 ? -1 : s.equals("closed") || s.contains("offline") ? 0 : 1;
  }

  public boolean API_CapabilityRequest(String server, String username)
  {
    ConnectMode e = engine();
    return e != null && e.sendRequest("OPTIONS", username.length() > 0 ? username : server, "Accept: application/sdp\r\n", "", "");
  }

  public boolean API_NATKeepAlive()
  {
    ConnectMode e = engine();
    return e != null && e.natKeepAlive();
  }

  // contacts

  PhoneRecord findContact(String name)
  {
    for (PhoneRecord r : PhoneCore.defaults)
    {
      if (r.displayName.equalsIgnoreCase(name) || r.number.equals(name) || r.address.equalsIgnoreCase(name))
      {
        return r;
      }
    }
    return null;
  }

  /** A contact as a tab-separated record (name, prefix, phone, SIP address, ...). */
  public boolean API_AddContact(String params)
  {
    PhoneRecord r = new PhoneRecord();
    if (!r.parseLine(params.endsWith("\t") ? params : params + "\t"))
    {
      if (params.indexOf('\t') >= 0)
      {
        return false;
      }
      String[] p = params.split(",");
      r.displayName = p[0].trim();
      r.number = p.length > 1 ? p[1].trim() : "";
      r.address = p.length > 2 ? p[2].trim() : "";
    }
    PhoneRecord old = findContact(r.displayName);
    if (old != null)
    {
      PhoneCore.defaults.remove(old);
    }
    PhoneCore.defaults.add(r);
    PhoneCore.saveContacts();
    return true;
  }

  public boolean API_SetContact(String name, String params)
  {
    API_DelContact(name);
    return API_AddContact(params);
  }

  public boolean API_DelContact(String name)
  {
    PhoneRecord r = findContact(name);
    if (r == null)
    {
      return false;
    }
    PhoneCore.defaults.remove(r);
    PhoneCore.saveContacts();
    return true;
  }

  public String API_GetContact(String name)
  {
    PhoneRecord r = findContact(name);
    return r == null ? "" : r.toLine();
  }

  public String API_GetContacts()
  {
    StringBuilder sb = new StringBuilder();
    for (PhoneRecord r : PhoneCore.defaults)
    {
      sb.append(r.toLine()).append("\r\n");
    }
    return sb.toString();
  }

  /** Replaces the phone book: one record a line. */
  public boolean API_SetContacts(String contacts)
  {
    PhoneCore.defaults.clear();
    for (String line : contacts.split("\r?\n"))
    {
      if (line.trim().length() > 0)
      {
        API_AddContact(line);
      }
    }
    PhoneCore.saveContacts();
    return true;
  }

  boolean setContactField(String name, int field, String value)
  {
    PhoneRecord r = findContact(name);
    if (r == null)
    {
      r = new PhoneRecord();
      r.displayName = name;
      PhoneCore.defaults.add(r);
    }
    switch (field)
    {
      case 0: r.displayName = value; break;
      case 1: r.number = value; break;
      case 2: r.address = value; break;
      default: r.extension = value; break;
    }
    PhoneCore.saveContacts();
    return true;
  }

  public boolean API_SetContactName(String name, String param) { return setContactField(name, 0, param); }

  public boolean API_SetContactPhone(String name, String param) { return setContactField(name, 1, param); }

  public boolean API_SetContactSIP(String name, String param) { return setContactField(name, 2, param); }

  public boolean API_SetContactSpeedDial(String name, String param) { return setContactField(name, 3, param); }

  /** A field of a contact: 0 name, 1 phone, 2 SIP address, 3 speed dial; "" when there is no such contact. */
  String contactField(String name, int field)
  {
    PhoneRecord r = findContact(name);
    if (r == null)
    {
      return "";
    }
    return field == 0 ? r.displayName : field == 1 ? r.number : field == 2 ? r.address : r.extension;
  }

  public String API_GetContactName(String name) { return contactField(name, 0); }

  public String API_GetContactPhone(String name) { return contactField(name, 1); }

  public String API_GetContactSIP(String name) { return contactField(name, 2); }

  public String API_GetContactSpeedDial(String name) { return contactField(name, 3); }

  /** The names whose presence is checked (comma separated). */
  public boolean API_PushContactlist(String userlist)
  {
    common.contacts = userlist;
    if (common.serverApiUrl.length() > 0)
    {
      new AsyncTask(common, AsyncTask.TYPE_CONTACT_CHECK, userlist);
    }
    return API_CheckPresence(userlist);
  }

  // blacklist

  public boolean API_SetBlacklist(String str)
  {
    common.blacklist = str.trim();
    return true;
  }

  public String API_GetBlacklist() { return common.blacklist; }

  public boolean API_AddToBlacklist(String str)
  {
    if (str.trim().length() < 1)
    {
      return false;
    }
    common.blacklist = common.blacklist.length() > 0 ? common.blacklist + "," + str.trim() : str.trim();
    return true;
  }

  // audio

  public boolean API_SetVolume(int dev, int volume)
  {
    if (dev == 0 || dev == 2)
    {
      common.micVolume = volume;
      microphoneSlider.setValue(volume);
    }
    else
    {
      common.speakerVolume = volume;
      speakerSlider.setValue(volume);
    }
    return true;
  }

  public int API_GetVolume(int dev)
  {
    return dev == 0 || dev == 2 ? microphoneSlider.getValue() : speakerSlider.getValue();
  }

  /** The sound devices: dev 0 the inputs, 1 the outputs, else both; one name a line. */
  public String API_GetAudioDeviceList(int dev)
  {
    StringBuilder sb = new StringBuilder();
    for (javax.sound.sampled.Mixer.Info m : javax.sound.sampled.AudioSystem.getMixerInfo())
    {
      javax.sound.sampled.Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(m);
      boolean in = mixer.getTargetLineInfo().length > 0;
      boolean out = mixer.getSourceLineInfo().length > 0;
      if ((dev == 0 && in) || (dev == 1 && out) || (dev != 0 && dev != 1 && (in || out)))
      {
        sb.append(m.getName()).append("\r\n");
      }
    }
    return sb.toString();
  }

  public String API_GetAudioDevice(int dev) { return dev == 0 ? common.audioDeviceIn : dev == 2 ? common.audioDeviceRing : common.audioDeviceOut; }

  /** Chooses the sound device (by name) for the next calls. */
  public boolean API_SetAudioDevice(int dev, String devicename, int immediate)
  {
    if (dev == 0)
    {
      common.audioDeviceIn = devicename;
    }
    else if (dev == 2)
    {
      common.audioDeviceRing = devicename;
    }
    else
    {
      common.audioDeviceOut = devicename;
    }
    return true;
  }

  /** Shows the device selection. */
  public boolean API_AudioDevice()
  {
    String list = API_GetAudioDeviceList(-1);
    Object choice = javax.swing.JOptionPane.showInputDialog(this, "Audio device", PhoneCore.productName, javax.swing.JOptionPane.PLAIN_MESSAGE, null, list.split("\r\n"), common.audioDeviceOut);
    if (choice == null)
    {
      return false;
    }
    API_SetAudioDevice(0, choice.toString(), 0);
    return API_SetAudioDevice(1, choice.toString(), 0);
  }

  /** Plays a sound file locally and/or to the peer of a call. */
  public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring)
  {
    try
    {
      if (soundPlayer != null)
      {
        soundPlayer.close();
        soundPlayer = null;
      }
      Call c = lineCall(line);
      if (c != null)
      {
        c.soundToPeer = null;
      }
      if (start == 0)
      {
        return true;
      }
      byte[] pcm = AudioPlayer.readSound(file);
      if (islocal)
      {
        String old = common.audioDeviceOut;
        if (audiodevice.length() > 0)
        {
          common.audioDeviceOut = audiodevice;
        }
        soundPlayer = new AudioPlayer(common, c);
        soundPlayer.open();
        common.audioDeviceOut = old;
        soundPlayer.playSound(pcm, looping > 0);
      }
      if (toremotepeer && c != null)
      {
        c.soundPos = 0;
        c.soundLoop = looping > 0;
        c.soundToPeer = pcm;
      }
      return true;
    }
    catch (Throwable t)
    {
      common.logError(2, "playsound " + file, t);
      return false;
    }
  }

  AudioPlayer soundPlayer = null;

  /** startstop 1 starts recording the current call to filename, 0 stops it (and uploads). */
  public boolean API_VoiceRecord(int startstop, int now, String filename)
  {
    Call c = lineCall(-1);
    if (c == null)
    {
      return false;
    }
    if (startstop == 0)
    {
      String f = c.stopRecording();
      if (f.length() > 0)
      {
        common.recordingFinished(f);
      }
      return f.length() > 0;
    }
    if (filename.length() < 1)
    {
      filename = common.userDirectory + "callrecord_" + PhoneCore.nowMillis() + ".wav";
    }
    return c.startRecording(workFile(filename).getPath());
  }

  public String API_VAD()
  {
    return "in:" + (common.incomingLevelSamples > 0 ? common.incomingLevelSum / common.incomingLevelSamples : 0) + ",max:" + common.incomingLevelMax
      + ",out:" + (common.outgoingLevelSamples > 0 ? common.outgoingLevelSum / common.outgoingLevelSamples : 0) + ",max:" + common.outgoingLevelMax;
  }

  // video (gated: DefaultsLoader turns video off, ConfigApplier keeps videoActive off without it)

  public boolean API_AddVideo(int line, int calltype) { return PhoneCore.videoActive && lineCall(line) != null && common.startVideo(lineCall(line)); }

  public boolean API_StopVideo(int line) { return PhoneCore.videoActive && lineCall(line) != null && common.stopVideo(); }

  public boolean API_IsEncrypted() { return PhoneCore.useEncryption && common.encryptMode > 0; }

  // files

  File workFile(String name)
  {
    File f = new File(name);
    return f.isAbsolute() ? f : new File(common.userDirectory, name);
  }

  public boolean API_SaveFile(String filename, String content)
  {
    try
    {
      java.nio.file.Files.write(workFile(filename).toPath(), content.getBytes(StandardCharsets.UTF_8));
      return true;
    }
    catch (Throwable t)
    {
      common.logError(2, "savefile " + filename, t);
      return false;
    }
  }

  public String API_LoadFile(String filename)
  {
    File f = workFile(filename);
    return common.readFile(f.getPath()).replace("\r\n", "\n");
  }

  /** Stores a file on the FTP server of ftp_addr (and the HTTP server of http_addr). */
  public boolean API_SaveFileRemote(String filename, String content)
  {
    if (!API_SaveFile(filename, content))
    {
      return false;
    }
    String path = workFile(filename).getPath();
    String name = new File(filename).getName();
    boolean ok = common.ftpAddress.length() > 0 || common.httpAddress.length() > 0;
    if (common.httpAddress.length() > 0)
    {
      HttpUploadThread h = new HttpUploadThread(common.httpAddress, path, name, common);
      h.run();
      ok &= h.uploadOK;
    }
    if (common.ftpAddress.length() > 0)
    {
      FtpUploader f = new FtpUploader(common.ftpAddress, path, name, common);
      f.run();
      ok &= f.uploadOK;
    }
    return ok;
  }

  /** Reads a file from the FTP server of ftp_addr (else the HTTP server of http_addr), "" on failure. */
  public String API_LoadFileRemoteSync(String filename)
  {
    return common.downloadToString("", filename);
  }

  /** Reads a remote file in the background; the page gets "FILE,name,content". */
  public boolean API_LoadFileRemote(String filename)
  {
    new Thread(() -> common.sendNotification("FILE," + filename + "," + API_LoadFileRemoteSync(filename)), "LoadRemote").start();
    return true;
  }

  // HTTP

  public String API_HTTPGet(String url) { return common.httpRequest(url, ""); }

  public String API_HTTPPost(String url, String data) { return common.httpRequest(url, data); }

  public String API_HTTPReq(String url, String data) { return common.httpRequest(url, data); }

  /** The request runs in the background; its answer comes as an "ANSWER,RESULT:..." event. */
  public boolean API_HTTPReqAsync(String url, String data)
  {
    new AsyncTask(common, AsyncTask.TYPE_HTTP_REQUEST, url, data);
    return true;
  }

  public boolean API_HTTPKeepAlive() { return true; }

  // log, licence, exit

  public boolean API_AddLog(int level, String text)
  {
    common.log(level, text);
    return true;
  }

  public boolean API_ShowLog()
  {
    SwingUtilities.invokeLater(this::showLogs);
    return true;
  }

  /** The unlicensed phone runs with the demo limits. */
  public boolean API_HasLicenseLimit() { return !PhoneCore.isProductEnabled(); }

  /** A key is stored and checked; no key is known to this build, so it is refused. */
  public boolean API_EnterLicKey(String lickey)
  {
    common.storeParam("licensekey", lickey);
    common.loadLicense();
    return PhoneCore.isProductEnabled();
  }

  public boolean API_CanShowLicKeyUserInput() { return true; }

  public boolean API_NeedRatingRequest() { return false; }

  public boolean API_Exit()
  {
    DoStop(2);
    return true;
  }

  /** The chat windows, one a peer (or one for all when separatechatdiag is off). */
  final java.util.Map<String, ChatFrame> chats = new java.util.concurrent.ConcurrentHashMap<>();

  /** Opens (or brings up) the chat window for a peer. */
  ChatFrame showChat(String peer)
  {
    String key = common.separateChatDiag > 0 ? peer : "";
    ChatFrame f = chats.computeIfAbsent(key, k -> {
      ChatFrame c = new ChatFrame(common, this);
      c.setTitle(PhoneCore.productName + " chat");
      c.pack();
      return c;
    });
    if (peer.length() > 0)
    {
      f.jComboBox1.setSelectedItem(peer);
    }
    f.setVisible(true);
    return f;
  }

  /** An incoming chat message is shown in its peer's window. */
  void chatReceived(String from, String text)
  {
    if (!java.awt.GraphicsEnvironment.isHeadless())
    {
      SwingUtilities.invokeLater(() -> showChat(from).appendLine(from, text));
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
    String digit = ((JButton) e.getSource()).getText();
    Call c = lineCall(-1);
    if (c != null && c.state == Call.STATE_CONNECTED)
    {
      mainthread.sendDtmf(c, digit);
    }
    else
    {
      field_callto.setText(field_callto.getText() + digit);
    }
  }

  void key1_actionPerformed(ActionEvent e) { dialpad_actionPerformed(e); }

  void key4_actionPerformed(ActionEvent e) { dialpad_actionPerformed(e); }

  void key7_actionPerformed(ActionEvent e) { dialpad_actionPerformed(e); }

  /** Connect registers with the fields' account; Disconnect unregisters. */
  void connectButton_actionPerformed(ActionEvent e)
  {
    if (mainthread != null && mainthread.regState <= 2 && mainthread.registerWanted)
    {
      mainthread.unregister();
    }
    else if (StartEngine())
    {
      mainthread.register();
    }
  }

  /** The call button. */
  void callButton_actionPerformed(ActionEvent e)
  {
    if (StartEngine())
    {
      lastDialed = GetFieldCallto();
      mainthread.call(lastDialed);
    }
  }

  /** The number the call button dialled last, for Redial. */
  String lastDialed = "";

  /** Asks for a number, then runs the job with it. */
  void askAndRun(String question, java.util.function.Predicate<String> job)
  {
    String s = javax.swing.JOptionPane.showInputDialog(this, question);
    if (s != null && s.trim().length() > 0)
    {
      job.test(s.trim());
    }
  }

  /** The hangup button ends the current call. */
  void hangupButton_actionPerformed(ActionEvent e)
  {
    if (mainthread != null)
    {
      mainthread.hangup(mainthread.currentCall());
    }
  }

  /** The call button of the compact layout. */
  void compactCallButton_actionPerformed(ActionEvent e) { callButton_actionPerformed(e); }

  /** Stops the video. */
  void stopVideoButton_actionPerformed(ActionEvent e)
  {
    PutToDebugLog(3, "EVENT,video stop button");
    API_StopVideo(-1);
  }

  /** Sends the text area's text as a message to the call-to target. */
  void sendButton_actionPerformed(ActionEvent e)
  {
    if (mainthread != null && messageArea.getText().trim().length() > 0)
    {
      mainthread.sendCommand(1, null, -1, GetFieldCallto(), messageArea.getText());
    }
  }

  /** The speaker volume slider. */
  void speakerSlider_propertyChange(PropertyChangeEvent e)
  {
    common.speakerVolume = speakerSlider.getValue();
  }

  /** The microphone volume slider. */
  void microphoneSlider_stateChanged(ChangeEvent e)
  {
    common.micVolume = microphoneSlider.getValue();
  }
}

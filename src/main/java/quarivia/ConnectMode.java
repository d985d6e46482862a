package quarivia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * The signalling engine: owns the SIP transport, registers to the server and carries out the
 * commands on calls.
 */
public class ConnectMode extends Thread implements CallController
{
  PhoneCore core = null;
  QuariVia app = null;
  /** The signalling transport over UDP. */
  UdpEndpoint udp = null;
  /** The stream transport when the transport setting asks for TCP (1) or TLS (2). */
  TlsTransport tls = null;
  volatile boolean stopRequested = false;

  /** The last SIP message and the last INVITE received. */
  volatile String lastReceived = "";
  volatile String lastInvite = "";
  /** Extra header lines for the next requests (API_SetSIPHeader). */
  volatile String customHeaders = "";
  /** The line new calls take (API_SetLine); -1 the next free one. */
  volatile int currentLine = -1;

  /** The calls this engine runs, newest last. */
  final List<Call> calls = new CopyOnWriteArrayList<>();

  // registration
  /** 0 none, 1 registering, 2 registered, 3 failed, 4 unregistering, 5 unregistered */
  volatile int regState = 0;
  volatile boolean registerWanted = false;
  long lastKeepAlive = PhoneCore.nowMillis();
  volatile long nextRegisterTime = 0;
  String regFailReason = "";
  String regCallId = "";
  String regFromTag = "";
  int regCseq = 0;
  int regAuthTries = 0;
  int regExpires = 0;
  long regExpiresAt = 0;

  public ConnectMode(PhoneCore core, QuariVia app)
  {
    setName("SIPmain");
    setDaemon(true);
    this.core = core;
    this.app = app;
    core.connectMode = this;
    serverStatus = new ServerStatus(core);
  }

  /** Binds the signalling port and starts the engine thread. */
  public boolean startStack()
  {
    udp = new UdpEndpoint(this);
    int port = udp.bind(core.signalingPort > 0 ? core.signalingPort : 5060);
    if (port < 1)
    {
      setStatus("Cannot open SIP port");
      return false;
    }
    core.log(3, "EVENT,sip stack started on port " + port);
    serverStatus.address = server();
    serverStatus.type = ServerStatus.SRV_MAIN;
    serverStatus.loadStats();
    if (PhoneCore.opusState > 0 && !core.opusFailed)
    {
      // loads the Opus library once; without it opusFailed is set and calls use the other codecs
      Opus probe = new Opus();
      probe.autoTerminate = true;
      probe.preinit(core, false, -109);
    }
    if (PhoneCore.useNativeAudio > 0)
    {
      // the native media engine: capture, playback and echo cancellation for the calls
      core.mediaench = new Mediaench(core, 0, false);
      core.mediaench.loadLibrary();
    }
    if (core.encV2ProxyMode > 0)
    {
      // the built-in relay: encv2_proxymode 1 over UDP, 2 over TCP
      core.jproxy = new JProxyController(core);
      core.jproxy.start(PhoneCore.auxPort, core.encV2ProxyMode - 1);
    }
    if (core.getConnectionType() >= 3 && core.getConnectionType() <= 5 && PhoneCore.tunnelHost.length() > 0)
    {
      startTunnel(core.transport == 3 || core.transport == 5 ? core.transport : 4);
    }
    else if (core.transport == 1 || core.transport == 2)
    {
      startTls(serverPort(), core.transport == 1);
    }
    if (serverHost().length() > 0)
    {
      new DnsThread(core, serverHost()).start();
    }
    core.engineStopped = false;
    inetCheck = new InetCheckThread(core);
    inetCheck.setDaemon(true);
    inetCheck.start();
    if (PhoneCore.useStun > 0 && core.stunServerAddress.length() > 0)
    {
      stunBinding(core.stunServerAddress);
    }
    start();
    return true;
  }

  public void run()
  {
    Bootstrap.init();
    while (!stopRequested)
    {
      try
      {
        long now = PhoneCore.nowMillis();
        PhoneCore.activeCalls = isInCall();
        if (registerWanted && nextRegisterTime > 0 && now >= nextRegisterTime)
        {
          nextRegisterTime = 0;
          sendRegister(regExpiry(), "");
        }
        checkRegisterTimeout(now);
        if (app != null && app.auto_natkeepalive && regState == 2 && core.keepAliveIval > 0 && now - lastKeepAlive >= core.keepAliveIval)
        {
          lastKeepAlive = now;
          natKeepAlive();
        }
        if (regState == 2 && regExpiresAt > 0 && now > regExpiresAt)
        {
          regState = 3;
          regFailReason = "Registration expired";
          setStatus("Register failed: " + regFailReason);
        }
        PhoneCore.sleepMs(100);
      }
      catch (Throwable t)
      {
        core.logError(2, "sipmain loop", t);
      }
    }
  }

  /** Unregisters (waiting up to waitForUnregister ms for the answer) and stops the engine. */
  public void stopStack()
  {
    if (regState == 2 || regState == 1)
    {
      unregister();
      long until = PhoneCore.nowMillis() + (core.waitForUnregister > 0 ? core.waitForUnregister : 2000);
      while (regState == 4 && PhoneCore.nowMillis() < until)
      {
        PhoneCore.sleepMs(20);
      }
    }
    stopRequested = true;
    core.engineStopped = true;
    if (inetCheck != null)
    {
      inetCheck.interrupt();
    }
    if (udp != null)
    {
      udp.close();
    }
    if (tls != null)
    {
      tls.shutdown();
    }
    if (core.tunnel != null)
    {
      core.tunnel.shutdown();
    }
    if (core.jproxy != null)
    {
      core.jproxy.stop();
    }
    if (core.mediaench != null)
    {
      core.mediaench.shutdown();
    }
    try
    {
      join(2000);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
    core.connectMode = null;
  }

  void setStatus(String s)
  {
    core.showStatus(s);
  }

  // ---------------------------------------------------------------- account

  /** The server as "host:port"; the window's field first, then the settings. */
  String server()
  {
    String s = app != null ? app.GetFieldServer() : "";
    if (s.length() < 1)
    {
      s = core.serverAddress;
    }
    return s.trim();
  }

  String serverHost() { return PhoneCore.hostPart(server()); }

  int serverPort() { return PhoneCore.portPart(server(), core.transport == 2 ? 5061 : 5060); }

  /** The SIP domain: the sipdomain setting, else the server's host. */
  String domain()
  {
    return core.sipDomain.length() > 0 ? core.sipDomain : serverHost();
  }

  String username()
  {
    String u = app != null ? app.GetFieldUsername() : "";
    return u.length() > 0 ? u : core.getParam("username", core.userName);
  }

  String authUsername()
  {
    String u = app != null ? app.GetFieldAuthusername() : "";
    if (u.length() < 1)
    {
      u = core.getParam("authusername", "");
    }
    return u.length() > 0 ? u : username();
  }

  String password()
  {
    String p = app != null ? app.GetFieldPwd() : "";
    return p.length() > 0 ? p : core.getParam("password", core.password);
  }

  String displayName()
  {
    String d = app != null ? app.GetFieldDisplayname() : "";
    return d.length() > 0 ? d : core.getParam("displayname", "");
  }

  /** Contact and Via address: the public address when one was learnt, else the local one. */
  String contactHost()
  {
    return core.publicAddress.length() > 0 ? PhoneCore.hostPart(core.publicAddress) : core.getLocalAddr();
  }

  int contactPort()
  {
    if (tls != null)
    {
      return tls.localPort;
    }
    return core.publicAddress.indexOf(':') > 0 ? PhoneCore.portPart(core.publicAddress, udp.localPort) : udp.localPort;
  }

  String contactUri()
  {
    return "sip:" + username() + "@" + contactHost() + ":" + contactPort() + (tls != null ? ";transport=" + transportName().toLowerCase() : "");
  }

  String ownUri()
  {
    return "sip:" + username() + "@" + domain();
  }

  String fromHeader(String tag)
  {
    String d = displayName();
    return (d.length() > 0 ? "\"" + d + "\" " : "") + "<" + ownUri() + ">;tag=" + tag;
  }

  // ---------------------------------------------------------------- registration

  long regExpiry()
  {
    return core.registerInterval > 0 ? core.registerInterval : 3600;
  }

  /** Registers now and keeps the registration fresh. */
  public void register()
  {
    regCallId = newId() + "@" + core.getLocalAddr();
    regFromTag = newId();
    regAuthTries = 0;
    registerWanted = true;
    nextRegisterTime = 1;
    serverStatus.count++;
    serverStatus.saveStats();
  }

  /** Removes the registration (Expires 0). */
  public void unregister()
  {
    registerWanted = false;
    if (regCallId.length() > 0)
    {
      regState = 4;
      regAuthTries = 0;
      sendRegister(0, "");
    }
  }

  void sendRegister(long expires, String auth)
  {
    if (server().length() < 1 || username().length() < 1)
    {
      regFailReason = "Serveraddress or username is not configured";
      setStatus(regFailReason);
      regState = 3;
      return;
    }
    if (expires > 0)
    {
      regState = 1;
      if (isInCall() == 0)
      {
        setStatus("Registering...");
      }
    }
    regExpires = (int) expires;
    String msg = request("REGISTER", "sip:" + domain(), newBranch(), fromHeader(regFromTag), "<" + ownUri() + ">", regCallId, ++regCseq,
      "Contact: <" + contactUri() + ">\r\n" + auth + "Expires: " + expires + "\r\n", "", "");
    regSent = msg;
    regSentTime = PhoneCore.nowMillis();
    regResends = 0;
    send(msg, serverHost(), serverPort());
  }

  /** The REGISTER waiting for its answer, when it was sent, and how often it was sent again. */
  volatile String regSent = "";
  volatile long regSentTime = 0;
  int regResends = 0;

  /** Over UDP a REGISTER without an answer is sent again after 1, 2 and 4 s; 4 s later it fails. */
  void checkRegisterTimeout(long now)
  {
    if (regSent.length() < 1 || now - regSentTime < (1000L << Math.min(regResends, 2)))
    {
      return;
    }
    if (regResends < 3 && tls == null)
    {
      regResends++;
      regSentTime = now;
      send(regSent, serverHost(), serverPort());
      return;
    }
    regSent = "";
    if (registerWanted && fallBack())
    {
      register();
      return;
    }
    regFailReason = "No answer from " + server();
    setStatus("Register failed: " + regFailReason);
    regState = regState == 4 ? 5 : 3;
    if (registerWanted)
    {
      nextRegisterTime = now + 60000;
    }
  }

  void handleRegisterResponse(SipMessage m)
  {
    if (m.code < 200)
    {
      return;
    }
    regSent = "";
    boolean unreg = regState == 4;
    if ((m.code == 401 || m.code == 407) && regAuthTries < 2)
    {
      regAuthTries++;
      sendRegister(unreg ? 0 : regExpires, authorization(m, "sip:" + domain(), "REGISTER"));
      return;
    }
    regAuthTries = 0;
    if (!unreg)
    {
      // the server answered the registration: it works
      serverStatus.working_count++;
      serverStatus.saveStats();
    }
    if (m.code >= 200 && m.code < 300)
    {
      if (unreg)
      {
        regState = 5;
        setStatus("Unregistered");
        return;
      }
      long granted = PhoneCore.toLong(SipMessage.param(m.header("Contact"), "expires"), -1);
      if (granted < 0)
      {
        granted = PhoneCore.toLong(m.header("Expires"), regExpires);
      }
      regExpiresAt = PhoneCore.nowMillis() + granted * 1000;
      // registerIval below 5000 is in seconds (ConfigApplier leaves its floor of 85 unscaled)
      long again = core.registerIval >= 5000 ? core.registerIval : core.registerIval > 0 ? core.registerIval * 1000 : (granted - 10) * 1000 / 2;
      nextRegisterTime = PhoneCore.nowMillis() + Math.min(again, Math.max(5000, granted * 1000 - 5000));
      regFailReason = "";
      if (regState != 2)
      {
        serverStatus.connect_count++;
        serverStatus.saveStats();
      }
      regState = 2;
      if (isInCall() == 0)
      {
        setStatus("Registered");
      }
    }
    else
    {
      regFailReason = m.code + " " + m.reason;
      regState = unreg ? 5 : 3;
      setStatus((unreg ? "Unregister failed: " : "Register failed: ") + regFailReason);
      if (registerWanted)
      {
        nextRegisterTime = PhoneCore.nowMillis() + 60000;
      }
    }
  }

  /** The header line that answers a 401 (Authorization) or 407 (Proxy-Authorization) challenge. */
  String authorization(SipMessage challenge, String uri, String method)
  {
    boolean www = challenge.code == 401;
    return (www ? "Authorization: " : "Proxy-Authorization: ") + digest(challenge.header(www ? "WWW-Authenticate" : "Proxy-Authenticate"), uri, method) + "\r\n";
  }

  /** The Authorization value for a challenge, with the password or the given md5 (HA1). */
  String digest(String challenge, String uri, String method)
  {
    String realm = core.realm.length() > 0 ? core.realm : SipMessage.param(challenge, "realm");
    return core.digestAuth(challenge, realm, uri, method, password(), authUsername(), core.md5);
  }

  public boolean isRegistered()
  {
    return regState == 2;
  }

  // ---------------------------------------------------------------- transport

  String via(String branch)
  {
    return "Via: SIP/2.0/" + transportName() + " " + contactHost() + ":" + contactPort() + ";branch=" + branch + ";rport\r\n";
  }

  String commonHeaders()
  {
    return customHeaders + (PhoneCore.customSipHeader.length() > 0 ? PhoneCore.customSipHeader + "\r\n" : "")
      + "User-Agent: " + (PhoneCore.userAgent.length() > 0 ? PhoneCore.userAgent : PhoneCore.productName) + "\r\n";
  }

  /** A request's text: the common headers, the given ones, and the body (with its type when there is one). */
  String request(String method, String uri, String branch, String from, String to, String callId, int cseq, String headers, String contentType, String body)
  {
    return method + " " + uri + " SIP/2.0\r\n"
      + via(branch)
      + "Max-Forwards: 70\r\n"
      + "From: " + from + "\r\n"
      + "To: " + to + "\r\n"
      + "Call-ID: " + callId + "\r\n"
      + "CSeq: " + cseq + " " + method + "\r\n"
      + headers
      + commonHeaders()
      + (body.length() > 0 ? "Content-Type: " + contentType + "\r\n" : "")
      + "Content-Length: " + body.length() + "\r\n\r\n" + body;
  }

  static String newId()
  {
    return Long.toHexString(PhoneCore.random.nextLong() & 0xffffffffffffL);
  }

  static String newBranch()
  {
    return "z9hG4bK" + newId();
  }

  boolean send(String msg, String host, int port)
  {
    core.log(5, "EVENT,sip send to " + host + ":" + port + "\r\n" + msg);
    if (tls != null)
    {
      return tls.sendString(serverHost(), tlsPort, msg, null, false);
    }
    return udp != null && udp.sendData(host, port, msg, null);
  }

  /** The signalling transport as Via names it. */
  String transportName()
  {
    return tls == null ? "UDP" : tls.plain ? "TCP" : "TLS";
  }

  /** The autotransport step reached so far (see fallBack). */
  int fallStep = 0;

  /**
   * No answer on the transport in use: the autotransport order goes on, each step as far as the
   * settings allow: TCP (the same port) directly, through the HTTP proxy, through the SOCKS proxy;
   * TLS (the UDP port + 1, as 5060 and 5061), TLS through the HTTP proxy (CONNECT); the tunnel
   * (mode 4), the tunnel through the SOCKS proxy, the tunnel through the HTTP proxy (mode 5), the
   * HTTP tunnel (mode 3). A proxy step needs that kind of proxy in the settings (httpproxyurl or
   * the system's). False when nothing is left.
   */
  boolean fallBack()
  {
    if (tls != null)
    {
      tls.shutdown();
      tls = null;
    }
    if (core.tunnel != null)
    {
      core.tunnel.shutdown();
      core.tunnel = null;
    }
    java.net.Proxy p = core.findProxy(serverHost(), serverPort());
    boolean http = p != null && p.type() == java.net.Proxy.Type.HTTP;
    boolean socks = p != null && p.type() == java.net.Proxy.Type.SOCKS;
    boolean tunnel = PhoneCore.tunnelHost.length() > 0;
    boolean[] order = {core.autoTransportTcpDirect, core.autoTransportTcpProxy && http, core.autoTransportTcpProxySocks && socks,
      core.autoTransportTls, core.autoTransportProxyConnect && http, core.autoTransportRemoteTunnel && tunnel,
      core.autoTransportTcpRemoteProxySocks && socks && tunnel, core.autoTransportRemoteProxyConnect && http && tunnel, PhoneCore.autoTransportHttp && tunnel};
    while (fallStep < order.length)
    {
      int step = fallStep++;
      if (!order[step])
      {
        continue;
      }
      core.log(2, "WARNING,no answer; trying autotransport step " + step);
      if (step < 3)
      {
        return startTls(serverPort(), true);
      }
      if (step < 5)
      {
        return startTls(serverPort() + 1, false);
      }
      core.detectedProxy = step == 6 ? p : null;
      if (startTunnel(step == 7 ? 5 : step == 8 ? 3 : 4))
      {
        return true;
      }
    }
    return false;
  }

  /** Signalling and media through the tunnel server (tunnelserveraddress) in TlsTransport's mode (see TunnelThread). */
  boolean startTunnel(int mode)
  {
    if (!new TunnelThread(core).connect(mode))
    {
      setStatus("Cannot connect to " + PhoneCore.tunnelHost);
      return false;
    }
    return true;
  }

  /** Signalling over TLS (over TCP when plain) to the server's host at port. */
  boolean startTls(int port, boolean plain)
  {
    tlsPort = port;
    core.detectedProxy = core.findProxy(serverHost(), port);
    tls = new TlsTransport(this);
    tls.plain = plain;
    if (tls.connectLoop(serverHost(), port, 0) < 0)
    {
      setStatus("Cannot connect to " + serverHost() + ":" + port);
    }
    tls.start();
    return true;
  }

  int tlsPort = 0;
  /** The server's tries and registrations, kept in the settings across runs. */
  final ServerStatus serverStatus;

  InetCheckThread inetCheck = null;
  byte[] stunTransaction = null;

  /**
   * Asks a STUN server (RFC 5389 binding, "host[:port]", 3478 by default) for the address it sees
   * the signalling port at; waits up to 1.5 s, and without an answer the local address stays.
   */
  boolean stunBinding(String server)
  {
    byte[] req = new byte[20];
    req[1] = 0x01;
    req[4] = 0x21;
    req[5] = 0x12;
    req[6] = (byte) 0xA4;
    req[7] = 0x42;
    stunTransaction = new byte[12];
    PhoneCore.random.nextBytes(stunTransaction);
    System.arraycopy(stunTransaction, 0, req, 8, 12);
    udp.sendPacket(PhoneCore.hostPart(server), PhoneCore.portPart(server, 3478), req, req.length, null);
    long until = PhoneCore.nowMillis() + 1500;
    while (core.publicAddress.length() < 1 && PhoneCore.nowMillis() < until)
    {
      PhoneCore.sleepMs(20);
    }
    if (core.publicAddress.length() < 1)
    {
      core.log(2, "WARNING,no answer from the stun server " + server + "; the local address is used");
      return false;
    }
    return true;
  }

  /** A STUN binding answer: its (XOR-)MAPPED-ADDRESS becomes the public address. */
  boolean onStunAnswer(byte[] buf, int len)
  {
    if (len < 20 || buf[0] != 0x01 || buf[1] != 0x01 || stunTransaction == null)
    {
      return false;
    }
    for (int i = 0; i < 12; i++)
    {
      if (buf[8 + i] != stunTransaction[i])
      {
        return false;
      }
    }
    for (int a = 20; a + 12 <= len; )
    {
      int type = ((buf[a] & 0xFF) << 8) | (buf[a + 1] & 0xFF);
      int alen = ((buf[a + 2] & 0xFF) << 8) | (buf[a + 3] & 0xFF);
      if ((type == 0x0020 || type == 0x0001) && buf[a + 5] == 0x01)
      {
        boolean xor = type == 0x0020;
        int port = (((buf[a + 6] & 0xFF) << 8) | (buf[a + 7] & 0xFF)) ^ (xor ? 0x2112 : 0);
        byte[] cookie = {0x21, 0x12, (byte) 0xA4, 0x42};
        StringBuilder ip = new StringBuilder();
        for (int i = 0; i < 4; i++)
        {
          ip.append(i > 0 ? "." : "").append((buf[a + 8 + i] ^ (xor ? cookie[i] : 0)) & 0xFF);
        }
        core.setPublicAddress(ip + ":" + port);
        core.stunHost = ip.toString();
        core.stunPortPub = port;
        return true;
      }
      a += 4 + ((alen + 3) & ~3);
    }
    return false;
  }

  /** What the stream transport received. */
  public boolean handleReceived(String ip, int port, byte[] buf, int len, int localPort)
  {
    onReceive(ip, port, buf, len, localPort);
    return true;
  }

  /** What the signalling transports received. */
  public void onReceive(String ip, int port, byte[] buf, int len, int localPort)
  {
    if (len >= 20 && buf[0] == 0x01 && onStunAnswer(buf, len))
    {
      return;
    }
    String text = PhoneCore.bytesToString(buf, 0, len);
    if (text.trim().length() < 1)
    {
      return;
    }
    core.log(5, "EVENT,sip rec from " + ip + ":" + port + "\r\n" + text);
    SipMessage m = SipMessage.parse(text);
    if (m == null)
    {
      return;
    }
    lastReceived = text;
    if (m.method.equals("INVITE"))
    {
      lastInvite = text;
    }
    if (m.code > 0)
    {
      if (m.callId().equals(regCallId) && m.cseqMethod().equals("REGISTER"))
      {
        handleRegisterResponse(m);
      }
      else
      {
        Call c = findCall(m.callId());
        String[] r = pending.get(m.callId());
        if (c != null)
        {
          handleCallResponse(c, m);
        }
        else if (r != null)
        {
          handlePendingResponse(r, m);
        }
      }
    }
    else
    {
      handleRequest(m, ip, port);
    }
  }

  void handleRequest(SipMessage m, String ip, int port)
  {
    Call c = findCall(m.callId());
    switch (m.method)
    {
      case "INVITE":
        if (c == null)
        {
          incomingInvite(m, ip, port);
        }
        else
        {
          reInvite(c, m, ip, port);
        }
        break;
      case "ACK":
        if (c != null && c.state == Call.STATE_CONNECTED)
        {
          c.startMedia();
        }
        break;
      case "BYE":
        sendResponse(m, ip, port, c != null ? 200 : 481, c != null ? "OK" : "Call/Transaction Does Not Exist", "", "");
        if (c != null)
        {
          endCall(c, "Call finished");
        }
        break;
      case "CANCEL":
        sendResponse(m, ip, port, c != null ? 200 : 481, c != null ? "OK" : "Call/Transaction Does Not Exist", "", "");
        if (c != null && c.state == Call.STATE_INCOMING)
        {
          sendResponse(c.invite, c.signalHost, c.signalPort, 487, "Request Terminated", "", "");
          endCall(c, "Call cancelled");
        }
        break;
      case "INFO":
        sendResponse(m, ip, port, c != null ? 200 : 481, c != null ? "OK" : "Call/Transaction Does Not Exist", "", "");
        String signal = core.extractBetween(m.body + "\r\n", "Signal=", "\r", false).trim();
        if (c != null && signal.length() > 0)
        {
          c.dtmfReceived(signal.charAt(0));
        }
        break;
      case "REFER":
        if (c == null || m.header("Refer-To").length() < 1)
        {
          sendResponse(m, ip, port, c == null ? 481 : 400, c == null ? "Call/Transaction Does Not Exist" : "Bad Request", "", "");
          break;
        }
        sendResponse(m, ip, port, 202, "Accepted", "", "");
        // blind transfer: this call ends and the target is called
        String referTo = SipMessage.uriOf(m.header("Refer-To"));
        core.sendNotification("TRANSFER," + referTo);
        hangup(c);
        call(referTo);
        break;
      case "MESSAGE":
        sendResponse(m, ip, port, 200, "OK", "", "");
        if (!m.header("Content-Type").toLowerCase().contains("im-iscomposing"))
        {
          String from = SipMessage.userOf(m.header("From"));
          core.sendNotification("CHAT," + from + "," + m.body);
          if (app != null)
          {
            app.chatReceived(from, m.body);
          }
        }
        break;
      case "SUBSCRIBE":
        if (!m.header("Event").toLowerCase().startsWith("presence"))
        {
          sendResponse(m, ip, port, 489, "Bad Event", "", "");
          break;
        }
        String localTag = SipMessage.tag(m.header("To")).length() > 0 ? SipMessage.tag(m.header("To")) : newId();
        int expires = PhoneCore.toInt(m.header("Expires"), 600);
        sendResponse(m, ip, port, 200, "OK", "Expires: " + expires + "\r\nContact: <" + contactUri() + ">\r\n", "");
        watchers.removeIf(w -> w[0].equals(m.callId()));
        if (expires > 0)
        {
          watchers.add(new String[] {m.callId(), m.header("From"), SipMessage.uriOf(m.header("Contact")), localTag, m.uri, "1"});
        }
        notifyWatchers();
        break;
      case "NOTIFY":
        sendResponse(m, ip, port, 200, "OK", "", "");
        if (m.header("Event").toLowerCase().startsWith("presence") && m.body.length() > 0)
        {
          String user = SipMessage.userOf(m.header("From"));
          String basic = core.extractBetween(m.body, "<basic>", "</basic>", false).trim();
          String note = core.extractBetween(m.body, "<note>", "</note>", false).trim();
          core.contactPresence.put(user, note.length() > 0 ? note : basic);
          core.sendNotification("PRESENCE," + user + "," + core.contactPresence.get(user));
        }
        break;
      case "OPTIONS":
        sendResponse(m, ip, port, 200, "OK", "Allow: " + ALLOW + "\r\nAccept: application/sdp\r\n", "");
        break;
      default:
        sendResponse(m, ip, port, 501, "Not Implemented", "", "");
    }
  }

  static final String ALLOW = "INVITE, ACK, CANCEL, BYE, OPTIONS, MESSAGE, INFO, REFER, NOTIFY, SUBSCRIBE";

  Call findCall(String callId)
  {
    for (Call c : calls)
    {
      if (c.callId.equals(callId))
      {
        return c;
      }
    }
    return null;
  }

  /** The most recent call that has not ended. */
  public Call currentCall()
  {
    for (int i = calls.size() - 1; i >= 0; i--)
    {
      if (calls.get(i).isActive())
      {
        return calls.get(i);
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- calls

  /** Calls a number or SIP address through the server. */
  public Call call(String target)
  {
    return call(target, false);
  }

  /** With conference the running call stays up and is joined with the new one (a three-way call), else it is held. */
  Call call(String target, boolean conference)
  {
    target = target.trim();
    if (target.length() < 1)
    {
      setStatus("No number to call");
      return null;
    }
    // a new call puts the one in progress on hold, or joins it in a conference
    Call running = currentCall();
    if (running != null && running.state == Call.STATE_CONNECTED && !conference)
    {
      hold(running, true);
    }
    Call c = new Call(this);
    if (conference && running != null)
    {
      c.conf = running;
      running.conf = c;
    }
    c.outgoing = true;
    c.callId = newId() + "@" + core.getLocalAddr();
    c.localTag = newId();
    c.remoteUri = target.startsWith("sip:") ? target : "sip:" + target + (target.indexOf('@') < 0 ? "@" + domain() : "");
    c.remoteTarget = c.remoteUri;
    c.signalHost = serverHost();
    c.signalPort = serverPort();
    c.line = currentLine > 0 && callOnLine(currentLine) == null ? currentLine : freeLine();
    calls.add(c);
    c.state = Call.STATE_CALLING;
    setStatus("Calling " + target + "...");
    sendInvite(c, "");
    return c;
  }

  void sendInvite(Call c, String auth)
  {
    c.inviteBranch = newBranch();
    String body = c.localSdp(c.state == Call.STATE_HOLD ? "sendonly" : "sendrecv");
    String msg = request("INVITE", c.remoteTarget, c.inviteBranch, fromHeader(c.localTag),
      "<" + c.remoteUri + ">" + (c.remoteTag.length() > 0 ? ";tag=" + c.remoteTag : ""), c.callId, c.localCseq,
      routeHeaders(c) + "Contact: <" + contactUri() + ">\r\n" + auth + "Allow: " + ALLOW + "\r\n", "application/sdp", body);
    send(msg, c.signalHost, c.signalPort);
  }

  String routeHeaders(Call c)
  {
    StringBuilder sb = new StringBuilder();
    for (String r : c.routeSet)
    {
      sb.append("Route: ").append(r).append("\r\n");
    }
    return sb.toString();
  }

  /** A request inside the call's dialog. */
  void sendInDialog(Call c, String method, String extraHeaders, String contentType, String body)
  {
    int cseq = method.equals("ACK") || method.equals("CANCEL") ? c.localCseq : ++c.localCseq;
    String branch = method.equals("CANCEL") ? c.inviteBranch : newBranch();
    String to = c.outgoing ? "<" + c.remoteUri + ">" : c.invite.header("From");
    String from = c.outgoing ? fromHeader(c.localTag) : SipMessage.uriOf(c.invite.header("To")).length() > 0 ? "<" + SipMessage.uriOf(c.invite.header("To")) + ">;tag=" + c.localTag : "";
    if (c.outgoing && c.remoteTag.length() > 0 && !method.equals("CANCEL"))
    {
      to += ";tag=" + c.remoteTag;
    }
    String uri = method.equals("CANCEL") ? c.remoteUri : c.remoteTarget;
    String msg = request(method, uri, branch, from, to, c.callId, cseq, (method.equals("CANCEL") ? "" : routeHeaders(c)) + extraHeaders, contentType, body);
    send(msg, c.signalHost, c.signalPort);
  }

  void handleCallResponse(Call c, SipMessage m)
  {
    String method = m.cseqMethod();
    if (!method.equals("INVITE"))
    {
      return;
    }
    c.stateCode = m.code;
    if (m.code < 200)
    {
      if (m.code == 180 || m.code == 183)
      {
        if (c.state == Call.STATE_CALLING)
        {
          c.state = Call.STATE_RINGING;
        }
        setStatus("Ringing...");
      }
      return;
    }
    if (m.code < 300)
    {
      String tag = SipMessage.tag(m.header("To"));
      boolean first = c.remoteTag.length() < 1;
      c.remoteTag = tag;
      String contact = SipMessage.uriOf(m.header("Contact"));
      if (contact.length() > 0)
      {
        c.remoteTarget = contact;
      }
      for (String rr : first ? m.headers("Record-Route") : new ArrayList<String>())
      {
        for (String r : rr.split(","))
        {
          c.routeSet.add(0, r.trim());
        }
      }
      sendInDialog(c, "ACK", "", "", "");
      if (c.state == Call.STATE_ENDED)
      {
        sendInDialog(c, "BYE", "", "", "");
        return;
      }
      if (m.body.length() > 0)
      {
        c.setRemoteSdp(m.body);
      }
      if (c.state != Call.STATE_HOLD)
      {
        c.state = Call.STATE_CONNECTED;
        setStatus("Speaking");
      }
      c.startMedia();
      return;
    }
    // a final failure: the ACK goes to the same transaction
    sendFailureAck(c, m);
    String moved = SipMessage.uriOf(m.header("Contact"));
    if (m.code < 400 && moved.length() > 0 && c.state < Call.STATE_CONNECTED)
    {
      // a redirect: a new INVITE to the Contact it names
      c.remoteUri = moved;
      c.remoteTarget = moved;
      c.localCseq++;
      c.authTries = 0;
      setStatus("Calling " + SipMessage.userOf(moved) + "...");
      sendInvite(c, "");
      return;
    }
    if ((m.code == 401 || m.code == 407) && c.authTries < 2 && c.state != Call.STATE_ENDED)
    {
      c.authTries++;
      c.localCseq++;
      sendInvite(c, authorization(m, c.remoteUri, "INVITE"));
      return;
    }
    if (c.state == Call.STATE_ENDED)
    {
      return;
    }
    if (c.state >= Call.STATE_CONNECTED)
    {
      // a failed re-INVITE (hold or resume) leaves the call as it was
      c.state = c.state == Call.STATE_HOLD ? Call.STATE_CONNECTED : Call.STATE_HOLD;
      setStatus(c.state == Call.STATE_HOLD ? "On hold" : "Speaking");
      return;
    }
    endCall(c, m.code == 486 || m.code == 600 ? "Busy" : m.code == 487 ? "Call cancelled" : "Call failed: " + m.code + " " + m.reason);
  }

  void sendFailureAck(Call c, SipMessage m)
  {
    String msg = "ACK " + c.remoteUri + " SIP/2.0\r\n"
      + "Via: " + m.header("Via") + "\r\n"
      + "Max-Forwards: 70\r\n"
      + "From: " + m.header("From") + "\r\n"
      + "To: " + m.header("To") + "\r\n"
      + "Call-ID: " + c.callId + "\r\n"
      + "CSeq: " + m.cseq() + " ACK\r\n"
      + "Content-Length: 0\r\n\r\n";
    send(msg, c.signalHost, c.signalPort);
  }

  void incomingInvite(SipMessage m, String ip, int port)
  {
    Call c = new Call(this);
    c.callId = m.callId();
    c.invite = m;
    c.localTag = newId();
    c.remoteTag = SipMessage.tag(m.header("From"));
    c.remoteUri = SipMessage.uriOf(m.header("From"));
    String from = m.header("From");
    c.remoteName = from.indexOf('"') >= 0 ? from.substring(from.indexOf('"') + 1, Math.max(from.indexOf('"') + 1, from.lastIndexOf('"'))) : "";
    c.remoteTarget = SipMessage.uriOf(m.header("Contact"));
    c.routeSet.addAll(m.headers("Record-Route"));
    c.signalHost = ip;
    c.signalPort = port;
    c.localCseq = 0;
    sendResponse(m, ip, port, 100, "Trying", "", "");
    if (core.isBlacklisted(SipMessage.userOf(c.remoteUri)))
    {
      sendResponse(m, ip, port, 603, "Decline", "", "");
      core.log(2, "EVENT,blacklisted caller refused " + c.remoteUri);
      return;
    }
    if (!c.setRemoteSdp(m.body) && m.body.length() > 0)
    {
      sendResponse(m, ip, port, 488, "Not Acceptable Here", "", "");
      return;
    }
    c.line = freeLine();
    boolean busy = isInCall() > 0;
    calls.add(c);
    c.state = Call.STATE_INCOMING;
    // the incoming-call settings: forwarded at once, or when busy; refused when busy
    if (forward(c, core.callForwardAlways.length() > 0 ? core.callForwardAlways : core.forwardTarget.length() > 0 ? core.forwardTarget : busy ? core.callForwardOnBusy : ""))
    {
      return;
    }
    if (busy && core.rejectOnBusy)
    {
      reject(c, 486);
      return;
    }
    sendResponse(m, ip, port, 180, "Ringing", contactHeader(c), "");
    String caller = SipMessage.userOf(c.remoteUri);
    setStatus("Incoming call from " + caller);
    if (core.autoAccept)
    {
      accept(c);
      return;
    }
    if (core.autoIgnore > 0)
    {
      // ignored: no ring and no dialog; it rings at the caller until they give up
      return;
    }
    c.startRing();
    if (app != null && !java.awt.GraphicsEnvironment.isHeadless())
    {
      javax.swing.SwingUtilities.invokeLater(() -> {
        IncomingCallFrame f = new IncomingCallFrame(core);
        f.endpoint = c;
        f.statusLabel.setText("Incoming call from " + (c.remoteName.length() > 0 ? c.remoteName + " " : "") + caller);
        f.setTitle(PhoneCore.productName);
        f.pack();
        f.setSize(300, 130);
        f.setLocationRelativeTo(app);
        f.setVisible(true);
        c.incomingFrame = f;
      });
    }
  }

  /** A re-INVITE in a running call: the peer's new SDP (hold, resume) is answered. */
  void reInvite(Call c, SipMessage m, String ip, int port)
  {
    c.invite = m;
    c.setRemoteSdp(m.body);
    String dir = c.sdp != null && c.sdp.direction.equals("sendonly") ? "recvonly" : c.sdp != null && c.sdp.direction.equals("inactive") ? "inactive" : "sendrecv";
    String body = c.localSdp(dir);
    sendResponse(m, ip, port, 200, "OK", contactHeader(c) + "Content-Type: application/sdp\r\n", body);
  }

  /** The Contact header of the answers to an incoming INVITE (sendResponse adds the To tag). */
  String contactHeader(Call c)
  {
    return "Contact: <" + contactUri() + ">\r\n";
  }

  /** Answers a ringing incoming call. */
  public void accept(Call c)
  {
    if (c == null || c.state != Call.STATE_INCOMING)
    {
      return;
    }
    c.stopRing();
    c.state = Call.STATE_CONNECTED;
    if (c.incomingFrame != null)
    {
      javax.swing.SwingUtilities.invokeLater(() -> c.incomingFrame.setVisible(false));
    }
    String body = c.localSdp("sendrecv");
    sendResponse(c.invite, c.signalHost, c.signalPort, 200, "OK", contactHeader(c) + "Allow: " + ALLOW + "\r\nContent-Type: application/sdp\r\n", body);
    setStatus("Speaking");
    c.startMedia();
  }

  /** Refuses a ringing incoming call with code. */
  public void reject(Call c, int code)
  {
    if (c == null || c.state != Call.STATE_INCOMING)
    {
      return;
    }
    sendResponse(c.invite, c.signalHost, c.signalPort, code, code == 603 ? "Decline" : code == 486 ? "Busy Here" : "Rejected", "", "");
    endCall(c, "Call rejected");
  }

  /** Ends a call whatever its state: BYE, CANCEL, or a refusal of an incoming one. */
  public void hangup(Call c)
  {
    if (c == null || !c.isActive())
    {
      return;
    }
    if (c.state == Call.STATE_INCOMING)
    {
      reject(c, 486);
      return;
    }
    if (c.state >= Call.STATE_CONNECTED)
    {
      sendInDialog(c, "BYE", "", "", "");
      endCall(c, "Call finished");
      return;
    }
    // not answered yet: CANCEL; a 200 that crosses it is ACKed and ended with BYE
    sendInDialog(c, "CANCEL", "", "", "");
    endCall(c, "Call cancelled");
  }

  void endCall(Call c, String reason)
  {
    c.state = Call.STATE_ENDED;
    c.endReason = reason;
    c.stopMedia();
    if (c.incomingFrame != null)
    {
      javax.swing.SwingUtilities.invokeLater(() -> c.incomingFrame.setVisible(false));
    }
    setStatus(reason);
  }

  /** Answers a request, copying its Via, From, To, Call-ID and CSeq. */
  void sendResponse(SipMessage req, String ip, int port, int code, String reason, String extraHeaders, String body)
  {
    StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
    for (String v : req.headers("Via"))
    {
      sb.append("Via: ").append(v).append("\r\n");
    }
    sb.append("From: ").append(req.header("From")).append("\r\n");
    String to = req.header("To");
    if (code > 100 && SipMessage.tag(to).length() < 1)
    {
      Call c = findCall(req.callId());
      to += ";tag=" + (c != null ? c.localTag : newId());
    }
    sb.append("To: ").append(to).append("\r\n");
    sb.append("Call-ID: ").append(req.callId()).append("\r\n");
    sb.append("CSeq: ").append(req.header("CSeq")).append("\r\n");
    for (String r : req.method.equals("INVITE") ? req.headers("Record-Route") : new ArrayList<String>())
    {
      sb.append("Record-Route: ").append(r).append("\r\n");
    }
    sb.append(extraHeaders).append(commonHeaders());
    sb.append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
    send(sb.toString(), ip, port);
  }

  // ---------------------------------------------------------------- commands

  /** Carries out a command: 1 chat, 2 accept, 3 reject, 25 reject variant, 27 contacts update. */
  public void sendCommand(int command, Call call, int line, String target, String text)
  {
    core.log(3, "EVENT,command " + command + " to " + target);
    switch (command)
    {
      case 2:
        accept(call);
        break;
      case 3:
        reject(call, core.userRejectDiscCode >= 400 ? core.userRejectDiscCode : 486);
        break;
      case 25:
        reject(call, 603);
        break;
      case 1:
        sendChat(target, text);
        break;
      case 27:
        sendRequest("MESSAGE", core.contactsTarget, "", "text/plain", "CONTACTS:" + core.missingContacts);
        break;
      default:
        break;
    }
  }

  public void handleAction(int action, CallEndpoint endpoint, int line, String target, String text)
  {
    sendCommand(action, (Call) endpoint, line, target, text);
  }

  /** The number of calls that have not ended. */
  public int isInCall()
  {
    int n = 0;
    for (Call c : calls)
    {
      if (c.isActive())
      {
        n++;
      }
    }
    return n;
  }

  // ---------------------------------------------------------------- lines and call control

  /** The call on a line (1..), or the current call for -1. */
  public Call callOnLine(int line)
  {
    if (line < 1)
    {
      return currentCall();
    }
    for (Call c : calls)
    {
      if (c.line == line && c.isActive())
      {
        return c;
      }
    }
    return null;
  }

  /** The first line (1 to maxLines, 4 when unset) with no call on it. */
  int freeLine()
  {
    int max = core.maxLines > 0 ? core.maxLines : 4;
    for (int l = 1; l <= max; l++)
    {
      if (callOnLine(l) == null)
      {
        return l;
      }
    }
    return max;
  }

  public int getCurrentConnectedCallCount()
  {
    int n = 0;
    for (Call c : calls)
    {
      if (c.state >= Call.STATE_CONNECTED && c.state < Call.STATE_ENDED)
      {
        n++;
      }
    }
    return n;
  }

  public boolean hasCallInProgress() { return isInCall() > 0; }

  public boolean hasCallInSpeaking() { return getCurrentConnectedCallCount() > 0; }

  /** Holds (re-INVITE with sendonly) or resumes (sendrecv) a connected call. */
  public boolean hold(Call c, boolean hold)
  {
    if (c == null || c.state < Call.STATE_CONNECTED || c.state >= Call.STATE_ENDED)
    {
      return false;
    }
    c.state = hold ? Call.STATE_HOLD : Call.STATE_CONNECTED;
    c.localCseq++;
    sendInvite(c, "");
    setStatus(hold ? "On hold" : "Speaking");
    return true;
  }

  /** DTMF digits: SIP INFO when dtmfmode is 1, else RTP telephone-events (RFC 4733). */
  public boolean sendDtmf(Call c, String digits)
  {
    if (c == null || c.state < Call.STATE_CONNECTED || c.state >= Call.STATE_ENDED)
    {
      return false;
    }
    for (char d : digits.toCharArray())
    {
      int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(d));
      if (event < 0)
      {
        continue;
      }
      if (core.dtmfMode == 1)
      {
        sendInDialog(c, "INFO", "", "application/dtmf-relay", "Signal=" + d + "\r\nDuration=160\r\n");
      }
      else
      {
        c.sendDtmfEvent(event);
      }
    }
    return true;
  }

  /** Blind transfer: REFER to target. */
  public boolean transfer(Call c, String target)
  {
    if (c == null || c.state < Call.STATE_CONNECTED || target.length() < 1)
    {
      return false;
    }
    sendInDialog(c, "REFER", "Refer-To: <" + toUri(target) + ">\r\nReferred-By: <" + ownUri() + ">\r\n", "", "");
    return true;
  }

  /** Redirects a ringing incoming call to target (302). */
  public boolean forward(Call c, String target)
  {
    if (c == null || c.state != Call.STATE_INCOMING || target.length() < 1)
    {
      return false;
    }
    sendResponse(c.invite, c.signalHost, c.signalPort, 302, "Moved Temporarily", "Contact: <" + toUri(target) + ">\r\n", "");
    endCall(c, "Call forwarded");
    return true;
  }

  String toUri(String target)
  {
    return target.startsWith("sip:") ? target : "sip:" + target + (target.indexOf('@') < 0 ? "@" + domain() : "");
  }

  /** A request outside any dialog, sent through the server (MESSAGE, OPTIONS and the like). */
  public boolean sendRequest(String method, String target, String extraHeaders, String contentType, String body)
  {
    String[] r = {method, toUri(target), extraHeaders, contentType, body, newId(), newId() + "@" + core.getLocalAddr(), "1"};
    pending.put(r[6], r);
    if (pending.size() > 200)
    {
      pending.remove(pending.keySet().iterator().next());
    }
    return sendPending(r, "");
  }

  /** Requests outside dialogs by Call-ID: method, uri, headers, content type, body, from tag, call-id, cseq. */
  final java.util.Map<String, String[]> pending = new java.util.concurrent.ConcurrentHashMap<>();

  boolean sendPending(String[] r, String auth)
  {
    String msg = request(r[0], r[1], newBranch(), fromHeader(r[5]), "<" + r[1] + ">", r[6], PhoneCore.toInt(r[7], 1),
      "Contact: <" + contactUri() + ">\r\n" + r[2] + auth, r[3], r[4]);
    return send(msg, serverHost(), serverPort());
  }

  /** The answer to a request outside a dialog: a challenge is answered once, the rest reported. */
  void handlePendingResponse(String[] r, SipMessage m)
  {
    if (m.code < 200)
    {
      return;
    }
    if ((m.code == 401 || m.code == 407) && r[7].equals("1"))
    {
      r[7] = "2";
      sendPending(r, authorization(m, r[1], r[0]));
      return;
    }
    pending.remove(r[6]);
    String user = SipMessage.userOf(r[1]);
    if (r[0].equals("OPTIONS"))
    {
      core.sendNotification("CAPABILITY," + user + "," + m.code + "," + m.header("Allow"));
    }
    else if (r[0].equals("MESSAGE") && m.code >= 300)
    {
      core.sendNotification("CHATREPORT," + user + ",failed " + m.code + " " + m.reason);
    }
  }

  /** A chat message: SIP MESSAGE, text/plain in the charset setting. */
  public boolean sendChat(String target, String text)
  {
    String cs = PhoneCore.charsetSip.length() > 0 ? PhoneCore.charsetSip : "UTF-8";
    try
    {
      String body = new String(text.getBytes(cs), java.nio.charset.StandardCharsets.ISO_8859_1);
      return sendRequest("MESSAGE", target, "", "text/plain;charset=" + cs, body);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      core.logError(2, "chat charset", e);
      return false;
    }
  }

  /** Who subscribed to our presence: call-id, their From, their Contact, our tag, our uri, cseq. */
  final List<String[]> watchers = new CopyOnWriteArrayList<>();

  String pidf(String status)
  {
    String open = status.equalsIgnoreCase("offline") ? "closed" : "open";
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"" + ownUri() + "\">\r\n"
      + "<tuple id=\"t1\"><status><basic>" + open + "</basic></status><note>" + status + "</note></tuple>\r\n</presence>\r\n";
  }

  /** Sends our presence to everyone subscribed. */
  void notifyWatchers()
  {
    String body = pidf(core.presenceStatus.length() > 0 ? core.presenceStatus : "online");
    for (String[] w : watchers)
    {
      int cseq = PhoneCore.toInt(w[5], 1);
      w[5] = Integer.toString(cseq + 1);
      String msg = request("NOTIFY", w[2], newBranch(), "<" + SipMessage.uriOf(w[4]) + ">;tag=" + w[3], w[1], w[0], cseq,
        "Contact: <" + contactUri() + ">\r\nEvent: presence\r\nSubscription-State: active;expires=600\r\n", "application/pidf+xml", body);
      send(msg, serverHost(), serverPort());
    }
  }

  /** Publishes our presence status (PIDF): to those subscribed, and to a presence server when enablepresence is above 1. */
  public boolean publishPresence(String status)
  {
    notifyWatchers();
    if (PhoneCore.enablePresence <= 1)
    {
      return true;
    }
    return sendRequest("PUBLISH", ownUri(), "Event: presence\r\nExpires: 3600\r\n", "application/pidf+xml", pidf(status));
  }

  /** Sends raw SIP text to the server. */
  public boolean sendRaw(String msg)
  {
    String m = msg.replace("\r\n", "\n").replace("\n", "\r\n");
    // the API trims its parameters: the blank line that ends the headers comes back
    return send(m.contains("\r\n\r\n") ? m : m.trim() + "\r\n\r\n", serverHost(), serverPort());
  }

  /** Keeps the NAT binding to the server open. */
  public boolean natKeepAlive()
  {
    return send("\r\n\r\n", serverHost(), serverPort());
  }

  /**
   * One SIP message: its first line and headers (compact names expanded) and body.
   */
  static class SipMessage
  {
    String method = "";
    String uri = "";
    int code = 0;
    String reason = "";
    final List<String[]> headers = new ArrayList<>();
    String body = "";

    static final String[][] compact = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"}, {"l", "Content-Length"}, {"c", "Content-Type"}, {"k", "Supported"}, {"o", "Event"}, {"r", "Refer-To"}};

    static SipMessage parse(String text)
    {
      int end = text.indexOf("\r\n\r\n");
      String head = end >= 0 ? text.substring(0, end) : text;
      String[] lines = head.split("\r\n");
      String[] first = lines[0].split(" ", 3);
      if (first.length < 3)
      {
        return null;
      }
      SipMessage m = new SipMessage();
      if (first[0].startsWith("SIP/"))
      {
        m.code = PhoneCore.toInt(first[1], 0);
        m.reason = first[2];
      }
      else if (first[2].startsWith("SIP/"))
      {
        m.method = first[0].toUpperCase();
        m.uri = first[1];
      }
      else
      {
        return null;
      }
      for (int i = 1; i < lines.length; i++)
      {
        int c = lines[i].indexOf(':');
        if (c < 1)
        {
          continue;
        }
        String name = lines[i].substring(0, c).trim();
        for (String[] p : compact)
        {
          if (p[0].equalsIgnoreCase(name))
          {
            name = p[1];
          }
        }
        String value = lines[i].substring(c + 1).trim();
        if (name.equalsIgnoreCase("Via"))
        {
          for (String v : value.split(",(?=\\s*SIP/)"))
          {
            m.headers.add(new String[] {name, v.trim()});
          }
        }
        else
        {
          m.headers.add(new String[] {name, value});
        }
      }
      // the body's bytes in the Content-Type's charset, UTF-8 unless it names another
      String cs = param(m.header("Content-Type"), "charset");
      m.body = end >= 0 ? new String(text.substring(end + 4).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), java.nio.charset.Charset.forName(cs.length() > 0 ? cs : "UTF-8")) : "";
      return m;
    }

    /** The first value of a header, "" when absent. */
    String header(String name)
    {
      for (String[] h : headers)
      {
        if (h[0].equalsIgnoreCase(name))
        {
          return h[1];
        }
      }
      return "";
    }

    List<String> headers(String name)
    {
      List<String> r = new ArrayList<>();
      for (String[] h : headers)
      {
        if (h[0].equalsIgnoreCase(name))
        {
          r.add(h[1]);
        }
      }
      return r;
    }

    String callId() { return header("Call-ID"); }

    int cseq() { return PhoneCore.toInt(header("CSeq").split(" ")[0], 0); }

    String cseqMethod()
    {
      String[] p = header("CSeq").trim().split(" +");
      return p.length > 1 ? p[1].toUpperCase() : "";
    }

    /** The tag parameter of From or To. */
    static String tag(String value) { return param(value, "tag"); }

    /** A name=value parameter of a header value (quotes removed), "" when absent. */
    static String param(String value, String name)
    {
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;,\\s]" + name + "=(\"([^\"]*)\"|[^;,\\s>]*)").matcher(" " + value);
      if (!m.find())
      {
        return "";
      }
      return m.group(2) != null ? m.group(2) : m.group(1);
    }

    /** The URI inside <...>, or the value up to its parameters. */
    static String uriOf(String value)
    {
      int a = value.indexOf('<');
      int b = value.indexOf('>');
      if (a >= 0 && b > a)
      {
        return value.substring(a + 1, b);
      }
      return value.split(";")[0].trim();
    }

    /** The user part of a sip: URI. */
    static String userOf(String value)
    {
      String u = uriOf(value);
      u = u.replaceFirst("^sips?:", "");
      int at = u.indexOf('@');
      return at >= 0 ? u.substring(0, at) : u.split("[;:]")[0];
    }
  }
}

package quarivia;

/**
 * The tunnel connection that carries signalling and media to the tunnel server (tunnelserveraddress,
 * "host:port") when UDP cannot be used. What the UDP endpoints would send is queued here
 * (queueBytes), framed and encoded (SockDataPacket), batched by the TunnelSender and written to the
 * server over a TLS stream (TClientSocket, TlsTransport mode 4); that stream hands what comes back to
 * the engine and the call.
 */
public class TunnelThread extends Thread
{
  PhoneCore core = null;
  TClientSocket socket = null;
  TunnelSender sender = null;
  /** 0 not connected, 2 connected. */
  volatile int connState = 0;
  int level = 0;
  int enableTricks = 0;
  volatile boolean stopped = false;
  long startTime = PhoneCore.nowMillis();

  public TunnelThread(PhoneCore core)
  {
    setName("Tunnel");
    setDaemon(true);
    this.core = core;
  }

  /**
   * Connects to the tunnel server in TlsTransport's mode: 4 TLS, 5 TLS through the HTTP proxy
   * (to remotetunneltlsport when set), 3 HTTP (plain, to remotehttpport when set); true when the
   * stream is up.
   */
  public boolean connect(int mode)
  {
    core.transportMode = mode;
    int port = mode == 3 ? PhoneCore.remoteHttpPort : mode == 5 ? PhoneCore.remoteTunnelTlsPort : 0;
    core.tunnelPort = port > 0 ? port : PhoneCore.portPart(PhoneCore.tunnelHost, mode == 3 ? 80 : 443);
    // with encryption the stream is scrambled, and the key packet names the frames' marker;
    // mode 3 sends no key packet: its frames are marked "Da6A"
    PhoneCore.sendMode = PhoneCore.useEncryption ? 1 : 0;
    PhoneCore.headerVersion = mode == 3 ? 0 : PhoneCore.sendMode;
    core.encryptOption = mode == 3 ? 1 : 0;
    core.defaultKey = (byte) core.randomInt(1, 126);
    core.cipherMarker = (byte) core.randomInt(1, 126);
    core.cipherXor2 = (byte) core.randomInt(1, 126);
    core.cipherXor3 = (byte) core.randomInt(1, 126);
    core.cipherXor4 = (byte) core.randomInt(1, 126);
    core.cipherXor5 = (byte) core.randomInt(1, 126);
    socket = new TClientSocket(new TlsTransport(core.connectMode), PhoneCore.hostPart(PhoneCore.tunnelHost), core.tunnelPort);
    socket.transport.plain = mode == 3;
    if (socket.transport.connectLoop(socket.host, socket.port, 0) < 0)
    {
      return false;
    }
    socket.transport.start();
    core.tunnel = this;
    sender = new TunnelSender(core);
    sender.setDaemon(true);
    sender.start();
    connState = 2;
    core.tunnelActive = true;
    start();
    return true;
  }

  public void run()
  {
    while (!stopped)
    {
      connState = socket.transport.connected ? 2 : 0;
      PhoneCore.sleepMs(200);
    }
  }

  public void shutdown()
  {
    stopped = true;
    core.tunnelActive = false;
    if (sender != null)
    {
      sender.shutdown();
    }
    socket.transport.shutdown();
  }

  public boolean canSend() { return connState == 2; }

  /** The frames are encoded as they are built and the stream scrambles them: nothing is left to do. */
  public int encrypt(byte[] buf, int len, int off) { return len; }

  public boolean sendData(TClientSocket s, int channel, byte[] buf, int len)
  {
    ConnectMode cm = core.connectMode;
    return s.transport.sendPacket(s.host, s.port, buf, len, cm != null ? cm.callOnLine(cm.currentLine) : null, false);
  }

  /** Queues bytes for the tunnel on a channel (15 general, 1 to 6 media); RTP is tagged as such. */
  public boolean queueBytes(int channel, byte[] buf, int len)
  {
    if (sender == null || len < 1)
    {
      return false;
    }
    SockDataPacket p = new SockDataPacket(core, "", channel, buf, len, null, core.isRtpLike(buf, len, false));
    return sender.enqueue(new PacketBuffer(channel, p.buffer, p.length, socket));
  }

  /** Data from the tunnel server's signalling endpoint. */
  public void onServerReceive(UdpEndpoint ep, String ip, int port, byte[] buf, int len, int localPort, Object tcp)
  {
    core.connectMode.handleReceived(ip, port, buf, len, localPort);
  }

  /** Media from the tunnel server on channel 1 to 6. */
  public void onServerReceiveRtp(UdpEndpoint ep, String ip, int port, byte[] buf, int len, int localPort, Object tcp, int channel)
  {
    ConnectMode cm = core.connectMode;
    Call c = cm != null ? cm.callOnLine(cm.currentLine) : null;
    if (c != null)
    {
      c.handlePacket(ip, port, buf, len);
    }
  }
}

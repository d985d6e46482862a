package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import java.nio.file.Files;
import localservers.TunnelServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SIP over TLS through TlsTransport to kamailio's TLS module. */
class TransportTest
{
  static SipServer server;

  @BeforeAll
  static void start() throws Exception
  {
    server = new SipServer(true);
  }

  @AfterAll
  static void stop()
  {
    server.close();
  }

  static QuariVia start(String settings) throws Exception
  {
    QuariVia.commandline = settings + "username=alice\r\npassword=secret\r\ncompact=false\r\n";
    QuariVia p = SipServer.launch(new QuariVia(), Files.createTempDirectory("t"));
    return p;
  }

  /** A call over TLS: alice (TLS) calls bob (UDP) and bob calls back. */
  @Test
  void callsOverTls() throws Exception
  {
    RegistrationTest.server = server;
    QuariVia bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "autoaccept=true");
    QuariVia alice = start("serveraddress=127.0.0.1:" + server.tlsPort + "\r\ntransport=2\r\nautoaccept=true\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> alice.mainthread.isRegistered()));
      Call out = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_CONNECTED), alice.common.statusText);
      alice.mainthread.hangup(out);
      assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() == null));
      Call back = bob.mainthread.call("alice");
      assertTrue(SipServer.waitFor(() -> back.state == Call.STATE_CONNECTED), bob.common.statusText);
      bob.mainthread.hangup(back);
      assertTrue(SipServer.waitFor(() -> alice.mainthread.currentCall() == null));
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
      PhoneCore.transport = 0;
    }
  }

  /** alice, started with settings, registers (then check holds) and calls bob; the tone goes both ways; bob calls back. */
  static void callWithAudio(String settings, java.util.concurrent.Callable<Boolean> check) throws Exception
  {
    RegistrationTest.server = server;
    QuariVia bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "autoaccept=true");
    QuariVia alice = start("serveraddress=127.0.0.1:" + server.port + "\r\nautoaccept=true\r\n" + settings);
    try
    {
      assertTrue(SipServer.waitFor(() -> alice.mainthread.isRegistered()));
      assertTrue(check.call());
      Call out = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> alice.common.incomingLevelMax > 0 && bob.common.incomingLevelMax > 0), alice.common.statusText);
      alice.mainthread.hangup(out);
      assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() == null));
      Call back = bob.mainthread.call("alice");
      assertTrue(SipServer.waitFor(() -> back.state == Call.STATE_CONNECTED), bob.common.statusText);
      bob.mainthread.hangup(back);
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
    }
  }

  /** Registration and a call with audio both ways over TCP; alice's contact says so. */
  @Test
  void callsOverTcp() throws Exception
  {
    try
    {
      callWithAudio("transport=1\r\n", () -> server.contacts().contains(";transport=tcp"));
    }
    finally
    {
      PhoneCore.transport = 0;
    }
  }

  /** Through the tunnel stand-in with encryption on: registration, then a call with audio both ways. */
  @Test
  void callsThroughTheEncryptedTunnel() throws Exception
  {
    TunnelServer tunnel = new TunnelServer(0, "127.0.0.1:" + server.port, "");
    tunnel.start();
    try
    {
      callWithAudio("usetunneling=2\r\nencryptionseries=2\r\ntunnelserveraddress=127.0.0.1:" + tunnel.port() + "\r\n", () -> tunnel.keyed && tunnel.encodedFrames > 0);
      // bob's call came to alice through the tunnel, not to her UDP port
      assertTrue(tunnel.requestsToPhones > 0);
    }
    finally
    {
      tunnel.close();
      PhoneCore.tunnelingMode = 0;
      PhoneCore.tunnelHost = "";
      PhoneCore.useEncryption = false;
    }
  }

  /** transport=3: the HTTP tunnel to the tunnel server's HTTP port (remotehttpport), a call with audio. */
  @Test
  void callsThroughTheHttpTunnel() throws Exception
  {
    TunnelServer tunnel = new TunnelServer(0, "127.0.0.1:" + server.port, "");
    tunnel.start();
    try
    {
      callWithAudio("transport=3\r\ntunnelserveraddress=127.0.0.1:" + tunnel.port() + "\r\nremotehttpport=" + tunnel.httpPort() + "\r\n",
        () -> tunnel.httpResponses > 0 && tunnel.frames > 0);
    }
    finally
    {
      tunnel.close();
      resetTunnel();
    }
  }

  static void resetTunnel()
  {
    PhoneCore.transport = 0;
    PhoneCore.tunnelHost = "";
    PhoneCore.remoteHttpPort = 0;
    PhoneCore.useEncryption = false;
    PhoneCore.autoTransportHttp = false;
  }

  /** The servers' stats are saved with the settings and read again on the next start. */
  @Test
  void serverStatsLastAcrossARestart() throws Exception
  {
    java.nio.file.Path dir = Files.createTempDirectory("s");
    QuariVia.commandline = "serveraddress=127.0.0.1:" + server.port + "\r\nusername=alice\r\npassword=secret\r\ncompact=false\r\n";
    QuariVia p = SipServer.launch(new QuariVia(), dir);
    assertTrue(SipServer.waitFor(() -> p.mainthread.isRegistered()));
    p.DoStop(1);
    QuariVia q = SipServer.launch(new QuariVia(), dir);
    try
    {
      // the first run's try, registration and answer, and the second run's
      ServerStatus s = q.mainthread.serverStatus;
      assertTrue(SipServer.waitFor(() -> s.count >= 2 && s.connect_count >= 2 && s.working_count >= 2), s.count + " " + s.connect_count + " " + s.working_count);
    }
    finally
    {
      q.DoStop(1);
    }
  }

  /** The built-in relay (encv2_proxymode 1, UDP) forwards to an allowed target and back, and drops a target it refuses. */
  @Test
  void relayForwardsOnlyToAllowedTargets() throws Exception
  {
    PhoneCore.auxPort = CallTest.freePort();
    QuariVia p = start("serveraddress=127.0.0.1:" + server.port + "\r\nencv2_proxymode=1\r\n");
    try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
         DatagramSocket allowed = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
         DatagramSocket refused = new DatagramSocket(0, InetAddress.getByName("127.0.0.2")))
    {
      assertTrue(SipServer.waitFor(() -> p.common.jproxy != null));
      client.setSoTimeout(3000);
      allowed.setSoTimeout(3000);
      refused.setSoTimeout(1000);
      byte[] key = p.common.jproxy.keyStream;
      for (DatagramSocket target : new DatagramSocket[] {refused, allowed})
      {
        byte[] plain = ("_FRW" + target.getLocalAddress().getHostAddress() + ":" + target.getLocalPort() + ":hello").getBytes();
        byte[] sent = new byte[plain.length + 1];
        sent[0] = 5;
        for (int i = 0; i < plain.length; i++)
        {
          sent[i + 1] = (byte) (plain[i] ^ key[5 + i]);
        }
        client.send(new DatagramPacket(sent, sent.length, InetAddress.getByName("127.0.0.1"), PhoneCore.auxPort));
      }
      assertThrows(SocketTimeoutException.class, () -> refused.receive(new DatagramPacket(new byte[100], 100)));
      DatagramPacket got = new DatagramPacket(new byte[100], 100);
      allowed.receive(got);
      assertEquals("hello", new String(got.getData(), 0, got.getLength()));
      allowed.send(new DatagramPacket("back".getBytes(), 4, got.getSocketAddress()));
      client.receive(got);
      assertEquals("back", new String(got.getData(), 0, got.getLength()));
    }
    finally
    {
      p.DoStop(1);
    }
  }

  /** With UDP to the server unanswered, autotransport_tls goes on over TLS (the UDP port + 1). */
  @Test
  void fallsBackToTlsWhenUdpGetsNoAnswer() throws Exception
  {
    QuariVia p = start("serveraddress=127.0.0.1:" + (server.tlsPort - 1) + "\r\nautotransport_tls=true\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> p.mainthread.isRegistered(), 20));
      assertTrue(server.contacts().contains(";transport=tls"));
    }
    finally
    {
      p.DoStop(1);
    }
  }

  /** With UDP unanswered and no TLS in the order, autotransport_remotetunnel goes on through the tunnel. */
  @Test
  void fallsBackToTheTunnel() throws Exception
  {
    TunnelServer tunnel = new TunnelServer(0, "127.0.0.1:" + server.port, "");
    tunnel.start();
    QuariVia p = start("serveraddress=127.0.0.1:" + (server.tlsPort - 1) + "\r\nautotransport_remotetunnel=true\r\ntunnelserveraddress=127.0.0.1:" + tunnel.port() + "\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> p.mainthread.isRegistered(), 20) && p.common.tunnelActive && tunnel.frames > 0);
    }
    finally
    {
      p.DoStop(1);
      tunnel.close();
      PhoneCore.tunnelHost = "";
    }
  }

  /** With UDP unanswered, autotransport_http goes on through the HTTP tunnel (mode 3). */
  @Test
  void fallsBackToTheHttpTunnel() throws Exception
  {
    TunnelServer tunnel = new TunnelServer(0, "127.0.0.1:" + server.port, "");
    tunnel.start();
    QuariVia p = start("serveraddress=127.0.0.1:" + (server.tlsPort - 1) + "\r\nautotransport_http=true\r\ntunnelserveraddress=127.0.0.1:" + tunnel.port() + "\r\nremotehttpport=" + tunnel.httpPort() + "\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> p.mainthread.isRegistered(), 20) && tunnel.httpResponses > 0);
    }
    finally
    {
      p.DoStop(1);
      tunnel.close();
      resetTunnel();
    }
  }

  /** A TLS server whose certificate names another host is refused: the certificate names 127.0.0.1, the phone asks for localhost. */
  @Test
  void refusesACertificateForAnotherHost() throws Exception
  {
    QuariVia p = start("serveraddress=localhost:" + server.tlsPort + "\r\ntransport=2\r\nloglevel=5\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> p.common.logText.indexOf("matching localhost") >= 0), p.common.logText.toString());
    }
    finally
    {
      p.DoStop(1);
      PhoneCore.transport = 0;
    }
  }

  /** The server closes the TCP stream: the phone connects again. */
  @Test
  void reconnectsWhenTheServerClosesTheStream() throws Exception
  {
    try (java.net.ServerSocket listener = new java.net.ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")))
    {
      listener.setSoTimeout(5000);
      QuariVia p = start("serveraddress=127.0.0.1:" + listener.getLocalPort() + "\r\ntransport=1\r\n");
      try
      {
        listener.accept().close();
        listener.accept().close();
      }
      finally
      {
        p.DoStop(1);
        PhoneCore.transport = 0;
      }
    }
  }

  /** A tunnel frame that arrives in three reads, the middle one without a marker, is taken whole. */
  @Test
  void takesATunnelFrameSplitAcrossReads() throws Exception
  {
    PhoneCore core = new PhoneCore();
    core.cipherMarker = 1;
    core.cipherXor2 = 2;
    core.cipherXor3 = 3;
    core.cipherXor4 = 4;
    core.cipherXor5 = 5;
    java.util.List<String> got = new java.util.ArrayList<>();
    TlsTransport t = new TlsTransport(new ConnectMode(core, null))
    {
      public int parseInnerPacket(byte[] buff, int len, boolean isRTP)
      {
        got.add(new String(buff, 0, len));
        return 3;
      }
    };
    byte[] frame = "Da6AOPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n\r\nDa6A".getBytes();
    for (int[] part : new int[][] {{0, 10}, {10, 20}, {20, frame.length}})
    {
      t.parseReceived(java.util.Arrays.copyOfRange(frame, part[0], part[1]), part[1] - part[0]);
    }
    assertEquals(java.util.List.of("OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\n\r\n"), got);
  }

  /** The built-in relay cannot have a UDP port that is taken, and says so. */
  @Test
  void relayRefusesAPortInUse() throws Exception
  {
    try (DatagramSocket taken = new DatagramSocket(0))
    {
      assertTrue(!new JProxyController(new PhoneCore()).start(taken.getLocalPort(), 0));
    }
  }

  /** A tunnel sender whose stream (mode 4, scrambled with key 5) writes into writes. */
  static TunnelSender tunnelSender(java.util.List<byte[]> writes)
  {
    PhoneCore core = new PhoneCore();
    core.transportMode = 4;
    TlsTransport t = new TlsTransport(new ConnectMode(core, null));
    t.host = "127.0.0.1";
    t.localPort = 1;
    t.connected = true;
    t.socket = new java.net.Socket();
    t.firstPacket = false;
    t.xorKey = 5;
    t.output = new java.io.OutputStream()
    {
      public void write(int b)
      {
      }

      public void write(byte[] b, int off, int len)
      {
        writes.add(java.util.Arrays.copyOfRange(b, off, off + len));
      }
    };
    core.tunnel = new TunnelThread(core);
    core.tunnel.socket = new TClientSocket(t, t.host, t.port);
    core.tunnel.connState = 2;
    TunnelSender s = new TunnelSender(core);
    s.setDaemon(true);
    return s;
  }

  /** Forty packets of 200 bytes queued at once go out over the tunnel, in several writes. */
  @Test
  void tunnelSenderSendsALongBacklog() throws Exception
  {
    java.util.List<byte[]> writes = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    TunnelSender s = tunnelSender(writes);
    for (int i = 0; i < 40; i++)
    {
      s.enqueue(new PacketBuffer(15, new byte[200], 200, s.tunnelState.socket));
    }
    s.start();
    try
    {
      assertTrue(SipServer.waitFor(() -> writes.stream().mapToInt(w -> w.length).sum() >= 40 * 200), "" + writes.size());
    }
    finally
    {
      s.shutdown();
    }
  }

  /** With duplicatesend the second copy of a media batch carries the same bytes as the first. */
  @Test
  void tunnelDuplicateCarriesTheSameBytes() throws Exception
  {
    java.util.List<byte[]> writes = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    TunnelSender s = tunnelSender(writes);
    s.phone.duplicateSend = 1;
    int sendMode = PhoneCore.sendMode;
    PhoneCore.sendMode = 1;
    s.enqueue(new PacketBuffer(5, "media".getBytes(), 5, s.tunnelState.socket));
    s.start();
    try
    {
      assertTrue(SipServer.waitFor(() -> writes.size() >= 2));
      assertEquals(new String(writes.get(0)), new String(writes.get(1)));
    }
    finally
    {
      s.shutdown();
      PhoneCore.sendMode = sendMode;
    }
  }

  /** A connected UDP endpoint whose receive timed out still sends to another address. */
  @Test
  void udpSendsElsewhereAfterAReceiveTimeout() throws Exception
  {
    PhoneCore core = new PhoneCore();
    core.soTimeout = 200;
    UdpEndpoint ep = new UdpEndpoint(core);
    ep.connectOnSend = true;
    try (DatagramSocket a = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
         DatagramSocket b = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
    {
      ep.bind(CallTest.freePort());
      assertTrue(ep.sendPacket("127.0.0.1", a.getLocalPort(), "one".getBytes(), 3, null));
      Thread.sleep(600);
      assertTrue(ep.sendPacket("127.0.0.1", b.getLocalPort(), "two".getBytes(), 3, null));
      b.setSoTimeout(3000);
      DatagramPacket got = new DatagramPacket(new byte[10], 10);
      b.receive(got);
      assertEquals("two", new String(got.getData(), 0, got.getLength()));
    }
    finally
    {
      ep.close();
    }
  }

  @Test
  void registersOverTls() throws Exception
  {
    QuariVia p = start("serveraddress=127.0.0.1:" + server.tlsPort + "\r\ntransport=2\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> p.mainthread.isRegistered()));
      String contacts = server.contacts();
      assertTrue(contacts.contains(";transport=tls") && contacts.contains("Socket: tls:127.0.0.1:" + server.tlsPort), contacts);
    }
    finally
    {
      p.DoStop(1);
      PhoneCore.transport = 0;
    }
  }
}

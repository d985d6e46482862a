package quarivia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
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

  /** With UDP to the server unanswered, autotransport_tls goes on over TLS (the UDP port + 1). */
  @Test
  void fallsBackToTlsWhenUdpGetsNoAnswer() throws Exception
  {
    QuariVia p = start("serveraddress=127.0.0.1:" + (server.tlsPort - 1) + "\r\nautotransport_tls=true\r\n");
    try
    {
      for (int i = 0; i < 200 && !p.mainthread.isRegistered(); i++)
      {
        Thread.sleep(100);
      }
      assertTrue(p.mainthread.isRegistered());
      assertTrue(server.contacts().contains(";transport=tls"));
    }
    finally
    {
      p.DoStop(1);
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

package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** STUN with Debian's stund, the internet check and the DNS thread. */
class NetworkTest
{
  static SipServer server;
  static Process stund;
  static int stunPort;

  @BeforeAll
  static void start() throws Exception
  {
    server = new SipServer();
    RegistrationTest.server = server;
    stunPort = CallTest.freePort();
    stund = new ProcessBuilder("/usr/sbin/stund", "-h", "127.0.0.1", "-a", "127.0.0.2", "-p", "" + stunPort, "-o", "" + (stunPort + 1))
      .redirectErrorStream(true).redirectOutput(Files.createTempFile("stund", ".log").toFile()).start();
    Thread.sleep(500);
  }

  @AfterAll
  static void stop() throws Exception
  {
    stund.destroy();
    stund.waitFor(5, TimeUnit.SECONDS);
    server.close();
  }

  @Test
  void stunAddressIsUsedInTheContact() throws Exception
  {
    QuariVia p = CallTest.phone(Files.createTempDirectory("s"), "alice", "secret", "usestun=1", "stunserveraddress=127.0.0.1:" + stunPort);
    try
    {
      assertEquals("127.0.0.1:" + p.mainthread.udp.localPort, p.common.publicAddress);
      assertTrue(server.contacts().contains("sip:alice@" + p.common.publicAddress));
    }
    finally
    {
      p.DoStop(1);
    }
  }

  @Test
  void withoutAStunAnswerTheLocalAddressIsUsed() throws Exception
  {
    QuariVia p = CallTest.phone(Files.createTempDirectory("s"), "alice", "secret", "usestun=1", "loglevel=2", "stunserveraddress=127.0.0.1:" + CallTest.freePort());
    try
    {
      assertEquals("", p.common.publicAddress);
      assertTrue(p.mainthread.isRegistered());
      assertTrue(p.common.logText.toString().contains("WARNING,no answer from the stun server"));
    }
    finally
    {
      p.DoStop(1);
    }
  }

  @Test
  void internetCheckFollowsTheServer() throws Exception
  {
    PhoneCore core = new PhoneCore();
    core.serverAddress = server.address();
    assertTrue(core.checkInternet(false));
    try (java.net.ServerSocket tcpOnly = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
    {
      core.serverAddress = "127.0.0.1:" + tcpOnly.getLocalPort();
      assertFalse(core.checkInternet(false), "the phone runs over UDP");
    }
    core.serverAddress = "127.0.0.1:" + CallTest.freePort();
    assertFalse(core.checkInternet(false));
    assertTrue(core.events.contains("INTERNET,up") && core.events.contains("INTERNET,down"));
  }

  @Test
  void dnsThreadResolvesAndReportsFailures() throws Exception
  {
    PhoneCore core = new PhoneCore();
    core.logLevel = 5;
    new DnsThread(core, "localhost").run();
    assertEquals("127.0.0.1", core.dnsCache.get("localhost"));
    new DnsThread(core, "no-such-host.invalid").run();
    assertTrue(core.logText.toString().contains("ERROR,catch on DNSThread: java.net.UnknownHostException"));
    assertEquals(0, core.dnsThreadCount);
  }
}

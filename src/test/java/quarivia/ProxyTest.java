package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SIP over TLS through Debian's dante (SOCKS) and tinyproxy (HTTP CONNECT). */
class ProxyTest
{
  static SipServer server;
  static Process dante;
  static Process tiny;
  static Path dir;
  static int socksPort;
  static int httpPort;
  static Process tinyAuth;
  static int authPort;

  @BeforeAll
  static void start() throws Exception
  {
    server = new SipServer(true);
    dir = Files.createTempDirectory("px");
    socksPort = CallTest.freePort();
    httpPort = CallTest.freePort();
    Files.writeString(dir.resolve("danted.conf"), "logoutput: stderr\ninternal: 127.0.0.1 port = " + socksPort + "\nexternal: lo\nclientmethod: none\nsocksmethod: none\n"
      + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 log: connect }\n");
    Files.writeString(dir.resolve("tinyproxy.conf"), "Port " + httpPort + "\nListen 127.0.0.1\nTimeout 600\nAllow 127.0.0.1\nLogLevel Connect\n");
    dante = new ProcessBuilder("/usr/sbin/danted", "-f", dir + "/danted.conf").redirectErrorStream(true).redirectOutput(dir.resolve("dante.log").toFile()).start();
    tiny = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", dir + "/tinyproxy.conf").redirectErrorStream(true).redirectOutput(dir.resolve("tiny.log").toFile()).start();
    authPort = CallTest.freePort();
    Files.writeString(dir.resolve("tinyauth.conf"), "Port " + authPort + "\nListen 127.0.0.1\nTimeout 600\nAllow 127.0.0.1\nLogLevel Connect\nBasicAuth proxyuser proxypw\n");
    tinyAuth = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", dir + "/tinyauth.conf").redirectErrorStream(true).redirectOutput(dir.resolve("tinyauth.log").toFile()).start();
    Thread.sleep(1000);
  }

  @AfterAll
  static void stop() throws Exception
  {
    for (Process p : new Process[] {dante, tiny, tinyAuth})
    {
      p.descendants().forEach(ProcessHandle::destroy);
      p.destroy();
      p.waitFor(5, TimeUnit.SECONDS);
    }
    server.close();
  }

  static void registersThrough(String proxyUrl, String log, String seen) throws Exception
  {
    registersThrough(proxyUrl + "\r\n", log, seen, true);
  }

  static void registersThrough(String proxySettings, String log, String seen, boolean expected) throws Exception
  {
    QuariVia p = TransportTest.start("serveraddress=127.0.0.1:" + server.tlsPort + "\r\ntransport=2\r\nusehttpproxy=1\r\nhttpproxyurl=" + proxySettings);
    try
    {
      assertEquals(expected, SipServer.waitFor(() -> p.mainthread.isRegistered()));
      assertTrue(Files.readString(dir.resolve(log)).contains(seen), Files.readString(dir.resolve(log)));
    }
    finally
    {
      p.DoStop(1);
      PhoneCore.transport = 0;
    }
  }

  @Test
  void registersThroughSocks() throws Exception
  {
    registersThrough("socks://127.0.0.1:" + socksPort, "dante.log", "127.0.0.1." + server.tlsPort);
  }

  @Test
  void registersThroughHttpConnect() throws Exception
  {
    registersThrough("http://127.0.0.1:" + httpPort, "tiny.log", "Established connection to host \"127.0.0.1\"");
  }

  /** A proxy that asks for a login gets proxyusername and proxypassword. */
  @Test
  void httpProxyLogin() throws Exception
  {
    registersThrough("http://127.0.0.1:" + authPort + "\r\nproxyusername=proxyuser\r\nproxypassword=proxypw\r\n", "tinyauth.log", "Established connection", true);
  }

  /** transport=5: CONNECT through the HTTP proxy, then the TLS tunnel across it; a call with audio. */
  @Test
  void callsThroughTheTunnelViaHttpProxy() throws Exception
  {
    localservers.TunnelServer tunnel = new localservers.TunnelServer(0, "127.0.0.1:" + server.port, "");
    tunnel.start();
    TransportTest.server = server;
    try
    {
      TransportTest.callWithAudio("transport=5\r\ntunnelserveraddress=127.0.0.1:" + tunnel.port() + "\r\nusehttpproxy=1\r\nhttpproxyurl=http://127.0.0.1:" + httpPort + "\r\n",
        () -> tunnel.frames > 0 && Files.readString(dir.resolve("tiny.log")).contains("CONNECT 127.0.0.1:" + tunnel.port()));
    }
    finally
    {
      tunnel.close();
      TransportTest.resetTunnel();
    }
  }

  /** A wrong proxy password is refused, and the phone's log says so. */
  @Test
  void wrongProxyPasswordIsRefused() throws Exception
  {
    int port = CallTest.freePort();
    Files.writeString(dir.resolve("tinybad.conf"), Files.readString(dir.resolve("tinyauth.conf")).replace("Port " + authPort, "Port " + port));
    Process bad = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", dir + "/tinybad.conf").redirectErrorStream(true).redirectOutput(dir.resolve("tinybad.log").toFile()).start();
    Thread.sleep(500);
    QuariVia p = TransportTest.start("serveraddress=127.0.0.1:" + server.tlsPort + "\r\ntransport=2\r\nusehttpproxy=1\r\nhttpproxyurl=http://127.0.0.1:" + port + "\r\nproxyusername=proxyuser\r\nproxypassword=wrong\r\nloglevel=5\r\n");
    try
    {
      assertTrue(SipServer.waitFor(() -> p.common.logText.indexOf("Unable to tunnel through proxy. Proxy returns \"HTTP/1.0 401") >= 0));
      assertTrue(Files.readString(dir.resolve("tinybad.log")).contains("CONNECT 127.0.0.1:" + server.tlsPort));
    }
    finally
    {
      p.DoStop(1);
      PhoneCore.transport = 0;
      bad.destroy();
    }
  }
}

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

  @Test
  void registersOverTls() throws Exception
  {
    QuariVia.commandline = "serveraddress=127.0.0.1:" + server.tlsPort + "\r\ntransport=2\r\nusername=alice\r\npassword=secret\r\ncompact=false\r\n";
    QuariVia p = new QuariVia();
    p.common = new PhoneCore();
    p.common.userDirectory = Files.createTempDirectory("t") + "/";
    p.common.attach(p);
    p.init();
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

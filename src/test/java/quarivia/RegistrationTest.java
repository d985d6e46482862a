package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistrationTest
{
  static SipServer server;

  @BeforeAll
  static void startServer() throws Exception
  {
    server = new SipServer();
  }

  @AfterAll
  static void stopServer()
  {
    server.close();
  }

  static QuariVia start(Path dir, String... settings)
  {
    QuariVia.commandline = "serveraddress=" + server.address() + "\r\ncompact=false\r\n" + String.join("\r\n", settings) + "\r\n";
    QuariVia app = SipServer.launch(new QuariVia(), dir);
    return app;
  }

  @Test
  void registersAndUnregistersOnStop(@TempDir Path dir) throws Exception
  {
    QuariVia app = start(dir, "username=alice", "password=secret", "natkeepalive=true", "sipkeepalive=false");
    assertTrue(SipServer.waitFor(() -> app.mainthread.isRegistered()));
    assertEquals("Registered", app.common.statusText);
    app.mainthread.lastKeepAlive = 0;
    Thread.sleep(300);
    assertEquals(0, app.mainthread.lastKeepAlive, "sipkeepalive=false switches the keep-alive off");
    assertTrue(server.contacts().contains("AoR: alice"));
    app.DoStop(1);
    assertFalse(server.contacts().contains("AoR: alice"));
    assertEquals("Unregistered", app.common.statusText);
  }

  @Test
  void wrongPasswordIsRefused(@TempDir Path dir) throws Exception
  {
    QuariVia app = start(dir, "username=bob", "password=wrong");
    assertTrue(SipServer.waitFor(() -> app.mainthread.regState == 3));
    assertTrue(app.mainthread.regFailReason.startsWith("401"));
    assertFalse(server.contacts().contains("AoR: bob"));
    app.SetFieldPwd("bobpw");
    app.connectButton_actionPerformed(null);
    assertTrue(SipServer.waitFor(() -> app.mainthread.isRegistered()), app.common.statusText);
    app.DoStop(1);
  }

  /** A server that never answers: the REGISTER is sent again, then the failure is shown. */
  @Test
  void unansweredRegisterFails(@TempDir Path dir) throws Exception
  {
    QuariVia.commandline = "serveraddress=127.0.0.1:" + CallTest.freePort() + "\r\nusername=alice\r\npassword=secret\r\n";
    QuariVia app = SipServer.launch(new QuariVia(), dir);
    SipServer.waitFor(() -> app.mainthread.regState == 3, 15);
    assertEquals(3, app.mainthread.regResends);
    assertTrue(app.common.statusText.startsWith("Register failed: No answer"), app.common.statusText);
    app.DoStop(1);
  }

  /** The RFC 2069 example: the answer from the password and from the given md5 (HA1). */
  @Test
  void digestAnswersKnownChallenge()
  {
    PhoneCore core = new PhoneCore();
    String challenge = "Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
    String fromPassword = core.digestAuth(challenge, "testrealm@host.com", "/dir/index.html", "GET", "CircleOfLife", "Mufasa", "");
    String fromHash = core.digestAuth(challenge, "testrealm@host.com", "/dir/index.html", "GET", "", "Mufasa", "4945ecf42b1bb868634058a845bedde8");
    assertTrue(fromPassword.contains("response=\"1949323746fe6a43ef61f9606e7febea\""), fromPassword);
    assertEquals(fromPassword, fromHash);
    assertTrue(fromPassword.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""));
  }
}

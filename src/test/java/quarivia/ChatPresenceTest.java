package quarivia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Chat, presence and capability requests between two phones through the local server. */
class ChatPresenceTest
{
  static SipServer server;
  static QuariVia alice;
  static QuariVia bob;

  @BeforeAll
  static void start() throws Exception
  {
    server = new SipServer();
    RegistrationTest.server = server;
    alice = CallTest.phone(Files.createTempDirectory("a"), "alice", "secret");
    bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw");
  }

  @AfterAll
  static void stop()
  {
    alice.DoStop(1);
    bob.DoStop(1);
    server.close();
  }

  static boolean shows(QuariVia app, String line) throws Exception
  {
    return SipServer.waitFor(() -> app.chats.values().stream().anyMatch(f -> f.jEditorPane1.getText().contains(line)));
  }

  /** A message reaches the peer's chat window and event queue; the reply typed there comes back. */
  @Test
  void chatBothWays() throws Exception
  {
    alice.mainthread.sendCommand(1, null, -1, "bob", "hello bob");
    assertTrue(shows(bob, "alice: hello bob"));
    assertTrue(bob.common.events.contains("CHAT,alice,hello bob"));
    SwingUtilities.invokeAndWait(() -> {
      ChatFrame f = bob.showChat("alice");
      f.jEditorPane2.setText("hi alice \u00e4");
      f.onSend(null);
    });
    assertTrue(shows(alice, "bob: hi alice \u00e4"));
    assertTrue(alice.common.events.contains("CHAT,bob,hi alice \u00e4"));
  }

  /** An empty message or an empty target is not sent. */
  @Test
  void emptyMessageOrTargetIsRefused() throws Exception
  {
    String before = bob.mainthread.lastReceived;
    SwingUtilities.invokeAndWait(() -> {
      ChatFrame f = alice.showChat("bob");
      f.jEditorPane2.setText("   ");
      f.onSend(null);
      f.jComboBox1.setSelectedItem("");
      f.jEditorPane2.setText("text");
      f.onSend(null);
    });
    Thread.sleep(300);
    assertTrue(before == bob.mainthread.lastReceived || !bob.mainthread.lastReceived.startsWith("MESSAGE"));
    assertTrue(alice.common.logText.toString().contains("ERROR,No target found"));
  }

  /** bob subscribes to alice; alice's new status reaches him through NOTIFY. */
  @Test
  void presenceStatusReachesTheSubscriber() throws Exception
  {
    assertTrue(bob.API_CheckPresence("alice"));
    assertTrue(SipServer.waitFor(() -> bob.API_GetContactPresence("alice") == 1));
    assertTrue(alice.API_SetPresenceStatus("Busy"));
    assertTrue(SipServer.waitFor(() -> "Busy".equals(bob.API_GetContactPresenceStr("alice"))));
    assertTrue(alice.API_SetPresenceStatus("offline"));
    assertTrue(SipServer.waitFor(() -> bob.API_GetContactPresence("alice") == 0));
  }

  @Test
  void capabilityRequestGetsThePeersAnswer() throws Exception
  {
    assertTrue(alice.API_CapabilityRequest("", "bob"));
    assertTrue(SipServer.waitFor(() -> alice.common.events.stream().anyMatch(e -> e.startsWith("CAPABILITY,bob,200,") && e.contains("MESSAGE"))));
    assertFalse(alice.common.events.stream().anyMatch(e -> e.startsWith("CAPABILITY,bob,4")));
  }
}

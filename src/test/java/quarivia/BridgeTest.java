package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The README's example through SipStackBridge, against the local server and a peer. */
class BridgeTest
{
  static SipServer server;
  static QuariVia bob;

  @BeforeAll
  static void start() throws Exception
  {
    server = new SipServer();
    RegistrationTest.server = server;
    bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "autoaccept=true");
  }

  @AfterAll
  static void stop()
  {
    bob.DoStop(1);
    server.close();
  }

  static String run(String... args) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try
    {
      BridgeExample.main(args);
    }
    finally
    {
      System.setOut(old);
    }
    return out.toString();
  }

  @Test
  void exampleRegistersCallsAndStops() throws Exception
  {
    java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
    System.setProperty("user.home", Files.createTempDirectory("a").toString());
    String out = run(server.address(), "alice", "secret", "bob");
    assertTrue(out.contains("status: Registered"), out);
    assertTrue(out.contains("connected calls: 1"), out);
    assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() == null));
    assertFalse(server.contacts().contains("AoR: alice"));
    java.util.List<String> phoneThreads = java.util.List.of("SIPmain", "UDPmain", "UDPep", "RTPsend", "AudioPlayQueue", "Sound");
    assertTrue(SipServer.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
      .noneMatch(t -> !before.contains(t) && t.isAlive() && phoneThreads.contains(t.getName()))),
      Thread.getAllStackTraces().keySet().toString());
  }

  /** In a JVM of its own, which must end by itself after stop and waitFor. */
  @Test
  void wrongPasswordGivesTheFailureReason() throws Exception
  {
    java.io.File log = Files.createTempFile("example", ".out").toFile();
    Process p = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-Duser.home=" + Files.createTempDirectory("a"), "-cp", System.getProperty("java.class.path"),
      "quarivia.BridgeExample", server.address(), "alice", "wrong").redirectErrorStream(true).redirectOutput(log).start();
    boolean ended = p.waitFor(30, TimeUnit.SECONDS);
    p.destroyForcibly();
    String out = Files.readString(log.toPath());
    assertTrue(ended, out);
    assertTrue(out.contains("status: Register failed: 401"), out);
    SipStackBridge b = new SipStackBridge();
    assertEquals("Not Initialized", b.getStatus(-1));
  }
}

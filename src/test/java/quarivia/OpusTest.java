package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;
import org.junit.jupiter.api.Test;

/** Opus on the native library built from stubs/native/opx64.c (libopx64.so in target/native). */
class OpusTest extends WithSipServer
{
  static double level(byte[] pcm, int len)
  {
    double sum = 0;
    for (int i = 0; i + 1 < len; i += 2)
    {
      sum += Math.pow(SampleIO.readSample(pcm, i, false), 2);
    }
    return Math.sqrt(sum / (len / 2));
  }

  /** The encoder and decoder as the engine makes them: 20 ms of a tone comes back as 20 ms at a similar level. */
  @Test
  void encodesAndDecodesATone() throws Exception
  {
    PhoneCore core = new PhoneCore();
    Opus enc = new Opus();
    enc.preinit(core, true, -109);
    Opus dec = new Opus();
    dec.preinit(core, false, -109);
    byte[] pcm = new byte[320];
    byte[] packet = new byte[Opus.MAX_PACKET_SIZE];
    byte[] out = new byte[5760];
    int[] n = new int[2];
    for (int frame = 0; frame < 20; frame++)
    {
      for (int i = 0; i < 160; i++)
      {
        SampleIO.writeSample((short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 160 + i) / 8000)), pcm, 2 * i, false);
      }
      int f = frame;
      assertTrue(SipServer.waitFor(() -> (n[0] = enc.encode2(pcm, pcm.length, packet)) > 0), "frame " + f);
      assertTrue(n[0] < 160, "packet " + n[0]);
      assertTrue(SipServer.waitFor(() -> (n[1] = dec.decode2(Arrays.copyOf(packet, n[0]), n[0], out, 0)) > 0));
      assertEquals(320, n[1]);
    }
    double ratio = level(out, n[1]) / level(pcm, pcm.length);
    assertTrue(ratio > 0.5 && ratio < 1.5, "level ratio " + ratio);
    enc.destroy();
    dec.destroy();
    assertTrue(!core.opusFailed);
  }

  /** bob takes only Opus: the call negotiates it and carries audio both ways. */
  @Test
  void callWithAPeerThatOffersOnlyOpus() throws Exception
  {
    int pcmu = PhoneCore.pcmuState;
    int pcma = PhoneCore.pcmaState;
    QuariVia alice = CallTest.phone(Files.createTempDirectory("a"), "alice", "secret");
    QuariVia bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "autoaccept=true", "usepcmu=0", "usepcma=0", "useopus=3");
    try
    {
      Call out = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> alice.common.incomingLevelMax > 0 && bob.common.incomingLevelMax > 0), alice.common.statusText);
      Call in = bob.mainthread.currentCall();
      assertEquals(107, out.payload);
      assertEquals(107, in.payload);
      assertEquals(320, in.lastIncoming.length);
      alice.mainthread.hangup(out);
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
      PhoneCore.pcmuState = pcmu;
      PhoneCore.pcmaState = pcma;
      PhoneCore.opusState = 0;
    }
  }

  /**
   * Without the library (a phone in another JVM with no library path, and a damaged copy kept in
   * its temporary folder) Opus fails and the call goes on G.711.
   */
  @Test
  void withoutTheLibraryCallsFallBackToG711() throws Exception
  {
    Path dir = Files.createTempDirectory("noopus");
    Files.write(dir.resolve("opx641.so"), new byte[50000]);
    ProcessBuilder pb = new ProcessBuilder("java", "-Duser.home=" + dir, "-Djava.io.tmpdir=" + dir, "-cp", "target/classes", "quarivia.QuariVia", "serveraddress=127.0.0.1:" + server.port, "username=alice", "password=secret",
      "signalingport=" + CallTest.freePort(), "useopus=3", "autoaccept=true", "compact=false").redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile());
    pb.directory(new java.io.File(System.getProperty("user.dir")));
    Process alice = pb.start();
    QuariVia bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "useopus=3");
    try
    {
      for (int i = 0; i < 150 && !server.contacts().contains("AoR: alice"); i++)
      {
        Thread.sleep(100);
      }
      Call out = bob.mainthread.call("alice");
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_CONNECTED && bob.common.incomingLevelMax > 0), bob.common.statusText);
      assertEquals(0, out.payload);
      assertEquals("", out.sdp.codecName(107));
      bob.mainthread.hangup(out);
    }
    finally
    {
      bob.DoStop(1);
      alice.destroy();
      PhoneCore.opusState = 0;
    }
  }
}

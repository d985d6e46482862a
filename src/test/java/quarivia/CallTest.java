package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CallTest extends WithSipServer
{

  static int freePort() throws Exception
  {
    try (DatagramSocket s = new DatagramSocket(0))
    {
      return s.getLocalPort();
    }
  }

  static QuariVia phone(Path dir, String user, String password, String... more) throws Exception
  {
    String[] settings = new String[more.length + 3];
    settings[0] = "username=" + user;
    settings[1] = "password=" + password;
    settings[2] = "signalingport=" + freePort();
    System.arraycopy(more, 0, settings, 3, more.length);
    QuariVia app = RegistrationTest.start(dir, settings);
    assertTrue(SipServer.waitFor(() -> app.mainthread.isRegistered()));
    return app;
  }

  /** alice calls bob, bob accepts in the incoming-call dialog, the tone goes both ways, bob hangs up. */
  @Test
  void callIsAnsweredCarriesAudioAndHangsUp(@TempDir Path a, @TempDir Path b) throws Exception
  {
    QuariVia alice = phone(a, "alice", "secret");
    QuariVia bob = phone(b, "bob", "bobpw");
    try
    {
      alice.SetFieldCallto("bob", true);
      alice.callButton_actionPerformed(null);
      assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() != null && bob.mainthread.currentCall().incomingFrame != null));
      Call in = bob.mainthread.currentCall();
      Call out = alice.mainthread.currentCall();
      assertEquals(Call.STATE_RINGING, out.state);
      in.incomingFrame.onAccept(null);
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_CONNECTED && in.state == Call.STATE_CONNECTED));
      assertEquals("Speaking", alice.common.statusText);
      int cseq = alice.mainthread.regCseq;
      alice.mainthread.nextRegisterTime = 1;
      assertTrue(SipServer.waitFor(() -> alice.mainthread.regCseq > cseq && alice.mainthread.isRegistered()));
      assertEquals("Speaking", alice.common.statusText);
      Thread.sleep(1500);
      assertTrue(alice.common.incomingLevelMax > 0 && bob.common.incomingLevelMax > 0);
      bob.hangupButton_actionPerformed(null);
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_ENDED));
      assertTrue(SipServer.waitFor(() -> "Call finished".equals(alice.common.statusText)));
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
    }
  }

  /** A rejected call ends with the code rejectMode and the settings give; the caller sees it. */
  @Test
  void rejectedCallShowsBusy(@TempDir Path a, @TempDir Path b) throws Exception
  {
    QuariVia alice = phone(a, "alice", "secret");
    QuariVia bob = phone(b, "bob", "bobpw");
    try
    {
      Call out = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() != null && bob.mainthread.currentCall().incomingFrame != null));
      bob.mainthread.currentCall().incomingFrame.onReject(null);
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_ENDED));
      assertEquals(486, out.stateCode);
      assertTrue(SipServer.waitFor(() -> "Busy".equals(alice.common.statusText)));
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
    }
  }

  /** Hanging up before the answer cancels the call at the callee. */
  @Test
  void hangupBeforeAnswerCancels(@TempDir Path a, @TempDir Path b) throws Exception
  {
    QuariVia alice = phone(a, "alice", "secret");
    QuariVia bob = phone(b, "bob", "bobpw");
    try
    {
      Call out = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_RINGING));
      alice.mainthread.hangup(out);
      assertTrue(SipServer.waitFor(() -> "Call cancelled".equals(bob.common.statusText)));
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
    }
  }

  /** SIPp as "peer" (no password in kamailio.cfg) refuses the hold with 488: the call stays up and ends with BYE. */
  @Test
  void refusedHoldLeavesTheCallUp(@TempDir Path a) throws Exception
  {
    QuariVia alice = phone(a, "alice", "secret");
    int port = freePort();
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
    {
      s.setSoTimeout(5000);
      byte[] reg = ("REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + s.getLocalPort() + ";branch=z9hG4bK" + port + "\r\nMax-Forwards: 70\r\nFrom: <sip:peer@127.0.0.1>;tag=1\r\n"
        + "To: <sip:peer@127.0.0.1>\r\nCall-ID: peer" + port + "\r\nCSeq: 1 REGISTER\r\nContact: <sip:peer@127.0.0.1:" + port + ">\r\nContent-Length: 0\r\n\r\n").getBytes();
      s.send(new DatagramPacket(reg, reg.length, InetAddress.getByName("127.0.0.1"), server.port));
      s.receive(new DatagramPacket(new byte[2048], 2048));
    }
    Process sipp = new ProcessBuilder("sipp", "-sf", "src/test/resources/refuse-reinvite.xml", "-i", "127.0.0.1", "-p", "" + port, "-mp", "" + freePort(), "-m", "1", "-nostdin", server.address())
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    try
    {
      Call out = alice.mainthread.call("peer");
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_CONNECTED));
      assertTrue(alice.mainthread.hold(out, true));
      assertTrue(SipServer.waitFor(() -> out.stateCode == 488 && "Speaking".equals(alice.common.statusText)));
      assertEquals(Call.STATE_CONNECTED, out.state);
      alice.mainthread.hangup(out);
      assertTrue(sipp.waitFor(10, TimeUnit.SECONDS) && sipp.exitValue() == 0);
    }
    finally
    {
      sipp.destroy();
      alice.DoStop(1);
    }
  }

  /** The G.711 encoders against the decoder tables: every code decodes and encodes back. */
  @Test
  void g711EncodersMatchDecoderTables()
  {
    for (int pt : new int[] {0, 8})
    {
      int same = 0;
      for (int code = 0; code < 256; code++)
      {
        byte[] pcm = Call.decode(new byte[] {(byte) code}, 0, 1, pt);
        if ((Call.encode(pcm, 2, pt)[0] & 0xFF) == code)
        {
          same++;
        }
      }
      assertTrue(same >= 255, "payload " + pt + ": " + same);
      for (int s = -32768; s < 32768; s += 7)
      {
        byte[] pcm = new byte[2];
        SampleIO.writeSample((short) s, pcm, 0, false);
        byte[] back = Call.decode(Call.encode(pcm, 2, pt), 0, 1, pt);
        int err = Math.abs(SampleIO.readSample(back, 0, false) - s);
        assertTrue(err <= Math.max(16, Math.abs(s) / 16), pt + " " + s + " -> " + SampleIO.readSample(back, 0, false));
      }
    }
    // the standard codes for silence on the wire
    assertEquals(0xFF, Call.encode(new byte[2], 2, 0)[0] & 0xFF);
    assertEquals(0xD5, Call.encode(new byte[2], 2, 8)[0] & 0xFF);
  }

  /** The automatic gain measures a window's average level: the mean of the levels it collected. */
  @Test
  void gainWindowAverageIsTheMeanLevel()
  {
    VoiceActivityDetector vad = new VoiceActivityDetector(false, null, VoiceActivityDetector.LEVEL_HIGH, "out", "vadout");
    for (int i = 0; i < 50; i++)
    {
      vad.updateAverage(100);
    }
    vad.lastAverageTime -= 4000;
    vad.updateAverage(100);
    assertEquals(100, vad.averageLevel);
  }
}

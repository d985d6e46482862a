package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Call control through the engine, on a call from alice to bob. */
class CallControlTest
{
  static SipServer server;
  QuariVia alice;
  QuariVia bob;
  Call out;
  Call in;

  @BeforeAll
  static void startServer() throws Exception
  {
    CallTest.startServer();
    server = CallTest.server;
  }

  @AfterAll
  static void stopServer()
  {
    server.close();
  }

  @BeforeEach
  void connect() throws Exception
  {
    alice = CallTest.phone(Files.createTempDirectory("a"), "alice", "secret");
    bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw");
    alice.API_SetSIPHeader(-1, "X-Test: one");
    out = alice.mainthread.call("bob");
    assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() != null));
    in = bob.mainthread.currentCall();
    bob.mainthread.accept(in);
    assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_CONNECTED));
  }

  @AfterEach
  void stop()
  {
    alice.DoStop(1);
    bob.DoStop(1);
  }

  @Test
  void holdAndResumeAreSeenByThePeer() throws Exception
  {
    assertTrue(alice.mainthread.hold(out, true));
    assertTrue(SipServer.waitFor(() -> "sendonly".equals(in.sdp.direction)));
    assertTrue(alice.mainthread.hold(out, false));
    assertTrue(SipServer.waitFor(() -> "sendrecv".equals(in.sdp.direction)));
    // kamailio record-routes: the 200 carries it and alice keeps the route after the re-INVITEs
    assertTrue(!out.routeSet.isEmpty() && out.routeSet.equals(in.routeSet), out.routeSet + " " + in.routeSet);
  }

  @Test
  void dtmfArrivesAsRtpEventsAndAsInfo() throws Exception
  {
    alice.mainthread.sendDtmf(out, "12#");
    assertTrue(SipServer.waitFor(() -> in.receivedDtmf.equals("12#")), in.receivedDtmf);
    alice.common.dtmfMode = 1;
    alice.mainthread.sendDtmf(out, "9");
    assertTrue(SipServer.waitFor(() -> in.receivedDtmf.equals("12#9")), in.receivedDtmf);
  }

  /** A blind transfer sends REFER; bob ends the call and calls the target. */
  @Test
  void transferSendsRefer() throws Exception
  {
    assertTrue(alice.mainthread.transfer(out, "carol"));
    assertTrue(SipServer.waitFor(() -> bob.mainthread.lastReceived.startsWith("REFER") || in.state == Call.STATE_ENDED));
    assertTrue(SipServer.waitFor(() -> bob.mainthread.calls.stream().anyMatch(c -> c.remoteUri.startsWith("sip:carol@"))));
    assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_ENDED));
  }

  @Test
  void muteStopsTheOutgoingAudio() throws Exception
  {
    Thread.sleep(500);
    assertTrue(alice.API_MuteEx(-1, true, 2));
    Thread.sleep(300);
    in.vadIn = new VoiceActivityDetector(true, bob.common, VoiceActivityDetector.LEVEL_MEDIUM, "in", "t");
    bob.common.incomingLevelMax = 0;
    Thread.sleep(600);
    assertEquals(0, bob.common.incomingLevelMax);
  }

  @Test
  void recordingHoldsTheCallAudio() throws Exception
  {
    Path file = Files.createTempDirectory("rec").resolve("call.wav");
    assertTrue(alice.API_VoiceRecord(1, 1, file.toString()));
    Thread.sleep(1000);
    assertTrue(alice.API_VoiceRecord(0, 1, ""));
    try (AudioInputStream a = AudioSystem.getAudioInputStream(file.toFile()))
    {
      assertEquals(8000f, a.getFormat().getSampleRate());
      byte[] pcm = a.readAllBytes();
      assertTrue(pcm.length > 8000);
      int max = 0;
      for (int i = 0; i + 1 < pcm.length; i += 2)
      {
        max = Math.max(max, Math.abs(SampleIO.readSample(pcm, i, false)));
      }
      assertTrue(max > 4000, "level " + max);
    }
    assertEquals(file.toString(), alice.common.lastRecording);
  }

  /** A sound file plays to the peer in place of the microphone. */
  @Test
  void soundPlaysToThePeer() throws Exception
  {
    Path wav = Files.createTempDirectory("snd").resolve("s.wav");
    byte[] pcm = new byte[16000];
    for (int i = 0; i < pcm.length / 2; i++)
    {
      SampleIO.writeSample((short) (20000 * Math.sin(2 * Math.PI * 1000 * i / 8000)), pcm, 2 * i, false);
    }
    AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(pcm), AudioPlayer.FORMAT, pcm.length / 2), AudioFileFormat.Type.WAVE, wav.toFile());
    bob.common.incomingLevelMax = 0;
    assertTrue(alice.API_PlaySound(1, wav.toString(), 0, true, false, true, -1, "", false));
    Thread.sleep(700);
    assertTrue(bob.common.incomingLevelMax > 0);
    assertTrue(out.soundToPeer != null || out.soundPos == 0);
  }

  /** A conference joins a third phone: the first call stays up and, alice muted, bob and the third hear each other. */
  @Test
  void conferenceAudioReachesBothPeers() throws Exception
  {
    QuariVia peer = CallTest.phone(Files.createTempDirectory("p"), "peer", "x", "autoaccept=true");
    try
    {
      alice.common.hasConference = false;
      assertFalse(alice.API_Conf("peer"));
      alice.common.hasConference = true;
      assertTrue(alice.API_Conf("peer"));
      Call third = alice.mainthread.currentCall();
      assertTrue(SipServer.waitFor(() -> third.state == Call.STATE_CONNECTED));
      assertEquals(Call.STATE_CONNECTED, out.state);
      out.mutedOut = true;
      third.mutedOut = true;
      Thread.sleep(300);
      bob.common.incomingLevelMax = 0;
      peer.common.incomingLevelMax = 0;
      Thread.sleep(600);
      assertTrue(bob.common.incomingLevelMax > 1000 && peer.common.incomingLevelMax > 1000, bob.common.incomingLevelMax + " " + peer.common.incomingLevelMax);
    }
    finally
    {
      peer.DoStop(1);
    }
  }

  /** bob, busy, forwards to a third phone: alice follows the 302 there; with rejectOnBusy and no target the call gets 486. */
  @Test
  void redirectIsFollowedAndForwardSettingsAct() throws Exception
  {
    QuariVia peer = CallTest.phone(Files.createTempDirectory("p"), "peer", "x");
    try
    {
      bob.common.callForwardOnBusy = "peer";
      Call second = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> peer.mainthread.currentCall() != null));
      assertTrue(peer.mainthread.currentCall().remoteUri.startsWith("sip:alice@"));
      assertTrue(second.remoteUri.startsWith("sip:peer@") && second.isActive());
      bob.common.callForwardOnBusy = "";
      bob.common.rejectOnBusy = true;
      Call third = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> third.state == Call.STATE_ENDED));
      assertEquals(486, third.stateCode);
    }
    finally
    {
      peer.DoStop(1);
    }
  }

  /** The microphone volume scales what the peer hears. */
  @Test
  void micVolumeChangesThePeersLevel() throws Exception
  {
    Thread.sleep(500);
    bob.common.incomingLevelMax = 0;
    Thread.sleep(600);
    int full = bob.common.incomingLevelMax;
    assertTrue(alice.API_SetVolume(0, 10));
    Thread.sleep(300);
    bob.common.incomingLevelMax = 0;
    Thread.sleep(600);
    assertTrue(bob.common.incomingLevelMax > 0 && bob.common.incomingLevelMax < full / 3, full + " " + bob.common.incomingLevelMax);
  }

  /** A second call holds the first; the custom header is in the INVITEs. */
  @Test
  void secondLineHoldsTheFirstAndCarriesTheHeader() throws Exception
  {
    assertTrue(bob.mainthread.lastInvite.contains("X-Test: one"));
    Call second = alice.mainthread.call("bob");
    assertEquals(Call.STATE_HOLD, out.state);
    assertEquals(2, second.line);
    assertTrue(SipServer.waitFor(() -> "sendonly".equals(in.sdp.direction)));
  }
}

package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/** The native media engine on the library built from stubs/native/mediaenchx64.c, with asound.conf's file devices. */
class MediaenchTest extends WithSipServer
{
  /** Loaded as the engine loads it: capture reads the microphone file, the echo canceller takes the frames, playback writes them to the speaker file. */
  @Test
  void capturesCancelsEchoAndPlays() throws Exception
  {
    Mediaench m = new Mediaench(new PhoneCore(), 0, false);
    assertTrue(m.loadLibrary());
    byte[] mic = Files.readAllBytes(Path.of("/tmp/quarivia_mic.raw"));
    Files.deleteIfExists(Path.of("/tmp/quarivia_speaker.raw"));
    assertTrue(m.audioRecInit(3, "", 8000, 1) > 0 && m.audioRecOpen(3) > 0);
    assertTrue(m.audioPlayInit(3, "", 8000, 1) > 0 && m.audioPlayOpen(3) > 0);
    assertTrue(m.speexInit(3, 160, 1600, 8000, 1, 1, 0, 0, 0) > 0);
    byte[] frame = new byte[320];
    for (int i = 0; i < 10; i++)
    {
      assertEquals(320, m.audioRecRead(3, frame, 0, 320));
      assertArrayEquals(Arrays.copyOfRange(mic, 320 * i, 320 * i + 320), frame);
      assertEquals(320, m.speexProcess(3, frame, 0, new byte[320], 0));
      assertEquals(320, m.audioPlayWrite(3, frame, 320));
    }
    m.audioRecClose(3);
    m.audioPlayClose(3);
    m.speexDestroy(3);
    assertTrue(Files.size(Path.of("/tmp/quarivia_speaker.raw")) >= 3200);
    assertTrue(OpusTest.level(Files.readAllBytes(Path.of("/tmp/quarivia_speaker.raw")), 3200) > 1000);
  }

  /** A call with usenativeaudio: bob's microphone file reaches alice through the native engine (echo cancellation in calls is for a licensed copy). */
  @Test
  void callWithNativeAudio() throws Exception
  {
    QuariVia alice = CallTest.phone(Files.createTempDirectory("a"), "alice", "secret", "autoaccept=true");
    QuariVia bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "usenativeaudio=1");
    try
    {
      Call out = bob.mainthread.call("alice");
      assertTrue(SipServer.waitFor(() -> alice.common.incomingLevelMax > 0), bob.common.statusText);
      assertTrue(out.media != null && out.nativeSpeaker);
      bob.mainthread.hangup(out);
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
      PhoneCore.useNativeAudio = 0;
    }
  }
}

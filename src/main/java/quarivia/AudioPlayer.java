package quarivia;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Plays a call's audio (8 kHz 16-bit mono PCM) on the output device through its AudioPlayQueue.
 */
public class AudioPlayer
{
  static final AudioFormat FORMAT = new AudioFormat(8000f, 16, 1, true, false);

  PhoneCore core = null;
  /** The call this player belongs to. */
  Call stream = null;
  AudioPlayQueue queue = null;
  SourceDataLine line = null;

  public AudioPlayer(PhoneCore core, Call stream)
  {
    this.core = core;
    this.stream = stream;
  }

  /** Opens the output device (audioDeviceOut, else the default) and starts the queue. */
  public boolean open()
  {
    try
    {
      line = (SourceDataLine) openLine(core, SourceDataLine.class, core.audioDeviceOut);
      line.open(FORMAT, 3200);
      line.start();
    }
    catch (Throwable t)
    {
      core.logError(2, "audio output open", t);
      line = null;
    }
    queue = new AudioPlayQueue(this);
    queue.start();
    return line != null;
  }

  /** A line of the given kind on the mixer whose name holds device, else on the default one. */
  static DataLine openLine(PhoneCore core, Class<? extends DataLine> kind, String device) throws Exception
  {
    DataLine.Info info = new DataLine.Info(kind, FORMAT);
    if (device != null && device.length() > 0)
    {
      for (Mixer.Info m : AudioSystem.getMixerInfo())
      {
        if (m.getName().toLowerCase().contains(device.toLowerCase()) && AudioSystem.getMixer(m).isLineSupported(info))
        {
          return (DataLine) AudioSystem.getMixer(m).getLine(info);
        }
      }
      core.log(2, "WARNING,audio device not found: " + device);
    }
    return (DataLine) AudioSystem.getLine(info);
  }

  /** The microphone line (audioDeviceIn, else the default). */
  static TargetDataLine openCapture(PhoneCore core) throws Exception
  {
    TargetDataLine capture = (TargetDataLine) openLine(core, TargetDataLine.class, core.audioDeviceIn);
    capture.open(FORMAT, 3200);
    capture.start();
    return capture;
  }

  /** Queues PCM for playing. */
  public void enqueue(byte[] pcm, int len)
  {
    DataBlock d = new DataBlock();
    d.call = stream;
    d.data = java.util.Arrays.copyOf(pcm, len);
    d.length = len;
    d.active = true;
    queue.enqueue(d);
  }

  /** Writes PCM to the device at the speaker volume (50 leaves it as it is). */
  public boolean play(byte[] data, int len, boolean active, boolean enabled, String lastError, int retries)
  {
    if (line == null || !enabled)
    {
      return false;
    }
    line.write(scale(data, len, core.speakerVolume), 0, len);
    return true;
  }

  /** Scales PCM in place by a volume (0 to 100; 50, and below 0 for unset, leave it as it is); data. */
  static byte[] scale(byte[] data, int len, int volume)
  {
    if (volume >= 0 && volume != 50)
    {
      for (int i = 0; i + 1 < len; i += 2)
      {
        int s = SampleIO.readSample(data, i, false) * volume / 50;
        SampleIO.writeSample((short) Math.max(-32768, Math.min(32767, s)), data, i, false);
      }
    }
    return data;
  }

  /** Reads a sound file as 8 kHz 16-bit mono PCM. */
  static byte[] readSound(String file) throws Exception
  {
    try (javax.sound.sampled.AudioInputStream in = AudioSystem.getAudioInputStream(new java.io.File(file)))
    {
      AudioFormat pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, 1, true, false);
      javax.sound.sampled.AudioInputStream s = in.getFormat().matches(FORMAT) ? in : AudioSystem.getAudioInputStream(FORMAT, AudioSystem.getAudioInputStream(pcm, in));
      return s.readAllBytes();
    }
  }

  /** Plays PCM on this player in 20 ms frames, again and again while loop is set, until closed. */
  void playSound(byte[] pcm, boolean loop)
  {
    Thread t = new Thread(() -> {
      long start = PhoneCore.nowMillis();
      int n = 0;
      do
      {
        for (int off = 0; off < pcm.length && queue != null && !queue.stopping; off += 320, n++)
        {
          enqueue(java.util.Arrays.copyOfRange(pcm, off, Math.min(pcm.length, off + 320)), Math.min(320, pcm.length - off));
          long wait = start + (n + 1) * 20L - PhoneCore.nowMillis();
          if (wait > 0)
          {
            PhoneCore.sleepMs((int) wait);
          }
        }
      }
      while (loop && queue != null && !queue.stopping);
    }, "Sound");
    t.setDaemon(true);
    t.start();
  }

  public void close()
  {
    if (queue != null)
    {
      queue.shutdown();
    }
    if (line != null)
    {
      line.drain();
      line.close();
      line = null;
    }
  }
}

package quarivia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.sound.sampled.TargetDataLine;
import org.jitsi.impl.neomedia.codec.audio.opus.Opus;

/**
 * One call: its SIP dialog and its media. The audio is G.711 (PCMU or PCMA) over RTP on a
 * UdpEndpoint of type audio, captured from the microphone and played through an AudioPlayer.
 */
public class Call extends CallEndpoint
{
  public static final int STATE_NEW = 0;
  public static final int STATE_CALLING = 2;
  public static final int STATE_RINGING = 6;
  public static final int STATE_INCOMING = 8;
  /** 12 to 14: the media phase. */
  public static final int STATE_CONNECTED = 12;
  public static final int STATE_HOLD = 13;
  public static final int STATE_ENDED = 15;

  public PhoneCore core = null;
  public ConnectMode connectMode = null;
  public volatile int state = STATE_NEW;
  /** The last SIP status code of the call. */
  public int stateCode = 0;
  /** The peer's SDP. */
  public SessionDescription sdp = null;
  public String rtpAddress = "";
  public int rtpPort = 0;
  public long idleStamp = 0;
  public byte[] encodeBuf = new byte[4096];

  // p2p discovery on the audio port
  public int localId = 0;
  public int peerId = 0;
  public int pendingPeerId = 0;
  public boolean p2pFound = false;
  public String p2pAddressText = "";
  public long p2pStamp = 0;

  // the SIP dialog
  boolean outgoing = false;
  String callId = "";
  String localTag = "";
  String remoteTag = "";
  /** The peer's address of record, as in the To (outgoing) or From (incoming) header. */
  String remoteUri = "";
  String remoteName = "";
  /** Where in-dialog requests go: the peer's Contact. */
  String remoteTarget = "";
  java.util.List<String> routeSet = new java.util.ArrayList<>();
  int localCseq = 1;
  String inviteBranch = "";
  /** The INVITE the peer sent, for the answers to it. */
  ConnectMode.SipMessage invite = null;
  String signalHost = "";
  int signalPort = 0;
  int authTries = 0;
  String endReason = "";
  /** The incoming-call dialog while it is shown. */
  IncomingCallFrame incomingFrame = null;

  /** The line (1..) the call is on. */
  int line = 1;
  volatile boolean mutedIn = false;
  volatile boolean mutedOut = false;
  /** The call's audio, both ways mixed, while it is being recorded. */
  java.io.RandomAccessFile recording = null;
  String recordingFile = "";
  byte[] lastIncoming = new byte[320];
  /** PCM that replaces the microphone (a sound played to the peer), and the read position. */
  volatile byte[] soundToPeer = null;
  int soundPos = 0;
  boolean soundLoop = false;
  /** The other call of a three-way call (API_Conf): each peer gets the other's audio mixed in, the lower line's speaker plays both. */
  volatile Call conf = null;

  // media
  UdpEndpoint rtp = null;
  int localRtpPort = 0;
  /** The negotiated payload: 0 PCMU, 8 PCMA, or opusPayload. */
  int payload = -1;
  /** Opus's payload type: the opuspayload setting, or the one the peer offered. */
  int opusPayload;
  Opus opusEnc = null;
  /** The native media engine (usenativeaudio) for the microphone, the speaker and echo cancellation; its handle is the line. */
  Mediaench media = null;
  boolean nativeSpeaker = false;
  Opus opusDec = null;
  int dtmfPayload = 101;
  AudioPlayer player = null;
  AudioPlayer ringPlayer = null;
  volatile boolean mediaRunning = false;
  Thread sender = null;
  VoiceActivityDetector vadIn = null;
  VoiceActivityDetector vadOut = null;
  int seq = PhoneCore.random.nextInt(30000);
  long timestamp = PhoneCore.random.nextInt(1000000);
  final int ssrc = PhoneCore.random.nextInt();

  public Call(ConnectMode connectMode)
  {
    this.connectMode = connectMode;
    this.core = connectMode.core;
    this.opusPayload = core.opusPayload;
    this.controller = connectMode;
  }

  public String getRemoteHost() { return rtpAddress; }

  public int getRemotePort() { return rtpPort; }

  public boolean isActive() { return state >= STATE_CALLING && state < STATE_ENDED; }

  /** Encodes an RTP packet for the p2p path into encodeBuf; the length written. */
  public int encodeRtp(byte[] in, int len)
  {
    return core.encodeRtp(encodeBuf, 0, in, len, true);
  }

  /** Decodes a p2p packet into out; below 1 when it is not one. */
  public int decryptRtp(byte[] in, int len, byte[] out)
  {
    return core.decodeRtp(out, 0, in, len);
  }

  // ---------------------------------------------------------------- SDP

  /** Binds the call's RTP port (rtpport, else an automatic one). */
  int bindMedia()
  {
    if (rtp == null)
    {
      rtp = new UdpEndpoint(this);
      localRtpPort = rtp.bind(core.rtpPort);
    }
    return localRtpPort;
  }

  /** The payload types to offer: preferred (3) codecs first, then enabled (2) ones. */
  int[] offeredPayloads()
  {
    int[][] codecs = {{0, PhoneCore.pcmuState}, {8, PhoneCore.pcmaState}, {opusPayload, core.opusFailed ? 0 : PhoneCore.opusState}};
    java.util.List<Integer> r = new java.util.ArrayList<>();
    for (int level = 3; level >= 2; level--)
    {
      for (int[] c : codecs)
      {
        if (c[1] == level || (level == 3 && c[1] > 3))
        {
          r.add(c[0]);
        }
      }
    }
    if (r.isEmpty())
    {
      r.add(0);
      r.add(8);
    }
    return r.stream().mapToInt(Integer::intValue).toArray();
  }

  boolean accepted(int pt)
  {
    if (sdp.codecName(pt).equalsIgnoreCase("opus") && PhoneCore.opusState > 1 && !core.opusFailed)
    {
      opusPayload = pt;
      return true;
    }
    return (pt == 0 && PhoneCore.pcmuState > 1) || (pt == 8 && PhoneCore.pcmaState > 1);
  }

  /** Our SDP: the offer, or with the one negotiated payload when answering. */
  String localSdp(String direction)
  {
    int[] pts = payload >= 0 ? new int[] {payload} : offeredPayloads();
    String host = connectMode.contactHost();
    StringBuilder m = new StringBuilder("m=audio " + bindMedia() + " RTP/AVP");
    StringBuilder a = new StringBuilder();
    for (int pt : pts)
    {
      m.append(' ').append(pt);
      a.append("a=rtpmap:").append(pt).append(pt == 0 ? " PCMU/8000\r\n" : pt == 8 ? " PCMA/8000\r\n" : " opus/48000/2\r\n");
    }
    m.append(' ').append(dtmfPayload);
    a.append("a=rtpmap:").append(dtmfPayload).append(" telephone-event/8000\r\na=fmtp:").append(dtmfPayload).append(" 0-15\r\n");
    return "v=0\r\no=- " + ssrc + " " + localCseq + " IN IP4 " + host + "\r\ns=" + PhoneCore.productName + "\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
      + m + "\r\n" + a + "a=ptime:20\r\na=" + direction + "\r\n"
      + (sendsVideo() ? "m=video " + core.videoRtpPort + " RTP/AVP " + core.videoH264Payload + "\r\na=rtpmap:" + core.videoH264Payload + " H264/90000\r\n" : "");
  }

  /** Video is started for this call and the settings (video_sendsdp, use_h264) put it in the SDP. */
  boolean sendsVideo()
  {
    UdpEndpoint v = core.rtspServer != null ? core.videoUdp : null;
    return v != null && v.mySession == this && core.videoSendSdp > 0 && core.useH264 > 1;
  }

  /** Takes the peer's SDP: its address and the first payload both sides support. */
  boolean setRemoteSdp(String body)
  {
    if (body == null || body.indexOf("m=audio") < 0)
    {
      return false;
    }
    sdp = new SessionDescription(body);
    rtpAddress = sdp.address;
    rtpPort = sdp.audioPort;
    if (sdp.dtmfPayload >= 0)
    {
      dtmfPayload = sdp.dtmfPayload;
    }
    for (int pt : sdp.payloads)
    {
      if (accepted(pt))
      {
        payload = pt;
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------- media

  /** Starts playing and sending audio. */
  synchronized void startMedia()
  {
    stopRing();
    if (mediaRunning || payload < 0)
    {
      return;
    }
    mediaRunning = true;
    bindMedia();
    vadIn = new VoiceActivityDetector(true, core, VoiceActivityDetector.LEVEL_MEDIUM, "in", "vadin");
    vadOut = new VoiceActivityDetector(false, core, VoiceActivityDetector.LEVEL_MEDIUM, "out", "vadout");
    AudioPlayer p = new AudioPlayer(core, this);
    media = core.nativeAudio();
    nativeSpeaker = media != null && media.audioPlayInit(line, "", 8000, 1) > 0 && media.audioPlayOpen(line) > 0;
    if (!nativeSpeaker)
    {
      p.open();
    }
    player = p;
    if (payload == opusPayload)
    {
      // Opus at 8 kHz (the narrowband profile), as the audio path runs
      opusEnc = new Opus();
      opusEnc.preinit(core, true, -109);
      opusDec = new Opus();
      opusDec.preinit(core, false, -109);
    }
    sender = new Thread(this::sendAudio, "RTPsend");
    sender.setDaemon(true);
    sender.start();
    core.log(3, "EVENT,media started " + (payload == 0 ? "PCMU" : payload == 8 ? "PCMA" : "opus") + " to " + rtpAddress + ":" + rtpPort);
  }

  synchronized void stopMedia()
  {
    stopRing();
    String recorded = stopRecording();
    if (recorded.length() > 0)
    {
      core.recordingFinished(recorded);
    }
    mediaRunning = false;
    if (sender != null)
    {
      sender.interrupt();
      sender = null;
    }
    if (player != null)
    {
      player.close();
      player = null;
    }
    if (media != null)
    {
      media.audioRecClose(line);
      media.audioPlayClose(line);
      media.speexDestroy(line);
    }
    for (Opus o : new Opus[] {opusEnc, opusDec})
    {
      if (o != null)
      {
        o.destroy();
      }
    }
    if (rtp != null)
    {
      rtp.close();
      rtp = null;
    }
  }

  /** Captures 20 ms frames from the microphone (silence without one) and sends them as RTP. */
  void sendAudio()
  {
    Bootstrap.init();
    TargetDataLine mic = null;
    boolean nativeMic = media != null && media.audioRecInit(line, "", 8000, 1) > 0 && media.audioRecOpen(line) > 0;
    boolean aec = nativeMic && core.aecMode > 0 && media.speexInit(line, 160, core.aecFilterLength > 0 ? core.aecFilterLength : 1600, 8000, 1, 1, 0, 0, 0) > 0;
    try
    {
      mic = nativeMic ? null : AudioPlayer.openCapture(core);
    }
    catch (Throwable t)
    {
      core.logError(2, "audio input open", t);
    }
    byte[] pcm = new byte[320];
    long next = PhoneCore.nowMillis();
    try
    {
      while (mediaRunning)
      {
        if (mic != null)
        {
          int n = 0;
          while (n < pcm.length && mediaRunning)
          {
            int r = mic.read(pcm, n, pcm.length - n);
            if (r <= 0)
            {
              break;
            }
            n += r;
          }
          java.util.Arrays.fill(pcm, n, pcm.length, (byte) 0);
        }
        else if (nativeMic)
        {
          int n = Math.max(0, media.audioRecRead(line, pcm, 0, pcm.length));
          java.util.Arrays.fill(pcm, n, pcm.length, (byte) 0);
          if (aec)
          {
            // the echo of what is being played is taken out of the microphone's frame
            media.speexProcess(line, pcm, 0, lastIncoming, 0);
          }
        }
        AudioPlayer.scale(pcm, pcm.length, core.micVolume);
        next += 20;
        long wait = next - PhoneCore.nowMillis();
        if (wait > 0)
        {
          Thread.sleep(wait);
        }
        byte[] sound = soundToPeer;
        if (sound != null)
        {
          int n = Math.min(pcm.length, sound.length - soundPos);
          System.arraycopy(sound, soundPos, pcm, 0, Math.max(0, n));
          java.util.Arrays.fill(pcm, Math.max(0, n), pcm.length, (byte) 0);
          soundPos += pcm.length;
          if (soundPos >= sound.length)
          {
            soundPos = 0;
            soundToPeer = soundLoop ? sound : null;
          }
        }
        if (mutedOut)
        {
          java.util.Arrays.fill(pcm, (byte) 0);
        }
        Call o = conf;
        if (o != null && o.state == STATE_CONNECTED)
        {
          pcm = mix(pcm, o.lastIncoming);
        }
        if (state == STATE_CONNECTED)
        {
          vadOut.processBuffer(pcm, pcm.length);
          record(pcm);
          if (opusEnc != null)
          {
            sendOpus(pcm);
          }
          else
          {
            sendRtp(payload, encode(pcm, pcm.length, payload), 160, false);
          }
        }
        else if (state == STATE_HOLD)
        {
          timestamp += 160;
        }
      }
    }
    catch (InterruptedException e)
    {
      // the call ended
    }
    catch (Throwable t)
    {
      core.logError(2, "audio send", t);
    }
    if (mic != null)
    {
      mic.close();
    }
  }

  /** One 20 ms frame as Opus (its RTP clock is 48 kHz); none while the encoder is not ready. */
  void sendOpus(byte[] pcm)
  {
    byte[] d = new byte[Opus.MAX_PACKET_SIZE];
    int n = opusEnc.encode2(pcm, pcm.length, d);
    if (n > 0)
    {
      sendRtp(payload, java.util.Arrays.copyOf(d, n), 960, false);
    }
    else
    {
      timestamp += 960;
    }
  }

  /** Sends one RTP packet and advances the timestamp by samples. */
  synchronized void sendRtp(int pt, byte[] data, int samples, boolean marker)
  {
    if (rtp == null || rtpPort < 1)
    {
      return;
    }
    byte[] pkt = new byte[12 + data.length];
    pkt[0] = (byte) 0x80;
    pkt[1] = (byte) ((marker ? 0x80 : 0) | pt);
    pkt[2] = (byte) (seq >> 8);
    pkt[3] = (byte) seq;
    for (int i = 0; i < 4; i++)
    {
      pkt[4 + i] = (byte) (timestamp >> (24 - 8 * i));
      pkt[8 + i] = (byte) (ssrc >> (24 - 8 * i));
    }
    System.arraycopy(data, 0, pkt, 12, data.length);
    seq = (seq + 1) & 0xFFFF;
    timestamp += samples;
    rtp.sendPacket(rtpAddress, rtpPort, pkt, pkt.length, this);
  }

  /** Media from the peer: RTP audio is decoded and played. */
  public void onPeerReceive(String ip, int port, byte[] buf, int len)
  {
    if (len < 12 || (buf[0] & 0xC0) != 0x80 || player == null)
    {
      return;
    }
    int off = 12 + 4 * (buf[0] & 0x0F);
    if ((buf[0] & 0x10) != 0 && len >= off + 4)
    {
      off += 4 + 4 * (((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF));
    }
    int pt = buf[1] & 0x7F;
    if (pt == dtmfPayload && len >= off + 4 && (buf[off + 1] & 0x80) != 0)
    {
      long ts = ((buf[4] & 0xFFL) << 24) | ((buf[5] & 0xFF) << 16) | ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
      if (ts != lastDtmfStamp && buf[off] >= 0 && buf[off] < 16)
      {
        lastDtmfStamp = ts;
        dtmfReceived("0123456789*#ABCD".charAt(buf[off]));
      }
      return;
    }
    if (pt != payload || off >= len || state != STATE_CONNECTED)
    {
      return;
    }
    byte[] pcm;
    if (opusDec == null)
    {
      pcm = decode(buf, off, len - off, pt);
    }
    else
    {
      pcm = new byte[5760];
      int n = opusDec.decode2(java.util.Arrays.copyOfRange(buf, off, len), len - off, pcm, 0);
      if (n < 1)
      {
        return;
      }
      pcm = java.util.Arrays.copyOf(pcm, n);
    }
    vadIn.processBuffer(pcm, pcm.length);
    lastIncoming = pcm;
    Call o = conf;
    if (o != null && o.state == STATE_CONNECTED)
    {
      if (o.line < line)
      {
        return;
      }
      pcm = mix(pcm, o.lastIncoming);
    }
    if (!mutedIn && nativeSpeaker)
    {
      media.audioPlayWrite(line, AudioPlayer.scale(pcm.clone(), pcm.length, core.speakerVolume), pcm.length);
    }
    else if (!mutedIn)
    {
      player.enqueue(pcm, pcm.length);
    }
  }

  /** Media that arrived through the stream transport. */
  public boolean handlePacket(String ip, int port, byte[] buf, int len)
  {
    onPeerReceive(ip, port, buf, len);
    return true;
  }

  /** Video from the peer goes on to the local player at the client port it set up through RTSP. */
  public void onSignalReceive(String ip, int port, byte[] buf, int len)
  {
    UdpEndpoint v = core.videoUdp;
    if (core.rtspClientPort > 0 && v != null)
    {
      v.sendPacket("127.0.0.1", core.rtspClientPort, buf, len, null);
    }
  }

  long lastDtmfStamp = -1;
  /** The DTMF digits the peer sent. */
  String receivedDtmf = "";

  void dtmfReceived(char digit)
  {
    receivedDtmf += digit;
    core.sendNotification("DTMF," + digit);
    core.log(3, "EVENT,dtmf received " + digit);
  }

  /** An RTP telephone-event (RFC 4733): three packets of one event, the last marked as its end. */
  void sendDtmfEvent(int event)
  {
    for (int i = 1; i <= 3; i++)
    {
      int duration = 160 * i;
      byte[] ev = {(byte) event, (byte) (i == 3 ? 0x8A : 0x0A), (byte) (duration >> 8), (byte) duration};
      sendRtp(dtmfPayload, ev, 0, i == 1);
      PhoneCore.sleepMs(20);
    }
    timestamp += 480;
  }

  // ---------------------------------------------------------------- recording

  /** Records the call's audio (both ways mixed) to a WAV file. */
  synchronized boolean startRecording(String file)
  {
    try
    {
      recording = new java.io.RandomAccessFile(file, "rw");
      recording.setLength(0);
      recording.write(new byte[44]);
      recordingFile = file;
      return true;
    }
    catch (java.io.IOException e)
    {
      core.logError(2, "voice record " + file, e);
      recording = null;
      return false;
    }
  }

  synchronized void record(byte[] out)
  {
    if (recording == null)
    {
      return;
    }
    try
    {
      recording.write(mix(out, lastIncoming));
    }
    catch (java.io.IOException e)
    {
      core.logError(2, "voice record write", e);
    }
  }

  /** Two 16-bit PCM frames added (clipped), as long as a. */
  static byte[] mix(byte[] a, byte[] b)
  {
    byte[] mix = new byte[a.length];
    for (int i = 0; i + 1 < a.length; i += 2)
    {
      int s = SampleIO.readSample(a, i, false) + (i + 1 < b.length ? SampleIO.readSample(b, i, false) : 0);
      SampleIO.writeSample((short) Math.max(-32768, Math.min(32767, s)), mix, i, false);
    }
    return mix;
  }

  /** Ends the recording and writes its WAV header; the file name, "" when none ran. */
  synchronized String stopRecording()
  {
    if (recording == null)
    {
      return "";
    }
    try
    {
      int data = (int) recording.length() - 44;
      java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
      h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
        .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
      recording.seek(0);
      recording.write(h.array());
      recording.close();
    }
    catch (java.io.IOException e)
    {
      core.logError(2, "voice record close", e);
    }
    recording = null;
    return recordingFile;
  }

  // ---------------------------------------------------------------- G.711

  /** The G.711 streams work on bit-reversed codes; the wire carries them in standard order. */
  static final byte[] REVERSED = new byte[256];

  static
  {
    for (int i = 0; i < 256; i++)
    {
      REVERSED[i] = (byte) (Integer.reverse(i) >>> 24);
    }
  }

  /** PCM (16-bit little-endian) to PCMA (8) or PCMU (0). */
  static byte[] encode(byte[] pcm, int len, int pt)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2);
      new EncodingOutputStream(out, pt == 8).write(pcm, 0, len);
      byte[] codes = out.toByteArray();
      for (int i = 0; i < codes.length; i++)
      {
        codes[i] = REVERSED[codes[i] & 0xFF];
      }
      return codes;
    }
    catch (java.io.IOException e)
    {
      return new byte[0];
    }
  }

  /** PCMA (8) or PCMU (0) to PCM (16-bit little-endian). */
  static byte[] decode(byte[] buf, int off, int len, int pt)
  {
    byte[] codes = new byte[len];
    for (int i = 0; i < len; i++)
    {
      codes[i] = REVERSED[buf[off + i] & 0xFF];
    }
    byte[] pcm = new byte[len * 2];
    try
    {
      int n = new DecodingInputStream(new ByteArrayInputStream(codes), pt == 8).read(pcm, 0, pcm.length);
      return n == pcm.length ? pcm : java.util.Arrays.copyOf(pcm, Math.max(0, n));
    }
    catch (java.io.IOException e)
    {
      return new byte[0];
    }
  }

  // ---------------------------------------------------------------- ring

  /** The ring tone: 425 Hz, 1 s on, 4 s off. */
  static final byte[] RING = new byte[80000];

  static
  {
    for (int i = 0; i < 8000; i++)
    {
      SampleIO.writeSample((short) (8000 * Math.sin(2 * Math.PI * 425 * i / 8000.0)), RING, 2 * i, false);
    }
  }

  /** Plays the ring tone through a player while the call rings in (stopRing ends it). */
  void startRing()
  {
    if (core.playRing < 0 || ringPlayer != null)
    {
      return;
    }
    ringPlayer = new AudioPlayer(core, this);
    ringPlayer.open();
    ringPlayer.playSound(RING, true);
  }

  void stopRing()
  {
    AudioPlayer p = ringPlayer;
    ringPlayer = null;
    if (p != null)
    {
      p.close();
    }
  }
}

package quarivia;

/**
 * One call: its SIP dialog and its media.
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

  public Call(ConnectMode connectMode)
  {
    this.connectMode = connectMode;
    this.core = connectMode.core;
    this.controller = connectMode;
  }

  public String getRemoteHost() { return rtpAddress; }

  public int getRemotePort() { return rtpPort; }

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

  /** Media from the peer. */
  public void onPeerReceive(String ip, int port, byte[] buf, int len)
  {
  }

  /** Video from the peer. */
  public void onSignalReceive(String ip, int port, byte[] buf, int len)
  {
  }
}

/*
 * Tracks one remote peer's session: its address, the UDP endpoints opened for it, and several
 * activity timestamps that the liveness checks compare with PhoneCore.now(). The constructor
 * stamps lastFrameTime, so a new session counts as active until the timeout passes. It also widens
 * that timeout to the phone's expireInterval plus ten seconds when that sum is larger. isActive,
 * isStreaming and isConnecting only read the timestamps. destroy marks the session and closes each
 * endpoint it still holds, after which isActive and isStreaming return false.
 */
package quarivia;

public class ClientSession
{
  public String clientName = "";
  public int sessionCount = 0;
  
  UdpEndpoint videoSender = null;
  UdpEndpoint audioSender = null;
  UdpEndpoint rtpReceiver = null;
  UdpEndpoint rtcpSender = null;
  UdpEndpoint tcpSender = null;
  UdpEndpoint udpSender = null;
  
  public String clientAddress = "";
  public int clientPort = 0;
  public int retryCount = 0;
  public int lastError = 0;
  public int errorCount = 0;
  

  long startTime = 0L;
  long lastActivity = 0L;
  long bytesSent = 0L;
  

  public long lastRequestTime = 0L;
  public long lastPacketTime = 0L;
  public long lastSeenTime = 0L;
  public long lastAckTime = 0L;
  public long lastDataTime = 0L;
  public long lastFrameTime = 0L;
  
  PhoneCore phone = null;
  long timeoutMillis = 130000L;
  boolean closed = false;
  boolean destroyed = false;
  
  CallEndpoint endpoint = null;
  

  public long bytesReceived = 0L;
  public long packetsReceived = 0L;
  

  public ClientSession(PhoneCore ph)
  {
    lastFrameTime = PhoneCore.now();
    phone = ph;
    // Example: an expireInterval of 150000 makes the timeout 160000 ms, while 100000 gives 110000,
    // which is below the default 130000, so the default stays.
    if (phone.expireInterval + 10000L > timeoutMillis) {
      timeoutMillis = (phone.expireInterval + 10000L);
    }
  }
  
  String describe()
  {
    return "client: " + clientAddress + ":" + PhoneCore.intToString(clientPort) + " " + clientName + " " + PhoneCore.longToString((PhoneCore.now() - lastRequestTime) / 1000L);
  }
  
  /**
   * True while any nonzero request, packet, data or frame timestamp is younger than timeoutMillis.
   * A zero timestamp means it was never set and is skipped, and a closed or destroyed session is
   * never active.
   */
  boolean isActive()
  {
    if (destroyed) { return false; }
    if (closed) { return false;
    }
    if (lastRequestTime != 0L) {
      if (PhoneCore.now() - lastRequestTime < timeoutMillis) return true;
    }
    if (lastPacketTime != 0L) {
      if (PhoneCore.now() - lastPacketTime < timeoutMillis) return true;
    }
    if (lastDataTime != 0L) {
      if (PhoneCore.now() - lastDataTime < timeoutMillis) return true;
    }
    if (lastFrameTime != 0L) {
      if (PhoneCore.now() - lastFrameTime < timeoutMillis) return true;
    }
    return false;
  }
  
  boolean isStreaming()
  {
    // Nothing counts as streaming until lastSeenTime has been set.
    if (lastSeenTime == 0L) { return false; }
    

    if (destroyed) { return false;
    }
    

    // after an ack at or past the last seen time only recent later data counts
    if ((lastAckTime != 0L) && (lastAckTime >= lastSeenTime))
    {
      if ((lastDataTime != 0L) && (lastDataTime > lastAckTime))
      {
        if (PhoneCore.now() - lastDataTime < 5000L) { return true;
        }
      }
      return false;
    }
    

    // Without a later ack, streaming holds for 120 s after lastSeenTime, then for 120 s after the
    // last data, then for 60 s after the last packet.
    if (PhoneCore.now() - lastSeenTime < 120000L) { return true;
    }
    

    if (lastDataTime != 0L)
    {

      if (PhoneCore.now() - lastDataTime < 120000L) { return true;
      }
    }
    

    if (lastPacketTime != 0L)
    {

      if (PhoneCore.now() - lastPacketTime < 60000L) { return true;
      }
    }
    return false;
  }
  

  /**
   * True only when a video sender exists, isStreaming agrees, and data arrived within the last 5
   * seconds.
   */
  boolean isConnecting()
  {
    if (videoSender == null) { return false; }
    if (!isStreaming()) { return false;
    }
    if (lastDataTime != 0L)
    {

      if (PhoneCore.now() - lastDataTime < 5000L) { return true;
      }
    }
    return false;
  }
  
  void destroy()
  {
    try
    {
      // Set first, so isActive and isStreaming report false even if a close below throws; such an
      // exception is logged and skips the nulling of the remaining fields.
      destroyed = true;
      

      if (videoSender != null)
      {
        videoSender.close();
      }
      if (audioSender != null)
      {
        audioSender.close();
      }
      if (rtpReceiver != null)
      {
        rtpReceiver.close();
      }
      if (rtcpSender != null)
      {
        rtcpSender.close();
      }
      if (tcpSender != null)
      {
        tcpSender.close();
      }
      if (udpSender != null)
      {
        udpSender.close();
      }
      

      videoSender = null;
      audioSender = null;
      rtpReceiver = null;
      rtcpSender = null;
      tcpSender = null;
      udpSender = null;

    }
    catch (Throwable e)
    {
      phone.logException(3, "portmap.Destroy", e);
    }
  }
}

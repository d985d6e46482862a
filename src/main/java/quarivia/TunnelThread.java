package quarivia;

/**
 * The tunnel connection that carries signalling and media when the tunnel transport is chosen;
 * the engine creates it only for that transport.
 */
public class TunnelThread extends Thread
{
  PhoneCore core = null;

  public TunnelThread(PhoneCore core)
  {
    setName("Tunnel");
    this.core = core;
  }

  /** Queues bytes for the tunnel on a channel (15 general, 1 to 6 media). */
  public boolean queueBytes(int channel, byte[] buf, int len)
  {
    return false;
  }

  /** Data from the tunnel server's signalling endpoint. */
  public void onServerReceive(UdpEndpoint ep, String ip, int port, byte[] buf, int len, int localPort, Object tcp)
  {
  }

  /** Media from the tunnel server on channel 1 to 6. */
  public void onServerReceiveRtp(UdpEndpoint ep, String ip, int port, byte[] buf, int len, int localPort, Object tcp, int channel)
  {
  }
}

package quarivia;

/**
 * The tunnel connection that carries signalling and media over the encrypted tunnel. The tunnel
 * transport is not written yet and the engine creates none (core.tunnel stays null); these are the
 * members UdpEndpoint calls on it.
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

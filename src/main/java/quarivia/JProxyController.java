package quarivia;

/**
 * The built-in relay (encv2_proxymode 1: UDP, 2: TCP) on the aux port: its key stream, whether it
 * forwards through the tunnel, and how many clients it has relayed.
 */
public class JProxyController
{
  PhoneCore context;
  boolean enabled = false;
  /** The key stream the clients' datagrams are XORed with (as long as PhoneCore.keyLength). */
  byte[] keyStream = new byte[256];
  int successCount = 0;
  ProxyServerSock server = null;

  public JProxyController(PhoneCore context)
  {
    this.context = context;
    enabled = context.tunnelActive;
    context.keyLength = keyStream.length;
    context.xorStream(0, keyStream, 0, keyStream, 0, keyStream.length);
  }

  /** Listens on port, mode 0 UDP or 1 TCP; false when the port cannot be had. */
  public boolean start(int port, int mode)
  {
    server = new ProxyServerSock(this);
    server.setDaemon(true);
    return server.listen(port, mode);
  }

  public void stop()
  {
    server.requestStop();
    server.shutdown();
  }
}

package quarivia;

/** One connection to the tunnel server: the stream transport and the address it goes to. */
public class TClientSocket
{
  TlsTransport transport;
  String host;
  int port;

  TClientSocket(TlsTransport transport, String host, int port)
  {
    this.transport = transport;
    this.host = host;
    this.port = port;
  }
}

package quarivia;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * One client of the built-in relay. Over UDP it sends a source's datagrams to its target from its own
 * socket and hands the target's answers back to the source through the relay's socket. Over TCP it
 * reads the client's first chunk (the key-stream header naming the target, as over UDP), connects to
 * the target if the relay allows it, and then copies bytes both ways.
 */
public class JClientSocket
{
  PhoneCore core;
  ProxyServerSock server;
  String sourceHost;
  int sourcePort;
  String targetHost;
  int targetPort;
  Socket client = null;
  Socket target = null;
  DatagramSocket udp = null;
  volatile boolean stopped = false;

  public JClientSocket(PhoneCore core, ProxyServerSock server, int n, String sourceHost, int sourcePort, String targetHost, int targetPort)
  {
    this.core = core;
    this.server = server;
    this.sourceHost = sourceHost;
    this.sourcePort = sourcePort;
    this.targetHost = targetHost;
    this.targetPort = targetPort;
  }

  public JClientSocket(PhoneCore core, ProxyServerSock server, Socket client)
  {
    this(core, server, 0, "", 0, "", 0);
    this.client = client;
  }

  public boolean open()
  {
    try
    {
      if (client == null)
      {
        udp = new DatagramSocket();
      }
      Thread t = new Thread(client == null ? this::fromTarget : this::fromClient, "JProxyClient");
      t.setDaemon(true);
      t.start();
      return true;
    }
    catch (Throwable t)
    {
      core.logException(3, "jproxy client open", t);
      return false;
    }
  }

  public boolean send(byte[] buf, int off, int len)
  {
    return sendTo(buf, off, len, targetHost, targetPort);
  }

  public boolean sendTo(byte[] buf, int off, int len, String toHost, int toPort)
  {
    try
    {
      udp.send(new DatagramPacket(buf, off, len, InetAddress.getByName(toHost), toPort));
      return true;
    }
    catch (Throwable t)
    {
      core.logException(4, "jproxy client send", t);
      return false;
    }
  }

  public void markStopped()
  {
    stopped = true;
    for (java.io.Closeable c : new java.io.Closeable[] {udp, client, target})
    {
      try
      {
        if (c != null)
        {
          c.close();
        }
      }
      catch (Throwable t)
      {
      }
    }
  }

  /** UDP: the target's answers go back to the source. */
  void fromTarget()
  {
    byte[] buf = new byte[4000];
    while (!stopped)
    {
      try
      {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        udp.receive(p);
        if (sourcePort > 0)
        {
          server.udpSocket.send(new DatagramPacket(buf, p.getLength(), InetAddress.getByName(sourceHost), sourcePort));
        }
      }
      catch (Throwable t)
      {
        markStopped();
      }
    }
  }

  /** TCP: the first chunk names the target; then bytes are copied both ways. */
  void fromClient()
  {
    try
    {
      byte[] buf = new byte[server.bufferSize];
      InputStream in = client.getInputStream();
      int n = in.read(buf);
      int len;
      synchronized (server)
      {
        len = n > 0 ? server.parseHeader(buf, n) : 0;
        targetHost = server.targetHost;
        targetPort = server.targetPort;
      }
      if (targetPort < 1)
      {
        server.log(3, "WARNING,jproxy refused a tcp client without an allowed target");
        markStopped();
        return;
      }
      target = new Socket(targetHost, targetPort);
      target.getOutputStream().write(buf, 0, len);
      Thread back = new Thread(() -> copy(target, client), "JProxyBack");
      back.setDaemon(true);
      back.start();
      copy(client, target);
    }
    catch (Throwable t)
    {
      core.logException(4, "jproxy tcp client", t);
    }
    markStopped();
  }

  void copy(Socket from, Socket to)
  {
    byte[] buf = new byte[4096];
    try
    {
      InputStream in = from.getInputStream();
      for (int n; (n = in.read(buf)) > 0; )
      {
        to.getOutputStream().write(buf, 0, n);
      }
    }
    catch (Throwable t)
    {
    }
    markStopped();
  }
}

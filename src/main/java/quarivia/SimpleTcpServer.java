package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A small TCP listener on 127.0.0.1 for the local video player's RTSP requests: each request is
 * handed to RtspServer.handleReceive, which answers through send().
 */
public class SimpleTcpServer extends Thread
{
  PhoneCore core = null;
  RtspServer rtsp = null;
  /** The call whose video is served. */
  CallEndpoint handler = null;
  ServerSocket listener = null;
  Socket client = null;

  public SimpleTcpServer(PhoneCore core, CallEndpoint handler, int port) throws java.io.IOException
  {
    setName("RTSPtcp");
    setDaemon(true);
    this.core = core;
    this.handler = handler;
    this.rtsp = new RtspServer(core, handler);
    listener = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
  }

  public int getPort()
  {
    return listener.getLocalPort();
  }

  public void run()
  {
    Bootstrap.init();
    byte[] buf = new byte[4096];
    while (!listener.isClosed())
    {
      try (Socket s = listener.accept())
      {
        client = s;
        InputStream in = s.getInputStream();
        String pending = "";
        int n;
        while ((n = in.read(buf)) > 0)
        {
          pending += new String(buf, 0, n, StandardCharsets.ISO_8859_1);
          int end;
          while ((end = pending.indexOf("\r\n\r\n")) >= 0)
          {
            rtsp.handleReceive(this, pending.substring(0, end + 4));
            pending = pending.substring(end + 4);
          }
        }
      }
      catch (Throwable t)
      {
        if (!listener.isClosed())
        {
          core.logError(4, "rtsp tcp", t);
        }
      }
    }
  }

  /** Sends an answer to the connected client. */
  public boolean send(String text)
  {
    try
    {
      OutputStream out = client.getOutputStream();
      out.write(text.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      return true;
    }
    catch (Throwable t)
    {
      core.logError(4, "rtsp tcp send", t);
      return false;
    }
  }

  public void close()
  {
    try
    {
      listener.close();
    }
    catch (Throwable t)
    {
      // already closed
    }
  }
}

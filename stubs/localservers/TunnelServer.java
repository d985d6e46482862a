// Stand-in for the tunnel server that the phone's encrypted tunnel (tunnelserveraddress, the TLS
// tunnel of TlsTransport mode 4) connects to, which cannot be had. A small TLS server on 127.0.0.1
// that speaks the framing the phone's code builds and parses: the key packet ("QVK"), the stream
// XORed with the key each side announced, frames between markers ("Da6A" or the six-byte marker
// the key packet names), payloads encoded as PhoneCore.encode does (0xE7 'q' n, then a XOR stream
// seeded by n and the encryption key), RTP tagged 'g'. It relays SIP to one SIP server over UDP,
// and media through its own UDP port, which it writes into the phone's SDP, to the peer that the
// server's SDP names. Its TLS key comes from javax.net.ssl.keyStore. It writes its own address into
// the Contact the phone sends, so that requests for a tunnelled phone come back through the tunnel.
// On a second, plain HTTP port it serves the HTTP tunnel (TlsTransport mode 3): the same frames
// ("Da6A") come in, and each packet goes back as an HTTP response whose body is the packet ('g' and
// RTP for media), encoded as above while the phone encodes.
// Run: java -Djavax.net.ssl.keyStore=K.p12 -Djavax.net.ssl.keyStorePassword=P -cp target/classes
//      localservers.TunnelServer PORT SIPHOST:SIPPORT [ENCRYPTIONKEY [HTTPPORT]]
package localservers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLServerSocketFactory;

public class TunnelServer extends Thread
{
  final ServerSocket listener;
  final ServerSocket http;
  final String sipHost;
  final int sipPort;
  final String key;
  /** Frames taken from phones, and how many of them had encoded payloads. */
  public volatile int frames = 0;
  public volatile int encodedFrames = 0;
  public volatile boolean keyed = false;
  /** Requests relayed through a tunnel to a phone, and HTTP tunnel (mode 3) responses sent. */
  public volatile int requestsToPhones = 0;
  public volatile int httpResponses = 0;
  final java.util.Random random = new java.util.Random();

  public TunnelServer(int port, String sipServer, String key) throws Exception
  {
    this(port, sipServer, key, 0);
  }

  public TunnelServer(int port, String sipServer, String key, int httpPort) throws Exception
  {
    listener = SSLServerSocketFactory.getDefault().createServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    http = new ServerSocket(httpPort, 5, InetAddress.getByName("127.0.0.1"));
    sipHost = sipServer.substring(0, sipServer.indexOf(':'));
    sipPort = Integer.parseInt(sipServer.substring(sipServer.indexOf(':') + 1));
    this.key = key;
    setDaemon(true);
  }

  public int port()
  {
    return listener.getLocalPort();
  }

  public int httpPort()
  {
    return http.getLocalPort();
  }

  public void close() throws Exception
  {
    listener.close();
    http.close();
  }

  public void run()
  {
    Thread h = new Thread(() -> {
      try
      {
        while (true)
        {
          new Session(http.accept(), true).start();
        }
      }
      catch (Exception e)
      {
        // closed
      }
    });
    h.setDaemon(true);
    h.start();
    try
    {
      while (true)
      {
        new Session(listener.accept(), false).start();
      }
    }
    catch (Exception e)
    {
      // closed
    }
  }

  /** The payload cipher of the frames: the same XOR stream as the phone's. */
  void xorStream(int n, byte[] in, int from, byte[] out, int off, int len)
  {
    int x = (n + 1) * 0x9E3779B1 ^ key.hashCode();
    for (int i = 0; i < len; i++)
    {
      x ^= x << 13;
      x ^= x >>> 17;
      x ^= x << 5;
      out[off + i] = (byte) (in[from + i] ^ x);
    }
  }

  class Session extends Thread
  {
    final Socket socket;
    /** The HTTP tunnel (mode 3): answers are HTTP responses. */
    final boolean httpMode;
    OutputStream out;
    final DatagramSocket sip = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    final DatagramSocket media = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    byte inKey = 0;
    byte outKey = 0;
    byte[] marker = null;
    boolean encoded = false;
    String peerHost = null;
    int peerPort = 0;
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    Session(Socket socket, boolean httpMode) throws Exception
    {
      this.socket = socket;
      this.httpMode = httpMode;
      setDaemon(true);
    }

    public void run()
    {
      try
      {
        out = socket.getOutputStream();
        relay(sip, false);
        relay(media, true);
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[20000];
        for (int n; (n = in.read(buf)) > 0; )
        {
          if (n == 9 && buf[1] == 'Q' && buf[2] == 'V' && buf[3] == 'K')
          {
            if (marker == null)
            {
              // the phone's key packet: its stream key and frame marker; ours goes back
              inKey = buf[0];
              marker = new byte[] {buf[4], buf[5], buf[6], buf[7], buf[8]};
              outKey = (byte) (1 + random.nextInt(126));
              write(new byte[] {outKey, 'Q', 'V', 'K', buf[4], buf[5], buf[6], buf[7], buf[8]}, 9, false);
              keyed = true;
            }
            continue;
          }
          for (int i = 0; inKey != 0 && i < n; i++)
          {
            buf[i] ^= inKey;
          }
          pending.write(buf, 0, n);
          frames();
        }
      }
      catch (Exception e)
      {
        // the phone went away
      }
      sip.close();
      media.close();
    }

    int markerAt(byte[] b, int i, int len)
    {
      if (i + 4 <= len && b[i] == 'D' && b[i + 1] == 'a' && b[i + 2] == '6' && b[i + 3] == 'A')
      {
        return 4;
      }
      if (marker != null && i + 6 <= len && (b[i] == '.' || b[i] == marker[0]))
      {
        for (int k = 1; k < 5; k++)
        {
          if (b[i + 1 + k] != (byte) (b[i + 1] ^ marker[k]))
          {
            return 0;
          }
        }
        return 6;
      }
      return 0;
    }

    /** Takes each whole frame from what arrived; the rest waits for more. */
    void frames() throws Exception
    {
      byte[] b = pending.toByteArray();
      int start = -1;
      int last = 0;
      for (int i = 0; i < b.length; )
      {
        int m = markerAt(b, i, b.length);
        if (m == 0)
        {
          i++;
          continue;
        }
        if (start >= 0 && i - start > 2)
        {
          frame(b, start, i - start);
        }
        last = i;
        start = i + m;
        i += m;
      }
      // from the last marker on: the start of a frame still coming
      pending.reset();
      pending.write(b, last, b.length - last);
    }

    void frame(byte[] b, int off, int len) throws Exception
    {
      boolean rtp = b[off] == 'g';
      if (rtp)
      {
        off++;
        len--;
      }
      byte[] p = new byte[len];
      if (len > 3 && b[off] == (byte) 0xE7 && b[off + 1] == 'q')
      {
        encoded = true;
        encodedFrames++;
        p = new byte[len - 3];
        xorStream(b[off + 2] & 0xFF, b, off + 3, p, 0, len - 3);
      }
      else
      {
        System.arraycopy(b, off, p, 0, len);
      }
      frames++;
      if (rtp)
      {
        if (peerPort > 0)
        {
          media.send(new DatagramPacket(p, p.length, InetAddress.getByName(peerHost), peerPort));
        }
        return;
      }
      // the phone's Contact names this session's SIP socket: requests for the phone come here
      String msg = new String(p, StandardCharsets.ISO_8859_1).replaceAll("(?im)^(Contact|m):([^\r\n]*?sip:(?:[^@>;\s]+@)?)[^>;\s]+", "$1:$2127.0.0.1:" + sip.getLocalPort());
      int body = msg.indexOf("\r\n\r\n");
      if (body > 0 && msg.indexOf("\nm=audio ", body) > 0)
      {
        // the phone's media comes through here: its SDP names this server's media port
        String sdp = msg.substring(body + 4).replaceAll("c=IN IP4 \\S+", "c=IN IP4 127.0.0.1").replaceAll("m=audio \\d+", "m=audio " + media.getLocalPort());
        msg = msg.substring(0, body).replaceAll("(?i)\r\n(Content-Length|l): *\\d+", "\r\nContent-Length: " + sdp.length()) + "\r\n\r\n" + sdp;
      }
      byte[] s = msg.getBytes(StandardCharsets.ISO_8859_1);
      sip.send(new DatagramPacket(s, s.length, InetAddress.getByName(sipHost), sipPort));
    }

    /** What arrives on a UDP socket goes to the phone as a frame (media tagged 'g'). */
    void relay(DatagramSocket udp, boolean rtp)
    {
      Thread t = new Thread(() -> {
        byte[] buf = new byte[4000];
        try
        {
          while (true)
          {
            DatagramPacket d = new DatagramPacket(buf, buf.length);
            udp.receive(d);
            if (!rtp && !new String(buf, 0, 8, StandardCharsets.ISO_8859_1).startsWith("SIP/2.0"))
            {
              requestsToPhones++;
            }
            if (!rtp)
            {
              Matcher c = Pattern.compile("c=IN IP4 (\\S+)[\\s\\S]*m=audio (\\d+)").matcher(new String(buf, 0, d.getLength(), StandardCharsets.ISO_8859_1));
              if (c.find())
              {
                peerHost = c.group(1);
                peerPort = Integer.parseInt(c.group(2));
              }
            }
            send(buf, d.getLength(), rtp);
          }
        }
        catch (Exception e)
        {
          // closed
        }
      });
      t.setDaemon(true);
      t.start();
    }

    void send(byte[] data, int len, boolean rtp) throws Exception
    {
      if (httpMode)
      {
        byte[] p = new byte[len + 1];
        int k = rtp ? 1 : 0;
        p[0] = 'g';
        System.arraycopy(data, 0, p, k, len);
        byte[] body = java.util.Arrays.copyOf(p, k + len);
        if (encoded)
        {
          int n = random.nextInt(256);
          body = new byte[k + len + 3];
          body[0] = (byte) 0xE7;
          body[1] = 'q';
          body[2] = (byte) n;
          xorStream(n, p, 0, body, 3, k + len);
        }
        byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
        byte[] f = java.util.Arrays.copyOf(head, head.length + body.length);
        System.arraycopy(body, 0, f, head.length, body.length);
        httpResponses++;
        write(f, f.length, false);
        return;
      }
      byte[] f = new byte[len + 12];
      byte[] da = {'D', 'a', '6', 'A'};
      System.arraycopy(da, 0, f, 0, 4);
      int i = 4;
      if (rtp)
      {
        f[i++] = 'g';
      }
      if (encoded)
      {
        int n = random.nextInt(256);
        f[i++] = (byte) 0xE7;
        f[i++] = 'q';
        f[i++] = (byte) n;
        xorStream(n, data, 0, f, i, len);
      }
      else
      {
        System.arraycopy(data, 0, f, i, len);
      }
      i += len;
      System.arraycopy(da, 0, f, i, 4);
      write(f, i + 4, true);
    }

    synchronized void write(byte[] f, int len, boolean scramble) throws Exception
    {
      for (int i = 0; scramble && outKey != 0 && i < len; i++)
      {
        f[i] ^= outKey;
      }
      out.write(f, 0, len);
      out.flush();
    }
  }

  public static void main(String[] a) throws Exception
  {
    TunnelServer t = new TunnelServer(Integer.parseInt(a[0]), a[1], a.length > 2 ? a[2] : "", a.length > 3 ? Integer.parseInt(a[3]) : 0);
    System.out.println("tunnel server on 127.0.0.1:" + t.port() + " (HTTP tunnel on " + t.httpPort() + ") relaying to " + a[1]);
    t.run();
  }
}

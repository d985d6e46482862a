package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Webcam listing through libwebcamenum.so and the RTSP server a local player pulls the call's video from. */
class VideoTest extends WithSipServer
{
  /** This machine has no camera: the native listing answers NoWebcamFound. */
  @Test
  void listsNoWebcam() throws Exception
  {
    PhoneCore core = new PhoneCore();
    webcamlister w = new webcamlister(core);
    w.start();
    w.join(5000);
    assertEquals(List.of("NoWebcamFound"), core.webcamNames);
    assertFalse(core.initFailed);
  }

  static String request(Socket s, String text) throws Exception
  {
    s.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    InputStream in = s.getInputStream();
    String got = "";
    while (!got.contains("\r\n\r\n") || (got.contains("Content-Length: ") && got.length() < got.indexOf("\r\n\r\n") + 4 + Integer.parseInt(got.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))))
    {
      got += (char) in.read();
    }
    return got;
  }

  /** Video is gated (no licence): API_AddVideo refuses; what it runs when open serves RTSP over TCP and UDP, and the call's video RTP reaches the player. */
  @Test
  void rtspServesTheCallsVideo() throws Exception
  {
    QuariVia alice = CallTest.phone(Files.createTempDirectory("a"), "alice", "secret");
    QuariVia bob = CallTest.phone(Files.createTempDirectory("b"), "bob", "bobpw", "autoaccept=true");
    try
    {
      Call out = alice.mainthread.call("bob");
      assertTrue(SipServer.waitFor(() -> out.state == Call.STATE_CONNECTED));
      assertFalse(alice.API_AddVideo(out.line, 1));
      assertTrue(alice.common.startVideo(out));
      String url = alice.API_GetVideoRTPAddrForPlayback();
      try (Socket s = new Socket("127.0.0.1", alice.common.rtspPort); DatagramSocket player = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        DatagramSocket peer = new DatagramSocket())
      {
        int p = player.getLocalPort();
        assertTrue(request(s, "OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").startsWith("RTSP/1.0 200 OK"));
        String sdp = request(s, "DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\n\r\n");
        assertTrue(sdp.contains("CSeq: 2") && sdp.contains("m=video " + alice.common.videoRtpPort + " RTP/AVP"), sdp);
        String setup = request(s, "SETUP " + url + "/streamid=0 RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/UDP;unicast;client_port=" + p + "-" + (p + 1) + "\r\n\r\n");
        assertTrue(setup.contains("client_port=" + p + "-" + (p + 1) + ";server_port=" + alice.common.videoRtpPort), setup);
        assertTrue(request(s, "PLAY " + url + " RTSP/1.0\r\nCSeq: 4\r\n\r\n").startsWith("RTSP/1.0 200 OK"));
        byte[] rtp = {(byte) 0x80, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 0x65, 1, 2, 3};
        player.setSoTimeout(3000);
        peer.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("127.0.0.1"), alice.common.videoRtpPort));
        DatagramPacket got = new DatagramPacket(new byte[2000], 2000);
        player.receive(got);
        assertEquals(new String(rtp, StandardCharsets.ISO_8859_1), new String(got.getData(), 0, got.getLength(), StandardCharsets.ISO_8859_1));
        assertTrue(request(s, "SETUP " + url + " RTSP/1.0\r\nCSeq: 5\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n\r\n").startsWith("RTSP/1.0 461"));
      }
      try (DatagramSocket u = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
      {
        byte[] req = ("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 6\r\n\r\n").getBytes();
        u.setSoTimeout(3000);
        u.send(new DatagramPacket(req, req.length, InetAddress.getByName("127.0.0.1"), alice.common.rtspPort));
        DatagramPacket answer = new DatagramPacket(new byte[2000], 2000);
        u.receive(answer);
        assertTrue(new String(answer.getData(), 0, answer.getLength()).startsWith("RTSP/1.0 200 OK"));
      }
      assertTrue(alice.common.stopVideo());
      alice.mainthread.hangup(out);
    }
    finally
    {
      alice.DoStop(1);
      bob.DoStop(1);
    }
  }
}

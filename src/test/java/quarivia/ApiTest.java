package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The control API through ApiServer, as a page or a script uses it over HTTP, TCP and UDP. */
class ApiTest
{
  static SipServer server;
  static QuariVia alice;
  static QuariVia bob;
  static int port;

  @BeforeAll
  static void start() throws Exception
  {
    Path home = Files.createTempDirectory("home");
    System.setProperty("user.home", home.toString());
    server = new SipServer();
    RegistrationTest.server = server;
    port = CallTest.freePort();
    alice = RegistrationTest.start(home, "wpapilistenport=" + port);
    bob = CallTest.phone(Files.createTempDirectory("bob"), "bob", "bobpw");
  }

  @AfterAll
  static void stop()
  {
    alice.DoStop(1);
    bob.DoStop(1);
    server.close();
  }

  /** One HTTP GET to the API; the result after APIRESULT:. */
  static String api(String function, String... params) throws Exception
  {
    StringBuilder q = new StringBuilder("/?function=" + function);
    for (int i = 0; i + 1 < params.length; i += 2)
    {
      q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
    }
    String answer = request("GET " + q + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n");
    String body = answer.substring(answer.indexOf("\r\n\r\n") + 4);
    return body.indexOf("APIRESULT:") >= 0 ? body.substring(body.indexOf("APIRESULT:") + 10) : body;
  }

  static String request(String text) throws Exception
  {
    try (Socket s = new Socket("127.0.0.1", port))
    {
      s.setSoTimeout(5000);
      s.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
      InputStream in = s.getInputStream();
      byte[] buf = new byte[65536];
      int n = 0;
      int r;
      while ((r = in.read(buf, n, buf.length - n)) > 0)
      {
        n += r;
        String got = new String(buf, 0, n, StandardCharsets.UTF_8);
        int h = got.indexOf("\r\n\r\n");
        if (h > 0 && got.length() - h - 4 >= PhoneCore.toInt(alice.common.extractBetween(got, "Content-Length:", "\r", false), 0))
        {
          return got;
        }
        if (got.startsWith("APIREQUEST") || got.startsWith("ERROR"))
        {
          return got;
        }
      }
      return new String(buf, 0, n, StandardCharsets.UTF_8);
    }
  }

  @Test
  void echoVersionAndUnknownFunction() throws Exception
  {
    assertEquals("hello there", api("API_TestEcho", "echo", "hello there"));
    assertEquals("100%", api("API_TestEcho", "echo", "100%"));
    assertTrue(api("API_GetVersion").startsWith(PhoneCore.productName));
    assertTrue(request("GET /?function=API_Nope HTTP/1.1\r\n\r\n").contains("ERROR: no such function API_Nope"));
  }

  /** The framed form over TCP, and the XML and JSON wrappings of the answer. */
  @Test
  void framedXmlAndJsonRequests() throws Exception
  {
    String framed = request("BOFCOMMAND BOFLINE function=API_TestEcho EOFLINE BOFLINE echo=framed EOFLINE EOFCOMMAND\r\n");
    assertEquals("APIREQUEST:API_TestEchoRPARAM1:framedAPIRESULT:framed", framed.trim());
    assertEquals("plain", api("API_TestEcho", "echo", "plain"));
    String xml = request("POST / HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: 57\r\n\r\n<req><function>API_TestEcho</function><echo>x</echo></req>\r\n\r\n");
    assertTrue(xml.contains("<text>APIREQUEST:API_TestEchoRPARAM1:APIRESULT:x</text>"), xml);
    String json = request("POST / HTTP/1.1\r\nContent-Type: application/json\r\n\r\n{\"function\":\"API_TestEcho\",\"echo\":\"j\"}\r\n\r\n");
    assertTrue(json.contains("\"text\": \"APIREQUEST:API_TestEchoRPARAM1:APIRESULT:j\","), json);
  }

  @Test
  void parameterIsApplied() throws Exception
  {
    assertEquals("true", api("API_SetParameter", "param", "registerinterval", "value", "300"));
    assertEquals(300, alice.common.registerInterval);
  }

  @Test
  void registersAndPollReturnsEvents() throws Exception
  {
    api("API_Poll");
    assertEquals("true", api("API_Register", "server", server.address(), "username", "alice", "password", "secret"));
    assertTrue(SipServer.waitFor(() -> alice.mainthread.isRegistered()));
    assertEquals("true", api("API_IsRegistered"));
    assertTrue(api("API_Poll").contains("STATUS,Registered"));
    assertEquals("", api("API_GetRegFailReason"));
  }

  /** A call to bob, held, DTMF, hung up; then bob blacklists alice and her call is refused. */
  @Test
  void callControlAndBlacklist() throws Exception
  {
    api("API_Register", "server", server.address(), "username", "alice", "password", "secret");
    assertEquals("true", api("API_Call", "peer", "bob"));
    assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() != null && bob.mainthread.currentCall().incomingFrame != null));
    Call in = bob.mainthread.currentCall();
    assertTrue(bob.API_Accept(-1));
    assertTrue(SipServer.waitFor(() -> "Speaking".equals(alice.common.statusText)));
    assertTrue(SipServer.waitFor(() -> !in.incomingFrame.isVisible()));
    assertEquals("1", api("API_GetLine"));
    assertEquals("true", api("API_Hold", "hold", "true"));
    assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall().sdp.direction.equals("sendonly")));
    assertEquals("true", api("API_IsOnHold"));
    assertEquals("true", api("API_Hold", "hold", "false"));
    assertEquals("true", api("API_Dtmf", "dtmf", "1#"));
    assertEquals("true", api("API_VoiceRecord", "startstop", "1", "filename", "rec.wav"));
    assertEquals("true", api("API_VoiceRecord", "startstop", "0"));
    assertTrue(Files.isRegularFile(Path.of(alice.common.userDirectory, "rec.wav")));
    assertEquals("true", api("API_Hangup"));
    assertTrue(SipServer.waitFor(() -> bob.mainthread.currentCall() == null));

    bob.API_AddToBlacklist("alice");
    assertEquals("alice", bob.API_GetBlacklist());
    api("API_Call", "peer", "bob");
    assertTrue(SipServer.waitFor(() -> alice.common.statusText.startsWith("Call failed: 603")));
    bob.API_SetBlacklist("");
  }

  /** A raw OPTIONS (the API trims the blank line that ends its headers) reaches bob through kamailio. */
  @Test
  void rawSipReachesThePeer() throws Exception
  {
    String id = "raw" + System.nanoTime();
    assertEquals("true", api("API_SendSIP", "msg", "OPTIONS sip:bob@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK" + id + ";rport\r\nMax-Forwards: 70\r\n"
      + "From: <sip:peer@127.0.0.1>;tag=1\r\nTo: <sip:bob@127.0.0.1>\r\nCall-ID: " + id + "\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n"));
    assertTrue(SipServer.waitFor(() -> bob.mainthread.lastReceived.contains(id)));
  }

  @Test
  void contactsAddGetDelete() throws Exception
  {
    assertEquals("true", api("API_AddContact", "params", "Carol,5551234,sip:carol@127.0.0.1"));
    assertEquals("5551234", api("API_GetContactPhone", "name", "Carol"));
    assertEquals("sip:carol@127.0.0.1", api("API_GetContactSIP", "name", "Carol"));
    assertEquals("true", api("API_DelContact", "name", "Carol"));
    assertEquals("", api("API_GetContact", "name", "Carol"));
  }

  /** The phone book is read back at start, a malformed line skipped; a line parseLine refuses is not stored. */
  @Test
  void contactsSurviveARestart() throws Exception
  {
    assertEquals("true", api("API_AddContact", "params", "Anna Berg\t\t555-0101\tanna@127.0.0.1\t"));
    assertEquals("true", api("API_AddContact", "params", "Carl Dahl,555-0102,carl@127.0.0.1"));
    assertEquals("false", api("API_AddContact", "params", "Eve\t222"));
    Files.writeString(Path.of(PhoneCore.contactsFile()), "no tab here\n", java.nio.file.StandardOpenOption.APPEND);
    PhoneCore.defaults.clear();
    QuariVia.commandline = "";
    QuariVia again = SipServer.launch(new QuariVia(), Files.createTempDirectory("again"));
    again.DoStop(1);
    assertEquals(2, again.API_GetContacts().split("\r\n").length);
    assertEquals("anna@127.0.0.1", again.API_GetContactSIP("Anna Berg"));
    assertEquals("555-0102", again.API_GetContactPhone("Carl Dahl"));
  }

  @Test
  void filesAndHttp() throws Exception
  {
    assertEquals("true", api("API_SaveFile", "filename", "note.txt", "content", "some text"));
    assertEquals("some text", api("API_LoadFile", "filename", "note.txt"));
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    web.createContext("/", x -> {
      byte[] b = "page body".getBytes();
      x.sendResponseHeaders(200, b.length);
      try (OutputStream o = x.getResponseBody())
      {
        o.write(b);
      }
    });
    web.start();
    try
    {
      String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/x";
      assertEquals("page body", api("API_HTTPGet", "url", url));
      api("API_Poll");
      assertEquals("true", api("API_HTTPReqAsync", "url", url));
      assertTrue(SipServer.waitFor(() -> alice.common.events.stream().anyMatch(e -> e.startsWith("ANSWER,RESULT:page body"))));
    }
    finally
    {
      web.stop(0);
    }
  }

  /** The licence check stays: a key is refused and the demo limit remains. */
  @Test
  void licenceKeyIsRefused() throws Exception
  {
    assertEquals("true", api("API_HasLicenseLimit"));
    assertEquals("false", api("API_EnterLicKey", "lickey", "ABCD-1234"));
    assertEquals("true", api("API_HasLicenseLimit"));
  }

  /** A page of another origin gets no leave to read the answers; the request itself is answered. */
  @Test
  void otherOriginIsNotAllowed() throws Exception
  {
    String answer = request("GET /?function=API_TestEcho&echo=hi HTTP/1.1\r\nHost: 127.0.0.1\r\nOrigin: http://127.0.0.1:8080\r\n\r\n");
    assertTrue(answer.endsWith("APIRESULT:hi"), answer);
    assertFalse(answer.contains("Access-Control-Allow-Origin"), answer);
  }

  /** The UDP mode answers the sender. */
  @Test
  void udpMode() throws Exception
  {
    int udp = CallTest.freePort();
    PhoneCore.wpapiUdpListenPort = udp;
    ApiServer s = new ApiServer(alice.common);
    s.setDaemon(true);
    assertTrue(s.startServer());
    s.start();
    PhoneCore.wpapiUdpListenPort = 0;
    try (DatagramSocket d = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
    {
      d.setSoTimeout(5000);
      byte[] q = "BOFCOMMAND BOFLINE function=API_TestEcho EOFLINE BOFLINE echo=udp EOFLINE EOFCOMMAND".getBytes();
      d.send(new DatagramPacket(q, q.length, InetAddress.getByName("127.0.0.1"), udp));
      DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
      d.receive(p);
      assertTrue(new String(p.getData(), 0, p.getLength()).endsWith("APIRESULT:udp"));
    }
    finally
    {
      s.requestStop();
      s.closeServers();
    }
  }
}

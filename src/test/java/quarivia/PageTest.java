package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pagestub.PageStandIn;

/** The phone hosted by a page: events to the page's JavaScript, polling, background tasks. */
class PageTest
{
  static SipServer server;

  @BeforeAll
  static void start() throws Exception
  {
    server = new SipServer();
  }

  @AfterAll
  static void stop()
  {
    server.close();
  }

  static QuariVia hosted(PageStandIn page) throws Exception
  {
    QuariVia q = new QuariVia();
    page.host(q);
    return SipServer.launch(q, Files.createTempDirectory("page"));
  }

  @Test
  void pageGetsStartAndRegistrationEventsInOrder() throws Exception
  {
    PageStandIn page = new PageStandIn("http://127.0.0.1/phone.html?wpapilistenport=" + CallTest.freePort() + "&serveraddress=" + server.address() + "&username=alice&password=secret");
    QuariVia q = hosted(page);
    try
    {
      assertTrue(SipServer.waitFor(() -> page.calls.contains("webphonetojs(STATUS,Registered)")), page.calls.toString());
      int start = page.calls.indexOf("webphonetojs(START,api)");
      int registering = page.calls.indexOf("webphonetojs(STATUS,Registering...)");
      assertTrue(start >= 0 && start < registering && registering < page.calls.indexOf("webphonetojs(STATUS,Registered)"), page.calls.toString());
    }
    finally
    {
      q.DoStop(1);
    }
  }

  @Test
  void pollingPageGetsTheEventsFromApiPoll() throws Exception
  {
    PageStandIn page = new PageStandIn("http://127.0.0.1/phone.html?jsscriptpoll=1&serveraddress=" + server.address() + "&username=alice&password=secret");
    QuariVia q = hosted(page);
    try
    {
      assertTrue(SipServer.waitFor(() -> q.mainthread.isRegistered()));
      assertTrue(q.API_Poll().contains("STATUS,Registered"));
      assertTrue(page.calls.isEmpty(), page.calls.toString());
    }
    finally
    {
      q.DoStop(1);
    }
  }

  /** jsasyncsend hands the events to the sender thread, which stops at once when asked. */
  @Test
  void senderThreadDeliversAndStops() throws Exception
  {
    PageStandIn page = new PageStandIn("http://127.0.0.1/phone.html?jsasyncsend=1");
    QuariVia q = hosted(page);
    q.common.sendNotification("TEST,one");
    assertTrue(SipServer.waitFor(() -> page.calls.contains("webphonetojs(TEST,one)")));
    q.common.jsSender.requestStop();
    q.common.jsSender.join(1000);
    assertFalse(q.common.jsSender.isAlive());
    q.DoStop(1);
  }

  /** The contact check asks the service which names exist and keeps the missing ones. */
  @Test
  void contactCheckFindsMissingNames() throws Exception
  {
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    web.createContext("/", x -> {
      String body = new String(x.getRequestBody().readAllBytes());
      byte[] b = (body.contains("checkcontacts=alice,bob,carol") ? "alice:1,bob:1" : "").getBytes();
      x.sendResponseHeaders(200, b.length);
      try (OutputStream o = x.getResponseBody())
      {
        o.write(b);
      }
    });
    web.start();
    PageStandIn page = new PageStandIn("http://127.0.0.1/phone.html?serverapiurl=http://127.0.0.1:" + web.getAddress().getPort() + "/api");
    QuariVia q = hosted(page);
    try
    {
      q.API_PushContactlist("alice,bob,carol");
      assertTrue(SipServer.waitFor(() -> q.common.missingContacts.equals(",carol,")), q.common.missingContacts);
      assertTrue(page.calls.contains("webphonetojs(SERVERCONTACTS:alice:1,bob:1)"));
    }
    finally
    {
      q.DoStop(1);
      web.stop(0);
    }
  }
}

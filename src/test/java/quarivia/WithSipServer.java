package quarivia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test classes that call: kamailio on 127.0.0.1 for the class. */
abstract class WithSipServer
{
  static SipServer server;

  @BeforeAll
  static void startServer() throws Exception
  {
    server = new SipServer();
    RegistrationTest.server = server;
  }

  @AfterAll
  static void stopServer()
  {
    server.close();
  }
}

package quarivia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Test classes that call: kamailio on 127.0.0.1 for the class, and the microphone's tone. */
abstract class WithSipServer
{
  static SipServer server;

  @BeforeAll
  static void startServer() throws Exception
  {
    server = new SipServer();
    RegistrationTest.server = server;
    CallTest.tone();
  }

  @AfterAll
  static void stopServer()
  {
    server.close();
  }
}

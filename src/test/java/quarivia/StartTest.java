package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest
{
  /** wpcfg.ini and the command line reach the engine and the window through the start path. */
  @Test
  void startAppliesFileAndCommandLine(@TempDir Path dir) throws Exception
  {
    Files.writeString(dir.resolve("wpcfg.ini"), "serveraddress=127.0.0.1:5070\r\n#username=ignored\nusername=alice\ncompact=false\n");
    QuariVia.commandline = "password=secret\r\nlanguage=hu\r\ncolor_background=yellow\r\n";
    QuariVia app = SipServer.launch(new QuariVia(), dir);

    assertEquals(2, app.modulestatus);
    assertEquals("127.0.0.1:5070", app.GetFieldServer());
    assertEquals("alice", app.GetFieldUsername());
    assertEquals("secret", app.GetFieldPwd());
    assertEquals("alice", app.common.getParam("USERNAME"));
    assertEquals("", app.common.getParam("#username"));
    assertEquals(2, app.common.languageIndex);
    assertEquals("Szerver:", app.serverLabel.getText());
    assertEquals(Color.yellow, app.getBackground());
    assertFalse(app.iscompact);
    app.DoStop(1);
  }

  /** A configured server address is not flagged as wrong. */
  @Test
  void configuredServerIsNotFlaggedWrong(@TempDir Path dir) throws Exception
  {
    QuariVia.commandline = "serveraddress=127.0.0.1:5070\r\n";
    QuariVia app = SipServer.launch(new QuariVia(), dir);
    assertFalse(app.wrongserveraddress);
    app.DoStop(1);
  }

  /** Settings changed at run time go through the start's stages: the licence limits stay and ftp_addr is used. */
  @Test
  void setParameterKeepsLimitsAndUsesNewAddress(@TempDir Path dir) throws Exception
  {
    QuariVia.commandline = "usenativeaudio=1\r\nstartsipstack=1\r\nsignalingport=" + CallTest.freePort() + "\r\nftp_addr=ftp://a:b@127.0.0.1:1\r\n";
    QuariVia app = SipServer.launch(new QuariVia(), dir);
    try (ServerSocket ftp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      assertTrue(app.API_SetParameter("aec", "1") && app.common.isAecSupported());
      assertEquals(0, app.common.aecMode);
      assertTrue(app.API_SetParameter("ftp_addr", "ftp://a:b@127.0.0.1:" + ftp.getLocalPort()));
      new Thread(() -> app.API_SaveFileRemote("n.txt", "x")).start();
      ftp.setSoTimeout(5000);
      ftp.accept().close();
    }
    finally
    {
      app.DoStop(1);
      PhoneCore.useNativeAudio = 0;
    }
  }
}

package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Color;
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
    assertEquals("Szerver:", app.label4.getText());
    assertEquals(Color.yellow, app.getBackground());
    assertFalse(app.iscompact);
    app.DoStop(1);
  }
}

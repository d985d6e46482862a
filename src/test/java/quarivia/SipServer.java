package quarivia;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Debian's kamailio as registrar and proxy on 127.0.0.1, for one test class. */
class SipServer implements AutoCloseable
{
  final int port;
  final Process process;
  final Path dir;

  SipServer() throws Exception
  {
    try (DatagramSocket s = new DatagramSocket(0))
    {
      port = s.getLocalPort();
    }
    dir = Files.createTempDirectory("kam");
    String cfg = new File("src/test/resources/kamailio.cfg").getAbsolutePath();
    process = new ProcessBuilder("/usr/sbin/kamailio", "-f", cfg, "-DD", "-E", "-Y", dir.toString(), "-l", "udp:127.0.0.1:" + port, "-l", "tcp:127.0.0.1:" + port)
      .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
    for (int i = 0; i < 50 && !Files.readString(dir.resolve("log")).contains("io_listen_loop"); i++)
    {
      Thread.sleep(100);
    }
  }

  String address()
  {
    return "127.0.0.1:" + port;
  }

  /** The registered contacts, as kamcmd ul.dump prints them. */
  String contacts() throws Exception
  {
    Process p = new ProcessBuilder("kamcmd", "-s", "unix:/tmp/kamailio_quarivia_ctl", "ul.dump").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor(5, TimeUnit.SECONDS);
    return out;
  }

  public void close()
  {
    process.destroy();
    try
    {
      process.waitFor(5, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      process.destroyForcibly();
    }
  }

  /** Waits up to 5 s for a condition. */
  static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException
  {
    for (int i = 0; i < 100 && !c.getAsBoolean(); i++)
    {
      Thread.sleep(50);
    }
    return c.getAsBoolean();
  }
}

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

  /**
   * The microphone of asound.conf, ten seconds of a 440 Hz tone, written before the first phone of
   * the test JVM starts (every phone starts through this class or after a server): Java Sound looks
   * for its capture devices once a JVM, and finds none while the file is missing.
   */
  static
  {
    byte[] pcm = new byte[160000];
    for (int i = 0; i < pcm.length / 2; i++)
    {
      SampleIO.writeSample((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000)), pcm, 2 * i, false);
    }
    try
    {
      Files.write(Path.of("/tmp/quarivia_mic.raw"), pcm);
    }
    catch (java.io.IOException e)
    {
      throw new java.io.UncheckedIOException(e);
    }
  }

  /** The TLS port when started with TLS, else 0. */
  int tlsPort = 0;

  SipServer() throws Exception
  {
    this(false);
  }

  /** With tls, a self-signed certificate is made and the JVM trusts it. */
  SipServer(boolean tls) throws Exception
  {
    try (DatagramSocket s = new DatagramSocket(0))
    {
      port = s.getLocalPort();
    }
    dir = Files.createTempDirectory("kam");
    String cfg = new File("src/test/resources/kamailio.cfg").getAbsolutePath();
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of("/usr/sbin/kamailio", "-f", cfg, "-DD", "-E", "-Y", dir.toString(), "-l", "udp:127.0.0.1:" + port, "-l", "tcp:127.0.0.1:" + port));
    if (tls)
    {
      do
      {
        tlsPort = CallTest.freePort();
      }
      while (tlsPort - 1 == port);
      Path certs = certificate();
      Files.writeString(dir.resolve("tls.cfg"), "[server:default]\nmethod = TLSv1.2+\nverify_certificate = no\nrequire_certificate = no\nprivate_key = " + certs + "/key.pem\ncertificate = " + certs + "/cert.pem\n");
      cmd.addAll(java.util.List.of("-A", "TLSCFG=\"" + dir + "/tls.cfg\"", "-l", "tls:127.0.0.1:" + tlsPort));
    }
    process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
    for (int i = 0; i < 50 && !Files.readString(dir.resolve("log")).contains("io_listen_loop"); i++)
    {
      Thread.sleep(100);
    }
  }

  static Path certs = null;

  /** One self-signed certificate for the whole test run, this JVM's key and trusted by it (its SSL context is made once). */
  static synchronized Path certificate() throws Exception
  {
    if (certs == null)
    {
      certs = Files.createTempDirectory("certs");
      run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", certs + "/key.pem", "-out", certs + "/cert.pem", "-days", "2", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1");
      run("keytool", "-importcert", "-noprompt", "-alias", "kam", "-file", certs + "/cert.pem", "-keystore", certs + "/trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
      run("openssl", "pkcs12", "-export", "-in", certs + "/cert.pem", "-inkey", certs + "/key.pem", "-out", certs + "/key.p12", "-passout", "pass:changeit");
      System.setProperty("javax.net.ssl.keyStore", certs + "/key.p12");
      System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStore", certs + "/trust.p12");
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }
    return certs;
  }

  static void run(String... cmd) throws Exception
  {
    new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor(30, TimeUnit.SECONDS);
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
    process.descendants().forEach(ProcessHandle::destroy);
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

  /** Starts a phone as the program does, its settings files under dir. */
  static QuariVia launch(QuariVia app, Path dir)
  {
    app.common = new PhoneCore();
    app.common.userDirectory = dir + "/";
    app.common.attach(app);
    app.init();
    return app;
  }

  /** Waits up to 5 s for a condition. */
  static boolean waitFor(java.util.function.BooleanSupplier c) throws InterruptedException
  {
    return waitFor(c, 5);
  }

  static boolean waitFor(java.util.function.BooleanSupplier c, int seconds) throws InterruptedException
  {
    for (int i = 0; i < seconds * 20 && !c.getAsBoolean(); i++)
    {
      Thread.sleep(50);
    }
    return c.getAsBoolean();
  }
}

package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import localservers.SmtpSink;
import localservers.UploadHttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Uploads and downloads with Debian's pyftpdlib and the HTTP stand-in, and mail to the SMTP stand-in. */
class FileTransferTest
{
  static Process ftp;
  static Path ftpDir;
  static Path webDir;
  static UploadHttpServer web;
  static QuariVia phone;

  @BeforeAll
  static void start() throws Exception
  {
    ftpDir = Files.createTempDirectory("ftp");
    webDir = Files.createTempDirectory("web");
    int port = CallTest.freePort();
    ftp = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "" + port, "-w", "-d", ftpDir.toString(), "-u", "rec", "-P", "recpw")
      .redirectErrorStream(true).redirectOutput(ftpDir.resolveSibling(ftpDir.getFileName() + ".log").toFile()).start();
    web = new UploadHttpServer(0, webDir);
    web.start();
    Thread.sleep(800);
    String ftpUrl = "ftp://rec:recpw@127.0.0.1:" + port;
    String httpUrl = "http://127.0.0.1:" + web.port() + "/upload";
    QuariVia.commandline = "ftp_addr=" + ftpUrl + "\r\nhttp_addr=" + httpUrl + "\r\nvoicerecftp_addr=" + ftpUrl + "/FILENAME\r\nvoicerechttp_addr=" + httpUrl + "\r\n";
    phone = SipServer.launch(new QuariVia(), Files.createTempDirectory("home"));
  }

  @AfterAll
  static void stop() throws Exception
  {
    phone.DoStop(1);
    web.stop();
    ftp.destroy();
    ftp.waitFor(5, TimeUnit.SECONDS);
  }

  static boolean arrives(Path file, String content) throws Exception
  {
    return SipServer.waitFor(() -> {
      try
      {
        return Files.isRegularFile(file) && Files.readString(file).equals(content);
      }
      catch (Exception e)
      {
        return false;
      }
    });
  }

  @Test
  void saveRemoteUploadsToFtpAndHttpAndLoadsBack() throws Exception
  {
    assertTrue(phone.API_SaveFileRemote("notes.txt", "remote content"));
    assertTrue(arrives(ftpDir.resolve("notes.txt"), "remote content"));
    assertTrue(arrives(webDir.resolve("notes.txt"), "remote content"));
    assertEquals("remote content", phone.API_LoadFileRemoteSync("notes.txt"));
    String ftpAddr = phone.common.ftpAddress;
    try
    {
      phone.common.ftpAddress = "";
      assertEquals("remote content", phone.API_LoadFileRemoteSync("notes.txt"));
      phone.common.ftpAddress = ftpAddr.replace("recpw", "wrong");
      assertFalse(phone.API_SaveFileRemote("other.txt", "other content"));
    }
    finally
    {
      phone.common.ftpAddress = ftpAddr;
    }
  }

  @Test
  void recordingIsUploaded() throws Exception
  {
    Path rec = Files.createTempDirectory("rec").resolve("callrecord_1.wav");
    Files.writeString(rec, "RIFF audio");
    phone.common.recordingFinished(rec.toString());
    assertTrue(arrives(ftpDir.resolve("callrecord_1.wav"), "RIFF audio"));
    assertTrue(arrives(webDir.resolve("callrecord_1.wav"), "RIFF audio"));
  }

  /** An upload made with only the file's path and name goes to http_addr. */
  @Test
  void uploadWithoutUrlGoesToHttpAddress() throws Exception
  {
    Path file = Files.createTempDirectory("up").resolve("plain.txt");
    Files.writeString(file, "plain upload");
    HttpUploadThread up = new HttpUploadThread(file.toString(), "plain.txt");
    up.run();
    assertTrue(up.uploadOK);
    assertTrue(arrives(webDir.resolve("plain.txt"), "plain upload"));
  }

  @Test
  void missingFileReportsTheError() throws Exception
  {
    phone.common.events.clear();
    assertEquals("", phone.API_LoadFileRemoteSync("nothere.txt"));
    assertTrue(phone.common.events.stream().anyMatch(e -> e.startsWith("ERROR,ERROR: download failed")));
  }

  /** Mail goes to the configured domain's server (this machine) with AUTH LOGIN, subject and body. */
  @Test
  void mailArrivesWithSubjectBodyAndAuth() throws Exception
  {
    SmtpSink smtp = new SmtpSink(2025);
    smtp.start();
    try
    {
      phone.common.sendMail("test subject", "line one\nline two", "bob@localhost");
      assertTrue(SipServer.waitFor(() -> !smtp.messages.isEmpty()));
      String m = smtp.messages.get(0);
      assertTrue(m.startsWith("user:cmailer@localhost from:cmailer@localhost to:bob@localhost"), m);
      assertTrue(m.contains("Subject:test subject") && m.contains("line one\nline two"), m);
    }
    finally
    {
      smtp.close();
    }
  }
}

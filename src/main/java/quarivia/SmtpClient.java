/*
 * Sends one plain-text mail over a raw SMTP socket. A caller either calls deliver directly, or
 * calls configure or send to store the settings and then starts the thread so run hands them to
 * deliver. deliver fills blank settings from each other and from the app's server domain, then
 * connects and runs greeting, HELO, optional AUTH LOGIN, MAIL FROM, RCPT TO and DATA through
 * sendCommand. sendCommand reads one reply per step and throws on a bad reply, so deliver logs the
 * last step reached and returns false.
 */
package quarivia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class SmtpClient
    extends Thread {
  /// sends a plain text mail through an SMTP server
  PhoneCore app = null;

  public SmtpClient() {
    this.setName("SMTPClient");
  }

  /**
   * Set per connection by deliver and read by sendCommand, so one instance runs one delivery at a
   * time.
   */
  BufferedReader reader;

  PrintWriter writer;

  /**
   * Every command reads exactly one reply line. A null command only reads, which is used for the
   * server greeting. A reply that is not 2xx or 3xx throws, so deliver returns false.
   */
  private void sendCommand(String command) throws IOException {
    sendCommand(command, false);
  }

  // hideInLog keeps credentials out of the log
  private void sendCommand(String command, boolean hideInLog) throws IOException {
    // The greeting read logs "null" as its command, because the log comes before the null check.
    app.log(5, "EVENT, SMTP send: " + (hideInLog ? "*****" : command));
    if (command != null) {
      writer.println(command);
      writer.flush();
    }
    // Blocks for at most the 5000 ms socket timeout, and a timeout surfaces as an IOException.
    String line = reader.readLine();
    app.log(5, "EVENT, SMTP rec: " + line);
    // E.g. "250 OK" and the AUTH prompt "334" pass, while "535" or a closed stream (null) throw.
    if (line == null || !(line.startsWith("2") || line.startsWith("3"))) {
      throw new IOException("SMTP reply: " + line);
    }
  }

  /**
   * Only stores the values with blank login settings and port -1. Nothing is sent until the thread
   * is started, and deliver then applies its defaults.
   */
  public boolean send(String subject, String message, String sendTo) {
    return configure(subject, message, sendTo, "", "", "", "", -1);
  }

  String subject = "";
  String body = "";
  String recipient = "";
  String sender = "";
  String username = "";
  String password = "";
  String host = "";
  int port = -1;

  public boolean configure(String subject, String message, String sendTo,
                           String from, String smtpUsername, String smtppass,
                           String smtphost, int smtpport) {
    this.subject = subject;
    this.body = message;
    this.recipient = sendTo;
    this.sender = from;
    this.username = smtpUsername;
    this.password = smtppass;
    this.host = smtphost;
    this.port = smtpport;
    // No checks are made here, so any problem shows up later in deliver.
    return true;
  }

  @Override
  public void run() {
    // The result of deliver is dropped, so the outcome is visible only in the log.
    this.deliver(this.subject, this.body, this.recipient, this.sender,
                 this.username, this.password, this.host, this.port);
  }

  public boolean deliver(String subject,
                         String body, String recipient,
                         String sender, String username, String pass, String host,
                         int port) {
    // Records the last step reached; the error log prints it to locate a failure, e.g. 6 means the
    // connect failed.
    int process = 0;
    Socket socket = null;
    try {
      process = 1;
      Bootstrap.init();
      process = 2;
      app = PhoneCore.getInstance();
      app.traceStage("ftp9");
      if (app == null) {
        return false;
      }
      // Rejects only when both subject and body are empty.
      if (subject.length() < 1 && body.length() < 1) {
        app.log(5, "WARNING, SMTP no subjecjt ");
        return false;
      }
      process = 3;
      app.log(5, "EVENT, SMTP begin");

      if (username.length() < 1 && sender.length() < 1) {
        process = 4;
        username = "cmailer@" + app.serverDomain;
        sender = "cmailer@" + app.serverDomain;
        pass = "CHANGE_ME_SMTP_PASSWORD";
      }
      process = 5;
      // populate blanks from each other and from the app settings
      if (sender.length() < 1) {
        sender = username;
      }
      if (username.length() < 1) {
        username = sender;
      }

      if (pass.length() < 1 && username.equals("cmailer@" + app.serverDomain)) {
        pass = "CHANGE_ME_SMTP_PASSWORD";
      }

      if (recipient.length() < 1) {
        recipient = "support@" + app.serverDomain;
      }
      // A blank host also replaces any given port, e.g. host "" with port 587 becomes the server
      // domain on port 2025.
      if (host.length() < 1) {
        host = app.serverDomain;
        port = 2025;
      }
      // E.g. the -1 from send, used with a given host, becomes 25.
      if (port < 1) {
        port = 25;
      }

      process = 6;
      socket = new Socket(host, port);
      process = 7;
      socket.setSoTimeout(5000);
      process = 71;
      // PrintWriter's println(String) ends with println(), so headers and body lines all get CRLF
      // on any platform.
      writer = new PrintWriter(socket.getOutputStream()) { public void println() { write("\r\n"); } }; // SMTP lines end with CRLF
      process = 8;
      reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      process = 9;
      if (writer == null || reader == null) {
        app.log(5, "WARNING, SMTP cannot get connection");
        return false;
      }
      else {
        process = 10;
        app.log(5, "EVENT, SMTP start to sent");
        process = 11;
        sendCommand(null);
        process = 12;
        String localhost = "127.0.0.1";
        try {
          localhost = InetAddress.getLocalHost().getHostName();
        }
        catch (Throwable nag) {
        }
        process = 13;
        localhost = "mail." + app.serverDomain;
        sendCommand("HELO " + localhost);
        // Each AUTH LOGIN step gets a 334 prompt, which the 3xx rule accepts.
        if (pass.length() > 0) {
          process = 14;
          sendCommand("AUTH LOGIN");
          // base64 username
          sendCommand(Base64Codec.encodeString(username));
          // base64 password
          sendCommand(Base64Codec.encodeString(pass), true);
        }
        process = 15;
        sendCommand("MAIL FROM: " + sender);
        sendCommand("RCPT TO: " + recipient);
        // The 354 reply to DATA passes as 3xx, and after it no replies are read until the final
        // dot.
        sendCommand("DATA");
        process = 16;
        app.log(6, "EVENT, SMTP send: Subject: " + subject);
        writer.println("Subject:" + subject);
        writer.println("From:" + sender);
        writer.println("To:" + recipient);
        writer.println("Content-Type: text/plain");
        // The empty line separates the headers from the body.
        writer.println("");
        process = 17;
        // Bodies longer than 15 characters show only their first 10 in the log.
        if (body.length() > 15) {
          app.log(6, "EVENT, SMTP send body: " + body.substring(0, 10) + "...");
        }
        else {
          app.log(6, "EVENT, SMTP send body: " + body);
        }
        // SMTP lines end with CRLF, and a line starting with a dot gets a second one (dot-stuffing).
        writer.println(("\n" + body).replace("\r\n", "\n").replace("\n.", "\n..").replace("\n", "\r\n").substring(2));
        // The lone dot ends DATA, and its 2xx reply confirms the server took the mail.
        sendCommand(".");
        process = 18;
        socket.close();
        process = 19;
        app.log(5, "EVENT, SMTP finished");
        return true;
      }
    }
    catch (Throwable t) {
      PhoneCore.getInstance().logError(5, "EVENT, SMTP send (" + PhoneCore.intToStr(process) + ") ", t);
      return false;
    }
    finally {
      // Runs on every exit, including early returns and failures.
      if (socket != null) {
        try {
          socket.close();
        }
        catch (Throwable t) {
        }
      }
    }
  }
}

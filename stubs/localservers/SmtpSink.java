// Stand-in for the mail server the phone sends through: a small SMTP server on 127.0.0.1 that
// takes HELO, AUTH LOGIN, MAIL, RCPT and DATA and keeps each message (with the decoded login) in
// memory and prints it. Run: java -cp target/classes localservers.SmtpSink PORT
package localservers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmtpSink extends Thread
{
  final ServerSocket listener;
  /** Each message: "user:<login> from:<sender> to:<rcpt>" then the data as sent. */
  public final List<String> messages = new CopyOnWriteArrayList<>();

  public SmtpSink(int port) throws Exception
  {
    listener = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
    setDaemon(true);
  }

  public int port()
  {
    return listener.getLocalPort();
  }

  public void run()
  {
    while (!listener.isClosed())
    {
      try (Socket s = listener.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.print("220 localhost sink\r\n");
        out.flush();
        String user = "";
        String from = "";
        String to = "";
        String line;
        int authStep = 0;
        while ((line = in.readLine()) != null)
        {
          String reply = "250 OK";
          if (authStep == 1)
          {
            user = new String(Base64.getDecoder().decode(line.trim()));
            authStep = 2;
            reply = "334 UGFzc3dvcmQ6";
          }
          else if (authStep == 2)
          {
            authStep = 0;
            reply = "235 Authentication successful";
          }
          else if (line.toUpperCase().startsWith("AUTH LOGIN"))
          {
            authStep = 1;
            reply = "334 VXNlcm5hbWU6";
          }
          else if (line.toUpperCase().startsWith("MAIL FROM:"))
          {
            from = line.substring(10).trim();
          }
          else if (line.toUpperCase().startsWith("RCPT TO:"))
          {
            to = line.substring(8).trim();
          }
          else if (line.equalsIgnoreCase("DATA"))
          {
            out.print("354 End data with <CR><LF>.<CR><LF>\r\n");
            out.flush();
            StringBuilder data = new StringBuilder();
            while ((line = in.readLine()) != null && !line.equals("."))
            {
              data.append(line).append("\n");
            }
            String m = "user:" + user + " from:" + from + " to:" + to + "\n" + data;
            messages.add(m);
            System.out.println(m);
            reply = "250 queued";
          }
          else if (line.equalsIgnoreCase("QUIT"))
          {
            out.print("221 bye\r\n");
            out.flush();
            break;
          }
          out.print(reply + "\r\n");
          out.flush();
        }
      }
      catch (Exception e)
      {
        // the next client
      }
    }
  }

  public void close() throws Exception
  {
    listener.close();
  }

  public static void main(String[] args) throws Exception
  {
    SmtpSink s = new SmtpSink(Integer.parseInt(args[0]));
    s.start();
    s.join();
  }
}

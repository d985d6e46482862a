// Stand-in for the web server that the phone uploads recordings and files to (multipart POST)
// and reads files from (GET): a small server on 127.0.0.1 that stores each uploaded file part in a
// folder and serves the folder's files by name (GET /upload/a.txt reads a.txt).
// Run: java -cp target/classes localservers.UploadHttpServer PORT DIR
package localservers;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UploadHttpServer
{
  final HttpServer server;
  final Path dir;

  public UploadHttpServer(int port, Path dir) throws Exception
  {
    this.dir = dir;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      byte[] answer;
      int code = 200;
      if (exchange.getRequestMethod().equals("POST"))
      {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int stored = store(type == null ? "" : type, body);
        answer = ("stored " + stored).getBytes();
      }
      else
      {
        Path f = dir.resolve(exchange.getRequestURI().getPath().replaceAll(".*/", "")).normalize();
        if (f.startsWith(dir) && Files.isRegularFile(f))
        {
          answer = Files.readAllBytes(f);
        }
        else
        {
          code = 404;
          answer = "not found".getBytes();
        }
      }
      exchange.sendResponseHeaders(code, answer.length);
      try (OutputStream o = exchange.getResponseBody())
      {
        o.write(answer);
      }
    });
  }

  /** Saves every part that has a filename; the number saved. */
  int store(String type, byte[] body) throws java.io.IOException
  {
    int boundaryIndex = type.indexOf("boundary=");
    if (boundaryIndex < 0)
    {
      return 0;
    }
    byte[] sep = ("--" + type.substring(boundaryIndex + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String separator = new String(sep, StandardCharsets.ISO_8859_1);
    int count = 0;
    for (String part : text.split(java.util.regex.Pattern.quote(separator)))
    {
      int headerEnd = part.indexOf("\r\n\r\n");
      int nameIndex = part.indexOf("filename=\"");
      if (headerEnd < 0 || nameIndex < 0 || nameIndex > headerEnd)
      {
        continue;
      }
      String name = Path.of(part.substring(nameIndex + 10, part.indexOf('"', nameIndex + 10))).getFileName().toString();
      String data = part.substring(headerEnd + 4);
      if (data.endsWith("\r\n"))
      {
        data = data.substring(0, data.length() - 2);
      }
      Files.write(dir.resolve(name), data.getBytes(StandardCharsets.ISO_8859_1));
      count++;
    }
    return count;
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public void start()
  {
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception
  {
    new UploadHttpServer(Integer.parseInt(args[0]), Path.of(args[1]).toAbsolutePath()).start();
  }
}

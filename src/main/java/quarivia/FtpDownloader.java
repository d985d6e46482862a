package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpDownloader extends Thread {

  public static final int FLAG_NONE = 0;

  public static final int FLAG_DEFAULT = FLAG_NONE;

  PhoneCore app = null;

  String url = "";

  String fileName = "";

  String localPath = "";

  int mode = FLAG_DEFAULT;

  public FtpDownloader(PhoneCore app, String url, String fileName, String localPath, int mode) {
    super();
    this.app = app;
    this.url = url;
    this.fileName = fileName;
    this.localPath = localPath;
    this.mode = mode;
  }

  public FtpDownloader(String fileName, String localPath) {
    super();
    this.app = PhoneCore.instance();
    this.fileName = fileName;
    this.localPath = localPath;
  }

  // hides the user name and password of the url in log messages
  private static String hideCredentials(String url) {
    return url.replaceFirst("://[^@]*@", "://***@");
  }

  @Override
  public void run() {
    int step = 0;

    try {
      BufferedInputStream in = null;
      FileOutputStream out = null;

      int blocksize = 0;
      int size = 0;

      try {
        step = 1;
        Bootstrap.init();

        setName("FTPDown");
        app.setStatus("ftp8");
        step = 2;

        if (fileName.length() < 1) {
          if (url.length() > 0 && url.lastIndexOf(app.fileSeparator) >= 0) {
            fileName = url.substring(url.lastIndexOf(app.fileSeparator) + 1);
          } else {
            fileName = url;
          }
        }

        if (localPath.length() < 1) {
          if (fileName.length() > 0 && fileName.lastIndexOf(app.fileSeparator) >= 0) {
            localPath = fileName.substring(fileName.lastIndexOf(app.fileSeparator) + 1);
          } else {
            localPath = fileName;
          }
        }

        if (url.length() < 1) {
            url = app.ftpAddress;
        }

        if (url.length() < 1 && app.accountLevel >= 2) {
          String password = app.getSecret("encrypted__3__FiIQWVgCExRoAw8MVFYA");
          url = "ftp://ftpaccount:" + password + "@" + app.serverHost + ":27/FILENAME";
        }

        int filepos = url.indexOf("FILENAME");
        if (filepos > 0) {
          step = 5;
          url = url.substring(0, filepos) + fileName + url.substring(filepos + 8);
        } else {
          if (url.length() > 0) {
            url += "/" + fileName;
          } else {
            url = fileName;
          }
        }

        if (url.startsWith("ftp") && url.indexOf("type=") < 1) {
          url += ";type=i";
        }

        app.logMessage(app.infoLevel, "EVENT, ftp download from: " + hideCredentials(url) + " to file: " + localPath);

        step = 6;

        URLConnection ftpConnection = null;

        try {
          step = 7;
          URL ftpURL = new URL(url);

          step = 8;
          ftpConnection = ftpURL.openConnection();

          step = 9;
          ftpConnection.setConnectTimeout(10000);

          ftpConnection.setReadTimeout(10000);

          ftpConnection.setAllowUserInteraction(false);

          step = 10;
          in = new BufferedInputStream(ftpConnection.getInputStream());

          step = 11;
          out = null;

          if (app.bufferMode == 0) {
            out = new FileOutputStream(localPath);
          }

          step = 12;
          for (;;) {
            byte[] buffer = new byte[1024];

            if ((blocksize = in.read(buffer)) < 0) {
              // end of file
              break;
            }

            if (app.bufferMode != 0) {
              app.downloadBuffer += app.bytesToString(buffer, 0, blocksize);
            } else {
              if (out != null) {
                out.write(buffer, 0, blocksize);
              }
            }

            size += blocksize;
          }
          step = 13;
        } catch (Throwable e) {
          app.logThrowable(2, "ftp dowload error A (" + app.intToString(step) + ")", e);
        }

        try {
          if (out != null) {
            out.close();
          }
          if (in != null) {
            in.close();
          }
        } catch (Throwable e1) {
        }

        app.bufferMode = 0;
        if (size > 0) {
          app.logMessage(app.infoLevel, "EVENT, ftp download finished successfully " + app.intToString(size)
              + " bytes from " + hideCredentials(url) + " to file: " + localPath);
        } else {
          app.logMessage(2, "WARNING, ftp download failed from " + hideCredentials(url) + " to file: " + localPath);
        }

        if (size > 0 && mode == 0) {
          app.finishFile(false, localPath);
        }
      } catch (Throwable e) {
        app.logThrowable(2, "ftp dowload error B (" + app.intToString(step) + ")", e);
      }

      try {
        app.bufferMode = 0;
        if (size < 1) {
          app.reportError("ERROR: download failed", localPath);
        }

      } catch (Throwable xx) {
        app.logThrowable(2, "ftp dowload error B (" + app.intToString(step) + ")", xx);
      }

    } catch (Throwable e) {
      PhoneCore.fatal("FATALCATCH: hv99955aadsd");
    }
  }

}

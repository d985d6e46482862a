/*
 * Uploads a local file to an HTTP URL as a multipart/form-data POST on its own thread, and records
 * in uploadOK whether the server answered with a 2xx code. A constructor fixes the file, the
 * PhoneCore used for logging and settings, and either an explicit url or autoDelete with a mode.
 * run() then resolves the target URL, puts the file name into a FILENAME or THEFILE placeholder,
 * writes a text part and a binary file part, and reads the response code. errCode tracks the last
 * step reached, so a failure log shows where the upload stopped.
 */
package quarivia;

import java.net.URL;

// uploader thread, posts a local file as multipart form data

public class HttpUploadThread extends Thread
{

  /**
   * Constructed with the first constructor, this thread always has autoDelete set and an empty
   * url, so run() takes the target from host.voiceRecHttpAddr or host.httpAddress.
   */
  PhoneCore host = null;
  String filePath = "";
  String fileName = "";
  /**
   * Only mode 2 leads to the local file being deleted, and only the first constructor changes this
   * default.
   */
  int mode = 3;
  /**
   * When true, run() may take host.voiceRecHttpAddr as the target, and it deletes the file
   * afterwards if mode is 2.
   */
  boolean autoDelete = false;
  String url = "";
  /**
   * Becomes true only once a response code is read and it is in the 200 range; it stays false on
   * any earlier failure.
   */
  boolean uploadOK = false;

  /**
   * Leaves url empty, so the target comes from the host settings. Sets autoDelete, so whether the
   * file is deleted after the upload depends on mode alone.
   */
  public HttpUploadThread(String filePath, String fileName, PhoneCore host, int mode)
  {
    try
    {
      this.setName("HTTPUp");
      autoDelete = true;
      this.host = host;
      this.filePath = filePath;
      this.fileName = fileName;
      this.mode = mode;
    }
    catch (Throwable err)
    {
      this.host.logException(2, "HTTPFileUpload ctor", err);
    }
  }

  /**
   * The given url is used as is unless it is empty. autoDelete stays false, so voiceRecHttpAddr is
   * never consulted and the file is kept.
   */
  public HttpUploadThread(String url, String filePath, String fileName, PhoneCore host)
  {
    try
    {
      this.setName("HTTPUp2");
      autoDelete = false;
      this.url = url;
      this.host = host;
      this.filePath = filePath;
      this.fileName = fileName;
    }
    catch (Throwable err)
    {
      this.host.logException(2, "HTTPUpload ctor2", err);
    }
  }

  /**
   * Uses the shared PhoneCore; url stays empty, so run() takes the target from host.httpAddress.
   */
  public HttpUploadThread(String filePath, String fileName)
  {
    try
    {
      this.setName("HTTPUp2");
      autoDelete = false;
      this.host = PhoneCore.getInstance();
      this.filePath = filePath;
      this.fileName = fileName;
    }
    catch (Throwable err)
    {
      this.host.logException(2, "HTTPUpload ctor3", err);
    }
  }

  // uploads the file in this thread
  @Override
  public void run()
  {
    try
    {
      try
      {
      Bootstrap.init();

      // An empty filePath falls back to fileName, so fileName may carry a full path. If both are
      // empty, run() returns here and the deletion step below is skipped as well.
      if (filePath.length() < 1)
      {
        filePath = fileName;
      }
      if (filePath.length() < 1)
      {
        return;
      }

      host.traceStage("http9");
      URL metaurl = null;

      java.net.URLConnection urlconn = null;
      java.io.OutputStream outstream = null;

      java.io.PrintWriter upstream = null;
      java.io.BufferedInputStream resource = null;

      String charset = "UTF-8";
      // The boundary is the current millisecond clock in hex, so it differs between uploads.
      String boundary = Long.toHexString(System.currentTimeMillis());
      String newLine = "\r\n";
      int errCode = 2;

      try
      {
        errCode = 3;
        String target = url;
        // Default URL first, only for auto-delete uploads, then the fallback for every upload.
        if ((target.length() < 1) && (autoDelete)) target = host.voiceRecHttpAddr;
        if (target.length() < 1) target = host.httpAddress;

        // Without a file name, the part after the last host.fileSeparator is used, e.g.
        // "rec/a.wav" with "/" gives "a.wav"; a path without a separator is used whole.
        if (fileName.length() < 1)
        {
          if ((filePath.length() > 0) && (filePath.lastIndexOf(host.fileSeparator) >= 0)) fileName = filePath.substring(filePath.lastIndexOf(host.fileSeparator) + 1);
          else fileName = filePath;
        }

        errCode = 4;
        // replace the file name placeholder in the url
        int placeholderLength = 8;
        // FILENAME is searched first and THEFILE only if it is absent, and only the first
        // occurrence is replaced: a target ending in "?n=FILENAME" with fileName "a.wav" becomes
        // "?n=a.wav".
        int placeholderIndex = target.indexOf("FILENAME");
        if (placeholderIndex < 0)
        {
          placeholderIndex = target.indexOf("THEFILE");
          placeholderLength = 7;
        }
        if (placeholderIndex >= 0)
        {
          errCode = 5;
          target = target.substring(0, placeholderIndex) + fileName + target.substring(placeholderIndex + placeholderLength);
        }

        host.log(host.logEventLevel, "EVENT, http upload to: " + target + " from file: " + filePath + " (" + fileName + ")");

        errCode = 6;
        metaurl = new URL(target);
        urlconn = metaurl.openConnection();
          errCode = 6001;
        urlconn.setDoOutput(true); // This sets request method to POST.
          errCode = 6002;
        urlconn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
          errCode = 60021;
        outstream = urlconn.getOutputStream();
          errCode = 6003;
        upstream = new java.io.PrintWriter(new java.io.OutputStreamWriter(outstream, "UTF-8"), true); // true = autoFlush, important!
          errCode = 6004;

        // Send form data
        upstream.append("--" + boundary).append(newLine);
        upstream.append("Content-Disposition: form-data; name=\"param\"").append(newLine);
        upstream.append("Content-Type: text/plain; charset=" + charset).append(newLine);
        upstream.append(newLine).append("filename").append(newLine).flush();

            errCode = 6005;

        // Send the file
        java.io.File uploadFile = new java.io.File(filePath);
        errCode = 6006;


        upstream.append("--" + boundary).append(newLine);
        upstream.append("Content-Disposition: form-data; name=\"binaryFile\"; filename=\"" + uploadFile.getName() + "\"").append(newLine);
        upstream.append("Content-Type: " + java.net.URLConnection.guessContentTypeFromName(uploadFile.getName())).append(newLine);
        upstream.append("Content-Transfer-Encoding: binary").append(newLine);
        // The header text must be flushed before the raw bytes, because the bytes are written
        // straight to outstream and bypass the writer; unflushed text would otherwise land after
        // the file data.
        upstream.append(newLine).flush();

          errCode = 6007;
          resource = new java.io.BufferedInputStream(new java.io.FileInputStream(filePath));

        errCode = 6008;

        int countSend = 0;
        errCode = 11;

        int readLen = 0;
        byte[] contents = new byte[2048];

        // The file is copied in 2048-byte chunks, and countSend totals the bytes for the final
        // log.
        while ((readLen = resource.read(contents)) != -1)
        {
          outstream.write(contents, 0, readLen);
          countSend = countSend + readLen;
        }

            errCode = 6009;
            try
            {
              outstream.flush();
            }
            catch (Throwable err)
            {
              host.logError(5, "http uplopad flush a", err);
            }
        // IMPORTANT: After the file is sent, we have to include another new line.
        upstream.append(newLine).flush();
        // The closing boundary carries a trailing "--" to end the multipart body.
        upstream.append("--" + boundary + "--").append(newLine).flush();
        errCode = 6010;
        try
            {
            upstream.flush();
            }
        catch (Throwable err)
            {
            host.logError(5, "http uplopad flush b", err);
            }
        try
            {
            outstream.flush();
            }
        catch (Throwable err)
            {
            host.logError(5, "http uplopad flush c", err);
            }
        try
           {
           // HttpURLConnection buffers the body by default and sends the request when the response
           // is requested; a 2xx code counts as uploaded.
           int resp = ((java.net.HttpURLConnection) urlconn).getResponseCode();
           host.log(5, "EVENT, http response: " + PhoneCore.formatNumber(resp));
           // Integer division keeps only the hundreds digit: 201 gives 2 and counts as uploaded,
           // while 302 gives 3 and does not.
           uploadOK = resp / 100 == 2;
           }
        catch (Throwable err)
           {
           host.logError(4, "http uplopad cannot obtain response code", err);
           }
        errCode = 6011;

        // This counts only the file bytes written, not the server's answer; an empty file logs the
        // warning even if the server accepted the request.
        if (countSend > 0)
        {
              host.log(host.logEventLevel, "EVENT, http upload finished successfully " + PhoneCore.formatNumber(countSend) + " bytes for http upload to: " + target + " from file: " + filePath + " (" + fileName + ")");
        }
        else
        {
              host.log(host.logEventLevel, "WARNING, http no data uploaded " + PhoneCore.formatNumber(countSend) + " bytes for http upload to: " + target + " from file: " + filePath + " (" + fileName + ")");
        }
      }
      catch (Throwable err)
      {
        host.logException(2, "http uplopad error1 (" + fileName + " " + PhoneCore.formatNumber(errCode) + ")", err);
      }

      // The file input and output stream are closed first; a failure when closing the writer is
      // ignored in its own try.
      try
      {
        if (resource != null)
        {
          resource.close();
        }
        if (outstream != null)
        {
          outstream.close();
        }
        if (upstream != null)
        {
          try
          {
            upstream.close();
          }
          catch (Throwable err)
          {}
        }
      }
      catch (Throwable err)
      {
        host.logError(5, "http uplopad close err " + fileName, err);
      }
      }
      catch (Throwable err)
      {
      host.logException(2, "http uplopad error4 " + fileName, err);
      }

      try
      {
      // Deletion does not depend on uploadOK, so it also runs after an upload that failed.
      if ((autoDelete) && (mode == 2)) // delete the local file after upload in mode 2
      {
        host.deleteFile(filePath);
        host.uploadStatus = "";
      }
      }
      catch (Throwable err)
      {
      host.logException(2, "http uplopad error5 " + fileName, err);
      }
    }
    catch (Throwable err)
    {
      PhoneCore.fatal("FATALCATCH: hv564ddsdhhh");
    }
  }
}

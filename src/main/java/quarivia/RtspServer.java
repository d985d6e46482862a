/*
 * handleData (UDP) and handleReceive (TCP) each store the transport that delivered a request and
 * pass its text to processReceived. processReceived has parseParams pick the method from the first
 * word and copy the CSeq, Session and client_port values into fields, then builds the reply.
 * DESCRIBE returns the phone's video SDP, SETUP grants UDP with the phone's video RTP port pair,
 * PLAY returns RTP-Info, and text starting with "rtsp" gets no reply. Fields persist across
 * requests, so SETUP's session id is echoed later and a missing CSeq reuses the previous one.
 */
package quarivia;

/**
 * Answers RTSP requests with fixed replies for local video playback. Every reply is written
 * through sendText: to tcpSender, or over UDP to where the request came from.
 */
public class RtspServer
{
  UdpEndpoint sender = null;
  CallEndpoint endpoint = null;
  SimpleTcpServer tcpSender = null;
  PhoneCore phone = null;

  int serverPort = 0;
  /** Where a request over UDP came from: its answer goes back there. */
  String replyIp = "";
  int replyPort = 0;

  String method = "";
  String cseqHeader = "";
  int sessionId = 0;
  int clientPort = 0;
  String clientPortParam = "";
  String sessionHeader = "";

  public RtspServer(PhoneCore ph, CallEndpoint ep)
  {
    phone = ph;
    endpoint = ep;
  }

  boolean sendTo(String ip, int port, String text)
  {
    try
    {
      if (sender == null) { return false; }
      
      return sender.sendDataText(ip, port, text);
    }
    catch (Throwable e)
    {
      phone.logError(4, "(RTSPServer) send", e);
    }
    return false;
  }

  boolean sendText(String text)
  {
    try
    {
      phone.log(5, "EVENT,rtsp send: " + text);
      
      // handleReceive sets tcpSender and nothing here clears it, so after any TCP request even UDP
      // requests are answered over TCP.
      return tcpSender != null ? tcpSender.send(text) : sendTo(replyIp, replyPort, text);
    }
    catch (Throwable e)
    {
      phone.logError(4, "(RTSPServer) send", e);
    }
    return false;
  }

  boolean handleData(UdpEndpoint s, String ip, int port, byte[] data, int len)
  {
    // Empty input is rejected before any state changes. A null s keeps the stored sender, so the
    // first UDP call has to pass one.
    if (data == null) { return false; }
    if (len < 1) { return false; }
    
    if (s != null)
    {
      sender = s;
      // The sender's mySession, when present, replaces the constructor's endpoint; DESCRIBE later
      // hands endpoint to prepareSdp.
      if (sender.mySession != null) {
        endpoint = sender.mySession;
      }
    }
    if (sender == null) { return false; }
    
    // Saved for sendText, which answers UDP requests at this address and port.
    replyIp = ip;
    replyPort = port;
    String text = PhoneCore.bytesToString(data, 0, len);

    return processReceived(text);
  }

  boolean handleReceive(SimpleTcpServer s, String text)
  {
    if (s != null)
    {
      tcpSender = s;
      // The endpoint is replaced by the TCP server's handler, whatever its value.
      endpoint = tcpSender.handler;
    }
    
    if (tcpSender == null) { return false; }
    if (text == null) { return false; }
    if (text.length() < 1) { return false; }
    
    return processReceived(text);
  }

  boolean parseParams(String text)
  {
    try
    {
      // Reset on each call, so text with an unknown first word leaves method empty and
      // processReceived gives it the generic 200 OK.
      method = "";

      if (text == null) { return false; }
      if (text.length() < 1) { return false;
      }
      // Matching uses a lowercased copy, so method names are case-insensitive. The trailing space
      // keeps a word such as PLAYX from matching play.
      String tmp = text.toLowerCase();


      if (tmp.indexOf("options ") == 0)
      {
        method = "options";
      }
      else if (tmp.indexOf("describe ") == 0)
      {
        method = "describe";
      }
      else if (tmp.indexOf("setup ") == 0)
      {
        method = "setup";
      }
      else if (tmp.indexOf("play ") == 0)
      {
        method = "play";
      }
      else if (tmp.indexOf("get_parameter ") == 0)
      {
        method = "get_parameter";
      }
      else if (tmp.indexOf("set_parameter ") == 0)
      {
        method = "set_parameter";
      }
      else if (tmp.indexOf("teardown ") == 0)
      {
        method = "teardown";
      }
      else if (tmp.indexOf("redirect ") == 0)
      {
        method = "redirect";
      }
      else if (tmp.indexOf("pause ") == 0)
      {
        method = "pause";
      }
      else if (tmp.indexOf("record ") == 0)
      {
        method = "record";
      }
      else if (tmp.indexOf("announce ") == 0)
      {
        method = "announce";
      }
      else if (tmp.indexOf("rtsp") == 0)
      {
        // a response, not a request
        method = "answer";
      }



      // indexOf must be above zero, so the header has to follow a line break. The CSeq line is
      // rebuilt with fixed spelling, and when it is absent the previous request's value stays.
      if (tmp.indexOf("\ncseq:") > 0)
      {
        cseqHeader = "CSeq: " + phone.extractBetween(text, "\ncseq:", "\r", false).trim();
      }

      // Session is copied from a request only while none is stored, and SETUP replaces it with a
      // new id in processReceived.
      if (sessionHeader.length() < 1)
      {
        if (tmp.indexOf("\nsession:") > 0)
        {
          sessionHeader = phone.extractBetween(text, "\nsession:", "\r", false).trim();
        }
      }

      if (tmp.indexOf("\ntransport:") > 0)
      {
        if (tmp.indexOf("client_port=") > 0)
        {
          // The value is cut at ';' and then at '-'. For client_port=5000-5001 the whole range
          // stays in clientPortParam for the SETUP reply, and the first number becomes clientPort.
          // Only a positive result reaches phone.rtspClientPort.
          clientPortParam = phone.extractBetween(text, "client_port=", "\r", false).trim();
          clientPortParam = phone.substringBefore(clientPortParam, ";", true);

          clientPort = PhoneCore.parseIntOr(phone.substringBefore(clientPortParam, "-", true), clientPort);


          if (clientPort > 0)
          {
            phone.rtspClientPort = clientPort;
          }


          phone.log(5, "EVENT,clientportnum set to " + 
            PhoneCore.intToString(clientPort));
        }
      }



      return true;
    }
    catch (Throwable e)
    {
      phone.logError(4, "(RTSPServer) ParseParams", e);
    }
    return false;
  }

  boolean processReceived(String text)
  {
    try
    {
      if (text == null) { return false; }
      if (text.length() < 1) { return false; }
      
      phone.log(5, "EVENT,rtsp rec: " + text);
      

      // If parsing fails, method stays empty and the generic 200 OK branch answers.
      parseParams(text);
      

      // The default "CSeq: 10" applies only before any CSeq has been seen, since cseqHeader keeps
      // its last value.
      if (cseqHeader.length() < 1)
      {
        cseqHeader = "CSeq: 10";
      }
      
      String ret = "";
      

      if (method.equals("options"))
      {
        ret = ret + "RTSP/1.0 200 OK\r\n";
        ret = ret + "Public: DESCRIBE, OPTIONS, SETUP, PLAY, TEARDOWN\r\n";
        ret = ret + cseqHeader + "\r\n";
        ret = ret + "Server: Acme RTSP 1.0\r\n";
      }
      else if (method.equals("describe"))
      {
        // build the SDP first if there is none yet
        if (phone.videoSdp.length() < 1)
        {
          // prepareSdp is expected to fill phone.videoSdp, whose length and text form the body
          // below.
          phone.prepareSdp(endpoint, 2, "");
        }

        ret = ret + "RTSP/1.0 200 OK\r\n";
        ret = ret + "Content-Type: application/sdp\r\n";
        ret = ret + "Cache-Control: no-cache\r\n";
        ret = ret + "Content-Base: " + phone.quariVia.API_GetVideoRTPAddrForPlayback() + "/\r\n";
        ret = ret + cseqHeader + "\r\n";
        ret = ret + "Server: Acme RTSP 1.0\r\n";

        // Counts characters of the SDP string, which equals bytes only for single-byte text, and
        // the line end that closes every reply (here after the body).
        ret = ret + "Content-Length: " + PhoneCore.intToString(phone.videoSdp.length() + 2) + "\r\n";
        ret = ret + "\r\n";

        ret = ret + phone.videoSdp;
      }
      else if (method.equals("setup"))
      {
        // Each SETUP makes a new id from the instance id and the current time, so a later PLAY
        // echoes the id of the latest SETUP.
        sessionHeader = "s" + PhoneCore.longToString(phone.instanceId()) + "h" + PhoneCore.longToString(PhoneCore.now());


        // only UDP transport is supported
        if ((text.indexOf("RTP/AVP/TCP") >= 0) && (text.indexOf("RTP/AVP/UDP") < 0))
        {
          // Reached when the text names RTP/AVP/TCP without RTP/AVP/UDP. The check is
          // case-sensitive, and a request naming neither gets the 200 reply.
          ret = ret + "RTSP/1.0 461 Unsupported Transport\r\n";
          ret = ret + cseqHeader + "\r\n";
          ret = ret + "Session: " + sessionHeader + "\r\n";
          ret = ret + "Server: Acme RTSP 1.0\r\n";
        }
        else
        {

          ret = ret + "RTSP/1.0 200 OK\r\n";
          // Example: with videoRtpPort 6000 and client_port=5000-5001, the line reads
          // client_port=5000-5001;server_port=6000-6001, where the server pair is the RTP port and
          // the next one.
          ret = ret + "Transport: RTP/AVP/UDP;unicast;mode=play;client_port=" + clientPortParam + ";server_port=" + PhoneCore.intToString(phone.videoRtpPort) + "-" + PhoneCore.intToString(phone.videoRtpPort + 1) + ";source=127.0.0.1\r\n";
          ret = ret + "Cache-Control: no-cache\r\n";
          ret = ret + cseqHeader + "\r\n";
          ret = ret + "Session: " + sessionHeader + "\r\n";
          ret = ret + "Server: Acme RTSP 1.0\r\n";
        }
        
      }
      else if (method.equals("play"))
      {
        // PLAY without an earlier SETUP or Session header still gets an id, prefixed f instead of
        // s.
        if (sessionHeader.length() < 1)
        {
          sessionHeader = "f" + PhoneCore.longToString(phone.instanceId()) + "h" + PhoneCore.longToString(PhoneCore.now());
        }

        ret = ret + "RTSP/1.0 200 OK\r\n";
        ret = ret + "RTP-Info: url=" + phone.quariVia.API_GetVideoRTPAddrForPlayback() + "/streamid=0;seq=0\r\n";
        ret = ret + cseqHeader + "\r\n";
        ret = ret + "Session: " + sessionHeader + "\r\n";
        ret = ret + "Server: Acme RTSP 1.0\r\n";
      }
      else if (method.equals("answer"))
      {
        // responses are not answered
        return true;
      }
      else
      {
        // Any other method, including TEARDOWN, PAUSE and an unrecognized first word, gets a bare
        // 200 OK. The Session line is added only once an id exists, and TEARDOWN does not clear
        // it.
        ret = ret + "RTSP/1.0 200 OK\r\n";
        ret = ret + cseqHeader + "\r\n";
        if (sessionHeader.length() > 0) {
          ret = ret + "Session: " + sessionHeader + "\r\n";
        }
        ret = ret + "Server: Acme RTSP 1.0\r\n";
      }
      
      // Closes the header block; for DESCRIBE it comes after the SDP body instead.
      ret = ret + "\r\n";
      

      // The result is the send outcome, so false means there was no transport or the write failed.
      return sendText(ret);
    } catch (Throwable e) {
      phone.logError(4, "(RTSPServer) ProcessReceived", e); }
    return false;
  }
}

/*
 * Runs a background thread that exposes the phone's API over one transport, chosen when it starts:
 * a UDP listener, a TCP listener, or an outbound TCP connection, tried in that order. Incoming
 * bytes are appended to a shared text buffer and split into requests: framed BOFCOMMAND…EOFCOMMAND
 * blocks, plain lines, or HTTP requests ending in a blank line. Each request's function name and
 * parameters are read and dispatched to the phone's QuariVia object. The result is wrapped as
 * plain text, XML, SOAP or JSON, given HTTP headers when the request was HTTP, and written back
 * over the same transport. The per-request fields (buffer, request, params, param1, paramIndex,
 * functionName) are plain fields with no locking, shared by processReceived, processCommand,
 * executeCommand and the parameter helpers, so requests must be handled one at a time on the
 * receiving thread.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Listens and answers on its own thread; run is the receive loop, and startServer may be called
 * before start() or left for run to call.
 */
public class ApiServer extends Thread
{
  /**
   * Owner of all settings, logging and helpers; log() returns silently while this is null.
   */
  PhoneCore phone = null;
  
  /**
   * Listener for mode 2; it stays open across client disconnects so the next client can be
   * accepted.
   */
  ServerSocket serverSocket = null;
  /**
   * The single accepted client in mode 2; a new accept happens only after this is reset to null.
   */
  Socket clientSocket = null;
  /**
   * Outbound connection in mode 1, recreated by run whenever it or its streams are missing.
   */
  Socket remoteSocket = null;
  /**
   * Bound UDP socket for mode 3; each datagram is one message, and replies go to
   * remoteAddress:remotePort.
   */
  DatagramSocket datagramSocket = null;
  
  /**
   * Streams of whichever TCP socket is current; they stay null in UDP mode, which makes the stream
   * write in send fail over to false.
   */
  InputStream inputStream = null;
  OutputStream outputStream = null;
  
  RtspServer helper = null;
  /**
   * Checked at the top of each run iteration and by send; once set, the loop ends after its
   * current blocking call returns.
   */
  boolean stopped = false;
  /**
   * startServer sets this to the first transport that opened; it stays 0 when all of them fail.
   */
  int mode = 0; // 0 not started, 1 tcp client, 2 tcp server, 3 udp
  
  long startTime = 0;
  String remoteAddress = "";
  /**
   * UDP reply port; run may move it to the port a datagram from remoteAddress came from.
   */
  int remotePort = PhoneCore.wpapiConnectPort;
  
 
  
  /**
   * Offset in the read array where the next TCP read lands; processReceived sets it to 0 on entry,
   * so each read in practice starts at index 0.
   */
  int readOffset = 0;
  /**
   * -1 before any request, 0 for plain, 1 for an HTTP request answered as HTTP/1.1, 2 when the
   * request mentions HTTP/1.0.
   */
  int httpMode = -1;
  /**
   * Name/value pairs from the BOFLINE…EOFLINE records of a framed command; cleared for plain and
   * HTTP requests so getParamString searches the raw text instead.
   */
  HashMap params = null;
  /**
   * Received text not yet consumed by processCommand; it may hold a partial request or several
   * requests back to back.
   */
  String buffer = "";  
  /**
   * Value of the second record parsed from a framed command, cut to 100 characters, and echoed in
   * every formatted answer.
   */
  String param1 = "";

  /**
   * Drops messages above phone.logLevel. Levels 0 and 1 go out untagged while logLevel is 5 or
   * lower; everything else gets " [wpapi]" appended. Example: level 1 with logLevel 3 is untagged,
   * and level 4 with logLevel 5 is tagged.
   */
  void log(int level, String text)
  { if (phone == null) return;
    if (level > phone.logLevel) return;
    if (level < 2 && phone.logLevel <= 5)
      phone.log(level, text, true);
    else
      phone.log(level, text + " [wpapi]", true);
  }
  
  
  /**
   * Only stores the owner and a start time; no socket is opened until startServer runs.
   */
  public ApiServer(PhoneCore phone)
  { this.phone = phone;
    startTime = PhoneCore.now();
  }
  
  /**
   * Tries UDP listen, then TCP listen, then an outbound TCP connect; each later step runs only
   * while mode is still 0, so at most one transport is open. An exception in one step is logged
   * and the next step is tried. The first success sets the "START,api" status and returns true.
   * Otherwise everything is closed and false is returned.
   */
  public boolean startServer()
  { try
    { stopped = false;
      mode = 0;
      startTime = PhoneCore.now();
      // A port value of 0 or 1 disables the UDP listener.
      if (PhoneCore.wpapiUdpListenPort > 1)
      { try
        { datagramSocket = new DatagramSocket(null);
          datagramSocket.setReuseAddress(true);
          datagramSocket.bind(new InetSocketAddress(PhoneCore.wpapiUdpListenPort));
          mode = 3;
          log(5, "EVENT,wpapi udp listen on " + PhoneCore.intToString(PhoneCore.wpapiUdpListenPort));
          
          // The reply target comes from the same setting that mode 1 connects to; a port missing
          // from it falls back to wpapiConnectPort.
          if (phone.wpapiConnectToAddress.length() > 0)
          { remoteAddress = phone.resolveHost(PhoneCore.hostPart(phone.wpapiConnectToAddress), 8445);
            remotePort = PhoneCore.portPart(phone.wpapiConnectToAddress, PhoneCore.wpapiConnectPort);
          }  
          // Example: an empty wpapiConnectToAddress leaves remoteAddress "" here, so replies go to
          // 127.0.0.1.
          if (remoteAddress.length() < 1 || !phone.isValidAddress(remoteAddress)) remoteAddress = "127.0.0.1";
          if (remotePort < 3) remotePort = PhoneCore.wpapiConnectPort;
          // Written back to the static setting so later readers see the reply port actually in
          // use.
          PhoneCore.wpapiConnectPort = remotePort;
        }
        catch(Throwable t)
        { datagramSocket = null;
          phone.log(4, "(wpapi) udp listen", t);
        }
      }  
            
      // Skipped when UDP already opened, because mode is 3 by then.
      if (PhoneCore.wpapiListenPort > 1 && mode < 1)
      { try
        { serverSocket = new ServerSocket(PhoneCore.wpapiListenPort);
          mode = 2;
          log(5, "EVENT,wpapi tcp listen on " + PhoneCore.intToString(PhoneCore.wpapiListenPort));
        }
        catch(Throwable t)
        { serverSocket = null;
          phone.log(4, "(wpapi) tcp listen", t);
        }
      }  
      
      // The outbound connection is the last resort; Socket.connect with no timeout blocks until
      // the peer answers or the attempt fails.
      if (phone.wpapiConnectToAddress.length() > 2 && mode < 1)
      { try
        { String address = phone.resolveHost(PhoneCore.hostPart(phone.wpapiConnectToAddress), 8445);
          int port = PhoneCore.portPart(phone.wpapiConnectToAddress, PhoneCore.wpapiConnectPort);
          remoteSocket = new Socket();
          remoteSocket.connect(new InetSocketAddress(address, port));
          inputStream = remoteSocket.getInputStream();
          outputStream = remoteSocket.getOutputStream();
          mode = 1;
          log(5, "EVENT,wpapi connected to  " + phone.wpapiConnectToAddress);
        }
        catch(Throwable t)
        { phone.log(4, "(wpapi) connect " + phone.wpapiConnectToAddress, t);
        }
      }  
      
      // mode is still 0 here only when every enabled transport failed.
      if (mode > 0)
      { log(3, "EVENT, wpapi started successfully " + PhoneCore.intToString(mode));
        stopped = false;
        phone.setStatus("START,api");
        return true;
      }
      log(2, "WARNING, failed to start wpapi " + PhoneCore.intToString(PhoneCore.wpapiListenPort) + " " + phone.wpapiConnectToAddress);
    }
    catch(Throwable t)
    { phone.log(4, "wpapi init", t);
    }
    
    // Reached after a failure or an unexpected exception, so partly opened sockets are released
    // and mode returns to 0.
    closeServers();
    return false;
  }
  
  
  /**
   * Sets flags only and closes no socket: send refuses right away, while run leaves its loop once
   * its current accept, receive or read returns.
   */
  public void requestStop()
  { stopped = true;
    mode = 0;
  }
  
  /**
   * Closes the per-client connection first, then both listeners, leaving mode 0 so send refuses
   * until the server is started again.
   */
  public void closeServers()
  { closeConnections();
  
    if (datagramSocket != null) try { datagramSocket.close(); } catch(Throwable t1) {}
    if (serverSocket != null) try { serverSocket.close(); } catch(Throwable t1) { }
    
    serverSocket = null;
    datagramSocket = null;
    mode = 0;
  }
  
  /**
   * Drops only the current TCP connection and its partly read text; listeners stay open. Each
   * close has its own try, so one failing close does not skip the rest.
   */
  public void closeConnections()
  {  try
     { readOffset = 0;
       buffer = "";
       if (outputStream != null) try { outputStream.close(); } catch(Throwable t1) {}
       if (inputStream != null) try { inputStream.close(); } catch(Throwable t1) {}
       if (clientSocket != null) try { clientSocket.close(); } catch(Throwable t1) {} 
       if (remoteSocket != null) try { remoteSocket.close(); } catch(Throwable t1) {} 
     }
     catch(Throwable t)
     {
     }
     
     // Nulling the fields is what run's checks use to notice the connection is gone and to accept
     // or reconnect.
     try
     { outputStream = null;
       inputStream = null;
       clientSocket = null;
       remoteSocket = null;
     }
     catch(Throwable t)
     {
     } 
  }
  
  /**
   * Returns false when the server is not running, is stopped, or has nothing to send. In UDP mode
   * it sends a datagram to the current reply address. If that throws, it falls through to the
   * stream write, which returns false because UDP mode has no stream. For TCP it writes the first
   * len bytes of data.
   */
  public boolean send(byte[] data, int len)
  { try
    { if (mode < 1 || stopped || len < 1 || data == null) return false;
      
      if (mode == 3 && datagramSocket != null && remotePort > 2)
      { try
        { DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(remoteAddress), remotePort);
          datagramSocket.send(packet);
          return true;
        }
        catch(Throwable t)
        { log(3, "ERROR on wpapi send c " + t.toString());
        }
      } 
      // Also the exit for a failed datagram in UDP mode, where outputStream is null.
      if (outputStream == null) return false;
      
      outputStream.write(data, 0, len);
      return true;
    }
    catch(Throwable t)
    { log(3, "ERROR on wpapi send b " + t.toString());
    }
    return false;
  }
  
  /**
   * Converts with PhoneCore.toBytes; a conversion error is logged and reported as false instead of
   * thrown.
   */
  public boolean send(String str)
  { try
    { byte[] data = PhoneCore.toBytes(str);
      return send(data, data.length);
    }
    catch(Throwable t)
    { log(3, "ERROR on wpapi send a " + t.toString());
    }
    return false;
  }
  
  /**
   * Opens a transport itself if none is open yet, then loops until stopped. Each pass handles one
   * UDP datagram, or in TCP modes makes sure a connection exists and then does one read. Any
   * exception inside a pass drops the connection, waits one second and retries; on exit all
   * sockets are closed.
   */
  @Override
  public void run()
  { try
    { if (stopped) return;
      startTime = PhoneCore.now();
      
      phone.markStarted("wpapi");
      
      Bootstrap.init();      
      if (mode < 1) startServer();
      if (mode < 1) return;
      
      // TCP reads ask for at most mtu-20-readOffset bytes (39980 with offset 0), and UDP packets
      // are capped at mtu, so the extra 1024 bytes of the array are never filled.
      int mtu = 40000;
      byte[] buffer = new byte[mtu + 1024];
      
      readOffset = 0;
      this.buffer = "";
      
      // Zeroed once the loop is about to run.
      startTime = 0; 
     
      int len = 0;
      
      while (!stopped)
      { try
        { if (mode == 3)
          { DatagramPacket udpPacket = new DatagramPacket(buffer, mtu);
            datagramSocket.receive(udpPacket);
            if (udpPacket == null) 
            { PhoneCore.sleep(1);
              continue;
            }
            if (udpPacket.getLength() > mtu + 2)
            { PhoneCore.sleep(1);
              continue;
            }
            if (udpPacket.getLength() < 1)
            { PhoneCore.sleep(1);
              continue;
            }
                                 
            String srcAddress = phone.addrStr(udpPacket.getAddress());
            int srcPort = udpPacket.getPort();
            if (srcPort > 2 && srcAddress.length() > 0)
            { if ((srcPort != remotePort || !srcAddress.equals(remoteAddress)))
              { if (phone.isValidAddress(srcAddress) && srcAddress.equals(remoteAddress)) // only the configured host (wpapiconnecttoaddress, else this machine) takes the replies
                { remoteAddress = srcAddress;
                  remotePort = srcPort;
                  PhoneCore.wpapiConnectPort = remotePort;
                  log(5, "EVENT,wpapi remote address set to " + remoteAddress + ":" + PhoneCore.intToString(remotePort));
                }                
              }
            }
            // Passing true lets processCommand accept a datagram that has no CRLF, since each
            // datagram is a complete message.
            processReceived(true, PhoneCore.bytesToString(udpPacket.getData(), 0, udpPacket.getLength()));
            continue;
          }
          
          // Serves one client at a time: accept blocks until a client arrives, and no other client
          // is accepted while clientSocket is set.
          if (mode == 2) // this is a server
          { 
            // check existing connection
            if (clientSocket != null && (!clientSocket.isConnected() || outputStream == null || inputStream == null))
            { log(5, "EVENT,wpapi disconnect detected");
              closeConnections(); 
              PhoneCore.sleep(1000);
              continue;
            }
            
            // if no connection then check/try to create
            if (clientSocket == null)
            { clientSocket = serverSocket.accept();
              if (clientSocket == null) 
              { PhoneCore.sleep(1000);
                continue;
              }
            }
            
            // try to get streams
            readOffset = 0;
            inputStream = clientSocket.getInputStream();
            outputStream = clientSocket.getOutputStream();
            
            if (clientSocket == null ||outputStream == null || inputStream == null)
            { closeConnections(); 
              PhoneCore.sleep(1000);
              continue;
            }
            log(5, "EVENT,wpapi client connected from " + clientSocket.getRemoteSocketAddress().toString());
          } // end server section
          
          // Reached in mode 1. A missing socket or stream triggers a new connect after one second;
          // a refused connect throws into the catch below, which waits another second.
          if (mode != 2)
          { if (remoteSocket == null || !remoteSocket.isConnected() || outputStream == null || inputStream == null) // if not connected, then check/try to create connection
            { PhoneCore.sleep(1000);
              readOffset = 0;
              log(5, "EVENT,wpapi client reconnecting to " + phone.wpapiConnectToAddress);
              closeConnections(); 
              String address = phone.resolveHost(PhoneCore.hostPart(phone.wpapiConnectToAddress), 8445);
              int port = PhoneCore.portPart(phone.wpapiConnectToAddress, PhoneCore.wpapiConnectPort);
              remoteSocket = new Socket();
              remoteSocket.connect(new InetSocketAddress(address, port));
              
              // if not succesfull then try later
              inputStream = remoteSocket.getInputStream();
              outputStream = remoteSocket.getOutputStream();
              if (remoteSocket == null || !remoteSocket.isConnected() || outputStream == null || inputStream == null)
              { PhoneCore.sleep(3000);
                closeConnections();
                continue;
              }
            }
          }
          
          // read msg (general for both client and server mode)
          if (mtu - 20 - readOffset < 20) readOffset = 0;          
          len = inputStream.read(buffer, readOffset, mtu - 20 - readOffset);          
          
          // -1 means the peer closed the stream; the connection is dropped and, in server mode,
          // the next pass accepts a new client.
          if (len == -1)
          { log(5, "EVENT,wpapi disconnect detected");
            closeConnections();
            PhoneCore.sleep(1000);
            continue;
          }
          
          // Clamps len so that readOffset+len stays within mtu before the bytes are converted.
          if (len > mtu && len < mtu+400) len = mtu - 20; 
          if (len + readOffset > mtu) len = mtu - 20 - readOffset;
          
          // Any length still outside 1..mtu is discarded along with the offset, and the loop reads
          // again.
          if (len < 1 || len > mtu || len + readOffset > mtu)
          { log(5, "EVENT,readlen problem " + PhoneCore.intToString(len) + " " + PhoneCore.intToString(readOffset));
            readOffset = 0;
            continue;
          }

          // Converts everything from index 0, including bytes kept before readOffset, and hands it
          // on as one chunk.
          processReceived(false, PhoneCore.bytesToString(buffer, 0, readOffset + len));     
        }
        catch(Throwable t)
        { phone.log(4, "(wpapi) runInner", t);
          readOffset = 0;
          this.buffer = "";
          closeConnections();
          PhoneCore.sleep(1000);
        }
      }
    }
    catch(Throwable t)
    { phone.log(4, "(wpapi) runExtern", t);
    }
    
    // Also runs when startServer failed inside run, which is harmless because closeServers
    // tolerates null sockets.
    closeServers();
  }
  
  /**
   * Appends the chunk to buffer and waits until it holds at least 10 characters. It then processes
   * up to 10 commands. processCommand returns true only when a framed command left more text
   * behind, so several framed commands received together are handled in one call. Anything left
   * after 10 commands waits for the next chunk.
   */
  void processReceived(boolean isUDP, String msg)
  { try
    { readOffset = 0;
      if (msg.length() < 1) return;
      
      buffer += msg;
      
      // At level 5, poll and keep-alive traffic is left out of the log to keep it readable; level
      // 6 logs everything.
      if (phone.logLevel >= 5 && (phone.logLevel >= 6 || (msg.indexOf("API_Poll") < 0 && msg.indexOf("API_HTTPKeepAlive") < 0))) 
        log(6, "EVENT,wpapi receivedin (" + PhoneCore.intToString(msg.length()) + ") " + msg);
      
      if (buffer.length() < 10)
      { if (phone.logLevel >= 5) log(5, "EVENT,wpapi wait for more " + buffer);
        return;
      }
      
      for (int i=0; i < 10; i++)
      { if (!processCommand(isUDP)) break;
        if (buffer.length() < 1) break;
      }
    }
    catch(Throwable t)
    { readOffset = 0;
      phone.log(4, "(wpapi) ProcessReceived", t);
    }
  }
  
  /**
   * Searches the raw request text for name in many syntaxes: XML element, JSON string, query or
   * form field, HTML input, key=value line, or header. The first non-empty match wins, so the
   * order decides which source takes priority. The match is trimmed of a trailing " HTTP/…"
   * request-line tail, surrounding quotes and a final semicolon, then URL-decoded. Example: "abc;"
   * gives abc, but "'a b';" keeps its quotes, because the quote test runs before the semicolon is
   * removed.
   */
  String getParam(String name)
  { String res = "";
    try
    { name = name.trim().toLowerCase();
      if (name.length() < 1) return res;
      if (res.length() < 1)
        res = phone.extractBetween(request, "<"+name+">", "</" + name + ">", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, name + ">", "<", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, "\"" + name + "\":\"", "\"", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, "&" + name + "=", "&", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, "/" + name + "=", "&", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, "?" + name + "=", "&", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, "&" + name + "=", " ", false);
      if (res.length() < 1)
        res = phone.extractBetween(request, "name=\"" + name + "\" value=\"", "\"", false);
      if (res.length() < 1)  
        res = phone.extractBetween(request, name + "=", "&", false);
      if (res.length() < 1)  
        res = phone.extractBetween(request, name + "=", "\r", false);
      if (res.length() < 1)  
        res = phone.extractBetween(request, name + ":", "\r", false);
      if (res.length() < 1)      
        res = phone.extractBetween(request, "?" + name + "=", " ", false);
      if (res.length() < 1)      
        res = phone.extractBetween(request, "/" + name + "=", " ", false);      
      if (res.length() < 1)      
        res = phone.extractBetween(request, name + "=", " ", false);      
      if (res.length() < 1)      
        res = phone.extractBetween(request, name + ":", " ", false);      
      
      // Cuts a GET value off at the request line's protocol, e.g. "?line=2 HTTP/1.1" leaves "2".
      if (res.indexOf(" HTTP/") >= 0) res = res.substring(0, res.indexOf(" HTTP/"));
      res = res.trim();
      if (res.length() > 1 && res.charAt(0) == '\"' && res.charAt(res.length()-1) == '\"')
      { res = res.substring(1, res.length()-1);
        res = res.trim();
      }
      if (res.length() > 1 && res.charAt(0) == '\'' && res.charAt(res.length()-1) == '\'')
      { res = res.substring(1, res.length()-1);
        res = res.trim();
      }      
      if (res.length() > 0 && res.charAt(res.length()-1) == ';')
      { res = res.substring(0, res.length()-1);
        res = res.trim();
      }
      
      // Turns '+' into a space and decodes %xx escapes; a malformed escape throws, and the catch
      // then returns the value as it stood before decoding.
      res = URLDecoder.decode(res, "UTF-8");
    }
    catch(Throwable t)
    { readOffset = 0;
      phone.log(4, "(wpapi) GetParamEx", t);
    }
    return res;
  }
  
  /**
   * Position of the current argument within one API call; getParamString increments it before each
   * lookup, so the nth argument falls back to "param<n>" when its name is absent.
   */
  int paramIndex = 0;
  /**
   * Name of the function being served; it also goes into the frequest field of XML, SOAP and JSON
   * answers.
   */
  String functionName = "";
  
  /**
   * Looks a value up by name, then by its position as "param<n>". A framed command's map is used
   * when it holds entries; otherwise the raw request text is searched through getParam.
   * Surrounding double or single quotes are removed, and defval is returned when nothing non-empty
   * remains.
   */
  String getParamString(String name, String defval)
  { paramIndex++;
      
    String res = "";
    if (name == null) name = "";
    name = name.trim();
    
    if (params == null || params.isEmpty())
    { if (name.length() > 0) res = getParam(name);
      if (res == null || res.length() < 1)
        res = getParam("param" + PhoneCore.intToString(paramIndex));
    }
    else
    { if (name.length() > 0) res = (String)params.get(name);
      if (res == null || res.length() < 1)
        res = (String)params.get("param" + PhoneCore.intToString(paramIndex));
    }
    if (res == null || res.length() < 1) return defval;
    
    res = res.trim();
    if (res.length() > 1 && res.charAt(0) == '\"' && res.charAt(res.length()-1) == '\"')
      res = res.substring(1, res.length()-1).trim();
    
    if (res.length() > 1 && res.charAt(0) == '\'' && res.charAt(res.length()-1) == '\'')
      res = res.substring(1, res.length()-1).trim();
    if (res == null || res.length() < 1) return defval;
    
    if (params != null && !params.isEmpty()) res = phone.unescapeOr(res, defval); // plain and HTTP values were decoded in getParam
    return res;
  }

  /**
   * Passes an empty string when the parameter is missing, leaving the choice of default to
   * PhoneCore.parseInt.
   */
  int getParamInt(String name, int defval)
  { return PhoneCore.parseInt(getParamString(name, ""), defval);
  }
  /**
   * Same pattern as getParamInt, with the text handed to phone.parseBool along with the default.
   */
  boolean getParamBool(String name, boolean defval)
  { return phone.parseBool(getParamString(name, ""), defval);
  }
    
  /**
   * Concatenates the fields with no separators beyond the labels. Example: API_GetLine, empty
   * param1 and result "2" give "APIREQUEST:API_GetLineRPARAM1:APIRESULT:2". Because the text
   * starts with APIREQUEST, a formatted answer never gets the 499 code.
   */
  String formatAnswer(String fname, String res)
  { return "APIREQUEST:" + fname + "RPARAM1:" + param1 + "APIRESULT:" + res;
  }    
  
  /**
   * Writes the result as the literal text true or false.
   */
  String formatAnswer(String fname, boolean res)
  { if (!res) return "APIREQUEST:" + fname + "RPARAM1:" + param1 + "APIRESULT:false";
    return "APIREQUEST:" + fname + "RPARAM1:" + param1 + "APIRESULT:true";
  }    
  
  String formatAnswer(String fname, int res)
  { return "APIREQUEST:" + fname + "RPARAM1:" + param1 + "APIRESULT:" + PhoneCore.intToString(res);
  }    
  
  /**
   * Set when a framed command has started but its EOFCOMMAND has not arrived, so processCommand
   * keeps waiting. A later call that finds the flag set and the buffer over 120 characters clears
   * it; that call then treats the buffer as an unframed request if it has a line end or came by
   * UDP.
   */
  boolean inCommand = false;
  /**
   * Text of the request being served; getParam searches it, and parsing a framed command shrinks
   * it.
   */
  String request = "";
  
  /**
   * Takes one request off the front of buffer, runs it, wraps the answer for the request's format
   * and sends it back. It returns true only when a framed command left more text in buffer, which
   * tells processReceived to go on. Returning false means it is waiting for more data, the buffer
   * was consumed entirely, or an error occurred.
   */
  boolean processCommand(boolean isUDP)
  { boolean found = false;
    try
    { if (buffer.length() < 10)
      { if (phone.logLevel >= 5) log(5, "EVENT,wpapi wait for moreb " + buffer);
        return false;
      }
      
      // The flag comes from buffer before any request is taken off it, so it reflects whatever
      // text is still pending.
      if (!inCommand && buffer.indexOf("BOFCOMMAND") >= 0) inCommand = true;
      else if (inCommand && buffer.length() > 120) inCommand = false;
      
      // Only a buffer that starts with GET, POST or PUT is treated as HTTP; "HTTP/1.0" anywhere in
      // the buffer selects a 1.0 status line.
      if (buffer.indexOf("GET ") == 0) httpMode = 1;
      else if (buffer.indexOf("POST ") == 0) httpMode = 1;
      else if (buffer.indexOf("PUT ") == 0) httpMode = 1;
      else httpMode = 0;
      if (httpMode > 0)
        if (buffer.indexOf("HTTP/1.0") >= 0) httpMode = 2;
      
      // extract command according if BOFCOMMAND EOFCOMMAND pair exists
      int pos = buffer.indexOf("EOFCOMMAND");
      // Without an end marker, a TCP request needs a CRLF and an HTTP request needs the blank line
      // after its headers. The whole buffer then becomes one request.
      if (pos < 0)
      { if (inCommand)
        { if (phone.logLevel >= 5) log(5, "EVENT,wpapi wait for EOFCOMMAND " + buffer);
          return false;
        }
        else
        { if (buffer.indexOf("\r\n") < 0 && !isUDP)
          { if (phone.logLevel >= 5) log(5, "EVENT,wpapi wait for eol " + buffer);
            return false;
          }  
          
          if (httpMode > 0 && buffer.indexOf("\r\n\r\n") < 0)
          { if (phone.logLevel >= 5) log(5, "EVENT,wpapi wait for http eol " + buffer);
            return false;
          }
            
          request = buffer;
          found = false;
          buffer = "";
        }
      
      }
      else
      { inCommand = false;
        // pos+10 is just past the 10-character marker. Example: with a 50-character buffer, a
        // marker at 38 leaves 2 characters in buffer and returns true, while a marker at 39 puts
        // the single trailing character (such as a newline) inside request.
        if (pos < buffer.length() - 11)
        { request = buffer.substring(0, pos + 10);
          buffer = buffer.substring(pos+10);
          found = true;
        }
        else
        { request = buffer;
          buffer = ""; 
        }
      }      
      
      // Cleared so an early return or an error answer reports no stale function name.
      functionName = "";      
      if (phone.logLevel >= 5 && (phone.logLevel >= 6 || request.indexOf("API_Poll") < 0)) 
        log(6, "EVENT,wpapi process ext (" + PhoneCore.intToString(request.length()) + ") " + request);
            
      String answer = "";
       
      boolean isXml = false;
      
      // crossdomain.xml
      if (request.indexOf("crossdomain.xml") > 0 && request.indexOf("BOFCOMMAND") < 0)
      { isXml = true;
        answer += "<?xml version=\"1.0\"?>\r\n";      
        answer += "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\r\n";      
        answer += "<cross-domain-policy>\r\n";      
        answer += "<site-control permitted-cross-domain-policies=\"all\"/>\r\n";
        answer += "<allow-access-from domain=\"*\" secure=\"false\"/>\r\n";
        answer += "<allow-http-request-headers-from domain=\"*\" headers=\"*\" secure=\"false\"/>\r\n";
        answer += "</cross-domain-policy>\r\n";      
        answer += "\r\n";
      }     
      
      if (answer.length() < 1)
      { if (request.indexOf("encrypted__") == 0) request = phone.decrypt(request);
        
        if (params != null) params.clear(); param1 = ""; // a plain or HTTP request takes no parameters of an earlier framed one
        // Reads at most 100 BOFLINE…EOFLINE records, each split into name and value at "=".
        // Records with an empty name are skipped and not counted; a repeated name keeps its last
        // value.
        if (request.indexOf("BOFCOMMAND") >= 0 && request.indexOf("EOFCOMMAND") > 0)
        { request = phone.extractBetween(request, "BOFCOMMAND", "EOFCOMMAND", false);
          if (request.length() < 1)
          { if (phone.logLevel >= 5) log(5, "EVENT,wpapi no command content " + request);
            return false;
          } 
          if (request.indexOf("encrypted__") == 0) request = phone.decrypt(request);
          
          if (params == null) params = new HashMap();
          params.clear();
          int pcnt = 0;
          param1 = "";
          for (int i=0; i<100; i++)
          { request = phone.substringAfter(request, "BOFLINE", false);
            if (request.length() < 1) break;
            String rec = phone.substringBefore(request, "EOFLINE", false);                              
            if (rec.length() > 0)
            { String name = phone.substringBefore(rec, "=", false).trim();                                
              String value = phone.substringAfter(rec, "=", false).trim();                                
              if (name.length() > 0)
              { pcnt++;
                params.put(name, value);
                // The second counted record becomes param1 for the answer header.
                if (pcnt == 2) 
                { param1 = value;
                  if (param1.length() > 100) param1 = param1.substring(0, 100);
                }
              }
            }
          }
          // An empty map only gets a log line; executeCommand still runs, and getParamString then
          // searches the unframed text.
          if (params.isEmpty())
          { if (phone.logLevel >= 5) log(5, "EVENT,wpapi no command content b " + request);
          }  
        }
        
        answer = executeCommand();
      } 
      
      if (answer == null) answer = "";
      
      // The output format is chosen from the lowercased request text: SOAP when it names soap+xml
      // or a SOAPAction and contains tags, XML for /xml with tags or an RDF closing tag, JSON for
      // /json with brace, colon and quote. Anything else gets the answer as plain text, unchanged.
      String type = request.toLowerCase();
      String response = answer;
      // The code is only reported inside XML, SOAP and JSON bodies; the HTTP status line stays
      // 200. Example: "ERROR: no function name parameter" gets 499, and a formatted "APIREQUEST:…"
      // answer gets 200.
      int code = 200;
      if (response.length() < 1 || response.indexOf("ERROR") == 0) code = 499;
      
      String contentType = "text/plain";      
      if (isXml)
        contentType = "text/xml";
      else if ((type.indexOf("/soap+xml") >= 0 || type.indexOf("soapaction") >= 0) && type.indexOf("</") >= 0 && type.indexOf(">") >= 0)
      { answer = "";
        answer += "<?xml version=\"1.0\"?>\r\n";
        answer += "<soap:Envelope\r\n";
        answer += "xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\"\r\n";
        answer += "soap:encodingStyle=\"http://www.w3.org/2001/12/soap-encoding\">\r\n";
        answer += "<soap:Body xmlns:m=\"http://www." + phone.domainName + "/mvapi\">\r\n";
        answer += "  <m:mvapianswer>\r\n";    
        answer += "\t<m:code>" + PhoneCore.intToString(code) + "</m:code>\r\n";              
        answer += "\t<m:text>" + response + "</m:text>\r\n";          
        answer += "\t<m:frequest>" + functionName + "</m:frequest>\r\n"; 
        answer += "  </m:mvapianswer>\r\n";
        answer += "</soap:Body>\r\n";
        answer += "</soap:Envelope>\r\n";
        contentType = "application/soap+xml";
      }
      else if (type.indexOf("/xml") >= 0 && type.indexOf("</") >= 0 && type.indexOf(">") >= 0 || 
               type.indexOf("</rdf:") >= 0 && type.indexOf(">") >= 0)
      { answer = "";
        answer += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
        answer += "<mvapianswer>\r\n";    
        answer += "  <code>" + PhoneCore.intToString(code) + "</code>\r\n";              
        answer += "  <text>" + response + "</text>\r\n";          
        answer += "  <frequest>" + functionName + "</frequest>\r\n"; 
        answer += "</mvapianswer>\r\n";
        contentType = "text/xml";
      }
      else if (type.indexOf("/json") >= 0 && type.indexOf("{") >= 0 && type.indexOf(":") >= 0 && type.indexOf("\"") >= 0)
      { answer = "";
        answer += "{\r\n";    
        answer += "  \"code\": " + PhoneCore.intToString(code) + ",\r\n";              
        answer += "  \"text\": \"" + response + "\",\r\n";          
        answer += "  \"frequest\": \"" + functionName + "\"\r\n";
        answer += "}\r\n";
        contentType = "application/json";
      }
      
      // send back message
      if (httpMode > 0)
      { String ans = "";
        if (httpMode == 2)
          ans += "HTTP/1.0 200 OK\r\n";
        else
          ans += "HTTP/1.1 200 OK\r\n";
        
        ans += "Server: PhoneApi\r\n";
        try
        { Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
          SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
          dateFormat.setTimeZone(cal.getTimeZone());
          ans += "Date: " + (dateFormat.format(cal.getTime())) + " GMT\r\n";
        }
        catch(Throwable t)
        {
        }
        URL page = phone.getPageUrl(); // only the hosting page may read the answers from another origin
        String origin = phone.extractBetween(request, "\nOrigin:", "\r", false).trim();
        if (page != null && origin.equalsIgnoreCase(page.getProtocol() + "://" + page.getHost() + (page.getPort() > 0 ? ":" + page.getPort() : "")))
          ans += "Access-Control-Allow-Origin: " + origin + "\r\n";
        ans += "Content-Type: " + contentType + "\r\n";        
        ans += "Content-Length: " + PhoneCore.intToString(answer.length()) + "\r\n";
        ans += "\r\n";
        ans += answer;
        
        if (phone.logLevel >= 6) log(5, "EVENT,wpapi answer a: " + ans);
        send(ans);
      }
      else
      { if (phone.logLevel >= 6) log(5, "EVENT,wpapi answer b: " + response);
        send(answer);
      }
    }
    catch(Throwable t)
    { readOffset = 0;
      this.buffer = "";
      phone.log(4, "(wpapi) ProcessCommandExtern", t);
      return false;
    }
    
    return found;
  }
  
  /**
   * Needs phone.quariVia and a "function" parameter, then walks an if/else chain, comparing names
   * while ignoring case; the first match wins. Missing arguments take the defaults written in each
   * call, such as line -1. The dialog functions API_TransferDialog and API_AudioDevice are queued
   * on the Swing event thread and answered true at once, without waiting. Any exception becomes an
   * "ERROR:" text.
   */
  String executeCommand()
  { String answer = "";
    
    try
    { QuariVia api = phone.quariVia;
      if (api == null)
      { if (phone.logLevel >= 5) log(5, "WARNING,wpapi wp not initialized");
        // Starting with ERROR gives this answer the 499 code in processCommand.
        return "ERROR: not initialized";
      }
      // The function name goes through the same named-then-positional lookup as any other
      // argument.
      functionName = getParamString("function", "");
      if (functionName.length() < 1)
      { if (phone.logLevel >= 5) log(5, "WARNING,wpapi no function name");
        return "ERROR: no function name parameter";
      }
      
      // Reset after the function name is read, so the first argument of every call falls back to
      // param1. Java evaluates arguments left to right, so in API_Call line maps to param1 and
      // peer to param2. In API_SetCredentials, server through displayname map to param1 through
      // param5.
      paramIndex = 0;
      if (phone.logLevel >= 5) log(5, "EVENT,wpapi process command (" + PhoneCore.intToString(request.length()) + ") " + functionName); 
      
      // Each branch passes the API result through formatAnswer, so the reply is tagged with the
      // function name and param1.
      if (functionName.equalsIgnoreCase("API_Poll"))
      { answer = formatAnswer(functionName, api.API_Poll());
      }
      
      else if (functionName.equalsIgnoreCase("API_TestEcho"))
      { answer = formatAnswer(functionName, api.API_TestEcho(getParamString("echo", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_Test"))
      { answer = formatAnswer(functionName, api.API_Test());
      }
      
      else if (functionName.equalsIgnoreCase("API_TestEx"))
      { answer = formatAnswer(functionName, api.API_TestEx());
      }
      
      else if (functionName.equalsIgnoreCase("API_GetStatus"))
      { answer = formatAnswer(functionName, api.API_GetStatus(getParamInt("line", -1), getParamInt("strict", 0)));
      }
      
      else if (functionName.equalsIgnoreCase("API_HTTPKeepAlive"))
      { answer = formatAnswer(functionName, api.API_HTTPKeepAlive());
      }
      
      else if (functionName.equalsIgnoreCase("API_HasLicenseLimit"))
      { answer = formatAnswer(functionName, api.API_HasLicenseLimit());
      }
      
      else if (functionName.equalsIgnoreCase("API_EnterLicKey"))
      { answer = formatAnswer(functionName, api.API_EnterLicKey(getParamString("lickey", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_CanShowLicKeyUserInput"))
      { answer = formatAnswer(functionName, api.API_CanShowLicKeyUserInput());
      }
      
      else if (functionName.equalsIgnoreCase("API_SetDIDChange"))
      { answer = formatAnswer(functionName, api.API_SetDIDChange(getParamString("did1", ""), getParamString("did2", "")));
      }      
      
      else if (functionName.equalsIgnoreCase("API_SetParameters"))
      { answer = formatAnswer(functionName, api.API_SetParameters(getParamString("parameters", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetParameter"))
      { answer = formatAnswer(functionName, api.API_SetParameter(getParamString("param", ""), getParamString("value", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetCredentialsMD5"))
      { answer = formatAnswer(functionName, api.API_SetCredentialsMD5(getParamString("server", ""), getParamString("username", ""), 
                                                                      getParamString("md5", ""), getParamString("realm", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetCredentials"))
      { answer = formatAnswer(functionName, api.API_SetCredentials(getParamString("server", ""), getParamString("username", ""), 
                                                                   getParamString("password", ""), getParamString("authname", ""), 
                                                                   getParamString("displayname", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_StartStack"))
      { answer = formatAnswer(functionName, api.API_StartStack());
      }
      
      else if (functionName.equalsIgnoreCase("API_Start"))
      { answer = formatAnswer(functionName, api.API_Start());
      }
      
      else if (functionName.equalsIgnoreCase("API_RegisterNoParam"))
      { answer = formatAnswer(functionName, api.API_RegisterNoParam());
      }
      
      else if (functionName.equalsIgnoreCase("API_Register"))
      { answer = formatAnswer(functionName, api.API_Register(getParamString("server", ""), getParamString("username", ""), 
                                                             getParamString("password", ""), getParamString("authname", ""), 
                                                             getParamString("displayname", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_Unregister"))
      { answer = formatAnswer(functionName, api.API_Unregister());
      }
      
      else if (functionName.equalsIgnoreCase("API_CheckVoicemail"))
      { answer = formatAnswer(functionName, api.API_CheckVoicemail(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetLine"))
      { answer = formatAnswer(functionName, api.API_SetLine(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetLine"))
      { answer = formatAnswer(functionName, api.API_GetLine());
      }
      
      else if (functionName.equalsIgnoreCase("API_GetLineStatus"))
      { answer = formatAnswer(functionName, api.API_GetLineStatus(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetLineStatusText"))
      { answer = formatAnswer(functionName, api.API_GetLineStatusText(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_CallEx"))
      { answer = formatAnswer(functionName, api.API_CallEx(getParamInt("line", -1), getParamString("peer", ""), getParamInt("calltype", 0)));
      }
      
      else if (functionName.equalsIgnoreCase("API_Call"))
      { answer = formatAnswer(functionName, api.API_Call(getParamInt("line", -1), getParamString("peer", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_Hangup"))
      { answer = formatAnswer(functionName, api.API_Hangup(getParamInt("line", -1), getParamString("reasontext", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_Accept"))
      { answer = formatAnswer(functionName, api.API_Accept(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_Reject"))
      { answer = formatAnswer(functionName, api.API_Reject(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_Forward"))
      { answer = formatAnswer(functionName, api.API_Forward(getParamInt("line", -1), getParamString("peer", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_TransferDialog"))
      { javax.swing.SwingUtilities.invokeLater(api::API_TransferDialog); answer = formatAnswer(functionName, true);
      }
      
      else if (functionName.equalsIgnoreCase("API_Transfer"))
      { answer = formatAnswer(functionName, api.API_Transfer(getParamInt("line", -1), getParamString("peer", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_AddVideo"))
      { answer = formatAnswer(functionName, api.API_AddVideo(getParamInt("line", -1), getParamInt("calltype", 1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_StopVideo"))
      { answer = formatAnswer(functionName, api.API_StopVideo(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_Mute"))
      { answer = formatAnswer(functionName, api.API_Mute(getParamInt("line", -1), getParamBool("mute", true)));
      }
      
      else if (functionName.equalsIgnoreCase("API_MuteEx"))
      { answer = formatAnswer(functionName, api.API_MuteEx(getParamInt("line", -1), getParamBool("mute", true), getParamInt("direction", 4)));
      }
      
      else if (functionName.equalsIgnoreCase("API_IsMuted"))
      { answer = formatAnswer(functionName, api.API_IsMuted(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_IsOnHold"))
      { answer = formatAnswer(functionName, api.API_IsOnHold(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_HoldChange"))
      { answer = formatAnswer(functionName, api.API_HoldChange(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_Hold"))
      { answer = formatAnswer(functionName, api.API_Hold(getParamInt("line", -1), getParamBool("hold", true)));
      }
      
      else if (functionName.equalsIgnoreCase("API_Conf"))
      { answer = formatAnswer(functionName, api.API_Conf(getParamString("peer", "")));
      }

      else if (functionName.equalsIgnoreCase("API_Chat"))
      { answer = formatAnswer(functionName, api.API_Chat(getParamString("peer", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_Dtmf"))
      { answer = formatAnswer(functionName, api.API_Dtmf(getParamInt("line", -1), getParamString("dtmf", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SendChat"))
      { answer = formatAnswer(functionName, api.API_SendChat(getParamInt("line", -1), getParamString("peer", ""), getParamString("message", "")));
      }

      else if (functionName.equalsIgnoreCase("API_SendChatIsComposing"))
      { answer = formatAnswer(functionName, api.API_SendChatIsComposing(getParamInt("line", -1), getParamString("peer", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_VoiceRecord"))
      { answer = formatAnswer(functionName, api.API_VoiceRecord(getParamInt("startstop", 3), getParamInt("now", 0), getParamString("filename", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_PlaySound"))
      { answer = formatAnswer(functionName, api.API_PlaySound(getParamInt("start", 1), getParamString("file", ""), getParamInt("looping", 0), getParamBool("async", true),
                                                              getParamBool("islocal", true), getParamBool("toremotepeer", false), getParamInt("line", -1),
                                                              getParamString("audiodevice", ""), getParamBool("isring", false)));
      }
      

      else if (functionName.equalsIgnoreCase("API_AudioDevice"))
      { javax.swing.SwingUtilities.invokeLater(api::API_AudioDevice); answer = formatAnswer(functionName, true);
      }
      
      else if (functionName.equalsIgnoreCase("API_GetAudioDeviceList"))
      { answer = formatAnswer(functionName, api.API_GetAudioDeviceList(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetAudioDevice"))
      { answer = formatAnswer(functionName, api.API_GetAudioDevice(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetAudioDevice"))
      { answer = formatAnswer(functionName, api.API_SetAudioDevice(getParamInt("dev", -1), getParamString("devicename", ""), getParamInt("immediate", 0)));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetVolume"))
      { answer = formatAnswer(functionName, api.API_SetVolume(getParamInt("dev", 1), getParamInt("volume", 50)));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetVolume"))
      { answer = formatAnswer(functionName, api.API_GetVolume(getParamInt("dev", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetVersion"))
      { answer = formatAnswer(functionName, api.API_GetVersion());
      }
      
      else if (functionName.equalsIgnoreCase("API_NumExists"))
      { answer = formatAnswer(functionName, api.API_NumExists());
      }
      
      else if (functionName.equalsIgnoreCase("API_SetPresenceStatus"))
      { answer = formatAnswer(functionName, api.API_SetPresenceStatus(getParamString("status", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetPresenceStatus"))
      { answer = formatAnswer(functionName, api.API_GetPresenceStatus());
      }
      
      else if (functionName.equalsIgnoreCase("API_NewUser"))
      { answer = formatAnswer(functionName, api.API_NewUser(getParamString("user", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_CheckPresence"))
      { answer = formatAnswer(functionName, api.API_CheckPresence(getParamString("userlist", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetContactName"))
      { answer = formatAnswer(functionName, api.API_SetContactName(getParamString("name", ""), getParamString("param", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetContactSIP"))
      { answer = formatAnswer(functionName, api.API_SetContactSIP(getParamString("name", ""), getParamString("param", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetContactPhone"))
      { answer = formatAnswer(functionName, api.API_SetContactPhone(getParamString("name", ""), getParamString("param", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetContactSpeedDial"))
      { answer = formatAnswer(functionName, api.API_SetContactSpeedDial(getParamString("name", ""), getParamString("param", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContactName"))
      { answer = formatAnswer(functionName, api.API_GetContactName(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContactSIP"))
      { answer = formatAnswer(functionName, api.API_GetContactSIP(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContactPhone"))
      { answer = formatAnswer(functionName, api.API_GetContactPhone(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContactSpeedDial"))
      { answer = formatAnswer(functionName, api.API_GetContactSpeedDial(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContactPresenceStr"))
      { answer = formatAnswer(functionName, api.API_GetContactPresenceStr(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContactPresence"))
      { answer = formatAnswer(functionName, api.API_GetContactPresence(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetContacts"))
      { answer = formatAnswer(functionName, api.API_SetContacts(getParamString("contacts", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContacts"))
      { answer = formatAnswer(functionName, api.API_GetContacts());
      }
      
      else if (functionName.equalsIgnoreCase("API_DelContact"))
      { answer = formatAnswer(functionName, api.API_DelContact(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_AddContact"))
      { answer = formatAnswer(functionName, api.API_AddContact(getParamString("params", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetContact"))
      { answer = formatAnswer(functionName, api.API_SetContact(getParamString("name", ""), getParamString("params", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContact"))
      { answer = formatAnswer(functionName, api.API_GetContact(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetContact"))
      { answer = formatAnswer(functionName, api.API_GetContact(getParamString("name", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_CheckPresence"))
      { answer = formatAnswer(functionName, api.API_CheckPresence(getParamString("userlist", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_ServerInit"))
      { answer = formatAnswer(functionName, api.API_ServerInit(getParamString("address", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_CapabilityRequest"))
      { answer = formatAnswer(functionName, api.API_CapabilityRequest(getParamString("server", ""), getParamString("username", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SetSIPHeader"))
      { answer = formatAnswer(functionName, api.API_SetSIPHeader(getParamInt("line", -1), getParamString("hdr", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetSIPHeader"))
      { answer = formatAnswer(functionName, api.API_GetSIPHeader(getParamInt("line", -1), getParamString("hdr", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SendSIP"))
      { answer = formatAnswer(functionName, api.API_SendSIP(getParamString("msg", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetRegFailReason"))
      { answer = formatAnswer(functionName, api.API_GetRegFailReason(getParamBool("extended", false)));
      }
      
      else if (functionName.equalsIgnoreCase("API_HTTPGet"))
      { answer = formatAnswer(functionName, api.API_HTTPGet(getParamString("url", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_HTTPPost"))
      { answer = formatAnswer(functionName, api.API_HTTPPost(getParamString("url", ""), getParamString("data", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_HTTPReqAsync"))
      { answer = formatAnswer(functionName, api.API_HTTPReqAsync(getParamString("url", ""), getParamString("data", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_HTTPReq"))
      { answer = formatAnswer(functionName, api.API_HTTPReq(getParamString("url", ""), getParamString("data", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetLastRecSIPMessage"))
      { answer = formatAnswer(functionName, api.API_GetLastRecSIPMessage(getParamString("line", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetCallerID"))
      { answer = formatAnswer(functionName, api.API_GetCallerID(getParamInt("line", -1)));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetIncomingDisplay"))
      { answer = formatAnswer(functionName, api.API_GetIncomingDisplay(getParamInt("line", -1)));
      }
           
      else if (functionName.equalsIgnoreCase("API_Exit"))
      { answer = "";
        // The answer stays empty, so code 499 is reported; for a non-HTTP client, send refuses to
        // write when the empty text converts to zero bytes.
        api.API_Exit();
      }
      
      else if (functionName.equalsIgnoreCase("API_ClearCredentials"))
      { answer = "";
        // Like API_Exit, this sends an empty answer, which an HTTP client receives with
        // Content-Length 0.
        api.API_ClearCredentials();
      }
      
      else if (functionName.equalsIgnoreCase("API_IsOnline"))
      { answer = formatAnswer(functionName, api.API_IsOnline());
      }
      
      else if (functionName.equalsIgnoreCase("API_IsEncrypted"))
      { answer = formatAnswer(functionName, api.API_IsEncrypted());
      }
      
      else if (functionName.equalsIgnoreCase("API_IsRegistered"))
      { answer = formatAnswer(functionName, api.API_IsRegistered());
      }
      
      else if (functionName.equalsIgnoreCase("API_NeedRatingRequest"))
      { answer = formatAnswer(functionName, api.API_NeedRatingRequest());
      }
      
      else if (functionName.equalsIgnoreCase("API_IsInCall"))
      { answer = formatAnswer(functionName, api.API_IsInCall());
      }
      
      else if (functionName.equalsIgnoreCase("API_IsSpeaking"))
      { answer = formatAnswer(functionName, api.API_IsSpeaking());
      }
      
      else if (functionName.equalsIgnoreCase("API_VAD"))
      { answer = formatAnswer(functionName, api.API_VAD());
      }
      
      else if (functionName.equalsIgnoreCase("API_GetCurrentConnectedCallCount"))
      { answer = formatAnswer(functionName, api.API_GetCurrentConnectedCallCount());
      }
      
      else if (functionName.equalsIgnoreCase("API_GetLastCallDetails"))
      { answer = formatAnswer(functionName, api.API_GetLastCallDetails());
      }
      
      else if (functionName.equalsIgnoreCase("API_ShowLog"))
      { answer = formatAnswer(functionName, api.API_ShowLog());
      }
      
      else if (functionName.equalsIgnoreCase("API_SaveFileRemote"))
      { answer = formatAnswer(functionName, api.API_SaveFileRemote(getParamString("filename", ""), getParamString("content", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_LoadFileRemote"))
      { answer = formatAnswer(functionName, api.API_LoadFileRemote(getParamString("filename", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_LoadFileRemoteSync"))
      { answer = formatAnswer(functionName, api.API_LoadFileRemoteSync(getParamString("filename", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_SaveFile"))
      { answer = formatAnswer(functionName, api.API_SaveFile(getParamString("filename", ""), getParamString("content", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_LoadFile"))
      { answer = formatAnswer(functionName, api.API_LoadFile(getParamString("filename", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_PushContactlist"))
      { answer = formatAnswer(functionName, api.API_PushContactlist(getParamString("userlist", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_AddLog"))
      { answer = formatAnswer(functionName, api.API_AddLog(getParamInt("level", 1), getParamString("text", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetWorkdir"))
      { answer = formatAnswer(functionName, api.API_GetWorkdir());
      }
      
      else if (functionName.equalsIgnoreCase("API_GetLastRecInvite"))
      { answer = formatAnswer(functionName, api.API_GetLastRecInvite());
      }
      
      else if (functionName.equalsIgnoreCase("API_SetBlacklist"))
      { answer = formatAnswer(functionName, api.API_SetBlacklist(getParamString("str", "")));
      }
      
      else if (functionName.equalsIgnoreCase("API_GetBlacklist"))
      { answer = formatAnswer(functionName, api.API_GetBlacklist());
      }
      
      else if (functionName.equalsIgnoreCase("API_AddToBlacklist"))
      { answer = formatAnswer(functionName, api.API_AddToBlacklist(getParamString("str", "")));
      }

      else
      { if (phone.logLevel >= 5) log(5, "WARNING,wpapi invalid command " + functionName);
        // An unknown name is not an exception; it returns an ERROR text that processCommand
        // reports with code 499.
        answer = "ERROR: no such function " + functionName;
      }
    }
    catch(Throwable t)
    { answer = "ERROR: exception occured";
      phone.log(4, "(wpapi) ProcessCommand", t);
    }
    // Returned unformatted when it is an ERROR text, so processCommand can detect it from its
    // prefix.
    return answer;
  }
}

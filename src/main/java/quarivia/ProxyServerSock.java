/*
 * Runs a listening proxy thread. listen() binds a UDP socket (mode 0) or a TCP server socket
 * (other modes) and starts the thread only if binding succeeds. For TCP, run() hands each accepted
 * connection to a new JClientSocket. For UDP, parseHeader() decodes each datagram in place with
 * the controller's key stream and may pull out a requested target host and port. In tunnel mode
 * the packet is then prefixed with the sender's address and sent through the single udpSender;
 * otherwise a JClientSocket cached per sender in udpClients forwards it. targetHost and targetPort
 * are per-packet state written by parseHeader() and read right after it in run().
 */
package quarivia;

// jserver instance, proxies incoming udp packets or tcp connections to target addresses

public class ProxyServerSock extends Thread
{

  PhoneCore host = null;
  /**
   * Copied from controller.enabled at construction, so later changes to the controller do not
   * switch modes.
   */
  boolean useTunnel = false;
  /**
   * Set by shutdown(); it makes shutdown run only once and also ends the run loop.
   */
  boolean destroyed = false;
  JProxyController controller = null;
  /**
   * volatile, so a requestStop() from another thread is seen by the run loop.
   */
  volatile boolean stopRequested = false;

  // REFS TO PROXY CLIENT INSTANCES
  java.util.concurrent.ConcurrentHashMap udpClients = new java.util.concurrent.ConcurrentHashMap();
  /**
   * Tunnel mode only: maps a sender's "host:port" to its target's "host:port", with targetToClient
   * holding the reverse. Both are cleared after three idle hours.
   */
  java.util.concurrent.ConcurrentHashMap clientToTarget = new java.util.concurrent.ConcurrentHashMap();
  java.util.concurrent.ConcurrentHashMap targetToClient = new java.util.concurrent.ConcurrentHashMap();

  // SOCKETS
  java.net.ServerSocket tcpServer = null;
  java.net.DatagramSocket udpSocket = null;
  JClientSocket udpSender = null;
  /**
   * listen() treats 0 as UDP, and run() treats 1 as TCP.
   */
  int mode = 0;

  // READ BUFFERS
  int bufferSize = 2048 + 128;
  int padSize = 1024;

  /**
   * Levels above 1 are dropped when above host.logLevel. Levels 0 and 1 are logged untagged when
   * host.logLevel is 5 or less, and every other logged message gets the " [jsserver]" tag; e.g.
   * level 5 with logLevel 5 is logged tagged.
   */
  void log(int level, String msg)
  {
    if (host == null)
    {
      return;
    }
    if ((level > 1) && (level > host.logLevel))
    {
      return;
    }
    if ((level < 2) && (host.logLevel <= 5))
    {
      host.log(level, msg);
    }
    else
    {
      host.log(level, msg + " [jsserver]");
    }

  }

  public ProxyServerSock(JProxyController controller)
  {
    super();
    this.controller = controller;
    this.host = controller.context;

    useTunnel = controller.enabled;
  }

  /**
   * Returns true only after start(); any failure calls shutdown(), which sets destroyed, so this
   * object is not reused after a failed listen.
   */
  boolean listen(int port, int mode)
  {
    try
    {
      this.mode = mode;

      boolean listenResult = false;
      if (this.mode == 0)
      {
        udpSocket = new java.net.DatagramSocket(null);
        udpSocket.setReuseAddress(true);
        // A UDP bind failure fails listen(), as the TCP bind does.
        udpSocket.bind(new java.net.InetSocketAddress(port));

        try
        {
          // The receive timeout makes run() wake regularly; a timeout is caught there as
          // SocketTimeoutException and the loop just continues.
          udpSocket.setSoTimeout(host.randomInt(18000, 28000));
          if (host.trafficClass >= 2)
          {
            if (host.randomInt(0, 100) > 20)
            {
              udpSocket.setTrafficClass(host.trafficClass);
            }
          }
        }
        catch (Throwable err)
        {}

        listenResult = true;
        // In tunnel mode, listen succeeds only if the single sending socket opens; on failure
        // udpSender is cleared.
        if (useTunnel)
        {
          listenResult = false;
          udpSender = new JClientSocket(host, this, 0, "", 0, "", 0);
          if (udpSender.open())
          {
            listenResult = true;
          }
          else
          {
            udpSender = null;
          }
        }

        log(5, "EVENT srv udp listen on " + PhoneCore.formatNumber(port));
      }
      else
      {
        // In both branches the TCP socket is bound to the port on all interfaces. Only the first
        // branch sets an accept timeout; in the second, accept() blocks until a connection arrives
        // or shutdown() closes the socket.
        if (host.randomInt(0, 100) > 25)
        {
          tcpServer = new java.net.ServerSocket();
          try
          {
            if (host.randomInt(0, 100) > 25)
            {
              tcpServer.setPerformancePreferences(1, 5, 1);
            }
            tcpServer.setSoTimeout(host.randomInt(18000, 28000));
          }
          catch (Throwable err)
          {}
          tcpServer.bind(new java.net.InetSocketAddress("0.0.0.0", port));
        }
        else
        {
          tcpServer = new java.net.ServerSocket(port);
        }
        listenResult = true;
        log(5, "EVENT srv tcp listen on " + PhoneCore.formatNumber(port));
      }
      if (listenResult)
      {
        start();
        return true;
      }
    }
    catch (Throwable err)
    {
      this.host.logException(1, "proxy server cannit init on " + PhoneCore.formatNumber(port) + " (" + PhoneCore.formatNumber(mode) + ")", err);
    }

    shutdown();
    return false;
  }

  void requestStop()
  {
    stopRequested = true;
  }

  /**
   * Closing the sockets makes a blocked receive() or accept() in run() throw, so the loop can
   * notice destroyed. Each cached client is stopped and removed from udpClients.
   */
  void shutdown()
  {
    if (destroyed)
    {
      return;
    }
    destroyed = true;

    try
    {
      log(6, "EVENT, destroy jserversock");
      java.net.DatagramSocket threadedudp = null;
      java.net.ServerSocket threadedtcp = null;

      try
      {
        threadedudp = udpSocket;
        if (threadedudp != null)
        {
          threadedudp.close();
        }
      }
      catch (Throwable err)
      {}

      threadedtcp = tcpServer;
      if (threadedtcp != null)
      {
        try
        {
          threadedtcp.close();
        }
        catch (Throwable err)
        {}
      }

      if (udpSender != null)
      {
        try
        {
          udpSender.markStopped();
        }
        catch (Throwable err)
        {}
      }

      // ALSO STOP REFERENCED CLIENT SOCKETS
      try
      {
        java.util.Iterator it = this.udpClients.entrySet().iterator();
        while (it.hasNext())
        {
          JClientSocket sock;
          java.util.Map.Entry pairs = (java.util.Map.Entry)it.next();
          sock = (JClientSocket)pairs.getValue();
          sock.markStopped();
          sock = null;
          it.remove();
          pairs = null;
        }
      }
      catch (Throwable err)
      {}

      udpSender = null;
      udpSocket = null;
      tcpServer = null;
    }
    catch (Throwable err)
    {
      this.host.logError(3, "JProxySock.Destroy", err);
    }
  }

  /**
   * Decodes the datagram in place: the first byte is the start index into controller.keyStream (a
   * negative byte is mapped to 0–255, e.g. -2 gives 254). Each later byte is XORed with the next
   * key byte and moved one place left, and the index wraps to 3 at host.keyLength. The decoded
   * length is len-1, and a valid forward request is then stripped from the front.
   */
  int parseHeader(byte[] buf, int len)
  {
    // ENCODE/DECODE BUFFER
    int pos = buf[0];
    if (pos < 0)
    {
      pos = pos + 256;
    }
    for (int i = 1; i < len; i++)
    {
      buf[i - 1] = (byte)(buf[i] ^ controller.keyStream[pos]);
      pos++;
      if (pos >= host.keyLength)
      {
        pos = 3;
      }
    }
    len--;
    int packetEnd = len;

    // CHECK FOR PORT REQUEST IN BUFFER
    targetPort = 0;
    // A request needs more than 10 decoded bytes starting with "_FRW", then "host:port:" within
    // the first 30 bytes. E.g. "_FRWh1:5060:data" gives host "h1" and port 5060, and "data" is
    // moved to the front.
    if (len > 10)
    {
      if (buf[0] == (byte)'_')
      {
        if (buf[1] == (byte)'F')
        {
          if (buf[2] == (byte)'R')
          {
            if (buf[3] == (byte)'W')
            {
              // VALID PORT REQUEST HEADER FOUND, READ TARGET ADDRESS
              targetHost = "";
              portLength = 0;
              int readMax = 30;
              if (readMax >= len)
              {
                readMax = len;
              }
              // dotCount counts the colons seen: the first ends the host field and the second ends
              // the port field.
              int dotCount = 0;
              for (int i = 4; i < readMax; i++)
              {
                if (buf[i] == (byte)':')
                {
                  if (dotCount != 0)
                  {
                    if (portLength > 0)
                    {
                      // A port field that is not a number parses as 0, which the check below
                      // rejects.
                      targetPort = PhoneCore.parseIntOr(PhoneCore.bytesToString(portBuffer, 0, portLength), 0);
                    }
                    // VALIDATE TARGET
                    if ((targetPort < 2) || (targetPort > 66000) || (!host.isAllowedTarget(targetHost)))
                    {
                      targetPort = 0;
                      targetHost = "";
                    }
                    else
                    {
                      // VALID PORT REQUEST FOUND AND VALIDATED, WRITE UPDATED PACKET SIZE AND STRIP REQUEST HEADER
                      i++;
                      // i now points just past the second colon, so everything before it is
                      // dropped from the payload length.
                      packetEnd = len - i;

                      // RETURN PACKET PART AFTER REQUEST
                      System.arraycopy(buf, i, buf, 0, packetEnd);
                    }
                    return packetEnd;
                  }
                  else
                  {
                    if (portLength > 0)
                    {
                      targetHost = PhoneCore.bytesToString(portBuffer, 0, portLength);
                    }
                  }
                  dotCount++;
                  portLength = 0;
                }
                else
                {
                  portBuffer[portLength] = buf[i];
                  portLength++;
                }
              }
            }
          }
        }
      }
    }
    // no complete port request header found
    return packetEnd;
  }
  /**
   * Parse state shared with run(): portBuffer holds the current field bytes, and the 30-byte read
   * limit keeps writes well inside its 128 bytes.
   */
  byte[] portBuffer = new byte[128];
  int portLength = 0;

  String targetHost = "";
  int targetPort = 0;

  @Override
  public void run()
  {
    // threadStage becomes 3 on the first successful accept or forward, so traceStage is
    // called only once.
    int threadStage = 0;
    try
    {
      this.setName("JProxySock");
      Bootstrap.init();

      host.traceStage("JProxySock1");

      byte[] packetBuffer = new byte[bufferSize + padSize + padSize]; // WRAP PAD
      java.net.DatagramPacket packet = new java.net.DatagramPacket(packetBuffer, bufferSize);

      long currentMs = PhoneCore.currentTime();

      long lastPacketTime = PhoneCore.currentTime();
      int packetLength = 0;
      String srcHost = "";
      int remotePort = 0;
      String remoteKey = "";
      String mappedEntry = "";
      String strTargetAddress = "";
      String strTargetHost = "";
      int intTargetPort = 0;
      byte[] headBuf = null;
      int headLength = 0;
      while ((!this.stopRequested) && (!this.destroyed))
      {
        try
        {
          // Each accepted connection gets its own JClientSocket; these are not stored in
          // udpClients.
          if (mode == 1) // TCP PROXY LISTENING SOCKET
          {
            java.net.Socket newsock = tcpServer.accept();
            if (newsock == null)
            {
              // A null from accept() leads to a one-second pause before the next accept.
              PhoneCore.sleepMillis(1000);
            }
            else
            {
              if (threadStage != 3)
              {
                threadStage = 3;
                host.traceStage("JProxySock3");
              }

              JClientSocket newclient = new JClientSocket(host,this,newsock);

              if (!newclient.open())
              {
                PhoneCore.sleepMillis(1000);
              }
              else
              {
                currentMs = PhoneCore.currentTime();
                // After a successful open, the loop goes straight back to accept().
                continue;
              }
            }
          }
          else // UDP PROXY LISTENING SOCKET
          {
            // After three hours (10800000 ms) without a forwarded packet, the tunnel port maps are
            // cleared. The check is repeated after a short sleep before clearing.
            if (PhoneCore.currentTime() - lastPacketTime > 10800000) // CLEANUP IF 3 HOURS INACTIVE
            {
              sleep(10);
              if (PhoneCore.currentTime() - lastPacketTime > 10800000)
              {
                targetToClient.clear();
                clientToTarget.clear();
              }
            }

            // receive() shrinks the packet's length to the last datagram, so the length is reset
            // to bufferSize each time.
            packet.setData(packetBuffer, 0, bufferSize);
            packet.setLength(bufferSize);
            udpSocket.receive(packet);

            if ((packet == null) || (packet.getLength() < 1))
            {

              sleep(0, 1);
            }
            else
            {

              packetLength = packet.getLength();
              // A length just over bufferSize is clamped to bufferSize-20 (2156). Any other length
              // outside 1..bufferSize is dropped.
              if ((packetLength > bufferSize) && (packetLength < bufferSize + 400))
              {
                packetLength = (bufferSize - 20);
              }
              if ((packetLength < 1) || (packetLength > bufferSize))
              {

                // INVALID PACKET SIZE
                sleep(0, 1);
              }
              else
              {

                // NEW PACKET RECEIVED
                srcHost = host.addrStr(packet.getAddress());
                remotePort = packet.getPort();
                remoteKey = srcHost + ":" + PhoneCore.formatNumber(remotePort);

                // From here packetLength excludes a forward request that was accepted, and
                // targetHost/targetPort hold that request's target.
                packetLength = parseHeader(packetBuffer, packetLength);
                if ((useTunnel) && (udpSender != null))
                {
                  if ((targetPort > 0) && (targetHost.length() > 0))
                  {
                    strTargetAddress = targetHost + ":" + PhoneCore.formatNumber(targetPort);
                  }
                  else
                  {
                    strTargetAddress = "";
                  }

                  mappedEntry = (String)this.clientToTarget.get(remoteKey);
                  // A sender's first packet must carry a valid request to create a mapping; later
                  // packets reuse it, and a new valid request re-maps the sender below.
                  if (((mappedEntry == null) || (mappedEntry.length() < 1)) && (strTargetAddress.length() > 0))
                  {
                    log(5, "EVENT, create new portmap from " + remoteKey + " to " + strTargetAddress);
                    clientToTarget.put(remoteKey, strTargetAddress);
                    targetToClient.put(strTargetAddress, remoteKey);
                    mappedEntry = strTargetAddress;
                  }

                  if ((mappedEntry == null) || (mappedEntry.length() < 1))
                  {
                    log(5, "WARNING,no udp target address for new packet onesender");
                  }
                  else
                  {
                    if ((strTargetAddress.length() > 0) && (!mappedEntry.equals(strTargetAddress)))
                    {
                      log(5, "EVENT, udp target address change");
                      mappedEntry = strTargetAddress;
                      clientToTarget.put(remoteKey, strTargetAddress);
                      targetToClient.put(strTargetAddress, remoteKey);
                    }

                    strTargetHost = PhoneCore.hostPart(mappedEntry);
                    intTargetPort = PhoneCore.portPart(mappedEntry, 0);
                    if ((intTargetPort > 1) && (intTargetPort < 66000) && (strTargetHost.length() > 0))
                    {
                      // prepend the source address header and forward through the tunnel socket
                      headBuf = PhoneCore.stringToBytes("_FRR" + remoteKey + ":");
                      // The payload is shifted right by the header length, then the header is
                      // copied in front; the padding in packetBuffer leaves room for the shift.
                      // The header is sent without encoding.
                      System.arraycopy(packetBuffer, 0, packetBuffer, headBuf.length, packetLength);
                      headLength = packetLength + headBuf.length;
                      System.arraycopy(headBuf, 0, packetBuffer, 0, headBuf.length);
                      udpSender.sendTo(packetBuffer, 0, headLength, strTargetHost, intTargetPort);
                      lastPacketTime = PhoneCore.currentTime();

                      if (threadStage != 3)
                      {
                        threadStage = 3;
                        host.traceStage("JProxySock3");
                      }
                    }
                    else
                    {
                      log(5, "WARNING, udp invalid target ipport");
                    }
                  }
                }
                else
                {
                  JClientSocket client = (JClientSocket)this.udpClients.get(remoteKey);

                  // A client is created only when this packet carries a valid target. If open()
                  // fails it is not cached, but this packet is still handed to its send().
                  if (client == null)
                  {
                    if ((targetPort > 0) && (targetHost.length() > 0))
                    {
                      client = new JClientSocket(host,this,0,srcHost,remotePort,targetHost,targetPort);
                      if (client.open())
                      {
                        udpClients.put(remoteKey, client);
                      }
                    }
                    else
                    {
                      log(5, "WARNING,no target address for new packet");
                    }
                  }
                  else
                  {
                    // A target change is applied only when the port differs; a new host with the
                    // same port is ignored.
                    if ((targetPort > 0) && (targetPort != client.targetPort) && (targetHost.length() > 0))
                    {
                      log(5, "WARNING,targetaddress changed");
                      client.targetPort = targetPort;
                      client.targetHost = targetHost;
                    }
                  }

                  if (client != null)
                  {
                    client.send(packetBuffer, 0, packetLength);
                    lastPacketTime = PhoneCore.currentTime();

                    // Marks the controller as having forwarded at least one packet.
                    if (controller.successCount < 1)
                    {
                      controller.successCount = 1;
                    }

                    if (threadStage != 3)
                    {
                      threadStage = 3;
                      host.traceStage("JProxySock3");
                    }
                  }
                }
              }
            }
          }
        }
        catch (java.net.SocketTimeoutException exs) // timeout on receive
        {
          sleep(0, 1); // Pause / cede CPU time to other threads
        }
        catch (Throwable err)
        {
          this.host.logError(5, "jproxyserversock run error", err);
          sleep(1000);
        }
      }
    }
    catch (Throwable err)
    {
      host.logError(3, "JProxySock.Run", err);
    }

    // If the loop ended without a stop request, the thread waits up to 120 × 100 ms = 12 s for
    // one, then sets stopRequested itself.
    shutdown();

    try
    {
      if (!this.stopRequested)
      {
        if (threadStage != 1)
        {
          host.traceStage("JProxySock5");
        }

        for (int i = 0; i < 120; i++)
        {
          if (this.stopRequested)
          {
            break;
          }

          sleep(100);
        }
      }
    }
    catch (Throwable err)
    {}

    requestStop();
  }

}

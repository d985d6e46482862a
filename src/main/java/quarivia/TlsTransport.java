/*
 * Keeps one stream connection, TLS or plain TCP, open to a SIP server or tunnel endpoint from its
 * own thread, sends outgoing messages over it and splits incoming bytes into packets for a
 * ConnectMode receiver or a Call. run() drives the connection: while not connected, or when
 * sendPacket has stored a new target in remoteHost and remotePort, it calls connectLoop.
 * connectLoop picks a socket strategy per attempt through openSocket and, in transport mode 5,
 * opens an HTTP CONNECT tunnel with connectViaProxy and exchangeRequest before layering TLS on it.
 * Once connected, run hands each block it reads to parseTlsStream and parseHttpPacket for
 * Content-Length framed data (modes 3 and below), or to parseReceived and parseInnerPacket for
 * marker framed data. In modes 4 and 5 both directions are scrambled with one byte XOR keys,
 * xorKey for sending and xorKeyAlt for receiving, set up by a key packet exchange.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs as a thread: start() enters run(), and shutdown() from another thread sets stopped, which
 * every loop here checks, then closes the socket so a blocked read returns.
 */
public class TlsTransport extends Thread {

	/**
	 * 0 while disconnected; once connectLoop succeeds, the socket's local port, or 8888 when that
	 * reads below 1; -1 after a failed TLS session check with tlsMode above 2. sendPacket refuses
	 * to send while it is below 1.
	 */
	public int localPort  = 0;                                  //local port
	URL url = null;
	URLConnection connection = null;
	Socket socket = null;
	/** Plain TCP (SIP over TCP) in place of TLS. */
	boolean plain = false;
    SSLSocketFactory socketFactory = null;
	InetAddress address = null;    
	Call currentSource = null;
	/**
	 * Call that receives packets marked as media; setSource decides when it changes.
	 */
	Call rtpSource = null;
    /**
     * Receiver for every non-media packet; both constructors set it.
     */
    ConnectMode mainReceiver = null;
	QuariVia settings = null;

	/**
	 * Set only by a successful connectLoop and cleared by disconnect; run reconnects while it is
	 * false.
	 */
	boolean connected = false;  
	/**
	 * Nothing here sets it back to false, so once set every loop ends and run shuts the transport
	 * down.
	 */
	boolean stopped = false;
	boolean isSecondary = false;      

	PhoneCore context = null;

	InputStream input = null;
    OutputStream output = null;
	/**
	 * Send key for modes 4 and 5; a value below 1 counts as unset and is replaced by
	 * context.defaultKey before the first scrambled write.
	 */
	byte xorKey = 0;
	/**
	 * Receive key, derived in run from the first encoded packet; while it is below 1, incoming
	 * data is not descrambled.
	 */
	byte xorKeyAlt = 0;
    /**
     * True on each new connection until sendPacket has written the key packet that has to precede
     * scrambled data.
     */
    boolean firstPacket = true;

    /**
     * Target of the last connectLoop; reconnects after read errors go back here, and parsed
     * packets are reported to handlers as coming from host and port.
     */
    String host = "";
	int port = 1;
	/**
	 * Start offset handed back to connectLoop on reconnect; connectLoop stores its own offset, 0,
	 * here.
	 */
	int initialState = 0;

	/**
	 * Largest read and packet size; buffers get 350 extra bytes so the parsers can look a few
	 * bytes past the data and write a terminating zero.
	 */
	int bufferSize = 10000;
	static int counter = 0;      

	/**
	 * Pending reconnect target written by sendPacket; a remotePort above 0 makes run call
	 * connectLoop with it, and connectLoop sets remotePort back to 0.
	 */
	String remoteHost = "";
	int remotePort = 0;    
	int lastLocalPort = 0;
    
    String serverAddress = "";
    
    /**
     * Time of the last connect warning from sendPacket; warnings, and with them connectAttempts,
     * advance at most once per 5000 ms.
     */
    long lastWarningTime = 0;
    int connectAttempts = 0;
    boolean closeRequested = false;
    /**
     * Set after a successful send or a message passed to mainReceiver; run uses it to move between
     * trace stages.
     */
    boolean sentData = false;    
    /**
     * Set on end of stream, read errors or repeated timeouts; run then clears it and reconnects to
     * host and port.
     */
    boolean readEof = false;    
    int timeoutCount = 0;

    /**
     * Received bytes not yet framed into packets; recvLength counts them, and both parsers shift
     * leftovers to the front.
     */
    byte[] recvBuffer = new byte[bufferSize + 350];
	int recvLength = 0;
	byte[] packetBuffer = new byte[bufferSize + 350];
	int packetLength = 0;
    /**
     * Holds one marker framed packet; 3200 bytes covers the under-3000-byte limit that
     * parseReceived applies.
     */
    byte[] parseBuffer = new byte[3200];
    int sequence = 0;
    /**
     * Both parsers discard partial data when more than 8000 ms have passed since the previous
     * block.
     */
    long lastReceiveTime = 0;
    byte[] scratchBuffer = new byte[bufferSize + 350];

    /**
     * Secondary transport tied to one call: setSource makes the call both current and media source
     * at once, while non-media packets still go to the call's ConnectMode.
     */
    public TlsTransport(Call call) {
    	setName("TTLSep");
    	localPort = 0;
        setSource(call);
        mainReceiver = call.connectMode;
        connected = false;  
        stopped = false;
        isSecondary = true;      
        context = call.core;
        settings = context.quariVia;
        loadServerAddress();
    }    

    /**
     * Main transport with no call yet; sendPacket assigns media calls later through setSource.
     */
    public TlsTransport(ConnectMode s) {
    	setName("TTLSmain");    	
    	localPort = 0;
        mainReceiver = s;
        connected = false;  
        stopped = false;
        isSecondary = false;        
        context = s.core;
        settings = context.quariVia;
        loadServerAddress();
    }
    
    /**
     * Sets serverAddress from serverdomainandport only when server domain, server address and
     * proxy address are all configured and the proxy differs from the server by address (ignoring
     * case) or by port; otherwise it stays empty.
     */
    public void loadServerAddress() {
    	try {
			if (settings.serverdomainandport.length() > 0 &&
					settings.serveraddr.length() > 0 &&
					settings.proxyaddr.length() > 0 &&
					( !settings.serveraddr.equalsIgnoreCase(settings.proxyaddr) || settings.serverport != settings.proxyport )) {
				serverAddress = settings.serverdomainandport;
			}
		} catch (Throwable t) { context.logError(3,"tls Init0", t); }    	
    }
    
    /**
     * stopped is set before closing, so a read that fails because of the close ends the run loop
     * instead of starting a reconnect.
     */
    public void shutdown() {
        stopped = true;
    	disconnect();
    }

    /**
     * Each stream and the socket are closed in their own try, so one failing close does not skip
     * the rest. Clearing connected and localPort makes sendPacket refuse data and run reconnect,
     * since stopped is left as it is.
     */
    public void disconnect() {
        try {
            localPort = 0;
            if (input != null) {
                try {
                  input.close();
                } catch (Throwable t) {          	
                }
            }
            if (output != null) {
                try {
                  output.close();
                } catch (Throwable t) {          	
                }
            }
        	if (socket != null) {
        		try {
        		    socket.close();
        		}
        		catch (Throwable t) {
        		}
        	}
            connected = false;  
            url = null;
            connection = null;
        	socket = null;
            socketFactory = null;
            input = null;
            output = null;
            connected = false;  
        } catch (Throwable t) { context.logError(3,"tls destroy", t); }         
    }
    
    /**
     * Closes like disconnect but leaves connected, localPort, url and connection alone; used
     * between connect attempts and around proxy requests, where the caller manages those flags.
     */
    void closeSockets() {
    	try {
            if (input != null) {
                try {
                  input.close();
                } catch (Throwable t) {   }
            }
            if (output != null) {
                try {
                  output.close();
                } catch (Throwable t) {   }
            }
            if (socket != null) {
                try {
                  socket.close();
                } catch (Throwable t) {   }
            }
        	input = null;
            output = null;
        	socket = null;
        	socketFactory = null;
        } catch (Throwable t2) {   }         
    }
    
    /**
     * Sends one request and returns the raw reply text, or "" when nothing arrived or an error was
     * logged. A connected socket that already has streams is reused, which is how connectLoop's
     * proxy socket carries the CONNECT; otherwise a new socket is opened to remoteHost:remotePort
     * with timeoutMsec as both connect and read timeout.
     */
    String exchangeRequest(String remoteHost, int remotePort, String request, int timeoutMsec) {
    	String ret = "";    	
    	try {
    		byte[] data = PhoneCore.stringToBytes(request);
    		boolean closeReq = false;
            try {            	
            	if (context.logLevel > 3) context.log(4,"EVENT, tls tls req " + PhoneCore.intToStr(request.length()) + " bytes");
                byte[] buffer = new byte[9000];

            	if (socket == null || input == null || output == null || !socket.isConnected()) {
            		connectVia(Proxy.NO_PROXY);
    			    // Options are applied before connect; the receive buffer size in particular
    			    // takes part in TCP window negotiation only when set before the connection
    			    // exists.
    			    socket.setTrafficClass(0x10);
    			    socket.setPerformancePreferences(1,5,1);
    			    socket.setTcpNoDelay(true);
    			    socket.setSoTimeout(timeoutMsec);
    				socket.setReceiveBufferSize(PhoneCore.receiveBufferSize());
    				socket.setSendBufferSize(PhoneCore.sendBufferSize());                

	            	// Ports below 7 are taken as unset and mapped to 5061.
	            	if (remotePort < 7) remotePort = 5061;
	            
	                context.log(5,"EVENT,tls connecting to " + remoteHost + ":" + PhoneCore.intToStr(remotePort));
	
                    socket.connect(new InetSocketAddress(remoteHost, remotePort), timeoutMsec);

            	    input = socket.getInputStream();
                    output = socket.getOutputStream();                              
                    
                    context.log(5,"EVENT,tls connected");
            	}

            	// A failed connect normally throws into the catch below; this check catches
            	// streams that are still missing without an exception.
            	if (input == null || output == null) {
            		context.log(4,"WARNING, tls tls no input/output");
            		context.resetConnection();
            		closeSockets();
            		return "";
            	}
            	output.write(data, 0 , data.length);            	
            	
            	long startTime = PhoneCore.nowMillis();
            	
	            // Reads at most 100 blocks. After each block it waits 100 ms and stops when no
	            // more bytes are available, when timeoutMsec has passed since the write, or on the
	            // block after a "Connection: close" header was seen. Each read can block up to the
	            // socket's read timeout.
	            for (int pos = 0; pos < 100 && !stopped; pos++) {                							
				    // Three bytes are held back so the terminating zero written at buffer[rec]
				    // always stays inside the 9000-byte array.
				    int rec = input.read(buffer,0,buffer.length-3);

				    if (rec == -1) {
	            	    context.log(4,"EVENT, tls tcp read eof j");
	            		break;				    	
				    }
				    else if (rec > 0) {					  					      	                   
	                  buffer[rec] = 0;
                      context.lastRecvTime = PhoneCore.nowMillis();
	                  ret += PhoneCore.bytesToString(buffer, 0, rec);	                  
	                  
                      if (closeReq) {
                    	  context.log(4,"EVENT, tls tls close request2");
                    	  break;
                      }
              		  // The index must be above 0, so the header only counts after the status
              		  // line; the flag ends the loop on the next block, and the socket is closed
              		  // after the loop.
              		  if (ret.indexOf("Connection: close") > 0) {
              			  closeReq = true;
              		  }
	                  
	                  PhoneCore.sleepMillis(100);
	                  if (input.available() < 1) {
	            	    context.log(4,"EVENT, tls tls close request1");
	            		break;
	                  }
	                  if (PhoneCore.nowMillis() - startTime > timeoutMsec) {
		            	  if (ret.length() < 1) context.log(4,"EVENT, tls tls read timeout");	            
	            		  break;
	            	  }				      
                }
				else {
            	  if (ret.length() < 1) context.log(4,"EVENT, tls tls read eof");	            
            	  break;
				}
	        } 
            }
            catch (Throwable t) { context.logException(4,"TTLSTLSRequest1", t); }

            // An empty reply resets the core's connection state; after a close request the socket
            // is dropped so the next exchange opens a new one.
            if (ret.length() < 1) {
            	context.resetConnection();
            }
            if (closeReq) {
            	closeSockets();
            }
    		
		    if (context.logLevel > 3) { if (ret.length() < 1) { context.log(4,"EVENT, tls tls nothing received"); } else context.log(4,"EVENT, tls tls rec " + PhoneCore.intToStr(ret.length()) + " bytes\r\n" + ret); }
	    }
	    catch (Throwable t) { context.logException(3,"TLSTLSRequest2", t); }         
		return ret;   		
    }
    
    /**
     * Opens an HTTP CONNECT tunnel to host:tunnelPort through the proxy the core finds for that
     * target, returning true once the proxy answers 200 or 202. On an authentication challenge it
     * retries up to three times with Digest or Basic credentials, asking the user interface when
     * none are stored or the previous set failed. On failure the socket is closed and false
     * returned; on success the socket field holds the tunnel connection.
     */
    boolean connectViaProxy() {
    	try {    	    
    		int timeout = 7000;    		
    		String target = this.host + ":" + PhoneCore.intToStr(context.tunnelPort);           			
	        String proxyHost = "";
	        int proxyPort = 0;
            
	        proxyHost = context.findProxyHost("",target);
    		proxyPort = context.findProxyPort(0,target);
            
            // A proxy host shorter than 2 characters or a port below 1 means no proxy is known, so
            // no request is sent.
            if (proxyPort < 1 || proxyHost.length() < 2) {
            	context.log(5,"EVENT,tls proxyconnect no proxy address found");
            	return false;
            }                			                                	
	        
            String request = "";
        	// HTTP/1.0 is used, and a header stored by an earlier successful authentication is
        	// sent straight away to skip the challenge.
        	request += "CONNECT " + target + " HTTP/1.0\r\n";
        	if (context.proxyAuthHeader.length() > 0) {
        		request += context.proxyAuthHeader + "\r\n";
        	}
        	request += "User-agent: httpswebphone\r\n";        	
        	request += "\r\n";        	
    		
	        String resp = "";

	        int ok200pos = -1;
	        boolean authFailed = false;
	        
        	resp = exchangeRequest(proxyHost, proxyPort, request, timeout);
       		// A status only counts at index 0 to 5; "HTTP/1.1 200 Connection established" matches
       		// at 0, while a 200 further down the reply does not.
       		ok200pos = resp.indexOf("HTTP/1.0 200");
    		if (ok200pos < 0 || ok200pos > 5) {
    			ok200pos = resp.indexOf("HTTP/1.1 200");    			
    		}
    		if (ok200pos < 0 || ok200pos > 5) {
    			ok200pos = resp.indexOf("HTTP/1.0 202");
    		}    			
    		if (ok200pos < 0 || ok200pos > 5) {
    			ok200pos = resp.indexOf("HTTP/1.1 202");
    		}    			
    		if (ok200pos < 0 || ok200pos > 5) {
    			ok200pos = resp.indexOf("HTTP/1.0 200");
    		}    			
    		if (ok200pos >= 0 && ok200pos <= 5) {
    			// The proxyAuthAttempts counter in the core is capped at 10 whenever the tunnel
    			// opens.
    			if (context.proxyAuthAttempts > 10) context.proxyAuthAttempts = 10;    			
       			context.log(3,"WARNING,tls proxyconnect connect capability succeeed without auth");
    		}
    		else {
	    		for (int pass1 = 0; pass1 < 3 && !stopped; pass1++) {      
	        		// The header must follow a newline, so a missing header or a match at index 0
	        		// ends the retries; Proxy-Authenticate is searched first, then
	        		// WWW-Authenticate.
	        		int authReqPos = resp.toLowerCase().indexOf("\nproxy-authenticate:");
	        		if (authReqPos < 1) authReqPos = resp.toLowerCase().indexOf("\nwww-authenticate:");    			    	    	   	    	    	         
	        		if (authReqPos < 1) {
	           			context.log(3,"WARNING,tls proxyconnect no ok and no auth request");
		        		break;    		
	            	}                 	    		

		        	String resp2 = "";
	       			context.log(3,"WARNING,tls proxyconnect auth try");

	        		// The user is asked when no username or password is stored, or when the
	        		// previous pass was rejected; proxyAuthAttempts is capped at 18 first.
	        		if (authFailed || context.proxyUsername.length() < 1 || context.proxyPassword.length() < 1) {
		        		if (context.proxyAuthAttempts > 18) context.proxyAuthAttempts = 18;
		        		
		        		// ask the user interface for proxy credentials and wait for the answer
	           		    settings.asyncneedproxyauthui = 1;
	        		    // Polls the UI flag every 100 ms, up to 2800 times, about 280 seconds; 0
	        		    // means error, 3 done and 4 cancelled, and each of them ends the wait, as
	        		    // does the limit.
	        		    for (int pass2 = 0; pass2 < 2800; pass2++) {
	        			    PhoneCore.sleepMillis(100);	    
	        			    if (settings.asyncneedproxyauthui == 0) {
	        				    context.log(3,"WARNING,tls proxyconnect auth ui err"); 
	        				    break;
	        			    } 
	        			    if (settings.asyncneedproxyauthui == 3) {
	        				    context.log(3,"WARNING,tls proxyconnect auth done");
	        				    break;
	        			    }
	        			    if (settings.asyncneedproxyauthui == 4) {
	        				    context.log(3,"WARNING,tls proxyconnect auth canceled");
	        				    break;
	        			    }
	        		    }
	        		}
	        		// Whatever the UI answered, both username and password are needed to go on.
	        		if (context.proxyUsername.length() < 1 || context.proxyPassword.length() < 1) {
	       			   context.log(3,"WARNING,tls proxyconnect auth done but no result");
		        	   break;        			            		        		     
	        		}              		
	        		
		        	// Takes the header line from after the newline to the first CR at least ten
		        	// characters further on; a reply with no such CR makes substring throw, which
		        	// ends the whole attempt in the outer catch and closes the socket.
		        	String authReq = resp.substring(authReqPos+1, resp.indexOf("\r", authReqPos + 10));		        	                
		        	authReq = authReq.trim();
		        	// Any mention of digest selects Digest, answered for method CONNECT; every
		        	// other challenge gets Basic.
		        	if (authReq.toLowerCase().indexOf("digest") >= 0) {              		
		               	resp2 = context.digestAuthHeader(authReq,"","CONNECT",context.proxyPassword,context.proxyUsername);	    	    	      	    	    	    	      	    	    	    			        		 
		        	}
		        	else {              		
		               	resp2 = context.basicAuthHeader(authReq,context.proxyPassword,context.proxyUsername);
		        	}	        		        	

		        	if (resp2.length() > 0) {              		        		
		        	    // The retry request carries only the freshly built authorization header,
		        	    // not the stored one.
		        	    request = "";
		            	request += "CONNECT " + target + " HTTP/1.0\r\n";            	
		            	request += resp2 + "\r\n";
		            	request += "User-agent: httpswebphone\r\n";            	
		            	request += "\r\n";

		        	    // A new proxy connection is opened for each retry; exchangeRequest stores
		        	    // that socket in the field, and connectLoop later wraps it in TLS.
		        	    closeSockets();
		            	resp = exchangeRequest(proxyHost, proxyPort, request, timeout);
		           		ok200pos = resp.indexOf("HTTP/1.0 200");
		        		if (ok200pos < 0 || ok200pos > 5) {
		        			ok200pos = resp.indexOf("HTTP/1.1 200");    			
		        		}
		        		if (ok200pos < 0 || ok200pos > 5) {
		        			ok200pos = resp.indexOf("HTTP/1.0 202");
		        		}    			
		        		if (ok200pos < 0 || ok200pos > 5) {
		        			ok200pos = resp.indexOf("HTTP/1.1 202");
		        		}    			
		        		if (ok200pos < 0 || ok200pos > 5) {
		        			ok200pos = resp.indexOf("HTTP/1.0 200");
		        		}    			
		        		if (ok200pos >= 0 && ok200pos <= 5) {
		        			// The accepted header is kept in the core, so later CONNECT requests
		        			// send it without waiting for a challenge.
		        			context.proxyAuthHeader = resp2;
		        			if (context.proxyAuthAttempts > 10) context.proxyAuthAttempts = 10;    			
		           			context.log(3,"WARNING,tls proxyconnect connect capability succeeed with auth");
		           			break;
		        		}
		        		// A rejected answer forces the next pass to ask the user for new
		        		// credentials.
		        		authFailed = true;
	           			context.log(3,"WARNING,tls proxyconnect auth failed " + PhoneCore.intToStr(pass1));
		        	}
		        	else {
	           			context.log(3,"WARNING,tls proxyconnect auth alg ret null");
		        		break;
		        	}
	    		}
    		}
    		
            // ok200pos holds the last status check, so this covers both the unauthenticated and
            // the authenticated paths.
            if (ok200pos < 0 || ok200pos > 5) {
         	    closeSockets();         		
   			    context.log(3,"WARNING,tls proxyconnect connect not connected");
            } else {
            	context.log(3,"EVENT,tls proxyconnect connect succeed");
            	return true;
          	}    		    		         
    	}
    	catch (Throwable t) { context.logException(3,"TCPProxyConnectDetect", t); closeSockets(); }                	
    	return false;
    }
    
    /**
     * All three helpers call openSocket. Only connectVia with a real Proxy object changes how the
     * socket is made; with no Proxy, openSocket uses the host and port passed by connectTo only
     * for its log line, and the caller connects the returned socket.
     */
    boolean connectDefault() { return openSocket(null,"",0); }
    
    boolean connectVia(Proxy proxy) { return openSocket(proxy,"",0); }
    
    boolean connectTo(String proxyHost, int proxyPort) { return openSocket(null,proxyHost,proxyPort); }
    
    /** The handshake checks that the server's certificate names the host the socket was made for. */
    static SSLSocket checkHost(SSLSocket s) {
        // Setting the algorithm makes the handshake check the certificate name as an HTTPS client
        // would; a failed handshake leaves getSession returning an invalid session, which
        // connectLoop checks when tlsMode is above 1.
        SSLParameters params = s.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        s.setSSLParameters(params);
        return s;
    }
    
    /**
     * Replaces the socket field with a new socket and returns false only when creating it throws.
     * With no Proxy, the socket is left unconnected for the caller. With a Proxy, the TCP
     * connection is made through it here and TLS is layered on top with autoClose set, so closing
     * the TLS socket also closes the proxied one.
     */
    boolean openSocket(Proxy proxy, String remoteHost, int remotePort) {
    	try {
	        if (socket != null) {
	    		try {
	    		    socket.close();
	    		}
	    		catch (Throwable t) {
	    		}
	        }
	        socket = null;
	        socketFactory = null;

	    	// An empty host or a port below 1 falls back to the host and port connectLoop stored.
	    	if (remoteHost.length() < 1 || remotePort < 1) {
	    		remoteHost = host;
	    		remotePort = port;
	    	}
	    	            
   		    context.log(5,"EVENT, TLS connect to " + remoteHost + ":" + PhoneCore.intToStr(remotePort));

	    	// socketFactory was just cleared, so the default factory is fetched on every call.
	    	if (socketFactory == null) socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
            
            // Proxy.NO_PROXY is handled the same as null: an unconnected socket is created.
            if (proxy == null || proxy == Proxy.NO_PROXY) {
	            // mode 5 speaks plain HTTP to the proxy; TLS starts after its CONNECT
	            this.socket = plain || context.transportMode == 5 ? new Socket() : socketFactory.createSocket();
            }
            else {
     		    Socket con = new Socket(proxy);
				// Connect timeout through a proxy, chosen by the core between 6000 and 25000 ms.
				int tcontimeout = context.selectTimeout(6000,25000);
    		    
                con.connect(new InetSocketAddress(remoteHost, remotePort), tcontimeout);
     		    socket = plain ? con : socketFactory.createSocket(con, remoteHost, remotePort, true);            
            }
            // A failure while applying client settings is only logged; the socket is still kept
            // and true returned.
            if (socket instanceof SSLSocket) try {
                ((SSLSocket)socket).setUseClientMode(true);
                ((SSLSocket)socket).setNeedClientAuth(false);
                ((SSLSocket)socket).setWantClientAuth(false);
                checkHost((SSLSocket)socket);
            }
            catch (Throwable t) { context.logException(3,"tlssetparams", t); }
	    }
	    catch (Throwable t) { context.logException(3,"InitTLSSocket", t); return false; }
	    return true;           
    }
    
    /**
     * Tries up to 30 times (tries runs from 0 to 58 in steps of 2) to build a connected socket
     * with streams. Returns the local port on success, or -1 when stopped, after every attempt
     * failed, or when the TLS session is invalid with tlsMode above 2. It disconnects first, and
     * on success clears remotePort, which ends any reconnect that sendPacket requested.
     */
    public int connectLoop(String remoteHost, int remotePort, int localForSource) {                                                       
        disconnect();

		// In tunnel modes 4 and 5 a configured tunnel port replaces the port the caller asked for.
		if (context.tunnelPort > 0 && ( context.transportMode == 4 || context.transportMode == 5)) remotePort = context.tunnelPort;
            
        if (context.lastActivity == 0) context.lastActivity = PhoneCore.nowMillis();             

        int startOffset = 0;
        this.host = remoteHost;
        this.port = remotePort;
        initialState = startOffset;
        this.remotePort = 0;
        int attempt = 0;
        xorKey = 0;
        xorKeyAlt = 0;
        firstPacket = true;
        readEof = false;

    	String proxyHost = this.host;
    	int proxyPort = this.port;

        // Mode 5 connects to the proxy the core reports for the host, or directly when none is
        // found.
        if (context.transportMode == 5) {	           
        	proxyHost = context.findProxyHost(context.proxyHostField,this.host);
		    proxyPort = context.findProxyPort(context.proxyPortField,this.host);
            
            if (proxyPort < 1 || proxyHost.length() < 1) {
            	proxyHost = this.host;
            	proxyPort = this.port;  	            	
            }                			                                	
        }
        
        int step = 103;
        for (int tries = startOffset; tries < startOffset + 60; tries += 2) {
            try {       	            
                step = 104;
	            attempt++;
                if (stopped) { 
                	break; 
                }
                
	            // Mode 5 gets two attempts through the proxy; from the third on, the transport
	            // switches to direct TLS (mode 4) for good.
	            if (context.transportMode == 5 && attempt == 3) {
	                  step = 105;
	                  context.log(3,"EVENT,tls proxy switch to direct tls");
	            	  context.transportMode = 4;
	            	  proxyHost = this.host;
		              proxyPort = this.port;  	            
	            }
    		    
                step = 106;
                closeSockets();
	            
                // Ports below 7 are taken as unset and mapped to 5061.
                if (proxyPort < 7) proxyPort = 5061;
                
    		    context.log(3,"EVENT,tls connecting to " + proxyHost + ":" + PhoneCore.intToStr(proxyPort) + " from " + PhoneCore.intToStr(startOffset));            			                

                step = 107;
    		    // The first four attempts in mode 5, and every attempt from the eighth on, use
    		    // connectVia(NO_PROXY); the branches below only decide attempts up to seven in the
    		    // remaining cases.
    		    if ( (context.transportMode == 5 && attempt < 5) || attempt > 7) { 
    		    	connectVia(Proxy.NO_PROXY);
    		    }
    		    else if (startOffset > 0) {
    		    	if (!context.tryProxyFirst && attempt < 2) {
    		    		connectVia(Proxy.NO_PROXY);
    		    	}
    		    	else if (attempt == 3) {
    		    		connectVia(Proxy.NO_PROXY);
    		    	}
    		    	else if (attempt >= 5 && attempt <= 10) {
    		    		if (attempt > 13 && attempt < 16) {
    		    			connectTo(proxyHost,proxyPort);
    		    		}
    		    		else {
    		    			connectDefault();
    		    		}
    		    	}
    		    	else {
    		    		connectTo(proxyHost,proxyPort);
    		    	}
    		    }
    		    else if (!context.proxyDetected && context.proxyConfig.length() <= 0 && context.detectedProxy == null) {
    		    	if (!context.tryProxyFirst && attempt < 2) {
    		    		connectVia(Proxy.NO_PROXY);
    		    	}
    		    	else if (attempt == 3) {
    		    		connectVia(Proxy.NO_PROXY);
    		    	}
    		    	else if (attempt >= 5 && attempt <= 10) {
    		    		if (attempt > 13 && attempt < 16) {
    		    			connectTo(proxyHost,proxyPort);
    		    		}
    		    		else {
    		    			connectTo(proxyHost,proxyPort);
    		    		}
    		    	}
    		    	else {
    		    		connectDefault();
    		    	}
    		    }
    		    else if (attempt < 2) {
    		    	// This is the only call in the loop that passes a real Proxy, so this attempt
    		    	// is the only one whose socket is already connected when openSocket returns.
    		    	if (context.detectedProxy != null) {
    		    		connectVia(context.detectedProxy);
    		    	}
    		    	else if (context.proxyConfig.length() > 0) {
    		    		connectDefault();
    		    	}
    		    }
    		    else if (attempt == 3) {
    		    	connectVia(Proxy.NO_PROXY);
    		    }
    		    else if (attempt >= 5 && attempt <= 10) {
    		    	if (attempt > 13 && attempt < 16) {
    		    		connectTo(proxyHost,proxyPort);
    		    	}
    		    	else {
    		    		connectTo(proxyHost,proxyPort);
    		    	}
    		    }
    		    else {
    		    	connectDefault();
    		    }

	            // When no branch produced a socket, the field is still null from closeSockets; the
	            // exception is logged here, and the null check below skips the attempt without a
	            // backoff sleep.
	            try {
    			    socket.setTrafficClass(0x10);
    			    socket.setPerformancePreferences(1,5,1);
    			    socket.setTcpNoDelay(true);
    			    socket.setSoTimeout(60000);
    				socket.setReceiveBufferSize(PhoneCore.receiveBufferSize());
    				socket.setSendBufferSize(PhoneCore.sendBufferSize());
    			} catch (Throwable t) { context.logException(4,"tls set parameters", t); }
		    
                step = 108;
	            if (socket == null) continue;

                // Sockets made through a Proxy are already connected; the others connect here with
                // a 15000 ms timeout.
                if (!socket.isConnected()) {
                    step = 109;
        	        context.log(4,"EVENT,tls connecting...");    
                    socket.connect(new InetSocketAddress(proxyHost, proxyPort), 15000);
                    step = 110;
                    if (!socket.isConnected()) {
    	                context.resetConnection();
    	                continue;
                    }
    	            context.log(4,"EVENT,tls connected to " + proxyHost + ":" + PhoneCore.intToStr(proxyPort));

    	            // With tlsMode above 1 the TLS session is checked; with tlsMode above 2 an
    	            // invalid session aborts the whole loop with -1 instead of retrying.
    	            if (context.tlsMode > 1 && socket instanceof SSLSocket) {
    	                if (((SSLSocket)socket).getSession().isValid()) {
	        	            context.log(4,"EVENT,secured");            	           		        	                
    	                }
	        	    	else {
	        	            context.log(4,"WARNING,Securing failed");
        	                if (context.tlsMode > 2) {
        	                	localPort = -1;
        	                	socket.close();
        	                	return -1;
        	                }			        	            
	        	        }
    	            }               
                }                
                else {
    	            context.log(4,"EVENT,tls connected to " + proxyHost + ":" + PhoneCore.intToStr(proxyPort));
                }
    	            			        	    
                step = 111;
	    	    input = socket.getInputStream();
	            output = socket.getOutputStream();
	            
                step = 112;
	            if (context.transportMode == 5) {
                    step = 113;
	            	// connectViaProxy may replace the socket field with a new proxy connection
	            	// during authentication, so TLS is layered on whatever socket is left
	            	// afterwards, aimed at host and tunnelPort.
	            	if (!connectViaProxy() || socket == null) continue;
	            	// the proxy's tunnel is open: TLS to the tunnel server across it
	            	socket = checkHost((SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, this.host, context.tunnelPort, true));
	            	input = socket.getInputStream();
	            	output = socket.getOutputStream();
	            }
	            		            
		        if (input == null || output == null) continue;
		        
                step = 114;
            	// Success resets the XOR keys and firstPacket, so each new connection starts a new
            	// key exchange.
            	localPort = socket.getLocalPort();
            	if (localPort < 1) localPort = 8888;
            	xorKey = 0;
            	xorKeyAlt = 0;
            	firstPacket = true;
            	connected = true;
            	this.remotePort = 0;  
                step = 115;
                return localPort;
            }
            catch (Throwable t2) { 
            	// A failed attempt resets the core's connection on attempt 1 and on every fifth
            	// attempt; the sleep grows with the attempt number, for example 2000 ms on attempt
            	// 20 and about 1 ms from attempts 8 to 15.
            	context.logException(3,"tls init (" + PhoneCore.intToStr(step) + ")", t2);
            	try {
                    step = 116;
	                if (stopped) break; 
	        	    if (attempt < 2 || (attempt % 5) == 0) context.resetConnection();
		        	if (attempt > 30) {
		        		sleep(12000);	            		
		        		continue;
		        	}
		        	if (attempt > 15) {
		        		PhoneCore.sleepMillis(attempt * 100);
		        		continue;
		        	}
		        	if (attempt > 7) {	            		
		        		sleep(0,1);	    			                				        	   
		        	}
            	}
            	catch (Throwable t3) { context.logException(3,"tls init sleep (" + PhoneCore.intToStr(step) + ")", t3); }	            			              
            }
        }                        
        
    	// Reached after all 30 attempts failed or when stopped is set.
    	context.log(1,"ERROR,cannot connect to " + remoteHost + ":" + PhoneCore.intToStr(remotePort) + " from " + PhoneCore.intToStr(startOffset));
        this.remotePort = 0;               	
        return -1;
    }
    
    /**
     * The port is replaced by the tunnel port in modes 4 and 5, the same mapping sendPacket
     * applies, and sentData is set only when the write succeeded.
     */
    public boolean sendString(String host, int port, String data, Call call, boolean overSlow) {
    	try {
    		if (context.tunnelPort > 0 && ( context.transportMode == 4 || context.transportMode == 5)) port = context.tunnelPort;

    		byte[] data2 = PhoneCore.stringToBytes(data);
	    	boolean ret = sendPacket(host, port, data2, data2.length, call, overSlow);
	    	if (ret == false && context.logLevel > 4) context.log(4,"WARNING,tls send failed");
            if (ret == true) sentData = true;
            return ret;
    	}
        catch (Throwable t) { context.logError(3,"tls send string", t); }
    	return false;
    }
    /**
     * currentSource follows every call passed in. rtpSource takes the first call seen regardless
     * of its state, and later moves only to a different call whose state is from 7 to 14, so a
     * call in another state cannot take media away from the one already set.
     */
    void setSource(Call call) {    	    	
    	if (call == null) return;
    	
    	if (currentSource != call) {
    		currentSource = call;
    	}    	
    	
    	if (rtpSource == null || ( rtpSource != call && call.state >= 7 && call.state < 15) ) {
    		rtpSource = call;    		
    	}
    }
    
    /**
     * Writes one buffer and returns true, or returns false without sending when the connection is
     * missing or points elsewhere. In those cases it records the wanted host and port, so run()
     * reconnects and the caller has to send again later. A write error resets the connection and
     * schedules a reconnect to host and port.
     */
    public boolean sendPacket(String remoteHost, int remotePort, byte[] buff, int buffLength, Call call, boolean overSlow) {
    	int step = 0;		
    	try { 
            step = 1;
    		if (context.tunnelPort > 0 && ( context.transportMode == 4 || context.transportMode == 5)) remotePort = context.tunnelPort;

            // Lengths from 1 to bufferSize (10000) are accepted; a null buffer or a port below 1
            // is refused.
            if (buffLength < 1 || buffLength > bufferSize || buff == null || remotePort < 1) {
                context.log(3,"WARNING,invalid tls packet on send");
                return false;
            }

    		// While not connected, the target is recorded for run's reconnect and a warning is
    		// logged at most every 5000 ms.
    		if (localPort < 1 || !connected || (socket == null && connection == null)) {
                step = 2888;
                if (lastWarningTime == 0 || PhoneCore.nowMillis() - lastWarningTime > 5000) {
                  lastWarningTime = PhoneCore.nowMillis();
                  context.log(3,"WARNING,tls need first connect from " + host + ":" + PhoneCore.intToStr(port) + " to " + remoteHost + ":" + PhoneCore.intToStr(remotePort));
                }
                this.remoteHost = remoteHost;
                this.remotePort = remotePort;
                lastLocalPort = localPort;
    	        return false;
    		}

            // Outside mode 5, a send to another destination asks for a reconnect. For example, in
            // mode 0 without stickyConnection, a send to port 5062 while connected to 5061 returns
            // false, and run reconnects there. connectAttempts rises only with a logged warning,
            // so after five such warnings the check stops applying. In mode 3 only a different
            // host counts, and only when overSlow is false.
            if (context.transportMode != 5 &&
            		((connectAttempts < 5 && !context.stickyConnection && (remotePort != port || !remoteHost.equals(host)) && context.transportMode != 3)
            		|| (!remoteHost.equals(host) && context.transportMode == 3 && !overSlow))) {
                step = 2;
                if (lastWarningTime == 0 || PhoneCore.nowMillis() - lastWarningTime > 5000) {
                    connectAttempts++;
              	    lastWarningTime = PhoneCore.nowMillis();
              	    context.log(3,"WARNING,tls need to connect from " + host + ":" + PhoneCore.intToStr(port) + " to " + remoteHost + ":" + PhoneCore.intToStr(remotePort) + "(old addr: " + remoteHost + ", old port: " + PhoneCore.intToStr(remotePort));
                }
	        	this.remoteHost = remoteHost;
                this.remotePort = remotePort;
                lastLocalPort = localPort;
            	return false;
            }

            step = 3;
        	setSource(call);                          
        
            // tunnel modes scramble the payload with a one byte xor key
            if ((context.transportMode == 4 || context.transportMode == 5) && PhoneCore.sendMode >= 1) {
	            // Data may be sent before any key packet arrived from the server, so the default
	            // key is taken here rather than waiting for run.
	            if (xorKey < 1) {
	            	xorKey = context.defaultKey;
          	        context.log(5,"EVENT,sendk0 " + PhoneCore.intToStr(xorKey));
	            }
	            // The key packet goes out unscrambled and flushed before the first scrambled data
	            // on this connection; the short sleeps yield the thread after it.
	            if (firstPacket) {
	            	firstPacket = false;
                    byte[] bigBuffer = new byte[1024];        
                    
                    int fBufLen = context.buildPacket(bigBuffer, context.defaultKey, false, false, true);          
                    
                    context.log(5,"EVENT,tls send first packet " + PhoneCore.intToStr(fBufLen));
                    output.write(bigBuffer, 0 , fBufLen);
                    output.flush();
                    PhoneCore.sleepMillis(0);
                    PhoneCore.sleepMillis(1);
	            }
	            buff = java.util.Arrays.copyOf(buff, buffLength); // the caller's buffer stays plain
	            for (int bb = 0; bb < buffLength; bb++) {             	
	            	buff[bb] = (byte)(buff[bb] ^ xorKey);
	            }
    		}

            step = 14;
            output.write(buff, 0 , buffLength);
            step = 15;
            if (context.logLevel > 5) context.log(6,"EVENT,tls write " + PhoneCore.intToStr(buffLength));

            return true;
    	}    	
        catch (Throwable t) {
            context.logError(2,"tls send buff (" + PhoneCore.intToStr(buffLength) + ") to " + remoteHost + ":" + PhoneCore.intToStr(remotePort) + "  " + PhoneCore.intToStr(step),t);           
            try {
                context.log(4,"WARNING, tls need reconnect because cannot send");
                context.resetConnection();
                // The reconnect goes back to the transport's own host and port; the core's default
                // local port is kept for the next connectLoop.
                this.remoteHost = host;
                this.remotePort = port;
                lastLocalPort = context.defaultLocalPort;
            }
            catch (Throwable t2) { context.logError(2,"tls reconnect" , t2); }
            return false;
        }                    
    }	                

    /**
     * Reading loop of the thread: reconnects with a growing delay while there is no usable
     * connection, then reads blocks, answers keep-alive probes and key packets, and passes the
     * rest to the parser for the current transport mode. It ends with shutdown() once stopped is
     * set.
     */
    @Override
    public void run() {                       
    	try {    	
			if (stopped) return;
            byte[] buffer = new byte[bufferSize + 350];
            int errorCycles = 0;         	        				
	        int useSlow = 0;
	        
		    context.traceStage("tcp333");
            Bootstrap.init();            
		    
        	while (!stopped) {
	            try {                	
	            	// Each failed cycle sleeps longer from the third on: errorCycles * 100 ms,
	            	// capped at 40, so 500 ms on the fifth cycle and at most 4000 ms.
	            	if (!connected) {	    			                
	        			context.log(4,"WARNING, tls need init " + PhoneCore.intToStr(errorCycles));
	        			sleep(0,1);	    			                				        	   
			        	if (++errorCycles > 2) {
			        		if (errorCycles > 40) errorCycles = 40;
			        		PhoneCore.sleepMillis(errorCycles * 100);
			        	}
			        	if (!stopped) connectLoop(host, port, initialState);		        
			        	continue;
	            	}
	            	// A target recorded by sendPacket is connected to, and connectLoop clears
	            	// remotePort once it succeeds.
	            	if (remotePort > 0) {
	        			context.log(4,"WARNING, tls need reconnect because need was set earlier to " + PhoneCore.intToStr(remotePort) + " " + PhoneCore.intToStr(errorCycles));
			        	if (++errorCycles > 2) {
			        		if (errorCycles > 40) errorCycles = 40;
			        		PhoneCore.sleepMillis(errorCycles * 100);
			        	}
			        	if (!stopped) connectLoop(remoteHost, remotePort, lastLocalPort);        			
			        	continue;
	            	}
	            	if (socket != null && !socket.isConnected()) {
	        			context.log(4,"WARNING, tls need reconnect because disconnect detected " + PhoneCore.intToStr(errorCycles));
	        			sleep(0,1);
			        	if (++errorCycles > 2) {
			        		if (errorCycles > 40) errorCycles = 40;
			        		PhoneCore.sleepMillis(errorCycles * 100);
			        	}
			        	if (!stopped) connectLoop(remoteHost, remotePort, lastLocalPort);        			
			        	continue;
	            	}	                		                                                              

            		// useSlow only chooses which trace stage the core records: 1 while a send is
            		// pending, 2 once that data went out, 3 for a sticky connected tunnel.
            		if (useSlow != 1 && context.isSendPending()) {
	            		useSlow = 1;
	            		context.traceStage("tcp1");
                        sentData = false;
	            	}
	            	else if (useSlow != 3 && context.isConnectedFlag() && sentData && context.stickyConnection && 
	            			(context.transportMode == 3 || context.transportMode == 4 || context.transportMode == 5)) {		            		
	            		useSlow = 3;
	            		context.traceStage("tcp2");
	            	}
	            	else if (useSlow == 1 && sentData && !context.isSendPending()) {
	            		useSlow = 2;
	            		context.traceStage("tcp3");
	            	}

                    int rec = input.read(buffer,0,bufferSize);
                    
                    // End of stream goes through the generic catch below, which sets readEof and
                    // reconnects.
                    if (rec == -1) {
            		    sleep(0,1);
            		    readEof = true;
            		    context.log(4,"EVENT, tls tcp read eof c");
            		    throw new java.io.EOFException(); // on to the reconnect below
            		}
		            if (rec < 1) {
        			    sleep(0,1);	    			                				        	   
		                continue;
		            }
                    context.lastRecvTime = PhoneCore.nowMillis();
		            if (rec > bufferSize && rec < bufferSize + 400) rec = bufferSize-20;
	            	if (rec > bufferSize) {
        			    sleep(0,1);	    			                				        	   
		                continue;
		            }
	            	// Any data ends a run of read timeouts.
	            	timeoutCount = 0;  
	            	
	            	// first encoded packet from the server: derive the receive key and answer with our key
	            	if (rec > 6 && xorKeyAlt < 1 && context.detectEncoding(buffer, rec) > 0) {
                        // The receive key comes from the first byte of the packet. For example,
                        // with a first byte of 20 and keyOffset 0 or 1, an encoding type of 3
                        // gives 27. A result that wraps to 0 or below counts as unset and is
                        // derived again from the next encoded packet.
                        if (context.transportMode == 4 || context.transportMode == 5) { 
                            if (context.detectEncoding(buffer, rec) == 3) {                            
                                if (PhoneCore.keyOffset <= 1) {
                                	xorKeyAlt = (byte)(buffer[0] + 7);	                                
                                }
                                else {
                                	xorKeyAlt = (byte)(buffer[0] + PhoneCore.keyOffset);
                                }
                            }
                            else {
                                xorKeyAlt = buffer[0];	                                
                            }
                            context.log(5,"EVENT,reckk = " + PhoneCore.intToStr(xorKeyAlt));
                        }   
    		            if (xorKey < 1) {
    		        	    xorKey = context.defaultKey;
	                        context.log(5,"EVENT,sendk2 " + PhoneCore.intToStr(xorKey));
    		            }

                        // buildPacket writes our key packet into the read buffer, overwriting the
                        // received data, and the loop skips parsing it because it was only the key
                        // exchange.
                        int fBufLen = context.buildPacket(buffer, context.defaultKey, false, false, true);
		        	    output.write(buffer, 0 , fBufLen);	                        
		        	    continue;
	            	}

    	            // Once a receive key is known, every block in modes 4 and 5 is descrambled in
    	            // place before being examined.
    	            if (xorKeyAlt > 0 && (context.transportMode == 4 || context.transportMode == 5)) {			            		
		                for (int bb = 0; bb < rec; bb++) {             	
		                	buffer[bb] = (byte)(buffer[bb] ^ xorKeyAlt);
		                }		    		            	
    	            }		                

                    if (buffer[0] == 0 && buffer[1] == 0 && buffer[2] == 0) {
                        // zero-filled data is ignored
                    }                            
                    else if (rec > 6 && xorKeyAlt < 1 && context.detectEncoding(buffer, rec) > 0) {
                        if (context.transportMode == 4 || context.transportMode == 5) { 
                            if (context.detectEncoding(buffer, rec) == 3) {                            
                                if (PhoneCore.keyOffset <= 1) {
                                	xorKeyAlt = (byte)(buffer[0] + 7);	                                
                                }
                                else {
                                	xorKeyAlt = (byte)(buffer[0] + PhoneCore.keyOffset);
                                }
                            }
                            else {
                                xorKeyAlt = buffer[0];	                                
                            }
                            context.log(5,"EVENT,reckk2 = " + PhoneCore.intToStr(xorKeyAlt));
                        }   
    		            if (xorKey < 1) {
    		        	    xorKey = context.defaultKey;	            		        	
	                        context.log(5,"EVENT,sendk3 " + PhoneCore.intToStr(xorKey));
    		            }

                        int fBufLen = context.buildPacket(buffer, context.defaultKey, false, false, true);
		        	    output.write(buffer, 0 , fBufLen);	                        
                    }
                    else if (rec == 11 && buffer[4] == 32 && buffer[5] == 13 && buffer[6] == 10 
                 	    && buffer[0] == 68 && buffer[1] == 97 && buffer[2] == 54 && buffer[3] == 65 
                 	    && buffer[7] == 68 && buffer[8] == 97 && buffer[9] == 54 && buffer[10] == 65) 
                    {                                
                        byte[] backTlsData = PhoneCore.stringToBytes("  \r\n");		        				        
	                    output.write(backTlsData, 0 , backTlsData.length);		                                                    	                            	
                    }   
                    else if (rec == 3 && ( context.transportMode == 4 || context.transportMode == 5) && buffer[0] == 32 && 
                 		buffer[1] == 13 && buffer[2] == 10) {                                
                        byte[] backTlsData = PhoneCore.stringToBytes("  \r\n");		        				        
	                    output.write(backTlsData, 0 , backTlsData.length);		                                                    	                            	
                    }   
                    else if (rec == 4 && ( context.transportMode == 4 || context.transportMode == 5) && buffer[0] == 13 && 
                 		buffer[1] == 10 && buffer[2] == 13 && buffer[3] == 10) {                                
                        byte[] backTlsData = PhoneCore.stringToBytes("\r\n");		        				        
	                    output.write(backTlsData, 0 , backTlsData.length);		                                                    	                            	
                    }   
                    else if (rec > 0) {     
                        // Mode 3 and below carry Content-Length framed messages; modes 4 and 5
                        // carry marker framed packets.
                        if (context.transportMode <= 3) {
                    	    parseTlsStream(buffer, rec);	                        	
                        }
                        else {
                    	    parseReceived(buffer, rec);
                        }
                    }
		            
		            // After a good read the loop continues at once; the code below runs only after
		            // a timeout, an error, or a set readEof.
		            errorCycles = 0;
		            if (!readEof) continue;
            	}
	            catch (SocketTimeoutException e) {
	    		  // Only the sixth timeout in a row triggers a reconnect; with the 60000 ms
	    		  // timeout connectLoop sets, that is about six minutes without data.
	    		  timeoutCount++;
	    		  if (timeoutCount > 5) {	
	    		     context.log(5,"WARNING, tls read timeout");		    		  
                     readEof = true;
                     timeoutCount = 0;	                     
                  }
	    	    }		            
			    catch (Throwable t) {
                  readEof = true;
			      context.logException(5,"tls rec ", t);
			    }			    		
                
                try {
	        		if (!stopped) sleep(0,1);
	            	
		        	// The reconnect after read failures always goes to host and port, with the
		        	// same growing delay as the checks above.
		        	if (!stopped && readEof) {
                        readEof = false;
	        			context.log(3,"WARNING, tls reconnecting");
	        			if (++errorCycles > 2) {
		        			if (errorCycles > 40) errorCycles = 40;
		        			PhoneCore.sleepMillis(errorCycles * 100);
	        			}
			        	if (!stopped) connectLoop(host, port, initialState);		        
		        	}
                }                          
	        	catch (Throwable t) { context.logError(2,"tls reconnect", t); if (!stopped) sleep(0,1); }                
            }
        	
            // Releases the streams and socket once the loop has left because stopped was set.
            shutdown();
        }
        catch (Throwable t) { PhoneCore.logFatal("FATALCATCH: jredffdsd"); }
    }    

	/**
	 * Collects marker framed data in recvBuffer and passes each complete packet between markers to
	 * parseInnerPacket, keeping any unfinished tail for the next call. Returns false on a dropped
	 * block, an error, or when unwrapping produced no data.
	 */
	public boolean parseReceived(byte[] buff, int len) {
		int step = 0;		
		try {
			step = 1;
			// A single 'T' byte is answered with true and neither buffered nor parsed.
			if (len == 1 && buff[0] == 'T') return true;
            if (context.logLevel > 5) {
                String text = PhoneCore.bytesToString(buff,0,len); 
          	    context.log(4,"EVENT, tls rec " + PhoneCore.intToStr(len) + " (" + PhoneCore.intToStr(recvLength) + ") bytes\r\n" + text);            
            }
	
	      if (len < 1 || len >= bufferSize) {
	    	  context.log(4,"WARNING, tls dropping 10 " + PhoneCore.intToStr(len));
	    	  return false;
	      }

          // The gap test is skipped on the very first block, when lastReceiveTime is still 0.
          if (PhoneCore.nowMillis() - lastReceiveTime > 8000 && lastReceiveTime != 0) recvLength = 0;
	      lastReceiveTime = PhoneCore.nowMillis();
	      
	      // Data that would overflow the buffer makes the old bytes be discarded, not the new
	      // ones.
	      if (len + recvLength >= bufferSize) {
	    	  context.log(4,"WARNING, tls dropping 110 " + PhoneCore.intToStr(len) + " " + PhoneCore.intToStr(recvLength));
	    	  recvLength = 0;
	      }
	      
	      // unwrapPacket appends the decoded block after the buffered bytes and returns the new
	      // total; below 1, nothing is parsed.
	      recvLength = context.unwrapPacket(recvBuffer, recvLength, buff, len);
	      if (recvLength < 1) return false;
	      
	      int packetStart = 0;
	      // packets are separated by a "Da6A" marker or by a six byte marker derived from the session keys
	      for (int i = 0; i <= recvLength; i++) {
		      // Example: with "abcDa6Axyz" buffered (10 bytes), the marker at index 3 sends "abc"
		      // on, packetStart becomes 7, and after the loop "xyz" is shifted to the front with
		      // recvLength 3.
		      if ( (recvBuffer[i] == 'D' && recvBuffer[i+1] == 'a' && recvBuffer[i+2] == '6' && recvBuffer[i+3] == 'A' )
		    		|| ( (recvBuffer[i] == '.' || recvBuffer[i] == context.cipherMarker) && 
					recvBuffer[i+2] == (recvBuffer[i+1] ^ context.cipherXor2) && recvBuffer[i+3] == (recvBuffer[i+1] ^ context.cipherXor3) &&
					recvBuffer[i+4] == (recvBuffer[i+1] ^ context.cipherXor4) && recvBuffer[i+5] == (recvBuffer[i+1] ^ context.cipherXor5) )) {
		    	  
		    	 // best is 0 for the four-byte text marker and 1 for the six-byte derived marker,
		    	 // which sets how far the scan jumps.
		    	 int best = 1;
           	     if (recvBuffer[i] == 'D') best = 0;
           	     
                 // Packets of 2 to 2999 bytes are passed on; shorter or longer spans between
                 // markers are skipped. A leading 'g' marks media and is stripped.
                 if (i-packetStart < 3000 && i-packetStart > 1) {		    	 
		             if (recvBuffer[packetStart] == 'g') {
		             	System.arraycopy(recvBuffer,packetStart+1,parseBuffer,0,i-packetStart-1);
	                    parseInnerPacket(parseBuffer,i-packetStart-1,true);
		             }
		             else {
		             	System.arraycopy(recvBuffer,packetStart,parseBuffer,0,i-packetStart);
	                    parseInnerPacket(parseBuffer,i-packetStart,false);
		             }
		    	 }
                 if (best != 0) {
				     packetStart = i + 6;
		    		 i = i + 5;                 
                 }
                 else {
				     packetStart = i + 4;
		    		 i = i + 3;                 
                 }
		      }
	       } 
	       // packetStart past the data means everything up to a trailing marker was used, so the
	       // buffer is emptied.
	       if (packetStart > 0 && recvLength >= packetStart) {
	    	   System.arraycopy(recvBuffer, packetStart, recvBuffer, 0, recvLength - packetStart);
	    	   recvLength -= packetStart;
	       }
	       else if (packetStart > 0) {
	    	   recvLength = 0;
	       }
	       
		   return true;
	     }
	     catch (Throwable t) { 
	    	 context.logError(2,"tls parse received " + PhoneCore.intToStr(step) , t); 
	    	 return false; 
	     }         
    }
	
    /**
     * Decodes one packet and routes it: media goes to rtpSource, everything else to mainReceiver.
     * Returns 3 when handled or ignored on purpose, 2 when decoding gave nothing or the handler
     * declined, and 0 on an exception.
     */
    public int parseInnerPacket(byte[] buff, int len, boolean isRTP) {
	  int step = 0;		
	  try {
		  step = 13;
          boolean didProc = false;
          // The packet is decoded into scratchBuffer and copied back, so buff holds the decoded
          // bytes from here on.
          int innerLen = context.unwrapPacket(scratchBuffer, 0, buff, len);
          System.arraycopy(scratchBuffer, 0, buff, 0, innerLen);
          if (innerLen < 1) return 2;
  	      
          if (isRTP) {
              step = 14;
 	  	      if (rtpSource != null) {
                // Media starting with "CC:" is accepted as handled without being passed to the
                // call.
                if (buff[0] == 'C' && buff[1] == 'C' && buff[2] == ':') {
                  return 3;
                }
                // For "JU" packets only the part after the first comma is decoded again and handed
                // to the call; with no comma the packet counts as handled and is dropped.
                if (buff[0] == 'J' && buff[1] == 'U') {
 	  	            for (int i = 2; i < innerLen; i++) {
 	  	            	if (buff[i] == ',') {
 	  	                    if (context.logLevel > 5) context.log(4,"EVENT, tls rtp rec8 " + PhoneCore.intToStr(innerLen) + " bytes");                  
 	  	            		int tailLen = innerLen - i - 1;
 	  	            		System.arraycopy(buff, i+1, scratchBuffer, 0, tailLen);
 	  	    	            int unwrapLen = context.unwrapPacket(buff, 0, scratchBuffer, tailLen);
                            if (buff[0] == 'C' && buff[1] == 'C' && buff[2] == ':') {
                              return 3;
                            }                            
                            if (rtpSource.handlePacket(host, port, buff, unwrapLen))
                              return 3;
                            return 2;  
 	  	            	}
 	  	            }	  
                    return 3;
 	            }
                step = 15;
                if (context.logLevel > 5) context.log(4,"EVENT, tls rtp rec3 " + PhoneCore.intToStr(innerLen) + " bytes");                  
                // Packets without either prefix go to the call as they are.
                didProc = rtpSource.handlePacket(host, port, buff, innerLen);                                                    
 	  	      }
 	  	      else {
 		          step = 16;
 		          if (context.logLevel >= 4) context.log(4,"ERROR, no lastrtpep found5");                                
 	  	      }
          }
          else if (mainReceiver != null) {
 	          step = 17;
              // Marks activity for the core and flags that data arrived for run's trace stages.
              context.lastActivity = 1;
 	          didProc = mainReceiver.handleReceived(host, port, buff, innerLen, localPort);
              sentData = true;
          }
          
          if (!didProc) return 2;
          else return 3;          
 	  }
 	  catch (Throwable t) { 
            context.logError(2,"tls parse received innerseconf " + PhoneCore.intToStr(step) , t); 
            return 0; 
        }         
	}

    /**
     * Appends a block to recvBuffer and extracts as many Content-Length framed messages as are
     * complete, through parseHttpPacket. Returns true only while fewer than 20 bytes are buffered,
     * and false after parsing or on a bad length.
     */
    public boolean parseTlsStream(byte[] buff, int len) {
        int step = 0;
        try {
            step = 1;
            if (len >= 1 && len < bufferSize) {
                // Partial data older than 8000 ms is discarded, and a block that would overflow
                // replaces the buffer contents.
                if (PhoneCore.nowMillis() - lastReceiveTime > 8000) recvLength = 0;
                lastReceiveTime = PhoneCore.nowMillis();
                if (len + recvLength >= bufferSize) recvLength = 0;
                System.arraycopy(buff, 0, recvBuffer, recvLength, len);
                recvLength += len;
                // The zero after the data stays inside the buffer thanks to the extra 350 bytes.
                recvBuffer[recvLength] = 0;
                if (recvLength < 20) return true;

                long startTime = 0;
                if (context.logLevel > 4) startTime = PhoneCore.nowMillis();
                int loops = 0;
                step = 6;
                // Keeps extracting while parseHttpPacket reports a packet (2 or 3); 1 waits for
                // more data and 0 clears the buffer.
                for (int pass = 0; pass < 60 && ++loops <= 80; pass++) {
                    int result = parseHttpPacket();
                    if (result == 0) recvLength = 0;
                    if (result < 2) break;
                }
                // More than 50 packets in one call is taken as a stuck stream, and the buffer is
                // cleared.
                if (loops > 50) {
                    context.log(4,"WARNING, (tls) recv too many loops");
                    recvLength = 0;
                }
                if (context.logLevel > 4 && PhoneCore.nowMillis() - startTime > 180) {
                    context.log(4,"WARNING, (tls) parsing time was " + PhoneCore.longToStr(PhoneCore.nowMillis() - startTime) + " msec");
                }
                return false;
            }
            return false;
        }
        catch (Throwable t) { context.logError(2,"tls parse received" + PhoneCore.intToStr(step), t); }
        return false;
    }

    /**
     * Extracts one Content-Length framed message from the front of recvBuffer into packetBuffer
     * and passes it on. Returns 0 when the buffer was discarded, 1 when more data is needed, 2
     * when a packet was found but not handled, and 3 when a handler took it.
     */
    public int parseHttpPacket() {
        int step = 0;
        try {
            packetLength = 0;
            step = 1;
            if (context.transportMode == 4 || context.transportMode == 5) { // mode 0 stays SIP over TLS
                context.log(3,"EVENT,tls transport set to http");
                context.transportMode = 3;
            }
            step = 3;
            int contentLength = -1;
            int headerEnd = -1;
            int pos = 0;
            // case-insensitive search for a "Content-Length:" header
            while (pos < recvLength - 17) {
                // Only the first Content-Length header is used; the outer loop ends after it
                // whether or not its value could be read.
                if ((recvBuffer[pos] != 'c' && recvBuffer[pos] != 'C') || (recvBuffer[pos+1] != 'o' && recvBuffer[pos+1] != 'O')
                        || (recvBuffer[pos+2] != 'n' && recvBuffer[pos+2] != 'N') || (recvBuffer[pos+3] != 't' && recvBuffer[pos+3] != 'T')
                        || (recvBuffer[pos+4] != 'e' && recvBuffer[pos+4] != 'E') || (recvBuffer[pos+5] != 'n' && recvBuffer[pos+5] != 'N')
                        || (recvBuffer[pos+6] != 't' && recvBuffer[pos+6] != 'T') || recvBuffer[pos+7] != '-'
                        || (recvBuffer[pos+8] != 'l' && recvBuffer[pos+8] != 'L') || (recvBuffer[pos+9] != 'e' && recvBuffer[pos+9] != 'E')
                        || (recvBuffer[pos+10] != 'n' && recvBuffer[pos+10] != 'N') || (recvBuffer[pos+11] != 'g' && recvBuffer[pos+11] != 'G')
                        || (recvBuffer[pos+12] != 't' && recvBuffer[pos+12] != 'T') || (recvBuffer[pos+13] != 'h' && recvBuffer[pos+13] != 'H')
                        || recvBuffer[pos+14] != ':') {
                    pos++;
                    continue;
                }
                step = 4;
                int count = 0;
                int end = pos + 15;
                // The value ends at CR or LF, or after six characters; "Content-Length: 1234"
                // yields 1234. A header that is not yet terminated leaves contentLength at -1.
                while (end < recvLength) {
                    count++;
                    if (recvBuffer[end] != 13 && recvBuffer[end] != 10 && count <= 6) {
                        end++;
                        continue;
                    }
                    step = 5;
                    String value = PhoneCore.bytesToString(recvBuffer, pos + 15, end - (pos + 15)).trim();
                    if (value.length() > 0) contentLength = PhoneCore.strToInt(value, -1);
                    // A negative, unparseable or too large length discards everything buffered.
                    if (contentLength < 0 || contentLength >= bufferSize) {
                        recvLength = 0;
                        contentLength = -1;
                    }
                    headerEnd = end;
                    break;
                }
                break;
            }

            // A zero length only counts below mode 3, where it still completes a SIP message with
            // an empty body.
            if (contentLength > 0 || (contentLength == 0 && context.transportMode < 3)) {
                step = 6;
                if (headerEnd < 0) headerEnd = 0;
                int scanned = 0;
                // The blank line ending the headers is searched from the Content-Length header on,
                // over at most 1500 positions.
                for (int i = headerEnd; i < recvLength - 3 && ++scanned <= 1500; i++) {
                    if (recvBuffer[i] == 13 && recvBuffer[i+1] == 10 && recvBuffer[i+2] == 13 && recvBuffer[i+3] == 10) {
                        step = 7;
                        int bodyStart = i + 4;
                        // An incomplete body leaves the buffer untouched until more data arrives.
                        if (recvLength - bodyStart < contentLength) break;
                        // Mode 3 keeps only the body, which carries a wrapped payload; other modes
                        // pass the whole SIP message, headers included.
                        if (context.transportMode == 3) {
                            System.arraycopy(recvBuffer, bodyStart, packetBuffer, 0, contentLength);
                            packetLength = contentLength;
                        }
                        else {
                            System.arraycopy(recvBuffer, 0, packetBuffer, 0, contentLength + bodyStart);
                            packetLength = contentLength + bodyStart;
                        }
                        // Example: 300 bytes buffered, headers ending at 204 and a length of 50
                        // leave 46 bytes, which are shifted to the front.
                        int remaining = recvLength - (bodyStart + contentLength);
                        if (remaining < 0) {
                            context.log(3,"ERROR, tls minus remainings (" + PhoneCore.intToStr(remaining) + ")");
                            remaining = 0;
                        }
                        if (remaining > 0) {
                            System.arraycopy(recvBuffer, bodyStart + contentLength, recvBuffer, 0, remaining);
                        }
                        recvLength = remaining;
                        break;
                    }
                }
            }

            if (packetLength < 1) {
                // With no packet and more than 1500 bytes buffered, the stream is taken as broken
                // and cleared.
                if (recvLength > 1500) {
                    recvLength = 0;
                    context.log(3,"ERROR, tls no valid packet found (" + PhoneCore.intToStr(recvLength) + ")");
                    return 0;
                }
                return 1;
            }
            if (context.transportMode == 3) {
                step = 9;
                // Mode 3 bodies are decoded through scratchBuffer before routing.
                packetLength = context.unwrapPacket(scratchBuffer, 0, packetBuffer, packetLength);
                System.arraycopy(scratchBuffer, 0, packetBuffer, 0, packetLength);
                if (packetLength < 1) return 2;
            }
            step = 11;
            if (packetLength < 1) {
                recvLength = 0;
                context.log(3,"ERROR, tls no currbufflen");
                return 0;
            }
            boolean isRTP = false;
            // A leading 'g' marks media in mode 3; it is removed before the packet goes to the
            // call.
            if (context.transportMode == 3 && packetBuffer[0] == 'g') {
                step = 12;
                isRTP = true;
                System.arraycopy(packetBuffer, 1, packetBuffer, 0, packetLength - 1);
                packetLength--;
            }
            step = 13;
            boolean didProc = false;
            if (isRTP) {
                if (rtpSource != null) {
                    didProc = rtpSource.handlePacket(host, port, packetBuffer, packetLength);
                }
            }
            else if (mainReceiver != null) {
                context.lastActivity = 1;
                didProc = mainReceiver.handleReceived(host, port, packetBuffer, packetLength, localPort);
                sentData = true;
            }
            if (didProc) return 3;
            return 2;
        }
        catch (Throwable t) {
            context.logError(2,"tls parse received inner" + PhoneCore.intToStr(step), t);
            return 0;
        }
    }
}

/*
 * Owns one DatagramSocket and a thread that binds a local port, sends datagrams, and receives,
 * decodes and routes incoming packets by the endpoint's type constant to its owner, the core
 * tunnel or other handlers. Each constructor fixes the owner, type and PhoneCore used for logging
 * and shared state; bind or bindStrict then opens the socket and calls start(). sendPacket picks
 * tunnel queueing, per-session RTP encoding, one of the cipher encodings or a plain send through
 * one reused outgoing packet. The receive loop also counts answers to sendStunRequest, runs the
 * IIC p2p handshake and switches core states through mode, while setPaused and close control that
 * loop.
 */
package quarivia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpEndpoint extends Thread
{
    boolean stopRequested = false;
    /**
     * Port of the bound socket, 0 until bind or bindStrict succeeds; reset sets it back to 0, and
     * bind returns it unchanged while the endpoint is still bound and not stopping.
     */
    public int localPort = 0;
    /**
     * Null before binding and after close; sendPacket may close it and put a new unconnected
     * socket on the same port, and the receive loop reads this field afresh on each pass, so it
     * picks up the replacement.
     */
    public DatagramSocket socket = null;
    InetAddress myAddress = null;
    /**
     * Session for audio and video endpoints; sendPacket replaces it with any different non-null
     * session it is given.
     */
    Call mySession = null;
    ConnectMode mySignaling = null;
    /**
     * True once a socket is bound; reset and close clear it. Sends rebind lazily while it is
     * false, and the receive loop retries bind(startPort) once a second until it turns true.
     */
    boolean doingBind = false;
    /**
     * Set by close and cleared by reset; the bind loops and the receive loop stop when they see
     * it.
     */
    boolean stopping = false;
    /**
     * Set by close; reset does not clear it, so after close the send methods return false and the
     * receive loop exits.
     */
    boolean socketClosed = false;
    boolean doingConnect = false;
    PhoneCore core = null;
    RtspServer p2pHandler = null;
    ClientSession rtpHandler = null;
    int startPort = 0;
    /**
     * Scratch buffer that takes ciphered output in sendPacket, reallocated with 128 spare bytes
     * when sendBufferLength is below length plus 128.
     */
    byte[] sendBuffer = null;
    int sendBufferLength = 0;
    /**
     * Destination for connect-on-init; sendPacket also compares each target with it to decide
     * whether a connected socket must be replaced.
     */
    String remoteHost = "";
    int remotePort = 0;
    /**
     * connectOnInit connects the socket right after bind, connectOnSend on the first send; both
     * paths set connectSent before trying, and neither reset nor close clears it, so a connect
     * that throws is not retried.
     */
    boolean connectOnInit = false;
    boolean connectOnSend = false;
    boolean connected = false;
    boolean connectSent = false;
    /**
     * Counts attempts to learn the core's local address; the bind, send and receive paths each
     * stop once it reaches core.localAddrMax, and past a small threshold (1, 2 or 3, by path) they
     * re-read the address from the socket instead of keeping the cached localHost.
     */
    int localAddressTries = 0;
    /**
     * Shared starting port for bind with a port below 1: each such call takes the current value
     * and advances it by 2, so the first call searches from 19856 and the next from 19858.
     */
    static int nextPort = 19856;
    /**
     * Set just before each blocking receive, so it tells when the loop last began waiting rather
     * than when data arrived.
     */
    public long lastReceiveTime = 0;
    /**
     * Set when a non-empty packet arrives; the keepalive in run uses it to detect a silent path.
     */
    public long lastPacketTime = 0;
    /**
     * Endpoint kinds: run uses them to route decoded packets and pick state changes, sendPacket
     * sends values up to TYPE_STUN_CHANNEL through an active tunnel, and getTypeName turns them
     * into log labels.
     */
    public final static int TYPE_SIGNALING = 0;
    public final static int TYPE_AUDIO = 1;
    public final static int TYPE_RTCP = 2;
    public final static int TYPE_VIDEO = 3;
    public final static int TYPE_STUN_CHANNEL = 4;
    public final static int TYPE_LLCA = 5;
    public final static int TYPE_TUNNEL_SERVER = 6;
    public final static int TYPE_TUNNEL_RTP = 7;
    public final static int TYPE_TUNNEL_VIDEO_RTP = 8;
    public final static int TYPE_TUNNEL_OTHER_RTP = 9;
    public final static int TYPE_TUNNEL_RTCP = 10;
    public final static int TYPE_TUNNEL_VIDEO_RTCP = 11;
    public final static int TYPE_TUNNEL_OTHER_RTCP = 12;
    public final static int TYPE_TUNNEL_CLIENT = 13;
    public final static int TYPE_P2P = 14;
    public final static int TYPE_OTHER = 15;
    /**
     * Defaults to signaling; each constructor sets its own kind.
     */
    int type = TYPE_SIGNALING;
    /**
     * Zero while running; otherwise the millisecond time setPaused or close started the pause,
     * which the receive loop compares against 35 seconds.
     */
    long pauseStart = 0;
    public boolean verbose = false;
    long startTime = 0;
    /**
     * Direct peer path confirmed by the IIC handshake in run; bind clears it, and while set,
     * sendPacket encodes RTP-like packets for that address and port through mySession and run
     * decrypts packets coming from it.
     */
    public String p2pAddress = "";
    public int p2pPort = 0;
    /**
     * Public address and port from the first accepted STUN answer; stunLocalPort is the local port
     * the request went out on, so isPathAlive ignores answers gathered for an earlier binding.
     */
    public String stunAddress = "";
    public int stunPort = 0;
    public int stunLocalPort = 0;
    /**
     * Number of consistent STUN answers for the current request; sendStunRequest resets it to 0
     * and run sets it to -100 when answers disagree, which keeps it below the 2 that isPathAlive
     * needs until the next request.
     */
    int stunAnswers = 0;
    public long stunRequestTime = 0;
    /**
     * Comma-delimited address lists with a leading and trailing comma, such as ",A,B,", so a
     * search for ",A," matches whole addresses only; run accepts a STUN answer only from a
     * requested address not yet in the answered list.
     */
    public String stunAnsweredHosts = "";
    String stunRequestedHosts = ",";
    /**
     * Simulated send loss while core.jitterEnabled: sendData drops the send whose count is a
     * multiple of the current interval and then picks a new interval.
     */
    private int sendCounter = 0;
    private int sendDropInterval = 0;
    /**
     * Time of the last socket or tunnel send, including STUN requests and keepalives; isPathAlive,
     * the sendStunRequest throttle and the keepalive in run read it.
     */
    long lastSendTime = 0;
    /**
     * Static, so the 2-second and 30-second limits on send-error reports and transport resets are
     * shared by all endpoints.
     */
    static long lastSendErrorTime = 0;
    int attempts = 1;
    /**
     * Set when a send finds remote port 0 and the SDP text shows audio port 0; later sends with an
     * unusable target then return false at once until bind clears it.
     */
    boolean noRtpSend = false;
    /**
     * Single outgoing packet reused across sends; lastSendHost records the target string whose
     * address it holds, so the name is resolved again only when the target changes.
     */
    DatagramPacket outPacket = null;
    String lastSendHost = "";
    /**
     * Last destination, recorded when the port changes; the keepalive in run sends to it once
     * targetPort is above 6.
     */
    String targetHost = "";
    int targetPort = 0;
    /**
     * Address and port of the last sender, updated in run; sendPacket falls back to them when its
     * target is unusable, and sendToPeer sends to them.
     */
    String peerHost = "";
    int peerPort = 0;
    /**
     * Non-empty packets received since the last bind; it gates the extra log lines for the first
     * packets.
     */
    int packetCount = 0;
    /**
     * Cached local IP string, refilled from socket.getLocalAddress when empty or invalid.
     */
    String localHost = "";
    int receiveCounter = 0;
    int dropInterval = 0;
    /**
     * 0 at start, 1 after setActiveState, 2 after setIdleState, 3 after setBusyState or
     * setPendingState; run calls a core setter only when the value changes, so each state change
     * is reported once.
     */
    int mode = 0;
    /**
     * Set when a receive fails and cleared by the next accepted packet; log shows it as err or ok.
     */
    boolean receiveError = false;

    /**
     * Clears the bind state and restarts the clock behind the since value in log lines; it neither
     * closes the socket nor clears socketClosed or connectSent.
     */
    public void reset()
    {
        localPort = 0;
        doingBind = false;
        stopping = false;
        startTime = PhoneCore.nowMillis();
    }

    /**
     * Audio endpoint; core comes from the session, so the session must be non-null.
     */
    public UdpEndpoint(Call mySession)
    {
        setName("UDPep");
        this.mySession = mySession;
        type = TYPE_AUDIO;
        core = mySession.core;
        reset();
    }
    
    /**
     * Signaling endpoint whose packets go to mySignaling.onReceive; core comes from it, so it must
     * be non-null.
     */
    public UdpEndpoint(ConnectMode mySignaling)
    {
        setName("UDPmain");
        type = TYPE_SIGNALING;
        this.mySignaling = mySignaling;
        core = mySignaling.core;
        reset();
    }
    
    /**
     * Endpoint without session or signaling owner, typed TYPE_P2P, which getTypeName labels
     * udpother.
     */
    public UdpEndpoint(PhoneCore core)
    {
        setName("UDPmain");
        type = TYPE_P2P;
        this.core = core;
        reset();
    }

    /**
     * Passing false resets pauseStart to 0; the receive loop reads it on each pass.
     */
    public void setPaused(boolean paused)
    {
        if(paused)
        {
            pauseStart = PhoneCore.nowMillis();
        }
        else
        {
            pauseStart = 0;
        }
    }
    
    /**
     * Levels 0 and 1 always pass; higher levels need core.logLevel at least as large. Levels 0 and
     * 1 with logLevel up to 5 print the bare message, everything else gets a suffix with
     * localPort, time since startTime and the err/ok flag; verbose routes both through logTrace
     * instead of logLine. Example: log(5, m) with logLevel 4 prints nothing, and log(1, m) with
     * logLevel 7 prints m with the suffix.
     */
    void log(int level, String msg)
    {
        if(core == null)
        {
            return;
        }
        if(level > 1)
        {
            if(level > core.logLevel)
            {
                return;
            }
        }
        if(!verbose)
        {
            if(level < 2 && core.logLevel <= 5)
            {
                core.logLine(level, msg);
            }
            else
            {
                core.logLine(level, msg + " [udp localport: " + PhoneCore.intStr(localPort) + " since: " + PhoneCore.formatDuration((PhoneCore.nowMillis() - startTime)/1000) + (receiveError ? " err" : " ok") + "]");
            }            
        }
        else
        {
            if(level < 2 && core.logLevel <= 5)
            {
                core.logTrace(level, msg, true);
            }
            else
            {
                core.logTrace(level, msg + " [udp localport: " + PhoneCore.intStr(localPort) + " since: " + PhoneCore.formatDuration((PhoneCore.nowMillis() - startTime)/1000) + (receiveError ? " err" : " ok") + "]", true);
            }
        }
    }

	/**
	 * Closing a socket makes a receive blocked on it fail, after which the loop sees stopping and
	 * exits; run then calls close again, which finds socket null. All errors here are swallowed.
	 */
	public void close()
    {
        try
        {
            // stopping and pauseStart are set first so the receive loop stops reading before the
            // socket goes away.
            stopping = true;
            pauseStart = PhoneCore.nowMillis();
            if(doingBind)
            {
                if(connected && socket != null)
                {
                    try
                    {
                        connected = false;
                    }
                    catch(Throwable t)
                    {
                        core.logError(5, "udp disconnect final", t);
                    }
                }
                doingBind = false;
            }
            try
            {
                if(socket != null)
                {
                    socket.close();
                }                
            }
            catch(Throwable bb) { }
            // socketClosed makes later sends return false and ends the receive loop.
            socket = null;
            socketClosed = true;
        }
        catch(Throwable bb) { }
    }
    
    /**
     * Returns the bound port or -1. A port below 1 takes nextPort; the search then tries port,
     * port+2, up to port+98, at most 50 ports. The first port that binds gets the optional
     * connect, local-address learning, traffic class, timeout and buffer sizes, then start() on
     * this thread, and is returned. Example: bind(20000) with 20000 and 20002 in use binds 20004.
     */
    public int bind(int port)
    {
        try
        {
            int step = 1;
            log(5, "EVENT,udp init");
            p2pAddress = "";
            p2pPort = 0;
            noRtpSend = false;
            packetCount = 0;
            step = 2;
            // Already bound and not closing: only unpause and reuse the existing port, so repeated
            // calls from senders don't open new sockets.
            if(localPort > 0 && doingBind && !stopping)
            {
                step = 3;
                log(3, "EVENT,udp unpausing on port " + PhoneCore.intStr(localPort));
                setPaused(false);
                return localPort;
            }
            step = 4;
            if(port < 1)
            {
                port = nextPort;
                nextPort += 2;
            }
            startPort = port;
            int tries = 0;
            step = 5;
            for(int i = port ; i < port + 100 ; i += 2)
            {
                try
                {
                    tries++;
                    if(stopping)
                    {
                        break;
                    }
                    log(3, "EVENT,udp bind to port " + PhoneCore.intStr(i) + " (" + getTypeName() + ")");
                    step = 6;
                    // InetSocketAddress(i) binds on the wildcard address.
                    InetSocketAddress addr = new InetSocketAddress(i);
                    socket = new DatagramSocket(addr);
                    step = 7;
                    // Connecting here fixes the remote end; sendPacket later replaces the socket
                    // if it must send elsewhere.
                    if(connectOnInit && (connectSent == false) && remotePort > 0)
                    {
                        try
                        {
                            connectSent = true;
                            step = 8;
                            socket.connect(InetAddress.getByName(remoteHost), remotePort);
                            log(5, "EVENT, udp connected on init to " + remoteHost + ":" + PhoneCore.intStr(remotePort));
                            // Learns the core's local address only while core.localAddr is shorter
                            // than 3 characters; the connected socket's local address is the
                            // interface chosen for remoteHost. Candidates shorter than 4
                            // characters, starting with 0, loopback or not a valid IP are
                            // rejected.
                            if(localAddressTries < core.localAddrMax && core.localAddr.length() < 3)
                            {
                                try
                                {
                                    localAddressTries++;
                                    // On the first try a valid cached localHost is kept; later
                                    // tries always re-read it from the socket.
                                    if(localHost.length() < 1 || localAddressTries > 1 || !core.isValidIp(localHost))
                                    {
                                        localHost = core.hostOf(socket.getLocalAddress());
                                    }
                                    if(localHost.length() > 3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && core.isValidIp(localHost))
                                    {
                                        core.localAddr = localHost;
                                        core.localAddrCopy = core.localAddr;
                                        core.setPublicAddress(localHost);
                                        log(3, "EVENT,udplocaladdress(1) is " + core.localAddr);
                                    }
                                }
                                catch(Throwable bb) { }
                            }
                            connected = true;
                        }
                        catch(Throwable t)
                        {
                            core.logError(3, "udp set connected", t);
                        }
                    }
                    localPort = i;
                    step = 9;
                    if(localPort < 1)
                    {
                        localPort = 10000;
                    }
                    // From here the endpoint counts as bound, so senders stop rebinding even if
                    // later option calls fail.
                    doingBind = true;
                    try
                    {
                        // A setting of 1 is replaced in core by 0x10, so later binds apply 0x10
                        // directly; values of 2 or more are applied, and 0 leaves the default.
                        if(core.trafficClass == 1)
                        {
                            core.trafficClass = 0x10; /* IPTOS_LOWDELAY*/
                        }
                        if(core.trafficClass >= 2)
                        {
                            socket.setTrafficClass(core.trafficClass);
                        }
                    }
                    catch(Throwable tt)
                    {
                        core.logError(5, "udp set parameters", tt);
                    }
                    try
                    {
                        // With a positive soTimeout the receive in run throws periodically, and
                        // the loop's catch logs it as a timeout and carries on.
                        if(core.soTimeout > 0)
                        {
                            socket.setSoTimeout(core.soTimeout);
                        }
                        // Buffer sizes come from PhoneCore; a failure here is logged but does not
                        // stop the bind.
                        socket.setReceiveBufferSize(PhoneCore.recvBufferSize());
                        socket.setSendBufferSize(PhoneCore.sendBufferSize());
                    }
                    catch(Throwable t2)
                    {
                        core.logError(5, "udp set timeout", t2);
                    }
                    if(localPort > 0)
                    {
                        step = 10;
                        setPaused(false);
                        start();
                    }
                    return localPort;
                }
                catch(Throwable ee)
                {
                    // Signaling bind failures are logged as errors; for other types an
                    // address-in-use message is only a warning, since the loop goes on to the next
                    // port.
                    if(type == TYPE_SIGNALING)
                    {
                        core.logError(3, "udp signaling bind", ee);
                    }
                    else
                    {
                        String err = ee.getMessage();
                        if(err == null)
                        {
                            err = "";
                        }
                        if(err.indexOf("ddress already in us") >= 0)
                        {
                            log(5, "WARNING, udp port already used");
                        }
                        else
                        {
                            core.logError(5, "udp bind", ee);
                        }
                    }
                    // Closes any socket made before the failure so the next port starts clean.
                    try
                    {
                        if(socket != null)
                        {
                            try
                            {
                                socket.close();
                            }
                            catch(Throwable bb) { }
                            socket = null;
                        }
                    }
                    catch(Throwable tt) {}
                    try
                    {
                        if(stopping)
                        {
                            break;
                        }
                        // After 20 failed ports each further try yields briefly with sleep(0, 1).
                        if(tries > 20)
                        {
                            sleep(0, 1);
                        }
                        else if(tries == 40)
                        {
                            sleep(200);
                        }
                    }
                    catch(Throwable oo)
                    {
                        core.logError(3, "udp init sleep", oo);
                    }
                }
            }
            // Every candidate failed or stopping cut the search short: the static socketRetryDelay
            // becomes 60000 for all users of PhoneCore, and the error names the first port and the
            // last step reached.
            PhoneCore.socketRetryDelay = 60000;            
            if(!PhoneCore.bindErrorsQuiet)
            {
                log(0, "ERROR,udp cannot bind on " + PhoneCore.intStr(port) + " (" + PhoneCore.intStr(step) + ")");
            }
            return -1;
        }
        catch(Throwable roott)
        {
            // Any unexpected error also yields -1, without logging.
            return -1;
        }
    }

    /**
     * Binds exactly port, never a neighbour. Returns localPort on success, port itself when it is
     * below 1 (bindStrict(0, x) gives 0), and 0 on failure. Strict binds also leave the buffer
     * sizes at their defaults. Unlike bind it resolves remoteHost through core.resolveAddress,
     * sets no traffic class and does not clear the p2p fields.
     */
    public int bindStrict(int port, boolean strict)
    {
        try
        {
            int step = 1;
            if(localPort > 0 && doingBind && !stopping)
            {
                step = 2;
                log(3, "EVENT,udp unpausing strict on port " + PhoneCore.intStr(localPort));
                setPaused(false);
                return localPort;
            }
            step = 3;
            if(port < 1)
            {
                return port;
            }
            startPort = port;
            int tries = 0;
            step = 4;
            // Both passes use the same port; the second is a retry for non-strict binds.
            for(int i = 0 ; i < 2 ; i++)
            {
                try
                {
                    // The check runs before tries++, so with strict the second pass breaks out
                    // after one failed attempt.
                    if(tries > 0 && strict)
                    {
                        break;
                    }
                    tries++;
                    if(stopping)
                    {
                        break;
                    }
                    log(3, "EVENT,udp strict bind to port " + PhoneCore.intStr(port) + " (" + PhoneCore.intStr(i) + ")");
                    step = 5;
                    // DatagramSocket(port) binds the wildcard address on exactly this port.
                    socket = new DatagramSocket(port);
                    step = 6;
                    if(connectOnInit && (connectSent == false) && remotePort > 0)
                    {
                        try
                        {
                            connectSent = true;
                            step = 7;
                            socket.connect(core.resolveAddress(remoteHost), remotePort);
                            log(5, "EVENT, udp connected on initb to " + remoteHost + ":" + PhoneCore.intStr(remotePort));
                            if(localAddressTries < core.localAddrMax && core.localAddr.length() < 3)
                            {
                                try
                                {
                                    localAddressTries++;
                                    // Here the cached localHost is kept for the first two tries.
                                    if(localHost.length() < 1 || localAddressTries > 2 || !core.isValidIp(localHost))
                                    {
                                        localHost = core.hostOf(socket.getLocalAddress());
                                    }
                                    if(localHost.length() > 3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && core.isValidIp(localHost))
                                    {
                                        core.localAddr = localHost;
                                        core.localAddrCopy = core.localAddr;
                                        core.setPublicAddress(localHost);
                                        log(3, "EVENT,udplocaladdress(7) is " + core.localAddr);
                                    }
                                }
                                catch(Throwable bb) { }
                            }
                            connected = true;
                        }
                        catch(Throwable t)
                        {
                            core.logError(3, "udp set connectedb", t);
                        }
                    }
                    try
                    {
                        if(core.soTimeout > 0)
                        {
                            socket.setSoTimeout(core.soTimeout);
                        }
                        // Non-strict binds also size the buffers from PhoneCore.
                        if(!strict)
                        {
                            socket.setReceiveBufferSize(PhoneCore.recvBufferSize());
                            socket.setSendBufferSize(PhoneCore.sendBufferSize());
                        }
                    }
                    catch(Throwable t2)
                    {
                        core.logError(5, "udp set timeout", t2);
                    }
                    // localPort and doingBind are set only after the socket exists, so a failed
                    // attempt leaves the endpoint unbound.
                    localPort = port;
                    doingBind = true;
                    if(localPort > 0)
                    {
                        step = 8;
                        setPaused(false);
                        start();
                    }
                    return localPort;
                }
                catch(Throwable ee)
                {
                    core.logException(3, "udp strict bind (" + PhoneCore.intStr(step) + ")", ee);
                }
            }
            // Both attempts failed or stopping was set; this path falls through to return 0.
            log(0, "ERROR,udp cannot strict bind on " + PhoneCore.intStr(port));
        }
        catch(Throwable roott)
        {
        }
        return 0;
    }
    
    /**
     * True when at least two STUN answers agreed on a non-empty address with a port above 7, those
     * answers were gathered for the current localPort, and something was sent within the last 59
     * seconds; also true while a tunnel is active and core.stunLevel exceeds 6. Example: two
     * matching answers and a send 40 s ago give true, the same state 60 s after the last send
     * gives false.
     */
    public boolean isPathAlive()
    {
        if(stunAnswers > 1 && stunPort > 7 
                && (stunLocalPort == localPort && stunAddress.length() > 0)
                && PhoneCore.nowMillis() - lastSendTime < 59000)
        {
            return true;
        }
        if(core.tunnelActive && core.tunnel != null && core.stunLevel > 6)
        {
            return true;
        }
        return false;   
    }
    
    /**
     * Sends one request payload from this socket to the RTP peer and to servers, after resetting
     * the answer tracking that run uses to accept replies. Needs a bound, open socket and
     * PhoneCore.useStun of 1 or more.
     */
    void sendStunRequest()
    {
        try
        {
            // No bound, open socket means no request; this method never binds.
            if(socketClosed || socket == null || !doingBind)
            {
                return;            
            }
            // useStun below 1 turns STUN requests off.
            if(PhoneCore.useStun < 1)
            {
                return;
            }
            // Throttle: with an earlier request and a live path, skip while the last request is
            // under 60 s old or something was sent in the last 50 s.
            if(stunRequestTime != 0 && isPathAlive() 
                    && (PhoneCore.nowMillis() - stunRequestTime < 60000
                        || PhoneCore.nowMillis() - lastSendTime < 50000))
            {
                return;
            }
            // With a network the targets depend on requestMode; without one the else branch sends
            // a fixed set.
            if(core.hasNetwork())
            {
                // requestMode 0 sends nothing, 1 sends to each target only when its random check passes,
                // and 2 sends to all. Without a tunnel it stays 2. With a tunnel, p2p discovery
                // must be on, and earlier STUN hits select 2 only above 65 of 100.
                int requestMode = 2;
                if(core.tunnelActive && core.tunnel != null)
                {
                    requestMode = 0;
                    if(PhoneCore.p2pDiscovery < 1)
                    {
                        requestMode = 0;
                    }
                    else
                    {                        
                        if(core.stunHits > 0)
                        {
                            if(core.randomRange(0, 100) > 65)
                            {
                                requestMode = 2;   
                            }
                            else
                            {
                                requestMode = 1;
                            }
                        }                        
                        else if(core.stunLevel < 1 && core.randomRange(0, 100) > 50)
                        {                                    
                            // No earlier hits and stunLevel below 1: mode 1 when randomRange(0,
                            // 100) exceeds 50; otherwise requestMode stays 0 and nothing is sent.
                            requestMode = 1;
                        }                
                    }
                }
                // requestMode 0 sends nothing and leaves the previous request's tracking in place.
                if(requestMode > 0)
                {                    
                    if(core.traceLevel >= 5)
                    {
                        log(5, "EVENT, stun request non tunnel");
                    }
                    // One payload serves every target of this request.
                    byte[] sbuf = PhoneCore.toBytes("GG111");
                    // Tracking is reset before any packet leaves, so answers to an earlier request
                    // arriving now are judged against this request's lists and time.
                    stunLocalPort = localPort;
                    stunAnswers = 0;
                    stunAnsweredHosts = ",";
                    stunRequestedHosts = ",";
                    stunRequestTime = PhoneCore.nowMillis();
                    // mntHost is resolved once and cached in core; when the lookup does not yield
                    // a valid IP, getMServerAddr(0) is used instead.
                    if(core.mntHost.length() < 1)
                    {
                        core.mntHost = core.resolveHost("mnt." + core.mntSuffix);
                        if(!core.isValidIp(core.mntHost))
                        {
                            core.mntHost = core.getMServerAddr(0);
                        }
                    }
                    // count and sentHosts only feed the trace line at the end.
                    int count = 0;
                    String sentHosts = "";
                    boolean hasNetwork = core.hasNetwork();
                    // Each optional target is sent in mode 2 and, in mode 1, only when
                    // randomRange(0, 100) exceeds 50; the RTP peer also needs a known remote port.
                    if(hasNetwork && mySession.getRemotePort() > 0 && (requestMode > 1 || core.randomRange(0, 100) > 50))
                    {
                        sentHosts += ",rtpaddr";
                        count++;
                        sendStunPacket(sbuf, mySession.getRemoteHost(), mySession.getRemotePort());
                    }
                    if(hasNetwork && (requestMode > 1 || core.randomRange(0, 100) > 50))
                    {
                        sentHosts += ",mserver";
                        count++;
                        sendStunPacket(sbuf, core.getMServerAddr(8174), 44446);
                    }
                    // This slot always sends one packet: to mntHost on 44447 when chosen,
                    // otherwise to getMServerAddr(0) on 44447, so count is at least 1 afterwards.
                    if(core.mntHost.length() > 0 && (requestMode > 1 || core.randomRange(0, 100) > 50))
                    {
                        sentHosts += ",mntdomain1";
                        count++;
                        sendStunPacket(sbuf, core.mntHost, 44447);
                    }
                    else
                    {
                        sentHosts += ",mntip1";
                        count++;
                        sendStunPacket(sbuf, core.getMServerAddr(0), 44447);
                    }
                    
                    // Adds a packet to getMServerAddr(0) on 44446 when only one target went out.
                    // Example: in mode 1 both the RTP peer and mserver checks fail, count is 1,
                    // and this extra send happens when its own random check passes.
                    if((count < 2 && (requestMode > 1 || core.randomRange(0, 100) > 50)) || count < 1)
                    {
                        sentHosts += ",mntip2";
                        count++;
                        sendStunPacket(sbuf, core.getMServerAddr(0), 44446);
                    }
                    // Stamped after the sends so the throttle and keepalive count the request as
                    // traffic.
                    lastSendTime = PhoneCore.nowMillis();                    
                    if(core.traceLevel >= 6)
                    {
                        log(6, "EVENT, stun request (" + PhoneCore.intStr(count) + "): " + sentHosts.substring(1));
                    }
                }                
            }
            else
            {
                // Without a network the request goes to a fixed set of targets, ignoring requestMode.
                if(core.traceLevel >= 5)
                {
                    log(5, "EVENT, stun request c");
                }
                // No-network path: sends to the RTP peer if its port is known, to mntHost on 44446
                // and to getMServerAddr(0) on 44447, without random selection.
                byte[] sbuf = PhoneCore.toBytes("GG111");
                if(core.mntHost.length() < 1)
                {
                    core.mntHost = core.resolveHost("mnt." + core.mntSuffix);
                    if(!core.isValidIp(core.mntHost))
                    {
                        core.mntHost = core.getMServerAddr(0);
                    }
                }
                stunRequestTime = PhoneCore.nowMillis();
                stunAnsweredHosts = ",";
                stunRequestedHosts = ",";
                stunAnswers = 0;
                stunLocalPort = localPort;
                // The RTP peer is contacted only once its remote port is known.
                if(mySession.getRemotePort() > 0)
                {
                    sendStunPacket(sbuf, mySession.getRemoteHost(), mySession.getRemotePort());
                }
                sendStunPacket(sbuf, core.mntHost, 44446);                            
                sendStunPacket(sbuf, core.getMServerAddr(0), 44447);
                lastSendTime = PhoneCore.nowMillis();                    
            }
        }
        catch(Throwable t)
        {
            // A resolve or send failure ends the request here; packets already sent stay out and
            // stunRequestTime stays set.
            core.logError(3, "udp StunRequest", t);
        }
    }
    
    /**
     * Records the resolved address in stunRequestedHosts before sending, so run only accepts
     * answers from hosts this request contacted. Resolution or send errors propagate to
     * sendStunRequest.
     */
    private void sendStunPacket(byte[] sbuf, String host, int port) throws Exception
    {
        InetAddress addr = InetAddress.getByName(host);
        stunRequestedHosts += core.addrStr(addr) + ",";
        socket.send(new DatagramPacket(sbuf, sbuf.length, addr, port));
    }
    
    /**
     * Converts the string with PhoneCore.toBytes and passes it to sendPacket with the session. A
     * failure resets the core transport and returns false.
     */
    public boolean sendData(String target, int port, String bytes, Call session)
	{
        try
        {
            if(socketClosed)
            {
                return false;
            }
            if(socket == null || !doingBind)
            {
                // Lazy rebind on the current port; the result is not checked here, and sendPacket
                // returns false if the endpoint is still unbound.
                bind(localPort);
            }
            byte[] buf = PhoneCore.toBytes(bytes);
            // simulated packet loss: silently skip some sends
            if(core.jitterEnabled)
            {
                sendCounter++;
                if(sendDropInterval < 1)
                {
                    sendDropInterval = core.randomRange(2, 31);
                }
                // Dropped sends still return true, so callers see no loss. Example: with interval
                // 5 the fifth send is dropped and a new interval, say 3, drops the send at count
                // 6.
                if(sendCounter % sendDropInterval == 0)
                {
                    sendDropInterval = core.randomRange(2, 31);
                    return true;
                }
            }
            // sendPacket decides the route and encoding; its result is returned as is.
            return sendPacket(target, port, buf, buf.length, session);
        }
        catch(Throwable t)
        {
            core.logException(2, "udp send buff99 " + target + ":" + PhoneCore.intStr(port), t);
            core.lastErrorTime = PhoneCore.nowMillis();
            core.resetTransport();
        }
        return false;
    }
    
    /**
     * Like sendData without simulated loss or session; the receive loop uses it to answer
     * keepalive packets.
     */
    public boolean sendDataText(String target, int port, String bytes)
	{
        try
        {
            if(socketClosed)
            {
                return false;
            }
            if(socket == null || !doingBind)
            {
                bind(localPort);
            }
            byte[] buf = PhoneCore.toBytes(bytes);
            return sendPacket(target, port, buf, buf.length, null);
        }
        catch(Throwable t)
        {
            core.logException(2, "udp send buff1 " + target + ":" + PhoneCore.intStr(port), t);
            core.lastErrorTime = PhoneCore.nowMillis();
            core.resetTransport();
        }
        return false;
    }
        
    /**
     * Returns false until the receive loop has recorded a sender.
     */
    public boolean sendToPeer(byte[] buf, int length)
    {
        if(peerPort > 0)
        {
            return sendPacket(peerHost, peerPort, buf, length, null);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns true when the packet was sent or queued. An unusable target falls back to the last
     * sender; p2p destinations get session RTP encoding; an active tunnel takes the low-numbered
     * types; otherwise one of three cipher encodings or a plain send goes through the shared
     * outPacket. Synchronized, so concurrent callers do not overwrite outPacket or sendBuffer
     * mid-send.
     */
    public synchronized boolean sendPacket(String target, int port, byte[] buf, int length, Call session)
    {
        int step = 0;
        try
        {
            step = 1;
            if(socketClosed)
            {
                return false;
            }
            // A different non-null session becomes this endpoint's session for the p2p checks
            // below and for later receives.
            if(session != null && mySession != session)
            {
                mySession = session;
            }
            // Null, shorter than 2 characters, or a port below 2 or above 70000 count as unusable.
            if(target == null || port < 2 || port > 70000 || target.length() < 2)
            {
                step = 4;
                if(noRtpSend)
                {
                    return false;
                }
                // Port 0 with an SDP containing audio 0 RTP marks the call as held; noRtpSend then
                // fast-fails later sends until bind clears it.
                if(port == 0 && session != null && session.sdp.text.indexOf("audio 0 RTP") > 0)
                {
                    noRtpSend = true;
                    log(5, "EVENT,no RTP send because remote port is set to 0 -call hold");
                    return false;
                }
                // With no sender known the packet is dropped, silently when mySession is in a
                // state outside 12 to 14, otherwise with an error line.
                if(peerPort <= 0)
                {
                    if(target == null)
                    {
                        log(2, "ERROR,null udp send address");
                        return false;
                    }
                    else if(mySession != null && (mySession.state < 12 || mySession.state >= 15))
                    {
                        return false;
                    }
                    else if(session != null && session.sdp != null)
                    {
                        log(2, "ERROR,invalid udp send address " + target + ":" + PhoneCore.intStr(port) + " " + session.sdp.description);
                        return false;
                    }
                    else
                    {
                        log(2, "ERROR,invalid udp send address " + target + ":" + PhoneCore.intStr(port));
                        return false;
                    }
                }
                else 
                {
                    if(core.traceLevel >= 5)
                    {
                        log(5, "WARNING, udp target not set (" + target + ":" + PhoneCore.intStr(port) + "). correcting to recv " + peerHost + ":" + PhoneCore.intStr(peerPort));
                    }
                    // Known sender: send to it instead, as sendToPeer would.
                    port = peerPort;
                    target = peerHost;
                }
            }
            if(core.logLevel >= 9)
            {
                log(9, "EVENT, udp send to " + target + ":" + PhoneCore.intStr(port) + " " + PhoneCore.intStr(length) + " bytes");
            }
            int enc = 0;
            // p2p encoding needs p2pMode on, a session, and the exact confirmed p2p address and
            // port; only RTP-like buffers are encoded, and enc holds the encoded length in
            // mySession.encodeBuf.
            if(PhoneCore.p2pMode > 0 && port > 9 && mySession != null && port == p2pPort && target.equals(p2pAddress) && p2pAddress.length() > 0)
            {
                if(core.isRtpLike(buf, length, false))
                {                
                    step = 60011;
                    enc = mySession.encodeRtp(buf, length);
                }
            }
            // Unencoded packets of types 0 to 4 (signaling, audio, RTCP, video, STUN channel) go
            // into the tunnel queue instead of the socket while a tunnel is active; p2p-encoded
            // frames skip this and use the socket.
            if(enc < 1 && core.tunnelActive && core.tunnel != null && type <= TYPE_STUN_CHANNEL)
            {
                step = 60012;
                lastSendTime = PhoneCore.nowMillis();
                return core.tunnel.queueBytes(15, buf, length);
            }
            else if(socket == null || !doingBind)
            {
                step = 2;
                bind(localPort);
            }
            // bind can fail, so the doingBind check decides whether sending is possible at all.
            if(!doingBind)
            {
                return false;
            }
            step = 3;
            // A connected DatagramSocket cannot send to another address, so a new target means
            // closing it and rebinding the same port unconnected; connectSent stays true, so
            // connect-on-send does not reconnect.
            if(connected)
            {
                if(port != remotePort || !remoteHost.equals(target))
                {
                    try
                    {
                        step = 5;
                        connected = false;
                        socket.close();
                        socket = null;
                        socket = new DatagramSocket(localPort);
                    }
                    catch(Throwable t)
                    {
                        core.logError(5, "udp disconnect on send", t);
                    }
                }
            }
            // connectOnSend connects to the first target, and only once.
            if(connectOnSend && !connected && !connectSent)
            {
                try
                {
                    step = 6;
                    connectSent = true;
                    socket.connect(core.resolveAddress(target), port);
                    log(5, "EVENT, udp connected on send to " + target + ":" + PhoneCore.intStr(port));
                    connected = true;
                }
                catch(Throwable t)
                {
                    core.logError(3, "udp set connected on send", t);
                }
            }
            // Feeds the keepalive in run; updated when the port differs from the recorded one, and
            // targetHost is taken along then.
            if(targetPort != port)
            {
                targetPort = port;
                targetHost = target;
            }
            // Sends mySession.encodeBuf, enc bytes long, instead of buf.
            if(enc > 0)
            {
                step = 6009;
                if(outPacket == null)
                {
                    outPacket = new DatagramPacket(mySession.encodeBuf, enc, core.resolveAddress(target), port);
                }
                else
                {
                    // The address is resolved only when the target string changes; port, data and
                    // length are reset on every send because other branches reuse outPacket with
                    // other buffers.
                    if(!lastSendHost.equals(target))
                    {
                        lastSendHost = target;
                        outPacket.setAddress(core.resolveAddress(target));
                    }
                    outPacket.setPort(port);
                    outPacket.setData(mySession.encodeBuf, 0, enc);
                    outPacket.setLength(enc);
                }
                step = 60010;
                socket.send(outPacket);
                lastSendTime = PhoneCore.nowMillis();
            }
            else if(PhoneCore.keyCipherEnabled && core.cipherKey != null && core.cipherKey.length > 8 && length > 0  && !core.isKeyCiphered(buf, length))
            {
                // Key ciphering for any target when keyCipherEnabled and the core key is longer
                // than 8 bytes; isKeyCiphered keeps an already encoded buffer from being encoded
                // twice.
                step = 777;
                if(sendBuffer == null || sendBufferLength < length + 128)
                {
                    sendBuffer = new byte[length + 128];
                    sendBufferLength = length + 100;
                }
                int enclen = core.encodeRtpFrame(buf, length, sendBuffer);
                if(outPacket == null)
                {
                    outPacket = new DatagramPacket(sendBuffer, enclen, core.resolveAddress(target), port);
                }
                else
                {
                    if(!lastSendHost.equals(target))
                    {
                        lastSendHost = target;
                        outPacket.setAddress(core.resolveAddress(target));
                    }
                    outPacket.setPort(port);
                    outPacket.setData(sendBuffer, 0, enclen);
                    outPacket.setLength(enclen);
                }
                step = 8;
                socket.send(outPacket);
                lastSendTime = PhoneCore.nowMillis();
            }
            else if(PhoneCore.keyCipherLevel > 0 && core.cipherKey != null && core.cipherKey.length > 8 && length > 0 && PhoneCore.keyCipherHost.length() > 0
                    && PhoneCore.keyCipherHost.equals(target) && !core.isKeyCiphered(buf, length))
            {
                // Same encoding as the branch above, but only for packets addressed to
                // PhoneCore.keyCipherHost when keyCipherLevel is on.
                step = 777;
                if(sendBuffer == null || sendBufferLength < length + 128)
                {
                    sendBuffer = new byte[length + 128];
                    sendBufferLength = length + 100;
                }
                int enclen = core.encodeRtpFrame(buf, length, sendBuffer);
                if(outPacket == null)
                {
                    outPacket = new DatagramPacket(sendBuffer, enclen, core.resolveAddress(target), port);
                }
                else
                {
                    if(!lastSendHost.equals(target))
                    {
                        lastSendHost = target;
                        outPacket.setAddress(core.resolveAddress(target));
                    }
                    outPacket.setPort(port);
                    outPacket.setData(sendBuffer, 0, enclen);
                    outPacket.setLength(enclen);
                }
                step = 8;
                socket.send(outPacket);
                lastSendTime = PhoneCore.nowMillis();
            }
            else if(PhoneCore.cipherEnabled && !core.tunnelActive && length > 0 && !core.isRtcpLike(buf, length) && !(
                    (buf[0] == 'D' && buf[1] == 'a' && buf[2] == '6' && buf[3] == 'A')
                    || ((buf[0] == '.' || buf[0] == core.cipherMarker) && buf[2] == (buf[1] ^ core.cipherXor2) && buf[3] == (buf[1] ^ core.cipherXor3) && buf[4] == (buf[1] ^ core.cipherXor4) && buf[5] == (buf[1] ^ core.cipherXor5))
                    ))
            {
                // General cipher, used only without a tunnel, for non-empty buffers that are not
                // RTCP-like and do not begin with either fixed byte pattern tested in the
                // condition.
                step = 7;
                if(sendBuffer == null || sendBufferLength < length + 128)
                {
                    sendBuffer = new byte[length + 128];
                    sendBufferLength = length + 100;
                }
                int enclen = core.encodeRtp(sendBuffer, 0, buf, length, true);
                if(outPacket == null)
                {
                    outPacket = new DatagramPacket(sendBuffer, enclen, core.resolveAddress(target), port);
                }
                else
                {
                    if(!lastSendHost.equals(target))
                    {
                        lastSendHost = target;
                        outPacket.setAddress(core.resolveAddress(target));
                    }
                    outPacket.setPort(port);
                    outPacket.setData(sendBuffer, 0, enclen);
                    outPacket.setLength(enclen);
                }
                step = 8;
                socket.send(outPacket);
                lastSendTime = PhoneCore.nowMillis();
            }
            else
            {
                // No encoding applies: buf is sent as given.
                step = 9;
                if(outPacket == null)
                {
                    outPacket = new DatagramPacket(buf, length, core.resolveAddress(target), port);
                }
                else
                {
                    if(!lastSendHost.equals(target))
                    {
                        lastSendHost = target;
                        outPacket.setAddress(core.resolveAddress(target));
                    }
                    outPacket.setPort(port);
                    outPacket.setData(buf, 0, length);
                    outPacket.setLength(length);
                }
                step = 10;
                socket.send(outPacket);
                lastSendTime = PhoneCore.nowMillis();
            }
            // duplicateCount extra copies of the same packet for audio and video, so 2 sends three
            // in total; tunnel-queued packets returned earlier and get none.
            if(core.duplicateCount > 0)
            {
                if(type == TYPE_AUDIO || type == TYPE_VIDEO)
                {
                    step = 11;
                    for(int i = 0; i < core.duplicateCount ; i++)
                    {
                        socket.send(outPacket);
                    }
                }
            }
            // Local-address learning after a successful send; the cached value is kept for the
            // first two tries.
            if(localAddressTries < core.localAddrMax && core.localAddr.length() < 3)
            {
                try
                {
                    localAddressTries++;
                    if(localHost.length() < 1 || localAddressTries > 2 || !core.isValidIp(localHost))
                    {
                        localHost = core.hostOf(socket.getLocalAddress());
                    }
                    if(localHost.length() > 3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && core.isValidIp(localHost))
                    {
                        core.localAddr = localHost;
                        core.localAddrCopy = core.localAddr;
                        core.setPublicAddress(localHost);
                        log(3, "EVENT,udplocaladdress(2) is " + core.localAddr);
                    }
                }
                catch(Throwable bb) { }
            }            
            return true;
        }
        catch(Throwable t)
        {
            core.logException(5, "udp send buff5 (" + PhoneCore.intStr(step) + ") " + target + ":" + PhoneCore.intStr(port), t);
            core.lastErrorTime = PhoneCore.nowMillis();
            // The level-5 line is always logged, but the louder report, access-denied flag and
            // transport reset happen at most once per 2 s across all endpoints, and the no-network
            // line at most once per 30 s.
            if(lastSendErrorTime == 0 || PhoneCore.nowMillis() - lastSendErrorTime > 2000)
            {
                core.logException(2, "udp send buff " + target + ":" + PhoneCore.intStr(port), t);
                // An access-denied message sets core.permissionDenied and skips the
                // network-unreachable check.
                if(t != null && t.getMessage() != null && t.getMessage().indexOf("cess deni") > 0)
                {
                    core.permissionDenied = true;
                }
                else if(lastSendErrorTime == 0 || PhoneCore.nowMillis() - lastSendErrorTime > 30000)
                {
                    if(t.getMessage() != null && t.getMessage().indexOf("etwork is unreachable") > 0)
                    {
                        log(1, "ERROR,No network connection");
                    }
                }
                lastSendErrorTime = PhoneCore.nowMillis();
                core.resetTransport();
            }
            return false;            
        }
    }
    
    /**
     * Prefers the cached localHost, then the socket's local address, then core.getLocalAddr(); any
     * exception also ends at the core value.
     */
    String getLocalHost()
    {
        try
        {
            if(localHost.length() > 0 && core.isValidIp(localHost))
            {
                return localHost;
            }
            if(socket != null)
            {
                String tmp = core.hostOf(socket.getLocalAddress());
                if(core.isValidIp(tmp))
                {
                    return tmp;
                }
            }
        }
        catch(Throwable bb) { }
        return core.getLocalAddr();
    }
    
    /**
     * Receive loop started by bind: each pass checks stop and bind state, sends a keepalive when
     * due, handles pause, blocks in receive, then filters, decodes and routes the packet by type.
     * Errors inside a pass are logged and the loop continues; leaving the loop runs close().
     */
    public void run()
    {
        int step = 0;
        int netErrorCount = 0;
        try
        {    
            boolean waiting = false;
            step = 1;
            if(stopping)
            {
                return;
            }
            startTime = PhoneCore.nowMillis();
            // Non-media endpoints start out idle; audio and video keep mode 0 until media or a
            // pause changes it.
            if(!(type == TYPE_AUDIO || type == TYPE_VIDEO))
            {
                mode = 2;
                core.setIdleState("udp111");
            }
            Bootstrap.init();
            step = 2;
            // Buffers are allocated once per thread; buf holds the decoded packet that handlers
            // receive.
            byte[] receiveBuffer = new byte[3800];
            byte[] buf = new byte[3800];
            // Each pass caps receives at 3600 bytes of the 3800-byte buffer.
            DatagramPacket packetReceived = new DatagramPacket(receiveBuffer, receiveBuffer.length - 100);
            step = 3;
            boolean receiving = false;
            receiveError = false;
            while(true)
            {
                try
                {
                    if(stopping)
                    {
                        break;
                    }
                    if(socketClosed)
                    {
                        break;
                    }
                    // Unbound: retry bind on the original start port once a second.
                    if(!doingBind)
                    {
                        step = 4;
                        PhoneCore.sleepMs(1000);
                        bind(startPort);
                        continue;
                    }
                    // keep the NAT mapping alive when nothing was sent or received for a while
                    if(lastSendTime != 0 && !core.tunnelActive 
                            && core.tunnel == null
                            && core.tunnelTimeout > 0                         
                            && targetPort > 6
                            && stunAnswers > 1
                            && stunPort > 7     
                            && (PhoneCore.nowMillis() - lastSendTime > 50000
                                || PhoneCore.nowMillis() - lastSendTime > 30000 && PhoneCore.nowMillis() - lastPacketTime > 30000)
                            && !(core.isTunnelSupported() && core.isLinkUp()))
                    {
                        // lastSendTime is stamped before sending, so even a failed send waits a
                        // full interval. Example: last send 35 s ago and last packet 40 s ago send
                        // now; last send 35 s ago with a packet 10 s ago waits until the send gap
                        // passes 50 s. The payload is the four-byte CRLF pair that the audio
                        // branch below answers.
                        step = 5;
                        lastSendTime = PhoneCore.nowMillis();
                        byte[] ebuf = PhoneCore.toBytes("\r\n\r\n");
                        socket.send(new DatagramPacket(ebuf, ebuf.length, InetAddress.getByName(targetHost), targetPort));
                    }
                    // During the first 35 s of a pause the loop still receives and discards
                    // packets; after that, or if the clock went backwards, it sleeps 100 ms per
                    // pass without reading. Example: paused 10 s, packets are read and dropped;
                    // paused 40 s, the socket is not read.
                    if(pauseStart != 0)
                    {
                        step = 6;
                        if(!waiting)
                        {
                            step = 7;
                            // Entering the pause switches the core to the active state once.
                            waiting = true;
                            if(mode != 1)
                            {
                                mode = 1;
                                core.setActiveState("udp11");
                            }
                        }
                        if(PhoneCore.nowMillis() - pauseStart > 35000 || PhoneCore.nowMillis() - pauseStart < 0)
                        {   
                            PhoneCore.sleepMs(100);
                            continue;
                        }
                    }
                    else if(waiting)
                    {
                        // Leaving the pause moves mode 1 or 3 back to idle; modes 0 and 2 stay as
                        // they are.
                        step = 8;
                        waiting = false;                        
                        if(mode != 2)
                        {
                            if(mode != 0)
                            {
                                mode = 2;
                                core.setIdleState("udp12");
                            }
                        }
                    }
                    step = 9;
                    // The IIC replies below reuse packetReceived with their own small arrays, so
                    // data and length are pointed back at receiveBuffer before every receive.
                    packetReceived.setData(receiveBuffer, 0, receiveBuffer.length - 200);
                    packetReceived.setLength(receiveBuffer.length - 200);
                    // Stamped just before the blocking receive, which returns a packet or throws
                    // on soTimeout expiry or socket close; both failures land in the catch below.
                    lastReceiveTime = PhoneCore.nowMillis();
                    step = 10;
                    socket.receive(packetReceived);
                    step = 11;                    
                    if(core.logLevel > 5 && type == TYPE_SIGNALING && packetReceived != null && packetReceived.getLength() > 0)
                    {
                        log(6, "EVENT,signaling packet received " + PhoneCore.intStr(packetReceived.getLength()));
                    }
                    // Packets read while paused are dropped; for audio, core.extraCount rises for
                    // each one longer than 11 bytes once it is already above 0.
                    if(pauseStart != 0)
                    {
                        step = 12;
                        if(core.logLevel >= 6)
                        {
                            log(6, "EVENT,skipping incoming packet on pause");
                        }
                        if(type == TYPE_AUDIO && packetReceived != null && core.extraCount > 0 && packetReceived.getLength() > 11)
                        {    
                            core.extraCount++;
                        }
                        continue;
                    }
                    // simulated packet loss: silently drop some received packets
                    if(core.jitterEnabled)
                    {
                        step = 13;
                        receiveCounter++;
                        if(dropInterval < 1)
                        {
                            dropInterval = core.randomRange(2, 13);
                        }
                        // Example: with interval 4 the fourth received packet is skipped and a new
                        // interval is drawn for the counter's next multiple.
                        if(receiveCounter % dropInterval == 0)
                        {
                            dropInterval = core.randomRange(2, 11);
                            continue;
                        }
                    }
                    // Zero-length packets go to the sleep branch at the end.
                    if(packetReceived != null && packetReceived.getLength() >= 1)
                    {
                        packetCount++;
                        lastPacketTime = PhoneCore.nowMillis();
                        core.bytesReceived += packetReceived.getLength();
                        // Detail logging covers the first 9 packets at logLevel 5 and above and
                        // every packet at 9 and above; otherwise, after a receive error, the next
                        // packet is logged as resumed.
                        if((core.logLevel > 3 && packetCount < 5) || (core.logLevel >= 5 && packetCount < 10) || core.logLevel >= 9)
                        {
                            receiving = false;
                            step = 15;
                            if(packetCount == 1)
                            {
                                log(5, "EVENT,first udp packet received to " + getTypeName() + " port " + PhoneCore.intStr(localPort) + " from " + core.addrStr(packetReceived.getAddress()) + ":" + PhoneCore.intStr(packetReceived.getPort()) + ". length is " + PhoneCore.intStr(packetReceived.getLength()));
                            }
                            else
                            {
                                log(5, "EVENT,udp packet " + PhoneCore.intStr(packetCount) + " received to " + getTypeName() + " port " + PhoneCore.intStr(localPort) + " from " + core.addrStr(packetReceived.getAddress()) + ":" + PhoneCore.intStr(packetReceived.getPort()) + ". length is " + PhoneCore.intStr(packetReceived.getLength()));
                            }
                        }
                        else if(receiving)
                        {
                            if(core.logLevel > 3)
                            {
                                receiving = false;
                                log(5, "EVENT,udp resumed after error " + PhoneCore.intStr(packetCount) + " received to " + getTypeName() + " port " + PhoneCore.intStr(localPort) + " from " + core.addrStr(packetReceived.getAddress()) + ":" + PhoneCore.intStr(packetReceived.getPort()) + ". length is " + PhoneCore.intStr(packetReceived.getLength()));
                            }
                        }
                        // Oversize packets are counted in packetCount and bytesReceived but then
                        // dropped.
                        if(packetReceived.getLength() > 2550)
                        {
                            log(5, "WARNING, incoming packet length is too big " + PhoneCore.intStr(packetReceived.getLength()));
                            continue;                            
                        }
                        receiveError = false;
                        // firstLocalAddr is filled once, from the first accepted packet, when
                        // useLocalAddr is on.
                        if(PhoneCore.useLocalAddr && core.firstLocalAddr.length() < 1)
                        {
                            try
                            {
                                if(localHost.length() < 1 || !core.isValidIp(localHost))
                                {
                                    localHost = core.hostOf(socket.getLocalAddress());
                                }
                                if(core.isValidIp(localHost))
                                {
                                    core.firstLocalAddr = localHost;
                                }
                            }
                            catch(Throwable bb) { }
                        }
                        // Local-address learning on receive; the cached value is kept for the
                        // first three tries, and core.localAddrCopy is not touched on this path.
                        if(localAddressTries < core.localAddrMax && core.localAddr.length() < 3)
                        {
                            try
                            {
                                localAddressTries++;
                                if(localHost.length() < 1 || localAddressTries > 3 || !core.isValidIp(localHost))
                                {
                                    try
                                    {
                                        localHost = core.hostOf(socket.getLocalAddress());
                                    }
                                    catch(Throwable cc) { }
                                }
                                if(localHost.length() > 3 && localHost.charAt(0) != '0' && !localHost.equals("127.0.0.1") && core.isValidIp(localHost))
                                {
                                    core.localAddr = localHost;
                                    core.setPublicAddress(localHost);
                                    log(3, "EVENT,udplocaladdress(3) is " + core.localAddr);
                                }
                            }
                            catch(Throwable bb) { }
                        }
                        step = 17;
                        // Decoding, first match wins: p2p source, loopback via tunnel, key cipher,
                        // key cipher level, any tunnel packet, then the general decoder. decLen is
                        // the decoded length in buf, and a value below 1 drops the packet.
                        int decLen = 0;
                        if(PhoneCore.p2pMode > 0 && (type == TYPE_AUDIO && mySession != null) && packetReceived.getPort() == p2pPort && p2pPort > 9 
                                && core.addrStr(packetReceived.getAddress()).equals(p2pAddress) && p2pAddress.length() > 0)
                        {
                            step = 18;
                            // decryptRtp writes into buf and returns the plain length.
                            decLen = mySession.decryptRtp(packetReceived.getData(), packetReceived.getLength(), buf);
                            if(decLen < 1)
                            {
                                step = 19;
                                if(core.logLevel >= 9)
                                {
                                    log(8, "WARNING,xxxxx p2p ep cannot decrypt from " + core.addrStr(packetReceived.getAddress()) + ":" + PhoneCore.intStr(packetReceived.getPort()));
                                }
                                // A packet from the p2p peer that fails to decrypt is passed on
                                // raw rather than dropped.
                                decLen = packetReceived.getLength();
                                System.arraycopy(packetReceived.getData(), 0, buf, 0, packetReceived.getLength());
                            }
                        }
                        else if(core.tunnelActive && core.tunnel != null && core.addrStr(packetReceived.getAddress()).equals("127.0.0.1"))
                        {
                            // Loopback traffic while a tunnel is active is copied raw.
                            step = 20;
                            decLen = packetReceived.getLength();
                            System.arraycopy(packetReceived.getData(), 0, buf, 0, packetReceived.getLength());                            
                        }
                        else if(PhoneCore.keyCipherEnabled && core.cipherKey != null && core.cipherKey.length > 8 && core.isKeyCiphered(packetReceived.getData(), packetReceived.getLength()))
                        {
                            step = 21;                            
                            decLen = core.decodeRtpInto(packetReceived.getData(), packetReceived.getLength(), buf);
                        }
                        else if(PhoneCore.keyCipherLevel > 0 && core.cipherKey != null && core.cipherKey.length > 8 && core.isKeyCiphered(packetReceived.getData(), packetReceived.getLength()))
                        {
                            // Same decode as the branch above, reached when keyCipherEnabled is
                            // off but keyCipherLevel is on.
                            step = 21555;
                            decLen = core.decodeRtpInto(packetReceived.getData(), packetReceived.getLength(), buf);
                        }
                        else if(core.tunnelActive && core.tunnel != null)
                        {
                            // Any other packet while a tunnel is active is copied raw.
                            step = 22;
                            decLen = packetReceived.getLength();
                            System.arraycopy(packetReceived.getData(), 0, buf, 0, packetReceived.getLength());                            
                        }
                        else
                        {
                            step = 23;
                            decLen = core.decodeRtp(buf, 0, packetReceived.getData(), packetReceived.getLength());
                        }
                        // Packets that decode to nothing never reach the STUN, peer or routing
                        // code.
                        if(decLen < 1)
                        {
                            if(core.logLevel >= 5)
                            {
                                log(5, "WARNING,decoded packet is empty");
                            }
                            continue;
                        }
                        PhoneCore.bytesIn += decLen;
                        core.lastRecvTime = PhoneCore.nowMillis();
                        step = 24;
                        // Packets over 15 bytes starting with this seven-byte prefix are STUN
                        // answers; every type consumes them, but only audio and video endpoints
                        // evaluate them.
                        if(decLen > 15 && buf[0] == 'R' && buf[1] == 'a' && buf[2] == 'd' && buf[3] == 'd' && buf[4] == 'r' && buf[5] == ' ' && buf[6] == 'f')
                        {                            
                            if(type == TYPE_AUDIO || type == TYPE_VIDEO)
                            {
                                step = 25;
                                if(core.logLevel >= 6)
                                {
                                    log(6, "EVENT, stun answer rec");
                                }
                                String answer = PhoneCore.bytesToString(buf, 0, decLen);
                                int ptr = answer.indexOf(" is ");
                                // Accepted only within 8 s of the request, from an address the
                                // request contacted and that has not answered yet; the text after
                                // " is " must hold host:port followed by ';'.
                                if(ptr > 0 && stunRequestTime != 0 && (PhoneCore.nowMillis() - stunRequestTime < 8000) 
                                    && stunAnsweredHosts.indexOf("," + core.addrStr(packetReceived.getAddress()) + ",") < 0
                                    && stunRequestedHosts.indexOf("," + core.addrStr(packetReceived.getAddress()) + ",") >= 0)
                                {
                                    step = 26;
                                    // Example: a tail of " is H:40000;" gives zoneHost H and
                                    // zonePort 40000.
                                    String zone = answer.substring(ptr + 4);
                                    String zoneHost = zone.substring(0, zone.indexOf(":")).trim();
                                    int zonePort = PhoneCore.parseInt(zone.substring(zone.indexOf(":") + 1, zone.indexOf(";")).trim(), 0);                                    
                                    if(zonePort > 0 
                                            && zoneHost.length() > 3 && zoneHost.charAt(0) != '0' 
                                            && !zoneHost.equals("127.0.0.1") && !zoneHost.equals("0.0.0.0") && core.isValidIp(zoneHost))
                                    {
                                        stunAnsweredHosts += core.addrStr(packetReceived.getAddress()) + ",";
                                        // First answer: stores the mapping locally and in core,
                                        // including core.stunLevel, which isPathAlive later checks
                                        // against 6.
                                        if(stunAnswers == 0)
                                        {
                                            step = 27;
                                            if(core.logLevel >= 5)
                                            {
                                                log(5, "EVENT, rtp stun first answer " + zoneHost + ":" + PhoneCore.intStr(zonePort));
                                            }
                                            stunAddress = zoneHost;
                                            stunPort = zonePort;
                                            core.publicHost = zoneHost;
                                            core.stunLevel = zonePort;
                                            
                                            core.stunHost = zoneHost;
                                            core.stunPortPub = zonePort;
                                            
                                            stunAnswers++;
                                            core.setPublicAddress(zoneHost);
                                        }
                                        else if(zonePort == stunPort && zoneHost.equals(stunAddress))
                                        {
                                            // A second server reporting the same host and port
                                            // raises stunAnswers to 2, which isPathAlive requires.
                                            // Example: H:40000 then H:40000 gives 2.
                                            stunAnswers++;
                                            if(core.logLevel >= 5)
                                            {
                                                log(5, "EVENT, rtp stun public address found as " + zoneHost + ":" + PhoneCore.intStr(zonePort));
                                            }
                                            core.setPublicAddress(zoneHost + ":" + PhoneCore.intStr(zonePort));
                                        }
                                        else 
                                        {
                                            if(core.logLevel >= 5)
                                            {
                                                log(5, "EVENT, rtp stun public address is not stable");
                                            }
                                            // Differing answers, such as H:40000 then H:40002,
                                            // mark the mapping unstable: -100 keeps isPathAlive
                                            // false until the next request, and core.stunState
                                            // drops to 0.
                                            stunAnswers = -100;
                                            core.stunState = 0;                                            
                                        }                                        
                                    }
                                }
                            }
                            // Answers, accepted or not, stop here and never update the peer or the
                            // state.
                            continue;
                        } 
                        // A sender is recorded when its port differs from peerPort; peerHost is
                        // updated with it.
                        if(peerPort != packetReceived.getPort())
                        {
                            step = 24655;
                            if(core.logLevel >= 5)
                            {
                                if(peerPort < 1)
                                {
                                    log(5, "EVENT, udp start rec from " + core.addrStr(packetReceived.getAddress()) + ":" + PhoneCore.intStr(packetReceived.getPort()) + " (" + PhoneCore.intStr(decLen) + ")");
                                }
                                else
                                {
                                    log(5, "EVENT, udp peer changed from  " + peerHost + ":" + PhoneCore.intStr(peerPort) + " to " + core.addrStr(packetReceived.getAddress()) + ":" + PhoneCore.intStr(packetReceived.getPort()) + " (" + PhoneCore.intStr(decLen) + ")");
                                }
                            }
                            peerPort = packetReceived.getPort();
                            peerHost = core.addrStr(packetReceived.getAddress());                            
                        }
                        // p2p path discovery handshake: IIC,<phase>,<id>,
                        if(PhoneCore.p2pDiscovery > 0 && decLen > 6 && mySession != null 
                                && type == TYPE_AUDIO && buf[0] == 'I' && buf[1] == 'I' && buf[2] == 'C' && buf[3] == ',' && (buf[4] == '0' || buf[4] == '1' || buf[4] == '2' || buf[4] == '3') && buf[5] == ',')
                        {
                            step = 30;
                            // Handshake with id X: an endpoint receiving IIC,0,X stores X as
                            // pending and answers IIC,1,X; the owner of X, seeing its own id in
                            // phase 1, answers IIC,2,X; the pending side, seeing X again in phase
                            // 2, marks p2p found and answers IIC,3,X; the phase 3 receiver, seeing
                            // its own id, marks p2p found too. Every reply goes back to the
                            // packet's sender.
                            int phase = 0; 
                            if(buf[4] == '0')
                            {
                                phase = 0;
                            }
                            else if(buf[4] == '1')
                            {
                                phase = 1;
                            }
                            else if(buf[4] == '2')
                            {
                                phase = 2;
                            }
                            else if(buf[4] == '3')
                            {
                                phase = 3;
                            }
                            else
                            {
                                phase = -1;
                            }
                            // The first handshake packet moves p2pDiscovery from 1 to 2.
                            if(PhoneCore.p2pDiscovery == 1)
                            {
                                PhoneCore.p2pDiscovery = 2;
                            }
                            // The id is the text between the second and third comma; ids below 1,
                            // server senders and sessions already on a p2p path set phase -1,
                            // which matches no branch and just consumes the packet.
                            String peerId = PhoneCore.bytesToString(buf, 6, decLen - 6);
                            peerId = core.substringBefore(peerId, ",", false).trim();
                            int nPeerId = PhoneCore.parseId(peerId);
                            step = 31;
                            if(nPeerId < 1)
                            {
                                if(core.logLevel >= 4)
                                {
                                    log(4, "EVENT, wrong id received for p2p path discovery");
                                }
                                phase = -1;
                            }
                            else if(core.isServerAddr(core.addrStr(packetReceived.getAddress())))
                            {
                                if(core.logLevel >= 4)
                                {
                                    log(4, "EVENT, p2p path discovery rec from server ip");
                                }
                                phase = -1;
                            }
                            else if(mySession.p2pFound)
                            {
                                phase = -1;
                            }
                            // A session without an id gets one from randomRange(67000, 999999)
                            // before any comparison.
                            if(mySession.localId < 1)
                            {
                                mySession.localId = core.randomRange(67000, 999999);
                            }
                            // Phase 0 rejects an id other than an already known peerId and the
                            // endpoint's own id, so it never pairs with itself.
                            if(phase == 0)
                            {
                                step = 32;
                                if(mySession.peerId > 0 && mySession.peerId != nPeerId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id c for p2p path discovery " + PhoneCore.intStr(mySession.peerId) + " " + PhoneCore.intStr(mySession.localId));
                                    }
                                    continue;
                                }
                                if(mySession.localId == nPeerId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id d for p2p path discovery " + PhoneCore.intStr(nPeerId) + " " + PhoneCore.intStr(mySession.localId));
                                    }
                                    continue;
                                }
                                step = 33;
                                // The reply reuses packetReceived, so it goes to the sender's
                                // address and port.
                                mySession.pendingPeerId = nPeerId;
                                String out = "IIC,1," + PhoneCore.intStr(nPeerId) + ",";
                                byte[] tmp = PhoneCore.toBytes(out);
                                packetReceived.setData(tmp, 0, tmp.length);
                                packetReceived.setLength(tmp.length);
                                socket.send(packetReceived);
                            }
                            else if(phase == 1)
                            {
                                // Phase 1 must carry this endpoint's own localId.
                                if(nPeerId != mySession.localId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id a for p2p path discovery " + PhoneCore.intStr(nPeerId) + " " + PhoneCore.intStr(mySession.localId));
                                    }
                                    continue;
                                }
                                else
                                {
                                    step = 34;
                                    String out = "IIC,2," + PhoneCore.intStr(mySession.localId) + ",";
                                    byte[] tmp = PhoneCore.toBytes(out);
                                    packetReceived.setData(tmp, 0, tmp.length);
                                    packetReceived.setLength(tmp.length);
                                    socket.send(packetReceived);
                                    
                                    // Without a tunnel the reply is sent twice; with one, a second
                                    // copy depends on randomRange(0, 100) exceeding 30.
                                    if(!core.tunnelActive || core.randomRange(0, 100) > 30) 
                                    {
                                        tmp = PhoneCore.toBytes(out);
                                        packetReceived.setData(tmp, 0, tmp.length);
                                        packetReceived.setLength(tmp.length);
                                        socket.send(packetReceived);
                                    }
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, p2p rtp path found tmp a " + packetReceived.getAddress() + " " + PhoneCore.intStr(packetReceived.getPort()));
                                    }
                                }
                            }
                            else if(phase == 2)
                            {
                                if(mySession.peerId > 0 && mySession.peerId != nPeerId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id e for p2p path discovery " + PhoneCore.intStr(mySession.peerId) + " " + PhoneCore.intStr(mySession.localId));
                                    }
                                    continue;
                                }
                                if(mySession.localId == nPeerId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id f for p2p path discovery " + PhoneCore.intStr(nPeerId) + " " + PhoneCore.intStr(mySession.localId));
                                    }
                                    continue;
                                }
                                // Phase 2 must carry the id stored as pending in phase 0, tying it
                                // to this endpoint's own earlier reply.
                                if(nPeerId != mySession.pendingPeerId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id b for p2p path discovery " + PhoneCore.intStr(nPeerId) + " " + PhoneCore.intStr(mySession.pendingPeerId));
                                    }
                                    continue;
                                }
                                else
                                {
                                    step = 35;
                                    // p2p found: the sender becomes the session's RTP destination,
                                    // and sendPacket starts encoding packets sent to it.
                                    core.p2pFound = true;
                                    mySession.p2pFound = true;
                                    p2pAddress = core.addrStr(packetReceived.getAddress());
                                    p2pPort = packetReceived.getPort();
                                    mySession.p2pAddressText = "";
                                    mySession.p2pStamp = 0;
                                    mySession.rtpAddress = p2pAddress;
                                    mySession.rtpPort = p2pPort;
                                    String out = "IIC,3," + PhoneCore.intStr(nPeerId) + ",";
                                    // One to three copies: without a tunnel always three; with
                                    // one, each extra copy needs its own random check.
                                    int nsends = 1;
                                    if(!core.tunnelActive || core.randomRange(0, 100) > 30) 
                                    {
                                        nsends++;
                                    }
                                    if(!core.tunnelActive || core.randomRange(0, 100) > 50) 
                                    {
                                        nsends++;
                                    }
                                    step = 36;
                                    for(int i = 0 ; i < nsends ; i++)
                                    {
                                        byte[] tmp = PhoneCore.toBytes(out);
                                        packetReceived.setData(tmp, 0, tmp.length);
                                        packetReceived.setLength(tmp.length);
                                        socket.send(packetReceived);
                                    }
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, p2p rtp path final found b " + p2pAddress + " " + PhoneCore.intStr(p2pPort));
                                    }
                                }
                            }
                            else if(phase == 3)
                            {
                                // Phase 3 must carry this endpoint's own id; it then records the
                                // same path as phase 2 without replying.
                                if(nPeerId != mySession.localId)
                                {
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, wrong id j for p2p path discovery " + PhoneCore.intStr(nPeerId) + " " + PhoneCore.intStr(mySession.localId));
                                    }
                                    continue;
                                }
                                else
                                {
                                    step = 37;
                                    core.p2pFound = true;
                                    mySession.p2pFound = true;
                                    p2pAddress = core.addrStr(packetReceived.getAddress());
                                    p2pPort = packetReceived.getPort();
                                    mySession.p2pAddressText = "";
                                    mySession.p2pStamp = 0;
                                    mySession.rtpAddress = p2pAddress;
                                    mySession.rtpPort = p2pPort;
                                    if(core.logLevel >= 4)
                                    {
                                        log(4, "EVENT, p2p rtp path final found j " + p2pAddress + " " + PhoneCore.intStr(p2pPort));
                                    }
                                }
                            }
                            // Handshake packets never reach the state and routing code below.
                            continue;
                        }
                        step = 38;
                        // Media received during call states 12..14 that isRtpLike accepts moves
                        // core to busy (audio) or pending (video) once. Nothing here lowers mode
                        // from 3 again.
                        if(mode < 3 && (type == TYPE_AUDIO || type == TYPE_VIDEO) 
                                && mySession != null && (mySession.state >= 12 && mySession.state < 15)
                                && core.stateLock == 0
                                && core.isRtpLike(buf, decLen, false))
                        {
                            mode = 3;
                                
                            if(type == TYPE_AUDIO)
                            {
                                core.setBusyState("udp1");
                            }
                            else
                            {
                                core.setPendingState("udp111");
                            }                                                        
                        }
                        else if(mode != 1 && type == TYPE_RTCP)
                        {
                            // RTCP traffic marks the core active once.
                            mode = 1;
                            core.setActiveState("udp81");
                        }
                        else if(mode != 1 && (type == TYPE_SIGNALING || type == TYPE_TUNNEL_SERVER) && core.isLinkUp())
                        {
                            // Signaling and tunnel-server packets: active while the link is up,
                            // back to idle when it is down, nothing is inbound and there is no
                            // state lock.
                            mode = 1;
                            core.setActiveState("udp2");
                        }
                        else if(mode == 1 && (type == TYPE_SIGNALING || type == TYPE_TUNNEL_SERVER) && !core.isLinkUp() && !core.hasInbound() && core.stateLock == 0)
                        {
                            mode = 2;
                            core.setIdleState("udp3");
                        }
                        else if(mode != 1 && (type == TYPE_TUNNEL_RTP || type == TYPE_TUNNEL_VIDEO_RTP || type == TYPE_TUNNEL_CLIENT) && core.isLinkUp())
                        {
                            // Tunnel RTP and client types: active when the link is up, otherwise
                            // busy once a packet over 11 bytes arrives with inbound traffic, and
                            // idle with neither link nor inbound.
                            mode = 1;
                            core.setActiveState("udp5");
                        }
                        else if(mode != 3 && decLen > 11 && (type == TYPE_TUNNEL_RTP || type == TYPE_TUNNEL_VIDEO_RTP || type == TYPE_TUNNEL_CLIENT) && core.hasInbound())
                        {
                            mode = 3;
                            core.setBusyState("udp6");
                        }
                        else if(mode != 2 && (type == TYPE_TUNNEL_RTP || type == TYPE_TUNNEL_VIDEO_RTP || type == TYPE_TUNNEL_CLIENT) && !core.isLinkUp() && !core.hasInbound())
                        {
                            mode = 2;
                            core.setIdleState("udp7");       
                        }
                        if(type == TYPE_AUDIO && mySession != null)
                        {
                            // Audio keepalive or probe: a four-byte CRLF pair, or, while
                            // mySession.idleStamp is below 1, a packet over 20 bytes with bytes 12
                            // to 18 all zero. Each gets a CRLF reply to the sender, counted in
                            // core.stunRequests, and none is forwarded.
                            if(decLen < 5 && decLen > 3 && buf != null && buf[0] == '\r' && buf[1] == '\n' && buf[2] == '\r' && buf[3] == '\n'
                                    || (decLen > 20 && mySession.idleStamp < 1 && buf[12] == 0 && buf[13] == 0 && buf[14] == 0 && buf[15] == 0
                                            && buf[16] == 0 && buf[17] == 0 && buf[18] == 0))
                            {
                                // Beyond 99000 replies such packets are still consumed but no
                                // longer answered.
                                if(core.stunRequests > 99000)
                                {
                                    continue;
                                }
                                core.stunRequests++;                                
                                sendDataText(core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), "\r\n");
                                continue;
                            }
                            else
                            {
                                // Other audio is passed to the session only when relayEnabled;
                                // otherwise it is dropped here.
                                if(core.relayEnabled)
                                {
                                    mySession.onPeerReceive(core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen);
                                }
                                continue;
                            }                                
                        }
                        else if(type == TYPE_VIDEO && mySession != null)
                        {
                            // Video packets go to mySession.onSignalReceive with the sender's
                            // address.
                            mySession.onSignalReceive(core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen);
                            continue;
                        } 
                        else if(type == TYPE_STUN_CHANNEL && mySession != null)
                        {
                            // The RtspServer handler is created on the first packet and kept for
                            // this endpoint.
                            if(p2pHandler == null)
                            {
                                p2pHandler = new RtspServer(core, mySession);
                            }
                            p2pHandler.handleData(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen);
                            continue;
                        }
                        else if(type == TYPE_RTCP)
                        {
                            // RTCP packets only affect mode above; their content is not used.
                            continue;
                        }
                        else if(type == TYPE_SIGNALING && mySignaling != null)
                        {
                            // Signaling packets set core.tunnelFlag and stamp the core's signal
                            // and packet times before forwarding with the receiving port.
                            core.tunnelFlag = true;
                            core.lastSignalTime = PhoneCore.nowMillis();
                            core.lastPacketTime2 = PhoneCore.nowMillis();
                            mySignaling.onReceive(core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_SERVER && core.tunnel != null)
                        {
                            // Tunnel server packets go to onServerReceive with this endpoint and
                            // the receiving port.
                            core.tunnel.onServerReceive(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_RTP && core.tunnel != null)
                        {
                            // The tunnel media types pass 1 to 6 as the last argument: 1 RTP, 2
                            // video RTP, 3 other RTP, 4 RTCP, 5 video RTCP, 6 other RTCP; all but
                            // 1 also need tunnelMediaEnabled and otherwise fall through to the
                            // warning.
                            core.tunnel.onServerReceiveRtp(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null, 1);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_VIDEO_RTP && core.tunnel != null && PhoneCore.tunnelMediaEnabled)
                        {
                            core.tunnel.onServerReceiveRtp(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null, 2);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_OTHER_RTP && core.tunnel != null && PhoneCore.tunnelMediaEnabled)
                        {
                            core.tunnel.onServerReceiveRtp(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null, 3);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_RTCP && core.tunnel != null && PhoneCore.tunnelMediaEnabled)
                        {
                            core.tunnel.onServerReceiveRtp(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null, 4);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_VIDEO_RTCP && core.tunnel != null && PhoneCore.tunnelMediaEnabled)
                        {
                            core.tunnel.onServerReceiveRtp(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null, 5);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_OTHER_RTCP && core.tunnel != null && PhoneCore.tunnelMediaEnabled)
                        {
                            core.tunnel.onServerReceiveRtp(this, core.addrStr(packetReceived.getAddress()), packetReceived.getPort(), buf, decLen, localPort, null, 6);
                            continue;
                        }
                        else if(type == TYPE_TUNNEL_CLIENT && core.tunnel != null)
                        {
                            // Tunnel client packets only set core.tunnelFlag.
                            core.tunnelFlag = true;
                            continue;
                        }
                        else if(type == TYPE_LLCA)
                        {
                            step = 39;
                            String str = PhoneCore.bytesToString(buf, 0, decLen);
                            // The decoded text gets a trailing comma so getField can end the last
                            // field at a comma. Example: "r:7,f:1,s:0,t:2" with llcaExpected 7
                            // stores 1, 0 and 2 into llcaA, llcaB and llcaC.
                            String llca = core.decodeLlca(str, PhoneCore.llcaKey) + ",";
                            if(llca.length() > 1 && llca.charAt(0) == 'r' && llca.charAt(1) == ':')
                            {
                                int llcar = PhoneCore.parseInt(core.getField(llca, "r:", ",", false), -1);
                                int llcaf = PhoneCore.parseInt(core.getField(llca, "f:", ",", false), -1);
                                int llcas = PhoneCore.parseInt(core.getField(llca, "s:", ",", false), -1);
                                int llcat = PhoneCore.parseInt(core.getField(llca, "t:", ",", false), -1);

                                // Any missing or unparsable field becomes -1 and fails these
                                // checks; f, s and t must each be 0, 1 or 2.
                                if(llcar == core.llcaExpected && llcaf >= 0 && llcaf <= 2 && llcas >= 0 && llcas <= 2 && llcat >= 0 && llcat <= 2)
                                {
                                    log(7, "EVENT,valid llca0 " + llca);
                                    core.llcaA = llcaf;
                                    core.llcaB = llcas;
                                    core.llcaC = llcat;
                                }
                                else
                                {
                                    log(6, "EVENT,invalid llca1 " + llca);
                                }
                            }
                            else
                            {
                                log(6, "EVENT,invalid llca2 " + llca);
                            }
                            continue;
                        }
                        // Reached by types without a handler, or tunnel types whose condition
                        // failed, such as media with tunnelMediaEnabled off.
                        log(4, "WARNING,unexpected udp packet received");
                    }
                    else
                    {
                        // Empty read: sleep before the next receive, 150 ms or 70 ms in slow mode
                        // when the core is quiet, otherwise 5 ms or sleep(0, 1) in slow mode.
                        step = 14;
                        if(core.logLevel > 5)
                        {
                            log(5, "WARNING,emtpy udp packet received");
                        }
                        if(core.isQuiet())
                        {
                            if(core.slowMode)
                            {
                                sleep(70);
                            }
                            else
                            {
                                sleep(150);
                            }
                        }
                        else
                        {
                            if(core.slowMode)
                            {
                                sleep(0, 1);
                            }
                            else
                            {
                                sleep(5);
                            }
                        }
                        continue;
                    }
                }
                catch(Throwable t)
                {
                    try
                    {
                        // netErrorCount records which case ran (100 to 107) and appears only in
                        // the error-of-error line and the fatal log; receiving makes the next good
                        // packet log as resumed.
                        netErrorCount = 100;
                        receiving = true;
                        receiveError = true;
                        if(core != null && !core.shuttingDown)
                        {
                            // Errors within 2 s of a core disconnect and socket-closed messages
                            // log as events, errors on core.expectedPort are not logged, timeouts
                            // log at level 5 and anything else as a warning.
                            if(core.lastDisconnectTime != 0 && PhoneCore.nowMillis() - core.lastDisconnectTime < 2000)
                            {
                                netErrorCount = 102;
                                log(5, "EVENT,udp socket disconnected (" + PhoneCore.intStr(step) + " " + PhoneCore.intStr(localPort) + ")");
                            }
                            else if(t != null && t.getMessage() != null && t.getMessage().indexOf("socket closed") >= 0)
                            {
                                netErrorCount = 103;
                                log(4, "EVENT,udp rec event (" + PhoneCore.intStr(step) + " " + PhoneCore.intStr(localPort) + ") " + t.getMessage());
                            }
                            else if(localPort == core.expectedPort || core.shuttingDown)
                            {
                                netErrorCount = 103;
                            }
                            else 
                            {
                                netErrorCount = 105;
                                if(t != null && t.getMessage() != null)
                                {
                                    netErrorCount = 106;
                                    if(t.getMessage().indexOf("timed out") > 0)
                                    {
                                        log(5, "EVENT,udp rec timeout (" + PhoneCore.intStr(step) + " " + PhoneCore.intStr(localPort) + ") " + t.getMessage());
                                    }
                                    else
                                    {
                                        log(4, "WARNING,udp rec error (" + PhoneCore.intStr(step) + " " + PhoneCore.intStr(localPort) + ") " + t.getMessage());
                                    }
                                }
                                else
                                {
                                    netErrorCount = 107;
                                    log(4, "WARNING,udp rec error (" + PhoneCore.intStr(step) + " " + PhoneCore.intStr(localPort) + ") ");
                                }
                            }                            
                        }
                        else
                        {
                            netErrorCount = 101;
                        }
                    }
                    catch(Throwable tt)
                    {
                        core.logLine(4, "ERROR,udp rec error error " + PhoneCore.intStr(step) + " " + PhoneCore.intStr(netErrorCount));
                    }
                    // After an error a connected socket is disconnected; connectSent stays true,
                    // so neither connect path reconnects it.
                    if(connected && socket != null)
                    {
                        try
                        {
                            socket.disconnect();
                            connected = false;
                        }
                        catch(Throwable bb)
                        {
                            if(core != null)
                            {
                                core.logError(5, "udp disconnect final", bb);
                            }
                        }
                    }
                    if(!stopping)
                    {
                        try
                        {
                            sleep(0, 1);
                        }
                        catch(Throwable oo) { }
                    }
                }
            }
        }
        catch(Throwable root)
        {
            // Only errors outside the per-pass catch reach here; step and netErrorCount show
            // where.
            PhoneCore.logFatal("FATALCATCH: 8645fgsssss " + PhoneCore.intStr(step) + " " + PhoneCore.intStr(netErrorCount));
        }
        // Reached after the loop ends or a fatal error, so the endpoint is closed and later sends
        // return false.
        close();
    }

    /**
     * Log label for type; audio, video and signaling need their owner set, otherwise they fall to
     * unknown, and an exception gives an empty string.
     */
    String getTypeName()
    {
        try
        {
            if(type == TYPE_AUDIO && mySession != null)
            {
                return "audio";
            }
            if(type == TYPE_VIDEO && mySession != null)
            {
                return "video";
            }
            else if(type == TYPE_RTCP)
            {
                return "rtcp";
            }
            else if(type == TYPE_SIGNALING && mySignaling != null)
            {
                return "signaling";
            }
            else if(type == TYPE_P2P)
            {
                return "udpother";
            }
            else if(type == TYPE_LLCA)
            {
                return "udplll";
            }
            else if(type == TYPE_TUNNEL_SERVER)
            {
                return "udptunnelserver";
            }
            else if(type == TYPE_TUNNEL_RTP)
            {
                return "udptunnelserverRTP";
            }
            else if(type == TYPE_TUNNEL_VIDEO_RTP)
            {
                return "udptunnelserverVideoRTP";
            }
            else if(type == TYPE_TUNNEL_OTHER_RTP)
            {
                return "udptunnelserverOtherRTP";
            }
            else if(type == TYPE_TUNNEL_RTCP)
            {
                return "udptunnelserverRTCP";
            }
            else if(type == TYPE_TUNNEL_VIDEO_RTCP)
            {
                return "udptunnelserverVideoRTCP";
            }
            else if(type == TYPE_TUNNEL_OTHER_RTCP)
            {
                return "udptunnelserverOtherRTCP";
            }
            else if(type == TYPE_TUNNEL_CLIENT)
            {
                return "udptunnelclient";
            }
            else
            {
                return "unknown";
            }
        }
        catch(Throwable t)
        {
            return "";
        }
    }
}

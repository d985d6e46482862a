/*
 * Forwards calls to the QuariVia object held in the public stack field. start creates that object,
 * and stop and the other calls then use it; before start has run, each call returns its fallback.
 * Besides the stack's API_ methods, several calls touch the stack's common and mainthread members
 * directly. setState, setBluetooth and setSpeakerMode write fields of common (state, audioRoute,
 * speakerMode), and the session and speaker queries read those same fields back. log and logError
 * have empty bodies, so failures caught in the try blocks are dropped once the fallback is
 * returned.
 */
package quarivia;

/**
 * Thin wrapper around one QuariVia held in stack. Every call checks for a missing stack and
 * returns a fixed fallback (false, 0, "" or a status text) instead of throwing. Only methods with
 * a try block also turn exceptions from the stack into a logged fallback; the rest pass them to
 * the caller.
 */
public class SipStackBridge {
    /**
     * Public and overwritten by start; a caller may also set or clear it, and a null value sends
     * each method down its fallback path.
     */
    public QuariVia stack = null;

    void log(int level, String msg)
    {
    }

    /**
     * Its body is empty, so the level and function label passed by each catch block go nowhere and
     * only the fallback return value signals the failure.
     */
    void logError(int level, String fn, Throwable e)
    {
    }

    public boolean start()
    {
        try {
            // An earlier stack is stopped, with unregister set to true, before its reference is
            // overwritten, so the old object is shut down rather than left running unreferenced.
            if(stack != null)
                stack.API_Stop(true);
            stack = new QuariVia();
            if(stack == null)
                return false;
            // If API_Start throws, stack already holds the new object, so start returns false
            // while later calls still reach that half-started stack instead of their fallback.
            stack.API_Start();
            return true;
        } catch(Throwable t) {
            logError(1, "SIPStack Start", t);
            return false;
        }
    }

    public void stop(boolean unregister)
    {
        try {
            if(stack == null)
                return;
            // The reference is kept after stopping, so later calls still go to the stopped object
            // rather than returning their fallback.
            stack.API_Stop(unregister);
        } catch(Throwable t) {
            logError(2, "SIPStack API_Stop", t);
        }
    }

    public void waitFor()
    {
        try {
            if(stack == null)
                return;
            stack.API_WaitFor();
        } catch(Throwable t) {
            logError(2, "SIPStack API_WaitFor", t);
        }
    }

    public void saveSettings()
    {
        try {
            if(stack == null)
                return;
            stack.SaveSettings();
        } catch(Throwable t) {
            logError(2, "SIPStack API_SaveSettings", t);
        }
    }

    /**
     * Has no try block, so an exception from common.refresh reaches the caller; the second check
     * skips the call when the stack has no common object yet.
     */
    public void refresh()
    {
        if(stack == null)
            return;
        if(stack.common == null)
            return;
        stack.common.refresh();
    }

    public boolean setParameter(String param, String value)
    {
        if(stack == null)
            return false;
        // No try block, so exceptions from API_SetParameter pass to the caller; this holds for
        // every method below that lacks one.
        return stack.API_SetParameter(param, value);
    }

    public String getVersion()
    {
        if(stack == null)
            return "Unknown";
        else
            return stack.API_GetVersion();
    }

    public String getStatus(int line)
    {
        if(stack == null)
            return "Not Initialized";
        else
            return stack.API_GetStatus(line);
    }

    public int getStatusId(int line)
    {
        if(stack == null)
            return 0;
        else
            return stack.API_GetStatusId(line);
    }

    public boolean voiceRecord(int startstop, int now, String filename)
    {
        if(stack == null)
            return false;
        else
            return stack.API_VoiceRecord(startstop, now, filename);
    }

    public boolean setCredentialsMD5(String server, String username, String md5, String realm)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetCredentialsMD5(server, username, md5, realm);
    }

    public boolean setCredentials(String server, String username, String password)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetCredentials(server, username, password);
    }

    public boolean setCredentials(String server, String username, String password, String authname, String displayname)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetCredentials(server, username, password, authname, displayname);
    }

    public boolean register(String server, String username, String password, boolean now)
    {
        // The log call comes before the null check, so the event is logged even when there is no
        // stack and false is returned.
        log(3, "EVENT, API_Register");
        if(stack == null)
            return false;
        else
            return stack.API_Register(server, username, password, "", "", now);
    }

    public boolean register(String server, String username, String password, String authname, String displayname, boolean now)
    {
        log(3, "EVENT, API_Register");
        if(stack == null)
            return false;
        else
            return stack.API_Register(server, username, password, authname, displayname, now);
    }

    public boolean unregister()
    {
        try {
            if(stack == null)
                return false;
            return stack.API_Unregister();
        } catch(Throwable t) {
            logError(2, "SIPStack API_Unregister", t);
            return false;
        }
    }

    public boolean httpKeepAlive()
    {
        try {
            if(stack == null)
                return false;
            return stack.API_HTTPKeepAlive();
        } catch(Throwable t) {
            logError(2, "SIPStack API_HTTPKeepAlive", t);
            return false;
        }
    }

    public boolean natKeepAlive(String server)
    {
        if(stack == null)
            return false;
        else
            return stack.API_NATKeepAlive(server);
    }

    public boolean capabilityRequest(String server, String username)
    {
        if(stack == null)
            return false;
        else
            return stack.API_CapabilityRequest(server, username);
    }

    public boolean setLine(int line)
    {
        try {
            if(stack == null)
                return false;
            return stack.API_SetLine(line);
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetLine", t);
            return false;
        }
    }

    /**
     * flag is not forwarded; API_Call receives only line and peer.
     */
    public boolean call(int line, String peer, boolean flag)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Call(line, peer);
    }

    public boolean callEx(int line, String peer, int callType)
    {
        if(stack == null)
            return false;
        else
            return stack.API_CallEx(line, peer, callType);
    }

    public boolean addVideo(int line, int callType)
    {
        if(stack == null)
            return false;
        else
            return stack.API_AddVideo(line, callType);
    }

    public boolean stopVideo(int line)
    {
        if(stack == null)
            return false;
        else
            return stack.API_StopVideo(line);
    }

    /**
     * Returns a fixed rtsp address joined from two literals; the result depends on neither stack
     * nor any call state.
     */
    public String getVideoUrl()
    {
        return (new StringBuilder()).append("rtsp://v8.cache3.c.youtube.com/CjYLENy73wIaLQniZvjZU1qkDxMYDSANFEIJbXYtZ29vZ2xlSARSBXdhdGNoYNr4q8eRpfjITAw=/0/0/0/video.")
    .append("3gp").toString();
    }

    /**
     * Has an empty body, so data and length are ignored.
     */
    public void sendRaw(byte data[], int length)
    {
    }

    public boolean accept(int line)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Accept(line);
    }

    public boolean reject(int line)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Reject(line);
    }

    public boolean hangup(int line, String reasonText)
    {
        try {
            if(stack == null)
                return false;
            return stack.API_Hangup(line, reasonText);
        } catch(Throwable t) {
            logError(2, "SIPStack API_Hangup", t);
            return false;
        }
    }

    public boolean transfer(int line, String peer)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Transfer(line, peer);
    }

    /**
     * line is not forwarded; API_Conf receives only peer.
     */
    public boolean conference(int line, String peer)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Conf(peer);
    }

    public boolean mute(int line, boolean mute)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Mute(line, mute);
    }

    public boolean muteEx(int line, boolean mute, int direction)
    {
        if(stack == null)
            return false;
        else
            return stack.API_MuteEx(line, mute, direction);
    }

    public boolean ignore(int line)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Ignore(line);
    }

    public boolean forward(int line, String peer)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Forward(line, peer);
    }

    public boolean hold(int line, boolean hold)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Hold(line, hold);
    }

    public boolean holdChange(int line)
    {
        if(stack == null)
            return false;
        else
            return stack.API_HoldChange(line);
    }

    public boolean dtmf(int line, String digits)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Dtmf(line, digits);
    }

    public boolean sendChat(int line, String peer, String message)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SendChat(line, peer, message);
    }

    public boolean setVolumeIn(int volume)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetVolumeIn(volume);
    }

    public boolean setVolumeOut(int volume)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetVolumeOut(volume);
    }

    /**
     * Needs both stack and common. The new state is stored before applyState is called, so
     * applyState runs with it in place. The method returns true whatever applyState does, and its
     * exceptions reach the caller.
     */
    public boolean setState(int state)
    {
        if(stack == null || stack.common == null)
            return false;
        stack.common.state = state;
        stack.common.applyState();
        return true;
    }

    public boolean hasCallInProgress()
    {
        try {
            if(stack == null || stack.mainthread == null)
                return false;
            return stack.mainthread.hasCallInProgress();
        } catch(Throwable t) {
            logError(2, "SIPStack API_HasCallInProgress", t);
            return false;
        }
    }

    public boolean hasCallInSpeaking()
    {
        try {
            if(stack == null || stack.mainthread == null)
                return false;
            return stack.mainthread.hasCallInSpeaking();
        } catch(Throwable t) {
            logError(2, "SIPStack API_HasCallInSpeaking", t);
            return false;
        }
    }

    public int isInCall()
    {
        try {
            if(stack == null || stack.mainthread == null)
                return 0;
            return stack.mainthread.isInCall();
        } catch(Throwable t) {
            logError(2, "SIPStack API_IsInCall", t);
            return 0;
        }
    }

    public int getConnectedCallCount()
    {
        try {
            if(stack == null || stack.mainthread == null)
                return 0;
            return stack.mainthread.getCurrentConnectedCallCount();
        } catch(Throwable t) {
            logError(2, "SIPStack API_GetCurrentConnectedCallCount", t);
            return 0;
        }
    }

    public boolean setIdle(boolean idle)
    {
        try {
            if(stack == null || stack.common == null)
                return false;
            // The second argument is always the fixed value 10; the boolean result of
            // common.setIdle is passed back unchanged.
            return stack.common.setIdle(idle, 10);
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetIdle", t);
            return false;
        }
    }

    public boolean isIdle()
    {
        try {
            if(stack == null || stack.common == null)
                return false;
            // Reads the idle field directly rather than asking the stack, so it reflects whatever
            // setIdle or the stack last stored there.
            return stack.common.idle;
        } catch(Throwable t) {
            logError(2, "SIPStack API_IsIdle", t);
            return false;
        }
    }

    /**
     * Unlike the other queries, this one falls back to true: a missing stack or common, or an
     * exception, reports online.
     */
    public boolean isOnline()
    {
        try {
            if(stack == null || stack.common == null)
                return true;
            return stack.common.isOnline();
        } catch(Throwable t) {
            logError(2, "SIPStack API_IsOnline", t);
            return true;
        }
    }

    public String getRegFailReason(boolean extended)
    {
        // The guard checks common even though only API_GetRegFailReason on the stack is called, so
        // a stack without common yields the empty string.
        if(stack == null || stack.common == null)
            return "";
        else
            return stack.API_GetRegFailReason(extended);
    }

    public int shouldReset()
    {
        try {
            if(stack == null)
                return 0;
            return stack.API_ShouldReset();
        } catch(Throwable t) {
            logError(2, "SIPStack API_ShouldReset", t);
            return 0;
        }
    }

    /**
     * Reads the audioRoute that setBluetooth writes: 8 and 10 give true, and 4 gives false.
     */
    public boolean isSessionActive()
    {
        if(stack == null || stack.common == null)
            return false;
        return stack.common.audioRoute >= 8;
    }

    /**
     * Uses the same audioRoute >= 8 test as isSessionActive, so the two methods always return the
     * same value.
     */
    public boolean isSessionReady()
    {
        if(stack == null || stack.common == null)
            return false;
        return stack.common.audioRoute >= 8;
    }

    public void setBluetooth(boolean enable)
    {
        try {
            if(stack == null || stack.common == null)
                return;
            stack.common.log(5, (new StringBuilder()).append("EVENT,apicall API_SetBluetooth ").append(enable ? "true" : "false").toString());
            // Enabling sets audioRoute to 8 unless it is already 10, which is kept. Disabling sets
            // any value of 8 or above to 4, so 10 becomes 4 and values below 8 stay. For example,
            // starting from 4, enable gives 8 and disable returns to 4.
            if(enable) {
                if(stack.common.audioRoute != 10)
                    stack.common.audioRoute = 8;
            } else
            if(stack.common.audioRoute >= 8)
                stack.common.audioRoute = 4;
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetBluetooth", t);
        }
    }

    public boolean isSpeakerOn()
    {
        if(stack == null || stack.common == null)
            return false;
        // setSpeakerMode writes 2 for on and 1 for off, so this returns true after
        // setSpeakerMode(true) and false after setSpeakerMode(false).
        return stack.common.speakerMode > 1;
    }

    public void setSpeakerMode(boolean on)
    {
        try {
            if(stack == null || stack.common == null)
                return;
            stack.common.log(5, (new StringBuilder()).append("EVENT,apicall API_SetSpeakerMode ").append(on ? "true" : "false").toString());
            // Only the field is changed here; nothing in this method asks the stack to apply the
            // new speaker mode.
            if(on)
                stack.common.speakerMode = 2;
            else
                stack.common.speakerMode = 1;
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetSpeakerMode", t);
        }
    }

    /**
     * Has an empty body; the tag is ignored.
     */
    public void setDebugTag(String tag)
    {
    }

    public String getLabel(String s)
    {
        // Returns the empty string for any input and never consults the stack.
        return "";
    }

    public boolean validateKey(String s, String s1)
    {
        // Returns true for any pair of arguments, including nulls, without consulting the stack.
        return true;
    }

    public SipStackBridge()
    {
    }
}

package quarivia;

/**
 * Thin wrapper around one QuariVia held in stack. Every call checks for a missing stack and
 * returns a fixed fallback (false, 0, "" or a status text) instead of throwing. Only methods with
 * a try block also turn exceptions from the stack into a logged fallback; the rest pass them to
 * the caller.
 */
public class SipStackBridge {
    public QuariVia stack = null;

    void log(int level, String msg)
    {
    }

    void logError(int level, String fn, Throwable e)
    {
    }

    /**
     * Replaces any existing stack with a new one and starts it. A failure is logged at level 1,
     * while every other wrapper logs at level 2.
     */
    public boolean start()
    {
        try {
            // The previous stack is stopped before its reference is overwritten, so it is not left
            // running unreferenced.
            if(stack != null)
                stack.API_Stop(true);
            stack = new QuariVia();
            if(stack == null)
                return false;
            stack.API_Start();
            return true;
        } catch(Throwable t) {
            // If API_Start throws, stack already refers to the new instance, so later calls still
            // reach it.
            logError(1, "SIPStack Start", t);
            return false;
        }
    }

    public void stop(boolean flag)
    {
        try {
            if(stack == null)
                return;
            stack.API_Stop(flag);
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
     * Does nothing when either the stack or its common object is missing.
     */
    public void refresh()
    {
        if(stack == null)
            return;
        if(stack.common == null)
            return;
        stack.common.refresh();
    }

    public boolean setParameter(String s, String s1)
    {
        if(stack == null)
            return false;
        return stack.API_SetParameter(s, s1);
    }

    public String getVersion()
    {
        if(stack == null)
            return "Unknown";
        else
            return stack.API_GetVersion();
    }

    public String getStatus(int i)
    {
        if(stack == null)
            return "Not Initialized";
        else
            return stack.API_GetStatus(i);
    }

    public int getStatusId(int i)
    {
        if(stack == null)
            return 0;
        else
            return stack.API_GetStatusId(i);
    }

    public boolean voiceRecord(int i, int j, String s)
    {
        if(stack == null)
            return false;
        else
            return stack.API_VoiceRecord(i, j, s);
    }

    public boolean setCredentialsMD5(String s, String s1, String s2, String s3)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetCredentialsMD5(s, s1, s2, s3);
    }

    public boolean setCredentials(String s, String s1, String s2)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetCredentials(s, s1, s2);
    }

    public boolean setCredentials(String s, String s1, String s2, String s3, String s4)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetCredentials(s, s1, s2, s3, s4);
    }

    /**
     * This short form passes empty strings for the two extra API_Register arguments. The event is
     * logged before the null check, so it is logged even when no stack exists.
     */
    public boolean register(String s, String s1, String s2, boolean flag)
    {
        log(3, "EVENT, API_Register");
        if(stack == null)
            return false;
        else
            return stack.API_Register(s, s1, s2, "", "", flag);
    }

    public boolean register(String s, String s1, String s2, String s3, String s4, boolean flag)
    {
        log(3, "EVENT, API_Register");
        if(stack == null)
            return false;
        else
            return stack.API_Register(s, s1, s2, s3, s4, flag);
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

    public boolean natKeepAlive(String s)
    {
        if(stack == null)
            return false;
        else
            return stack.API_NATKeepAlive(s);
    }

    public boolean capabilityRequest(String s, String s1)
    {
        if(stack == null)
            return false;
        else
            return stack.API_CapabilityRequest(s, s1);
    }

    public boolean setLine(int i)
    {
        try {
            if(stack == null)
                return false;
            return stack.API_SetLine(i);
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetLine", t);
            return false;
        }
    }

    public boolean call(int i, String s, boolean flag)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Call(i, s);
    }

    public boolean callEx(int i, String s, int j)
    {
        if(stack == null)
            return false;
        else
            return stack.API_CallEx(i, s, j);
    }

    public boolean addVideo(int i, int j)
    {
        if(stack == null)
            return false;
        else
            return stack.API_AddVideo(i, j);
    }

    public boolean stopVideo(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_StopVideo(i);
    }

    public String getVideoUrl()
    {
        return (new StringBuilder()).append("rtsp://v8.cache3.c.youtube.com/CjYLENy73wIaLQniZvjZU1qkDxMYDSANFEIJbXYtZ29vZ2xlSARSBXdhdGNoYNr4q8eRpfjITAw=/0/0/0/video.")
    .append("3gp").toString();
    }

    public void sendRaw(byte abyte0[], int i)
    {
    }

    public boolean accept(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Accept(i);
    }

    public boolean reject(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Reject(i);
    }

    public boolean hangup(int i, String s)
    {
        try {
            if(stack == null)
                return false;
            return stack.API_Hangup(i, s);
        } catch(Throwable t) {
            logError(2, "SIPStack API_Hangup", t);
            return false;
        }
    }

    public boolean transfer(int i, String s)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Transfer(i, s);
    }

    public boolean conference(int i, String s)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Conf(s);
    }

    public boolean mute(int i, boolean flag)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Mute(i, flag);
    }

    public boolean muteEx(int i, boolean flag, int j)
    {
        if(stack == null)
            return false;
        else
            return stack.API_MuteEx(i, flag, j);
    }

    public boolean ignore(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Ignore(i);
    }

    public boolean forward(int i, String s)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Forward(i, s);
    }

    public boolean hold(int i, boolean flag)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Hold(i, flag);
    }

    public boolean holdChange(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_HoldChange(i);
    }

    public boolean dtmf(int i, String s)
    {
        if(stack == null)
            return false;
        else
            return stack.API_Dtmf(i, s);
    }

    public boolean sendChat(int i, String s, String s1)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SendChat(i, s, s1);
    }

    public boolean setVolumeIn(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetVolumeIn(i);
    }

    public boolean setVolumeOut(int i)
    {
        if(stack == null)
            return false;
        else
            return stack.API_SetVolumeOut(i);
    }

    public boolean setState(int i)
    {
        if(stack == null || stack.common == null)
            return false;
        stack.common.state = i;
        stack.common.applyState();
        return true;
    }

    /**
     * Also returns false while the stack has no mainthread yet.
     */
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

    public boolean setIdle(boolean flag)
    {
        try {
            if(stack == null || stack.common == null)
                return false;
            return stack.common.setIdle(flag, 10);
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
            return stack.common.idle;
        } catch(Throwable t) {
            logError(2, "SIPStack API_IsIdle", t);
            return false;
        }
    }

    /**
     * Unlike the other queries, this one reports true when stack or common is missing or the check
     * throws, so a missing stack never shows as offline.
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

    /**
     * Returns "" when common is missing, even though the reason itself comes from the stack.
     */
    public String getRegFailReason(boolean flag)
    {
        if(stack == null || stack.common == null)
            return "";
        else
            return stack.API_GetRegFailReason(flag);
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
     * An audioRoute of 8 or more counts as an active session. isSessionReady uses the same test,
     * and setBluetooth keeps routes in that range.
     */
    public boolean isSessionActive()
    {
        if(stack == null || stack.common == null)
            return false;
        return stack.common.audioRoute >= 8;
    }

    public boolean isSessionReady()
    {
        if(stack == null || stack.common == null)
            return false;
        return stack.common.audioRoute >= 8;
    }

    /**
     * Enabling sets audioRoute to 8 unless it is already 10, which also passes the ">= 8" test and
     * is kept. Disabling drops any route of 8 or more back to 4. Lower routes are left unchanged.
     */
    public void setBluetooth(boolean flag)
    {
        try {
            if(stack == null || stack.common == null)
                return;
            stack.common.log(5, (new StringBuilder()).append("EVENT,apicall API_SetBluetooth ").append(flag ? "true" : "false").toString());
            if(flag) {
                if(stack.common.audioRoute != 10)
                    stack.common.audioRoute = 8;
            } else
            if(stack.common.audioRoute >= 8)
                stack.common.audioRoute = 4;
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetBluetooth", t);
        }
    }

    /**
     * speakerMode 2 means on and 1 means off. The "> 1" test also treats any larger value as on.
     */
    public boolean isSpeakerOn()
    {
        if(stack == null || stack.common == null)
            return false;
        return stack.common.speakerMode > 1;
    }

    /**
     * The event is logged before the mode changes, so the log shows the request even if assignment
     * were to fail.
     */
    public void setSpeakerMode(boolean flag)
    {
        try {
            if(stack == null || stack.common == null)
                return;
            stack.common.log(5, (new StringBuilder()).append("EVENT,apicall API_SetSpeakerMode ").append(flag ? "true" : "false").toString());
            if(flag)
                stack.common.speakerMode = 2;
            else
                stack.common.speakerMode = 1;
        } catch(Throwable t) {
            logError(2, "SIPStack API_SetSpeakerMode", t);
        }
    }

    public void setDebugTag(String s)
    {
    }

    public String getLabel(String s)
    {
        return "";
    }

    public boolean validateKey(String s, String s1)
    {
        return true;
    }

    public SipStackBridge()
    {
    }
}

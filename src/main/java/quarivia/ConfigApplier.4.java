package quarivia;
import java.net.URLEncoder;
import javax.swing.JOptionPane;

/**
 * Copies configuration values onto PhoneCore statics, PhoneCore instance fields and MainApp
 * fields. app and core must both be assigned before applyLicenseAndConfig runs. Otherwise every
 * block fails silently and nothing is applied.
 */
public class ConfigApplier {
    MainApp app = null;
    PhoneCore core = null;

    /**
     * Applies configuration in five separate try blocks. A Throwable, including a
     * NullPointerException while app or core is still null, is swallowed and skips only the rest
     * of its own block, so later blocks still run. Order matters: encryption is settled before the
     * tunnelling check, and the video gate in the last block runs after every video setting is
     * known.
     */
    private void applyLicenseAndConfig() {
        try {
            // The license is loaded first so that licenseStatus and demoFlag reflect it before
            // they are tested.
            this.core.loadLicense();
            // Status 1 shows a failure dialog and status 2 a success dialog. Any other status
            // shows nothing, and configuration continues either way. The final argument is the
            // JOptionPane message type: 0 is an error, 1 is information.
            if (this.core.licenseStatus == 1) {
                if (this.core.demoFlag == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", 0);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", 0);
                }
            } else if (this.core.licenseStatus == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", 1);
            }
            // Fallback for usetunneling when that key gives no number. It is 0 when the
            // tunnelled-call counter is above 102 and the product is not enabled, 2 when
            // tunnellingMode is already 2 or more, and otherwise 1. currTunneledCall here still
            // holds its value from before the reload further down.
            int temp = 1;
            if (this.core.currTunneledCall > 102 && !PhoneCore.isProductEnabled()) {
                temp = 0;
            } else if (PhoneCore.tunnelingMode >= 2) {
                temp = 2;
            }
            if (this.core.encryptMode == 1) {
                // Takes the first non-empty value among four alternative keys. That text, not a
                // key name, goes to getConfigBool, with the current useEncryption value as the
                // fallback.
                String encryptSetting = this.core.getConfigString("encrypt", "");
                if (encryptSetting.length() < 1) {
                    encryptSetting = this.core.getConfigString("encrypted", "");
                }
                if (encryptSetting.length() < 1) {
                    encryptSetting = this.core.getConfigString("useencryption", "");
                }
                if (encryptSetting.length() < 1) {
                    encryptSetting = this.core.getConfigString("use_encryption", "");
                }
                PhoneCore.useEncryption = this.core.getConfigBool(encryptSetting.toLowerCase().trim(), PhoneCore.useEncryption);
            } else if (this.core.encryptMode == 0) {
                PhoneCore.useEncryption = false;
            } else if (this.core.encryptMode == 2) {
                PhoneCore.useEncryption = true;
            }
            // Encryption without a tunnel host resets tunnelState, but only while it is below 4.
            // States 4 and up are kept.
            if (PhoneCore.useEncryption && PhoneCore.tunnelHost.length() < 1 && PhoneCore.tunnelState < 4) {
                PhoneCore.tunnelState = 0;
            }
            // Reloaded after the counter test above, so a new currtunneledcall value only affects
            // the fallback on the next call.
            this.core.currTunneledCall = PhoneCore.toLongOr(this.core.getConfigString("currtunneledcall", ""), this.core.currTunneledCall);
            PhoneCore.tunnelingMode = PhoneCore.toLongOr(this.core.getConfigString("usetunneling", "").toLowerCase().trim(), temp);
            // Tunnelling mode 1 is dropped to 0 only when all three hold: there is no usable
            // encrypted path (platform 21 with encryption on and a non-empty key), there is no
            // tunnel host, and either the server field is empty or both username fields are empty.
            if (PhoneCore.tunnelingMode == 1 && (PhoneCore.tunnelPlatform != 21 || !PhoneCore.useEncryption || this.core.encryptionKey.length() < 1) && PhoneCore.tunnelHost.length() < 1 && (this.app.GetFieldServer().length() < 1 || (this.app.GetFieldAuthusername().length() < 1 && this.app.GetFieldUsername().length() < 1))) {
                this.app.PutToDebugLog(5, "EVENT,disable tunneling 1");
                PhoneCore.tunnelingMode = 0;
            }
        } catch (Throwable th) {
        }
        try {
            // This is a substring test on the server field. An empty trunkHost has index 0 in any
            // string, so it matches every server.
            if (this.app.GetFieldServer().indexOf(this.core.trunkHost) >= 0) {
                // State 7 marks this trunk-host path. Only states below 3 are raised to it, and
                // higher states are left as they are.
                if (PhoneCore.wsPtrtState < 3) {
                    PhoneCore.wsPtrtState = 7;
                }
                PhoneCore.ptrtMode = 2;
                // 40 is the same threshold the final block uses to switch video off. Raising it
                // here keeps a trunk-host server from losing video to the session-level check.
                if (this.core.sessionLevel < 40) {
                    this.core.sessionLevel = 40;
                }
                this.core.logEvent(5, "EVENT,set iswsptrt3 to " + PhoneCore.describeState(PhoneCore.wsPtrtState));
            } else if (PhoneCore.wsPtrtState == 7 && PhoneCore.savedWsPtrtState >= 0) {
                PhoneCore.wsPtrtState = PhoneCore.savedWsPtrtState;
                this.core.logEvent(5, "EVENT,set iswsptrt4 to " + PhoneCore.describeState(PhoneCore.wsPtrtState));
            }
            // encryptMode was already read in the first block of this call, so forcing it to 2
            // here only takes effect on a later call. dtmfMode and tunnelState, by contrast,
            // change immediately.
            if (this.core.getConnectionType() == 3 || this.core.getConnectionType() == 4 || this.core.getConnectionType() == 5) {
                this.core.encryptMode = 2;
                PhoneCore.tunnelState = 0;
                this.core.dtmfMode = 0;
            } else if (PhoneCore.useEncryption && PhoneCore.tunnelHost.length() < 1) {
                this.core.dtmfMode = 0;
                PhoneCore.tunnelState = 0;
            }
            this.core.networkSpeed = PhoneCore.toLongOr(this.core.getConfigString("cfgnetworkspeed", "").toLowerCase().trim(), this.core.networkSpeed);
            this.core.cpuSpeed = PhoneCore.toLongOr(this.core.getConfigString("cfgcpuspeed", "").toLowerCase().trim(), this.core.cpuSpeed);
            this.core.qos = PhoneCore.toLongOr(this.core.getConfigString("setqos", "").toLowerCase().trim(), this.core.qos);
        } catch (Throwable th2) {
        }
        try {
            this.app.cfgproxyaddress = this.core.getConfigString("proxyaddress", "").trim();
            // The configured proxy is used only when PhoneCore has no proxy address of its own.
            // origproxyaddress is given the same value so the two start out equal.
            if (this.app.cfgproxyaddress.length() > 0 && PhoneCore.proxyAddress.length() < 1) {
                MainApp mainApp = this.app;
                mainApp.usr_proxydomainandport = mainApp.cfgproxyaddress;
                MainApp mainApp2 = this.app;
                mainApp2.origproxyaddress = mainApp2.usr_proxydomainandport;
            }
            // The rewrite rules are rebuilt on every call and logged only when non-empty.
            this.core.numberRewriteRules = this.core.buildRewriteRules();
            if (this.core.numberRewriteRules.length() > 0) {
                this.app.PutToDebugLog(5, "EVENT, number rewrite rules: " + this.core.numberRewriteRules);
            }
        } catch (Throwable th3) {
        }
        try {
            // Keys read with the current value as their default keep that value when they are
            // absent. Keys read with an empty default, such as httpserveraddress, continouscallto
            // and the STUN addresses, are reset on every call.
            PhoneCore.customSipHeader = this.core.getConfigString("customsipheader", PhoneCore.customSipHeader).trim();
            this.core.apiKey = this.core.getConfigString("apikey", this.core.apiKey).trim();
            this.core.serverApiKey = this.core.getConfigString("serverapikey", this.core.serverApiKey).trim();
            this.core.serverApiUrl = this.core.getConfigString("serverapiurl", this.core.serverApiUrl).trim();
            this.core.archive = this.core.getConfigString("archive", this.core.archive).trim();
            PhoneCore.httpServerAddress = this.core.getConfigString("httpserveraddress", "").trim();
            this.core.bargeInHeader = this.core.getConfigString("bargeinheader", this.core.bargeInHeader).trim();
            this.core.wpNotificationPrefix = this.core.getConfigString("wpnotificationprefix", this.core.wpNotificationPrefix).trim();
            this.core.continuousCallTo = this.core.getConfigString("continouscallto", "").trim();
            this.core.stunServerAddress = this.core.getConfigString("stunserveraddress", "").trim();
            this.core.stunServerAddress2 = this.core.getConfigString("stunserveraddress2", "").trim();
            // For numeric keys the current field value is passed to toLongOr as the fallback, so
            // an absent key keeps the existing number.
            PhoneCore.remoteHttpPort = PhoneCore.toLongOr(this.core.getConfigString("remotehttpport", "").toLowerCase().trim(), PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = PhoneCore.toLongOr(this.core.getConfigString("remotetunneltlsport", "").toLowerCase().trim(), PhoneCore.remoteTunnelTlsPort);
            this.core.udpTos = PhoneCore.toLongOr(this.core.getConfigString("udptos", "").toLowerCase().trim(), this.core.udpTos);
            this.core.doAecFastManual = PhoneCore.toLongOr(this.core.getConfigString("doaec_fast_manual", "").toLowerCase().trim(), this.core.doAecFastManual);
            this.core.sendReinviteOnNoAudio = PhoneCore.toLongOr(this.core.getConfigString("sendreinviteonnoaudio", "").toLowerCase().trim(), this.core.sendReinviteOnNoAudio);
            this.core.stunIsNotOkCount = PhoneCore.toLongOr(this.core.getConfigString("stunisnotokcount", "").toLowerCase().trim(), this.core.stunIsNotOkCount);
            this.core.stunIsNotOkCount2 = PhoneCore.toLongOr(this.core.getConfigString("stunisnotokcount2", "").toLowerCase().trim(), this.core.stunIsNotOkCount2);
            this.core.vibrate = PhoneCore.toLongOr(this.core.getConfigString("vibrate", "").toLowerCase().trim(), this.core.vibrate);
            this.core.allCallCount = PhoneCore.toLongOr(this.core.getConfigString("allcallcount", "").toLowerCase().trim(), this.core.allCallCount);
            this.core.allSuccCallCount = PhoneCore.toLongOr(this.core.getConfigString("allsucccallcount", "").toLowerCase().trim(), this.core.allSuccCallCount);
            this.core.audioDeviceHash = PhoneCore.toLongOr(this.core.getConfigString("audiodevicehash", "").toLowerCase().trim(), this.core.audioDeviceHash);
            this.core.audioDeviceHash2 = PhoneCore.toLongOr(this.core.getConfigString("audiodevicehash2", "").toLowerCase().trim(), this.core.audioDeviceHash2);
            this.core.statJitterStart = PhoneCore.toLongOr(this.core.getConfigString("stat_jitter_start", "").toLowerCase().trim(), this.core.statJitterStart);
            this.core.statJitterAll = PhoneCore.toLongOr(this.core.getConfigString("stat_jitter_all", "").toLowerCase().trim(), this.core.statJitterAll);
            this.core.exitMethod = PhoneCore.toLongOr(this.core.getConfigString("exitmethod", "").toLowerCase().trim(), this.core.exitMethod);
            this.core.exitUrl = this.core.getConfigString("exiturl", this.core.exitUrl).trim();
            this.core.skipAudioDevFail = this.core.getConfigBool(this.core.getConfigString("skipaudiodevfail", "").toLowerCase().trim(), this.core.skipAudioDevFail);
            this.core.remoteTcpTunnelingRPort = PhoneCore.toLongOr(this.core.getConfigString("remotetcptunnelingrport", "").toLowerCase().trim(), this.core.remoteTcpTunnelingRPort);
            if (PhoneCore.videoEnabled) {
                PhoneCore.videoActive = this.core.getConfigBool(this.core.getConfigString("has_video", "").toLowerCase().trim(), PhoneCore.videoActive);
                // -1 marks cfgvideo as absent or not numeric. In that case both mode switches and
                // the preset values are skipped, and the current settings stand.
                int videoCfg = PhoneCore.toLongOr(this.core.getConfigString("cfgvideo", "").toLowerCase().trim(), -1);
                if (videoCfg >= 0) {
                    PhoneCore.videoCfg = videoCfg;
                    this.core.videoSendSdp = 1;
                    this.core.videoAutoAccept = 6;
                    this.core.videoAutoSend = 1;
                    this.core.videoAutoSendOnRec = 5;
                    // First pass sets preset values before any per-key video_ settings are read.
                    // The override block below can then replace them, and the second switch
                    // re-applies the mode afterwards.
                    switch (videoCfg) {
                        case 2:
                            // Mode 2 turns video off completely. Because videoEnabled becomes
                            // false, the final block also keeps videoActive false and hides the
                            // video buttons.
                            PhoneCore.videoEnabled = false;
                            PhoneCore.videoActive = false;
                            break;
                        case 4:
                            PhoneCore.videoActive = false;
                            break;
                        case 6:
                            PhoneCore.videoActive = true;
                            break;
                        case 8:
                            PhoneCore.videoActive = true;
                            this.core.videoSendSdp = 1;
                            this.core.videoAutoAccept = 10;
                            this.core.videoAutoSend = 2;
                            this.core.videoAutoSendOnRec = 10;
                            this.core.videoShared = false;
                            this.core.videoSession = PhoneCore.newVideoSession();
                            this.core.videoStartTime = 0;
                            this.core.videoStarted = true;
                            break;
                        case 10:
                            PhoneCore.videoActive = true;
                            this.core.videoSendSdp = 2;
                            this.core.videoAutoAccept = 15;
                            this.core.videoAutoSend = 2;
                            this.core.videoAutoSendOnRec = 15;
                            this.core.videoShared = false;
                            this.core.videoSession = PhoneCore.newVideoSession();
                            this.core.videoStartTime = 0;
                            this.core.videoStarted = true;
                            break;
                        default:
                            PhoneCore.videoActive = false;
                            break;
                    }
                }
                // videoCfg above 2 lets the per-key overrides run even when the first switch left
                // video inactive. Mode 7 depends on this: the first switch sends it to default
                // (inactive), and only the second switch turns it on.
                if (PhoneCore.videoActive || videoCfg > 2) {
                    this.core.videoTestMode = PhoneCore.toLongOr(this.core.getConfigString("video_testmode", "").toLowerCase().trim(), this.core.videoTestMode);
                    this.core.videoSendSdp = PhoneCore.toLongOr(this.core.getConfigString("video_sendsdp", "").toLowerCase().trim(), this.core.videoSendSdp);
                    this.core.videoAutoAccept = PhoneCore.toLongOr(this.core.getConfigString("video_autoaccept", "").toLowerCase().trim(), this.core.videoAutoAccept);
                    this.core.videoAutoSendOnRec = PhoneCore.toLongOr(this.core.getConfigString("video_autosendonrec", "").toLowerCase().trim(), this.core.videoAutoSendOnRec);
                    this.core.videoAutoSend = PhoneCore.toLongOr(this.core.getConfigString("video_autosend", "").toLowerCase().trim(), this.core.videoAutoSend);
                    this.core.videoRecorderLaunchMode = PhoneCore.toLongOr(this.core.getConfigString("video_recorderlaunchmode", "").toLowerCase().trim(), this.core.videoRecorderLaunchMode);
                    this.core.videoPlayerLaunchMode = PhoneCore.toLongOr(this.core.getConfigString("video_playerlaunchmode", "").toLowerCase().trim(), this.core.videoPlayerLaunchMode);
                    this.core.videoDownloadMode = PhoneCore.toLongOr(this.core.getConfigString("video_downloadmode", "").toLowerCase().trim(), this.core.videoDownloadMode);
                    this.core.videoH264Payload = PhoneCore.toLongOr(this.core.getConfigString("video_h264payload", "").toLowerCase().trim(), this.core.videoH264Payload);
                    this.core.videoH263Payload = PhoneCore.toLongOr(this.core.getConfigString("video_h263payload", "").toLowerCase().trim(), this.core.videoH263Payload);
                    this.core.videoMpeg4Payload = PhoneCore.toLongOr(this.core.getConfigString("video_mpeg4payload", "").toLowerCase().trim(), this.core.videoMpeg4Payload);
                    // The alternate payload numbers are copied from the primary ones after those
                    // are read, so they always match the configured primaries.
                    this.core.videoH264PayloadAlt = this.core.videoH264Payload;
                    this.core.videoH263PayloadAlt = this.core.videoH263Payload;
                    this.core.videoMpeg4PayloadAlt = this.core.videoMpeg4Payload;
                    this.core.videoProfile = PhoneCore.toLongOr(this.core.getConfigString("video_profile", "").toLowerCase().trim(), this.core.videoProfile);
                    this.core.videoExitMethod = PhoneCore.toLongOr(this.core.getConfigString("video_exitmethod", "").toLowerCase().trim(), this.core.videoExitMethod);
                    this.core.videoExitUrl = this.core.getConfigString("video_exiturl", this.core.videoExitUrl).trim();
                    this.core.videoMuxer = this.core.getConfigString("video_muxer", this.core.videoMuxer);
                    this.core.videoMlibDirPlay = this.core.getConfigString("video_mlibdirplay", this.core.videoMlibDirPlay);
                    this.core.videoMlibDirRec = this.core.getConfigString("video_mlibdirrec", this.core.videoMlibDirRec);
                    this.core.videoSdpFilePath = this.core.getConfigString("video_sdpfilepath", this.core.videoSdpFilePath);
                    this.core.videoSdpFileName = this.core.getConfigString("video_sdpfilename", this.core.videoSdpFileName);
                    this.core.videoVenc = this.core.getConfigString("video_venc", this.core.videoVenc);
                    this.core.videoCaching = PhoneCore.toLongOr(this.core.getConfigString("video_caching", "").toLowerCase().trim(), this.core.videoCaching);
                    this.core.videoFps = PhoneCore.toLongOr(this.core.getConfigString("video_fps", "").toLowerCase().trim(), this.core.videoFps);
                    this.core.videoLevel = PhoneCore.toLongOr(this.core.getConfigString("video_level", "").toLowerCase().trim(), this.core.videoLevel);
                    this.core.videoVWidth = PhoneCore.toLongOr(this.core.getConfigString("video_vwidth", "").toLowerCase().trim(), this.core.videoVWidth);
                    this.core.videoVHeight = PhoneCore.toLongOr(this.core.getConfigString("video_vheight", "").toLowerCase().trim(), this.core.videoVHeight);
                    this.core.videoFWidth = PhoneCore.toLongOr(this.core.getConfigString("video_fwidth", "").toLowerCase().trim(), this.core.videoFWidth);
                    this.core.videoFHeight = PhoneCore.toLongOr(this.core.getConfigString("video_fheight", "").toLowerCase().trim(), this.core.videoFHeight);
                    this.core.videoBitrate = PhoneCore.toLongOr(this.core.getConfigString("video_bitrate", "").toLowerCase().trim(), this.core.videoBitrate);
                    this.core.videoPayloadRewrite = PhoneCore.toLongOr(this.core.getConfigString("video_payloadrewrite", "").toLowerCase().trim(), this.core.videoPayloadRewrite);
                    this.core.videoPayloadRewriteRtp = PhoneCore.toLongOr(this.core.getConfigString("video_payloadrewrite_rtp", "").toLowerCase().trim(), this.core.videoPayloadRewriteRtp);
                    this.core.videoSeparateJvm = PhoneCore.toLongOr(this.core.getConfigString("video_separatejvm", "").toLowerCase().trim(), this.core.videoSeparateJvm);
                    this.core.videoLiveCache = PhoneCore.toLongOr(this.core.getConfigString("video_livecache", "").toLowerCase().trim(), this.core.videoLiveCache);
                    this.core.videoNetworkCache = PhoneCore.toLongOr(this.core.getConfigString("video_networkcache", "").toLowerCase().trim(), this.core.videoNetworkCache);
                    this.core.videoNeedLocalPlayback = PhoneCore.toLongOr(this.core.getConfigString("video_needlocalplayback", "").toLowerCase().trim(), this.core.videoNeedLocalPlayback);
                    this.core.videoSeparateLocalPlayback = PhoneCore.toLongOr(this.core.getConfigString("video_separatelocalplayback", "").toLowerCase().trim(), this.core.videoSeparateLocalPlayback);
                    this.core.mvideoLaunchType = PhoneCore.toLongOr(this.core.getConfigString("mvidelaunch_type", "").toLowerCase().trim(), this.core.mvideoLaunchType);
                    this.core.videoPort = PhoneCore.toLongOr(this.core.getConfigString("video_port", "").toLowerCase().trim(), this.core.videoPort);
                    this.core.videoPlayerPort = PhoneCore.toLongOr(this.core.getConfigString("video_player_port", "").toLowerCase().trim(), this.core.videoPlayerPort);
                    this.core.videoRecPort = PhoneCore.toLongOr(this.core.getConfigString("video_rec_port", "").toLowerCase().trim(), this.core.videoRecPort);
                    this.core.videoScreenPort = PhoneCore.toLongOr(this.core.getConfigString("video_screen_port", "").toLowerCase().trim(), this.core.videoScreenPort);
                    this.core.videoCodecUse = PhoneCore.toLongOr(this.core.getConfigString("video_codec_use", "").toLowerCase().trim(), this.core.videoCodecUse);
                    this.core.profileLevelId = this.core.getConfigString("profilelevelid", this.core.profileLevelId);
                    this.core.sprop = this.core.getConfigString("sprop", this.core.sprop);
                    // sprop2 is read from the same "sprop" key as sprop.
                    this.core.sprop2 = this.core.getConfigString("sprop", this.core.sprop2);
                    // Any positive fps or level replaces both sprop values, whatever the sprop key
                    // supplied. Each test works on its own.
                    if (this.core.videoFps > 0) {
                        this.core.sprop = "d";
                        this.core.sprop2 = "d";
                    }
                    if (this.core.videoLevel > 0) {
                        this.core.sprop = "d";
                        this.core.sprop2 = "d";
                    }
                    this.core.videoRecordParams = this.core.getConfigString("video_recordparams", this.core.videoRecordParams);
                    this.core.videoCodecParams = this.core.getConfigString("video_codecparams", this.core.videoCodecParams);
                    this.core.videoCodec = this.core.getConfigString("video_codec", this.core.videoCodec);
                    this.core.videoIp = this.core.getConfigString("video_ip", this.core.videoIp);
                    this.core.videoPlayerIp = this.core.getConfigString("video_player_ip", this.core.videoPlayerIp);
                    this.core.videoRecIp = this.core.getConfigString("video_rec_ip", this.core.videoRecIp);
                    this.core.videoScreenIp = this.core.getConfigString("video_screen_ip", this.core.videoScreenIp);
                    this.core.videoHtmlPageName = this.core.getConfigString("video_htmlpagename", this.core.videoHtmlPageName);
                    this.core.videoHtmlPageNameRec = this.core.getConfigString("video_htmlpagenamerec", this.core.videoHtmlPageNameRec);
                    this.core.videoHtmlPageMode = this.core.getConfigString("video_htmlpagemode", this.core.videoHtmlPageMode);
                    this.core.videoWebcamName = this.core.getConfigString("video_webcamname", this.core.videoWebcamName);
                    if (this.core.videoWebcamName.length() > 0) {
                        // The stored value is the URL-encoded form, not the raw name. UTF-8 is
                        // always supported, so the checked exception cannot come from the encoding
                        // name.
                        this.core.videoWebcamName = URLEncoder.encode(this.core.videoWebcamName, "UTF-8");
                    }
                    this.core.videoMrl = this.core.getConfigString("video_mrl", this.core.videoMrl);
                    this.core.videoParam1 = this.core.getConfigString("video_param1", this.core.videoParam1);
                    this.core.videoParam2 = this.core.getConfigString("video_param2", this.core.videoParam2);
                    this.core.videoParam3 = this.core.getConfigString("video_param3", this.core.videoParam3);
                    this.core.videoParam4 = this.core.getConfigString("video_param4", this.core.videoParam4);
                    this.core.videoParam5 = this.core.getConfigString("video_param5", this.core.videoParam5);
                    this.core.videoParam6 = this.core.getConfigString("video_param6", this.core.videoParam6);
                    this.core.videoParam7 = this.core.getConfigString("video_param7", this.core.videoParam7);
                    this.core.videoParam8 = this.core.getConfigString("video_param8", this.core.videoParam8);
                    this.core.videoParam9 = this.core.getConfigString("video_param9", this.core.videoParam9);
                    this.core.videoAddParam1 = this.core.getConfigString("video_addparam1", this.core.videoAddParam1);
                    this.core.videoAddParam2 = this.core.getConfigString("video_addparam2", this.core.videoAddParam2);
                    this.core.videoAddParam3 = this.core.getConfigString("video_addparam3", this.core.videoAddParam3);
                    this.core.videoPlayerMrl = this.core.getConfigString("video_player_mrl", this.core.videoPlayerMrl);
                    this.core.videoPlayerParam1 = this.core.getConfigString("video_player_param1", this.core.videoPlayerParam1);
                    this.core.videoPlayerParam2 = this.core.getConfigString("video_player_param2", this.core.videoPlayerParam2);
                    this.core.videoPlayerParam3 = this.core.getConfigString("video_player_param3", this.core.videoPlayerParam3);
                    this.core.videoPlayerParam4 = this.core.getConfigString("video_player_param4", this.core.videoPlayerParam4);
                    this.core.videoPlayerParam5 = this.core.getConfigString("video_player_param5", this.core.videoPlayerParam5);
                    this.core.videoPlayerParam6 = this.core.getConfigString("video_player_param6", this.core.videoPlayerParam6);
                    this.core.videoPlayerParam7 = this.core.getConfigString("video_player_param7", this.core.videoPlayerParam7);
                    this.core.videoPlayerParam8 = this.core.getConfigString("video_player_param8", this.core.videoPlayerParam8);
                    this.core.videoPlayerParam9 = this.core.getConfigString("video_player_param9", this.core.videoPlayerParam9);
                    this.core.videoPlayerAddParam1 = this.core.getConfigString("video_player_addparam1", this.core.videoPlayerAddParam1);
                    this.core.videoPlayerAddParam2 = this.core.getConfigString("video_player_addparam2", this.core.videoPlayerAddParam2);
                    this.core.videoPlayerAddParam3 = this.core.getConfigString("video_player_addparam3", this.core.videoPlayerAddParam3);
                    this.core.videoRecMrl = this.core.getConfigString("video_rec_mrl", this.core.videoRecMrl);
                    this.core.videoRecParam1 = this.core.getConfigString("video_rec_param1", this.core.videoRecParam1);
                    this.core.videoRecParam2 = this.core.getConfigString("video_rec_param2", this.core.videoRecParam2);
                    this.core.videoRecParam3 = this.core.getConfigString("video_rec_param3", this.core.videoRecParam3);
                    this.core.videoRecParam4 = this.core.getConfigString("video_rec_param4", this.core.videoRecParam4);
                    this.core.videoRecParam5 = this.core.getConfigString("video_rec_param5", this.core.videoRecParam5);
                    this.core.videoRecParam6 = this.core.getConfigString("video_rec_param6", this.core.videoRecParam6);
                    this.core.videoRecParam7 = this.core.getConfigString("video_rec_param7", this.core.videoRecParam7);
                    this.core.videoRecParam8 = this.core.getConfigString("video_rec_param8", this.core.videoRecParam8);
                    this.core.videoRecParam9 = this.core.getConfigString("video_rec_param9", this.core.videoRecParam9);
                    this.core.videoRecAddParam1 = this.core.getConfigString("video_rec_addparam1", this.core.videoRecAddParam1);
                    this.core.videoRecAddParam2 = this.core.getConfigString("video_rec_addparam2", this.core.videoRecAddParam2);
                    this.core.videoRecAddParam3 = this.core.getConfigString("video_rec_addparam3", this.core.videoRecAddParam3);
                    this.core.videoScreenMrl = this.core.getConfigString("video_screen_mrl", this.core.videoScreenMrl);
                    this.core.videoScreenParam1 = this.core.getConfigString("video_screen_param1", this.core.videoScreenParam1);
                    this.core.videoScreenParam2 = this.core.getConfigString("video_screen_param2", this.core.videoScreenParam2);
                    this.core.videoScreenParam3 = this.core.getConfigString("video_screen_param3", this.core.videoScreenParam3);
                    this.core.videoScreenParam4 = this.core.getConfigString("video_screen_param4", this.core.videoScreenParam4);
                    this.core.videoScreenParam5 = this.core.getConfigString("video_screen_param5", this.core.videoScreenParam5);
                    this.core.videoScreenParam6 = this.core.getConfigString("video_screen_param6", this.core.videoScreenParam6);
                    this.core.videoScreenParam7 = this.core.getConfigString("video_screen_param7", this.core.videoScreenParam7);
                    this.core.videoScreenParam8 = this.core.getConfigString("video_screen_param8", this.core.videoScreenParam8);
                    this.core.videoScreenParam9 = this.core.getConfigString("video_screen_param9", this.core.videoScreenParam9);
                    this.core.videoScreenAddParam1 = this.core.getConfigString("video_screen_addparam1", this.core.videoScreenAddParam1);
                    this.core.videoScreenAddParam2 = this.core.getConfigString("video_screen_addparam2", this.core.videoScreenAddParam2);
                    this.core.videoScreenAddParam3 = this.core.getConfigString("video_screen_addparam3", this.core.videoScreenAddParam3);
                    // Second pass over the same cfgvideo value, made after the per-key video_
                    // overrides. For modes 7 and 10 it mostly raises values to a floor instead of
                    // overwriting them, so an explicit larger setting survives. Mode 10 is the
                    // exception: it forces videoAutoAccept and videoAutoSendOnRec to 15 whatever
                    // was configured.
                    if (videoCfg >= 0) {
                        switch (videoCfg) {
                            case 2:
                                PhoneCore.videoEnabled = false;
                                PhoneCore.videoActive = false;
                                break;
                            case 4:
                                PhoneCore.videoActive = false;
                                break;
                            case 6:
                                PhoneCore.videoActive = true;
                                break;
                            // Case 7 exists only in this second switch. Each value is raised to
                            // its floor, and anything already at or above the test is kept.
                            // Example: video_autoaccept=4 stays 4, while 2 becomes 5.
                            case 7:
                                PhoneCore.videoActive = true;
                                if (this.core.videoSendSdp < 1) {
                                    this.core.videoSendSdp = 1;
                                }
                                if (this.core.videoAutoAccept < 3) {
                                    this.core.videoAutoAccept = 5;
                                }
                                if (this.core.videoAutoSend < 2) {
                                    this.core.videoAutoSend = 2;
                                }
                                if (this.core.videoAutoSendOnRec < 10) {
                                    this.core.videoAutoSendOnRec = 10;
                                }
                                this.core.videoShared = false;
                                this.core.videoSession = PhoneCore.newVideoSession();
                                this.core.videoStartTime = 0;
                                this.core.videoStarted = true;
                                break;
                            case 10:
                                PhoneCore.videoActive = true;
                                if (this.core.videoSendSdp < 2) {
                                    this.core.videoSendSdp = 2;
                                }
                                this.core.videoAutoAccept = 15;
                                if (this.core.videoAutoSend < 2) {
                                    this.core.videoAutoSend = 2;
                                }
                                this.core.videoAutoSendOnRec = 15;
                                this.core.videoShared = false;
                                this.core.videoSession = PhoneCore.newVideoSession();
                                this.core.videoStartTime = 0;
                                this.core.videoStarted = true;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        } catch (Throwable th4) {
        }
        try {
            // Final gate, run even if the video block threw. Video stays active only when it is
            // enabled, sessionLevel is at least 40, and isAllowed() returns true. The visibility
            // of both buttons follows the result.
            if (!PhoneCore.videoEnabled) {
                PhoneCore.videoActive = false;
            }
            if (this.core.sessionLevel < 40) {
                PhoneCore.videoActive = false;
            }
            if (!this.core.isAllowed()) {
                PhoneCore.videoActive = false;
            }
            if (!PhoneCore.videoActive) {
                this.app.jButton30.setEnabled(false);
                this.app.jButton30.setVisible(false);
                this.app.jButton31.setEnabled(false);
                this.app.jButton31.setVisible(false);
            } else {
                this.app.jButton30.setEnabled(true);
                this.app.jButton30.setVisible(true);
                this.app.jButton31.setEnabled(true);
                this.app.jButton31.setVisible(true);
                // Active video always advertises SDP at least at level 1. If neither auto-accept
                // nor auto-send is set, both get defaults so an active session does something
                // automatically.
                if (this.core.videoSendSdp < 1) {
                    this.core.videoSendSdp = 1;
                }
                if (this.core.videoAutoAccept < 1 && this.core.videoAutoSend < 1) {
                    this.core.videoAutoAccept = 5;
                    this.core.videoAutoSend = 1;
                }
            }
        } catch (Throwable th5) {
        }
    }
}

package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 *
 * Modify Quarivia behaviour according to settings
 *
 */
public class ConfigApplier {
  quarivia_2 app;
  PhoneCore settings;

  /**
   * Copies configuration keys into settings, PhoneCore statics and the GUI in a fixed order. Where
   * several keys alias one value, the later read wins because each read passes the current value
   * as its fallback. settings is dereferenced outside any try block at the start, so it must be
   * set before this runs.
   */
  private void loadSettings() {
    // Above feature level 4, label7 is hidden. The header block below only sets its text and never
    // makes it visible again.
    if (settings.featureLevel > 4)
    {
        settings.extraFeaturesEnabled = true;
        app.jButton29.setEnabled(true);
        app.jButton29.setVisible(true);
        app.jButton16.setVisible(true);

        app.label7.setVisible(false);
    }


    try
    {
        // Only display levels below 3 use the header text. An empty header hides label7, and
        // errors here are ignored.
        if (settings.displayLevel < 3)
        {
            if (settings.headerText.length() > 0)
            {
                app.label7.setText(settings.translate(settings.headerText));
            } else
            {
                app.label7.setVisible(false);
            }
        }
    } catch (Throwable t)
    {
    }


    try
    {
        // compactDefault only picks the default used when the compact key is missing.
        // Boolean.valueOf treats anything but a case-insensitive "true" as false.
        if (settings != null && settings.compactDefault)
        {
            app.iscompact = Boolean.valueOf(settings.getConfig("compact", "true"));
        } else
        {
            app.iscompact = Boolean.valueOf(settings.getConfig("compact", "false"));
        }
        // Auto-call always follows the compact state.
        app.auto_call = app.iscompact;
    } catch (Throwable t)
    {

    }


    try
    {
        settings.displaySipUsername = settings.toBool(settings.getConfig("displaysipusername", ""), settings.displaySipUsername);
        settings.displayDisplayName = settings.toBool(settings.getConfig("displaydisplayname", ""), settings.displayDisplayName);

        settings.fastEncrypt = settings.toBool(settings.getConfig("fastencrypt", ""), settings.fastEncrypt);
        // The key data is derived after fastencryptkey is read, so it reflects the configured key
        // rather than the previous one.
        settings.fastEncryptKey = settings.getConfig("fastencryptkey", settings.fastEncryptKey);
        settings.fastEncryptKeyData = PhoneCore.encodeKey(settings.fastEncryptKey);

        // These only hide the fields. Nothing here makes them visible again when the flag is true.
        if (settings.displaySipUsername == false)
        {
            app.jLabel1.setVisible(false);
            app.field_authusername.setVisible(false);
        }
        if (settings.displayDisplayName == false)
        {
            app.jLabel4.setVisible(false);
            app.field_displayname.setVisible(false);
        }
    } catch (Throwable t)
    {
        // A failure here is logged, but the debug, registration and main blocks still run because
        // each has its own try.
        settings.logException(3, "cannot load displayauthname", t);
    }


    try
    {
        settings.debugMode = settings.toBool(settings.getConfig("debug", ""), settings.debugMode);

        settings.allowHttpUserInteraction = settings.toBool(settings.getConfig("allowhttpuserinteraction", ""), settings.allowHttpUserInteraction);

    } catch (Throwable t)
    {

    }


    // registration options
    try
    {
        settings.startSipStack = settings.toInt(settings.getConfig("startsipstack", "").toLowerCase().trim(), settings.startSipStack);

        app.auto_register = Boolean.valueOf(settings.getConfig("register", "false"));

        // The register key is checked as exact strings: "false" or "0" forces off, and "true" or
        // "2" forces on. Anything else, including an empty value, "1" or "TRUE", falls through to
        // deciding from the available credentials.
        if (settings.getConfig("register", "").equals("false") || settings.getConfig("register", "").equals("0"))
        {
            app.auto_register = false;
        } else if (settings.getConfig("register", "").equals("true") || settings.getConfig("register", "").equals("2"))
        {
            app.auto_register = true;
        } else
        {
            // Username sources are tried in order: the GUI field, username, t47r41 (trimmed),
            // sipusername, then authusername. The first non-empty one wins.
            String u = app.GetFieldUsername();
            String p;

            if (u.length() < 1)
            {
                u = settings.getConfig("username", u);
            }
            if (u.length() < 1)
            {
                u = settings.getConfig("t47r41", u).trim();
            }
            if (u.length() < 1)
            {
                u = settings.getConfig("sipusername", u);
            }
            if (u.length() < 1)
            {
                u = settings.getConfig("authusername", u);
            }

            // Password sources are tried in order: password (with settings.password as its
            // default), sippassword, f83bgg63sp, then md5. The first non-empty one wins, and no
            // later source is consulted.
            p = settings.getConfig("password", settings.password);

            if (p.length() < 1)
            {
                p = settings.getConfig("sippassword", p).trim();
            }
            if (p.length() < 1)
            {
                p = settings.getConfig("f83bgg63sp", p).trim();
            }
            if (p.length() < 1)
            {
                p = settings.getConfig("md5", p);
            }

            // A stored credential only needs a username that is not the literal "USERNAME".
            // Without one, both username and password must be non-empty and must not both be the
            // "USERNAME"/"PASSWORD" pair. So "USERNAME" with a real password still registers
            // through the second branch.
            if (u != null && settings.storedCredential != null && u.length() > 0 && settings.storedCredential.length() > 0 && !u.equals("USERNAME"))
            {
                app.auto_register = true;
            } else if (u != null && p != null && u.length() > 0 && p.length() > 0 && !(u.equals("USERNAME") && p.equals("PASSWORD")))
            {
                app.auto_register = true;
            } else
            {
                app.auto_register = false;
            }
        }

        // The decision is copied back so settings.autoRegister matches app.auto_register.
        settings.autoRegister = app.auto_register;

        app.auto_capabilityrequest = Boolean.valueOf(settings.getConfig("capabilityrequest", "false"));

        app.auto_natkeepalive = Boolean.valueOf(settings.getConfig("natkeepalive", "false"));
    } catch (Throwable t)
    {

    }


    try
    {

        settings.wpapiConnectToAddress = settings.getConfig("wpapiconnecttoaddress", settings.wpapiConnectToAddress).trim();

        // These PhoneCore fields are static, so the values apply to every instance in the process,
        // not only this settings object.
        PhoneCore.wpapiListenPort = PhoneCore.toInt(settings.getConfig("wpapilistenport", "").toLowerCase().trim(), PhoneCore.wpapiListenPort);

        PhoneCore.wpapiUdpListenPort = PhoneCore.toInt(settings.getConfig("wpapiudplistenport", "").toLowerCase().trim(), PhoneCore.wpapiUdpListenPort);

        PhoneCore.wpapiConnectPort = PhoneCore.toInt(settings.getConfig("wpapiconnectport", "").toLowerCase().trim(), PhoneCore.wpapiConnectPort);

        settings.techPrefix = settings.getConfig("techprefix", settings.techPrefix).trim();
        settings.blacklist = settings.getConfig("blacklist", settings.blacklist).trim();
        settings.mediaEncHExt = settings.getConfig("mediaenchext", settings.mediaEncHExt).trim();

        PhoneCore.brandId = PhoneCore.toInt(settings.getConfig("brandid", "").trim(), PhoneCore.brandId);

        PhoneCore.enablePresence = PhoneCore.toInt(settings.getConfig("enablepresence", "").trim(), PhoneCore.enablePresence);

        // The three keys are read in turn with the earlier result as default. licensekey wins over
        // brandname, which wins over brandnamestr.
        PhoneCore.brandName = settings.getConfig("brandnamestr", PhoneCore.brandName).trim();
        PhoneCore.brandName = settings.getConfig("brandname", PhoneCore.brandName).trim();
        PhoneCore.brandName = settings.getConfig("licensekey", PhoneCore.brandName).trim();
        PhoneCore.licenseId = settings.getConfig("licenseid", PhoneCore.licenseId).trim();
        PhoneCore.tunnelServerAddress = settings.getConfig("tunnelserveraddress", PhoneCore.tunnelServerAddress).trim();
        PhoneCore.preconfigServerAddress = settings.getConfig("preconfig_serveraddress", PhoneCore.preconfigServerAddress).trim();

        settings.opusExt = settings.getConfig("opusext", settings.opusExt).trim();

        settings.proxyUsername = settings.getConfig("proxyusername", settings.proxyUsername).trim();
        settings.proxyPassword = settings.getConfig("proxypassword", settings.proxyPassword).trim();

        settings.remoteProxyUsername = settings.getConfig("remoteproxyusername", settings.remoteProxyUsername).trim();
        settings.remoteProxyPassword = settings.getConfig("remoteproxypassword", settings.remoteProxyPassword).trim();

        settings.acceptText = settings.getConfig("accepttext", settings.acceptText).trim();
        settings.rejectText = settings.getConfig("rejecttext", settings.rejectText).trim();

        settings.getSockLocalIp = settings.toInt(settings.getConfig("getsocklocalip", "").toLowerCase().trim(), settings.getSockLocalIp);
        settings.opusPayload = settings.toInt(settings.getConfig("opuspayload", "").toLowerCase().trim(), settings.opusPayload);
        settings.opusWbPayload = settings.toInt(settings.getConfig("opuswbpayload", "").toLowerCase().trim(), settings.opusWbPayload);
        settings.opusUwbPayload = settings.toInt(settings.getConfig("opusuwbpayload", "").toLowerCase().trim(), settings.opusUwbPayload);
        settings.opusSwbPayload = settings.toInt(settings.getConfig("opusswbpayload", "").toLowerCase().trim(), settings.opusSwbPayload);
        // The fallback is 0, so only a positive opusallpayload takes effect. It then replaces all
        // four Opus payload numbers read above.
        int op = settings.toInt(settings.getConfig("opusallpayload", "").toLowerCase().trim(), 0);

        if (op > 0)
        {
            settings.opusPayload = op;
            settings.opusWbPayload = op;
            settings.opusUwbPayload = op;
            settings.opusSwbPayload = op;
        }


        settings.opusChannels = settings.toInt(settings.getConfig("opuschannels", "").toLowerCase().trim(), settings.opusChannels);

        PhoneCore.userAgent = settings.getConfig("useragent", PhoneCore.userAgent).trim();

        settings.rDeviceId = settings.getConfig("rdeviceid", settings.rDeviceId).trim();

        settings.supportList = settings.getConfig("supportlist", settings.supportList).trim();


        settings.deviceAddress = settings.getConfig("deviceaddress", settings.deviceAddress).trim();

        settings.transport = settings.toInt(settings.getConfig("transport", "").toLowerCase().trim(), settings.transport);
        // itransport is read after transport and takes precedence.
        settings.transport = settings.toInt(settings.getConfig("itransport", "").toLowerCase().trim(), settings.transport);

        settings.mediaEncryption = settings.toInt(settings.getConfig("mediaencryption", "").toLowerCase().trim(), settings.mediaEncryption);
        settings.strictSrtp = settings.toInt(settings.getConfig("strictsrtp", "").toLowerCase().trim(), settings.strictSrtp);
        // This keeps the media encryption as configured here, separate from mediaEncryption.
        settings.configuredMediaEncryption = settings.mediaEncryption;

        settings.udpPacketLoss1 = settings.toInt(settings.getConfig("autotransport_udppacketloss1", "").toLowerCase().trim(), settings.udpPacketLoss1);
        settings.udpPacketLoss2 = settings.toInt(settings.getConfig("autotransport_udppacketloss2", "").toLowerCase().trim(), settings.udpPacketLoss2);

        settings.translateMode = settings.toInt(settings.getConfig("translatemode", "").toLowerCase().trim(), settings.translateMode);


        settings.udpReadTimeout = settings.toInt(settings.getConfig("udpreadtimeout", "").toLowerCase().trim(), settings.udpReadTimeout);


        PhoneCore.showServerInput = settings.toInt(settings.getConfig("showserverinput", "").toLowerCase().trim(), PhoneCore.showServerInput);


        PhoneCore.autoProvisioning = PhoneCore.toInt(settings.getConfig("autoprovisioning", "").toLowerCase().trim(), PhoneCore.autoProvisioning);


        // A value of 1 is resolved here to 0 when a preset server address exists, or to 2
        // otherwise. After this block showServerInput is never 1.
        if (PhoneCore.showServerInput == 1)
        {
            if (PhoneCore.presetServerAddress.length() > 0)
            {
                PhoneCore.showServerInput = 0;
            } else
            {
                PhoneCore.showServerInput = 2;
            }
        }

        PhoneCore.autoTransportDetect = settings.toBool(settings.getConfig("autotransportdetect", "").toLowerCase().trim(), PhoneCore.autoTransportDetect);

        settings.canTransportSwitch = settings.toBool(settings.getConfig("canstransportswitch", "").toLowerCase().trim(), settings.canTransportSwitch);

        settings.canTryUdpDirectEp = settings.toBool(settings.getConfig("cantryudpdirectep", "").toLowerCase().trim(), settings.canTryUdpDirectEp);

        PhoneCore.allowSimpleUdpEncrypt = settings.toBool(settings.getConfig("allowsimpleudpencrypt", "").toLowerCase().trim(), PhoneCore.allowSimpleUdpEncrypt);


        settings.autoTransportUdp = settings.toBool(settings.getConfig("autotransport_udp", "").toLowerCase().trim(), settings.autoTransportUdp);
        settings.autoTransportTcpDirect = settings.toBool(settings.getConfig("autotransport_tcpdirect", "").toLowerCase().trim(), settings.autoTransportTcpDirect);
        settings.autoTransportTcpDirect2 = settings.toBool(settings.getConfig("autotransport_tcpdirect2", "").toLowerCase().trim(), settings.autoTransportTcpDirect2);
        settings.autoTransportTcpProxy = settings.toBool(settings.getConfig("autotransport_tcpproxy", "").toLowerCase().trim(), settings.autoTransportTcpProxy);
        settings.autoTransportTcpProxySocks = settings.toBool(settings.getConfig("autotransport_tcpproxysocks", "").toLowerCase().trim(), settings.autoTransportTcpProxySocks);

        settings.autoTransportTcpRemoteProxySocks = settings.toBool(settings.getConfig("autotransport_tcpremoteproxysocks", "").toLowerCase().trim(), settings.autoTransportTcpRemoteProxySocks);
        settings.autoTransportRemoteProxyConnect = settings.toBool(settings.getConfig("autotransport_remoteproxyconnect", "").toLowerCase().trim(), settings.autoTransportRemoteProxyConnect);

        settings.autoTransportTls = settings.toBool(settings.getConfig("autotransport_tls", "").toLowerCase().trim(), settings.autoTransportTls);
        settings.autoTransportRemoteTunnel = settings.toBool(settings.getConfig("autotransport_remotetunnel", "").toLowerCase().trim(), settings.autoTransportRemoteTunnel);
        settings.autoTransportProxyConnect = settings.toBool(settings.getConfig("autotransport_proxyconnect", "").toLowerCase().trim(), settings.autoTransportProxyConnect);

        PhoneCore.autoTransportHttp = settings.toBool(settings.getConfig("autotransport_http", "").toLowerCase().trim(), PhoneCore.autoTransportHttp);


        PhoneCore.directServerAddress = settings.getConfig("directserveraddress", PhoneCore.directServerAddress).trim();
        PhoneCore.directServerDomain = settings.getConfig("directserverdomain", PhoneCore.directServerDomain).trim();

        // serveraddressfirst is only a fallback when directserveraddress leaves the address empty.
        if (PhoneCore.directServerAddress.length() < 1)
        {
            PhoneCore.directServerAddress = settings.getConfig("serveraddressfirst", "").trim();
        }


        // An audio device already set in settings takes precedence over the config keys. The keys
        // are consulted only while the name is empty.
        if (settings.audioDeviceIn.length() < 1)
        {
            settings.audioDeviceIn = settings.getConfig("audiodevicein", "").trim();
        }
        if (settings.audioDeviceOut.length() < 1)
        {
            settings.audioDeviceOut = settings.getConfig("audiodeviceout", "").trim();
        }
        if (settings.audioDeviceRing.length() < 1)
        {
            settings.audioDeviceRing = settings.getConfig("audiodevicering", "").trim();
        }

        // In modes 3, 4 and 5, an empty direct server address switches routingMode to 2. STUN is
        // also turned off unless useStun is already 4 or more. This runs before the usestun keys
        // are read, so an explicit usestun, use_stun or use_fast_stun value still overrides the
        // reset.
        if (settings.getMode() == 3 || settings.getMode() == 4 || settings.getMode() == 5)
        {

            if (PhoneCore.directServerAddress.length() < 1)
            {
                settings.routingMode = 2;
                if (PhoneCore.useStun < 4)
                {
                    PhoneCore.useStun = 0; // disable stun
                }
            }
        }

        settings.useRport = settings.toInt(settings.getConfig("userport", "").toLowerCase().trim(), settings.useRport);
        // use_rport overrides userport.
        settings.useRport = settings.toInt(settings.getConfig("use_rport", "").toLowerCase().trim(), settings.useRport);

        PhoneCore.useStun = settings.toInt(settings.getConfig("usestun", "").toLowerCase().trim(), PhoneCore.useStun);
        PhoneCore.useStun = settings.toInt(settings.getConfig("use_stun", "").toLowerCase().trim(), PhoneCore.useStun);

        // use_fast_stun is read last of the three aliases, so it wins over usestun and use_stun.
        PhoneCore.useStun = settings.toInt(settings.getConfig("use_fast_stun", "").toLowerCase().trim(), PhoneCore.useStun);

        // These come from app.getParameter, not getConfig. The default is 1, and use_stun
        // overrides usestun.
        int pstun = settings.toInt(app.getParameter("usestun", "").toLowerCase().trim(), 1);
        pstun = settings.toInt(app.getParameter("use_stun", "").toLowerCase().trim(), pstun);

        // use_fast_stun falls back to the pstun value. Any result below 1 switches rtpStun off
        // before the rtpstun config key gets a chance to set it again.
        if (settings.toInt(app.getParameter("use_fast_stun", "").toLowerCase().trim(), pstun) < 1)
        {
            PhoneCore.rtpStun = 0;
        }


        PhoneCore.rtpStun = settings.toInt(settings.getConfig("rtpstun", "").toLowerCase().trim(), PhoneCore.rtpStun);
        // A disabled rtpStun clears p2pRtp first. The three keys below can still turn it back on,
        // with use_fast_ice having the last word.
        if (PhoneCore.rtpStun < 1)
        {
            settings.p2pRtp = 0;
        }

        settings.p2pRtp = settings.toInt(settings.getConfig("p2prtp", "").toLowerCase().trim(), settings.p2pRtp);
        // use_fast_ice is read last of the three aliases and wins.
        settings.p2pRtp = settings.toInt(settings.getConfig("fast_ice", "").toLowerCase().trim(), settings.p2pRtp);
        settings.p2pRtp = settings.toInt(settings.getConfig("use_fast_ice", "").toLowerCase().trim(), settings.p2pRtp);


        settings.p2pRtpEncrypt = settings.toInt(settings.getConfig("p2prtpencryt", "").toLowerCase().trim(), settings.p2pRtpEncrypt);

        if (settings.p2pRtp < 1)
        {
            settings.log(5, "EVENT, not using p2prtp");
        }


        settings.aqTest = settings.toInt(settings.getConfig("aqtest", "").toLowerCase().trim(), settings.aqTest);


        // aqTest is applied after every STUN and p2p key, so when it is above 0 nothing in this
        // method can turn p2pRtp or useStun back on.
        if (settings.aqTest > 0)
        {
            settings.p2pRtp = 0;
            PhoneCore.useStun = 0;
        }

        settings.waitForStun = settings.toInt(settings.getConfig("waitforstun", "").toLowerCase().trim(), settings.waitForStun);

        settings.doubleSendRtp = settings.toInt(settings.getConfig("doublesendrtp", "").toLowerCase().trim(), settings.doubleSendRtp);

        settings.checkSystemHttpProxy = settings.toInt(settings.getConfig("checksystemhttpproxy", "").toLowerCase().trim(), settings.checkSystemHttpProxy);

        settings.pastMaxCallCount = settings.toInt(settings.getConfig("pastmaxcallcount", "").toLowerCase().trim(), settings.pastMaxCallCount);

        settings.multipleRtp = settings.toInt(settings.getConfig("multiplertp", "").toLowerCase().trim(), settings.multipleRtp);


        PhoneCore.useGsm = PhoneCore.toInt(settings.getConfig("usegsm", "").toLowerCase().trim(), PhoneCore.useGsm);
        PhoneCore.useGsm = PhoneCore.toInt(settings.getConfig("use_gsm", "").toLowerCase().trim(), PhoneCore.useGsm);

        PhoneCore.useIlbc = PhoneCore.toInt(settings.getConfig("useilbc", "").toLowerCase().trim(), PhoneCore.useIlbc);
        PhoneCore.useIlbc = PhoneCore.toInt(settings.getConfig("use_ilbc", "").toLowerCase().trim(), PhoneCore.useIlbc);

        PhoneCore.useSpeex = PhoneCore.toInt(settings.getConfig("usespeex", "").toLowerCase().trim(), PhoneCore.useSpeex);
        PhoneCore.useSpeex = PhoneCore.toInt(settings.getConfig("use_speex", "").toLowerCase().trim(), PhoneCore.useSpeex);

        PhoneCore.useSpeexWb = PhoneCore.toInt(settings.getConfig("usespeexwb", "").toLowerCase().trim(), PhoneCore.useSpeexWb);
        PhoneCore.useSpeexWb = PhoneCore.toInt(settings.getConfig("use_speexwb", "").toLowerCase().trim(), PhoneCore.useSpeexWb);

        PhoneCore.useSpeexUwb = PhoneCore.toInt(settings.getConfig("usespeexuwb", "").toLowerCase().trim(), PhoneCore.useSpeexUwb);
        PhoneCore.useSpeexUwb = PhoneCore.toInt(settings.getConfig("use_speexuwb", "").toLowerCase().trim(), PhoneCore.useSpeexUwb);

        PhoneCore.useOpus = PhoneCore.toInt(settings.getConfig("useopus", "").toLowerCase().trim(), PhoneCore.useOpus);
        PhoneCore.useOpus = PhoneCore.toInt(settings.getConfig("use_opus", "").toLowerCase().trim(), PhoneCore.useOpus);

        PhoneCore.useOpusWb = PhoneCore.toInt(settings.getConfig("useopuswb", "").toLowerCase().trim(), PhoneCore.useOpusWb);
        PhoneCore.useOpusWb = PhoneCore.toInt(settings.getConfig("use_opuswb", "").toLowerCase().trim(), PhoneCore.useOpusWb);

        PhoneCore.useOpusUwb = PhoneCore.toInt(settings.getConfig("useopusuwb", "").toLowerCase().trim(), PhoneCore.useOpusUwb);
        PhoneCore.useOpusUwb = PhoneCore.toInt(settings.getConfig("use_opusuwb", "").toLowerCase().trim(), PhoneCore.useOpusUwb);

        PhoneCore.useOpusSwb = PhoneCore.toInt(settings.getConfig("useopusswb", "").toLowerCase().trim(), PhoneCore.useOpusSwb);
        PhoneCore.useOpusSwb = PhoneCore.toInt(settings.getConfig("use_opusswb", "").toLowerCase().trim(), PhoneCore.useOpusSwb);

        settings.opusFec = PhoneCore.toInt(settings.getConfig("opus_cfg_fec", "").toLowerCase().trim(), settings.opusFec);
        settings.opusAutoBiw = PhoneCore.toInt(settings.getConfig("opus_autobiw", "").toLowerCase().trim(), settings.opusAutoBiw);
        settings.opusDtx = PhoneCore.toInt(settings.getConfig("opus_cfg_dtx", "").toLowerCase().trim(), settings.opusDtx);
        settings.opusVbr = PhoneCore.toInt(settings.getConfig("opus_cfg_vbr", "").toLowerCase().trim(), settings.opusVbr);
        settings.opusLoss = PhoneCore.toInt(settings.getConfig("opus_cfg_loss", "").toLowerCase().trim(), settings.opusLoss);
        settings.opusComplexity = PhoneCore.toInt(settings.getConfig("opus_cfg_complexity", "").toLowerCase().trim(), settings.opusComplexity);
        settings.opusSampleRate = PhoneCore.toInt(settings.getConfig("opus_cfg_samplerate", "").toLowerCase().trim(), settings.opusSampleRate);
        settings.opusBitrate = PhoneCore.toInt(settings.getConfig("opus_cfg_bitrate", "").toLowerCase().trim(), settings.opusBitrate);
        settings.opusBandwidth = PhoneCore.toInt(settings.getConfig("opus_cfg_bw", "").toLowerCase().trim(), settings.opusBandwidth);

        settings.strictIp = settings.toBool(settings.getConfig("strictip", "").toLowerCase().trim(), settings.strictIp);
        settings.needUnregister = settings.toBool(settings.getConfig("needunregister", "").toLowerCase().trim(), settings.needUnregister);

        settings.disableWbForPstn = PhoneCore.toInt(settings.getConfig("disablewbforpstn", "").toLowerCase().trim(), settings.disableWbForPstn);

        settings.disableWbOnMac = settings.toBool(settings.getConfig("disablewbonmac", "").toLowerCase().trim(), settings.disableWbOnMac);


        settings.releaseAfterWidebandCheck = settings.toBool(settings.getConfig("releaseafterwidebandcheck", "").toLowerCase().trim(), settings.releaseAfterWidebandCheck);
        settings.reopenWithDifferentSampleRate = PhoneCore.toInt(settings.getConfig("reopenwithdifferentsamplerate", "").toLowerCase().trim(), settings.reopenWithDifferentSampleRate);


        settings.callRetryOnReject = PhoneCore.toInt(settings.getConfig("callretryonreject", "").toLowerCase().trim(), settings.callRetryOnReject);


        settings.canLoadG729 = PhoneCore.toInt(settings.getConfig("canloadg729", "").toLowerCase().trim(), settings.canLoadG729);
        settings.canLoadGsm = PhoneCore.toInt(settings.getConfig("canloadgsm", "").toLowerCase().trim(), settings.canLoadGsm);

        PhoneCore.alwaysAllowLowCodec = PhoneCore.toInt(settings.getConfig("alwaysallowlowcodec", "").toLowerCase().trim(), PhoneCore.alwaysAllowLowCodec);

        // an explicit codec setting overrides the low codec fallback
        if (PhoneCore.alwaysAllowLowCodec == 1 && (settings.getConfig("useg729", "").length() > 0 || settings.getConfig("use_g729", "").length() > 0 || settings.getConfig("use_pcmu", "").length() > 0 || settings.getConfig("usepcmu", "").length() > 0 || settings.getConfig("use_pcma", "").length() > 0 || settings.getConfig("use_opus", "").length() > 0 || settings.getConfig("use_opuswb", "").length() > 0 || settings.getConfig("use_opusuwb", "").length() > 0 || settings.getConfig("use_speexwb", "").length() > 0 || settings.getConfig("usespeex", "").length() > 0 || settings.getConfig("use_speexuwb", "").length() > 0 || settings.getConfig("use_gsm", "").length() > 0 || settings.getConfig("use_ilbc", "").length() > 0))
        {
            // The condition tests only whether one of the listed keys is present and non-empty,
            // not its value. A key such as use_pcmu=0 therefore also clears alwaysAllowLowCodec.
            PhoneCore.alwaysAllowLowCodec = 0;
        }


        PhoneCore.useG729 = PhoneCore.toInt(settings.getConfig("useg729", "").toLowerCase().trim(), PhoneCore.useG729);
        PhoneCore.useG729 = PhoneCore.toInt(settings.getConfig("use_g729", "").toLowerCase().trim(), PhoneCore.useG729);


        settings.playRing = settings.toInt(settings.getConfig("playring", "").toLowerCase().trim(), settings.playRing);


        PhoneCore.usePcmu = PhoneCore.toInt(settings.getConfig("usepcmu", "").toLowerCase().trim(), PhoneCore.usePcmu);
        PhoneCore.usePcmu = PhoneCore.toInt(settings.getConfig("use_pcmu", "").toLowerCase().trim(), PhoneCore.usePcmu);

        PhoneCore.usePcma = PhoneCore.toInt(settings.getConfig("usepcma", "").toLowerCase().trim(), PhoneCore.usePcma);
        PhoneCore.usePcma = PhoneCore.toInt(settings.getConfig("use_pcma", "").toLowerCase().trim(), PhoneCore.usePcma);


        settings.useH264 = PhoneCore.toInt(settings.getConfig("use_h264", "").toLowerCase().trim(), settings.useH264);
        settings.useH261 = PhoneCore.toInt(settings.getConfig("use_h261", "").toLowerCase().trim(), settings.useH261);
        settings.useH263 = PhoneCore.toInt(settings.getConfig("use_h263", "").toLowerCase().trim(), settings.useH263);
        settings.useMpeg4 = PhoneCore.toInt(settings.getConfig("use_mpeg4", "").toLowerCase().trim(), settings.useMpeg4);
        settings.useMpeg2 = PhoneCore.toInt(settings.getConfig("use_mpeg2", "").toLowerCase().trim(), settings.useMpeg2);
        settings.useMpeg1 = PhoneCore.toInt(settings.getConfig("use_mpeg1", "").toLowerCase().trim(), settings.useMpeg1);
        settings.useV8 = PhoneCore.toInt(settings.getConfig("use_v8", "").toLowerCase().trim(), settings.useV8);
        settings.useTheora = PhoneCore.toInt(settings.getConfig("use_theora", "").toLowerCase().trim(), settings.useTheora);
        settings.maxJitterPackets = PhoneCore.toInt(settings.getConfig("maxjitterpackets", "").toLowerCase().trim(), settings.maxJitterPackets);
        settings.jitterSize = PhoneCore.toInt(settings.getConfig("jittersize", "").toLowerCase().trim(), settings.jitterSize);

        // Values outside 0 to 6 are reset to 3.
        if (settings.jitterSize < 0 || settings.jitterSize > 6)
        {
            settings.jitterSize = 3;
        }

        settings.rtpPort = PhoneCore.toInt(settings.getConfig("rtpport", "").toLowerCase().trim(), settings.rtpPort); // rtp port
        settings.incRtpPort = PhoneCore.toInt(settings.getConfig("incrtpport", "").toLowerCase().trim(), settings.incRtpPort); // rtp port

        settings.signalingPort = PhoneCore.toInt(settings.getConfig("signalingport", "").toLowerCase().trim(), settings.signalingPort); // sip port

        settings.fawLocalIp = settings.getConfig("fawlocalip", settings.fawLocalIp).trim();

        settings.localIp = settings.getConfig("localip", settings.localIp).trim();
        // setLocalIp is always called with the final value, even if localip was not configured.
        settings.setLocalIp(settings.localIp);


        settings.natOpenPackets = PhoneCore.toInt(settings.getConfig("natopenpackets", "").toLowerCase().trim(), settings.natOpenPackets);
        settings.natOpenPacketType = PhoneCore.toInt(settings.getConfig("natopenpackettype", "").toLowerCase().trim(), settings.natOpenPacketType);
        settings.rejectCallTo = PhoneCore.toInt(settings.getConfig("rejectcallto", "").toLowerCase().trim(), settings.rejectCallTo);

        settings.acceptSrvExpire = PhoneCore.toInt(settings.getConfig("acceptsrvexpire", "").toLowerCase().trim(), settings.acceptSrvExpire);

        // The key is read with 0 as the fallback, not the current value, so any earlier
        // registerInterval is discarded. Values from 11 to 30000 are turned into registerIval
        // through toRegisterIval. An explicit registerival key read below still overrides that.
        settings.registerInterval = PhoneCore.toLong(settings.getConfig("registerinterval", "").toLowerCase().trim(), 0);

        if (settings.registerInterval > 10 && settings.registerInterval < 30001)
        {
            settings.registerIval = settings.toRegisterIval(settings.registerInterval);
        }

        settings.registerIval = PhoneCore.toLong(settings.getConfig("registerival", "").toLowerCase().trim(), settings.registerIval); // sip registration interval

        // small values are taken as seconds
        if (settings.registerIval > 0 && settings.registerIval < 5000)
        {
            // For example, registerival=60 becomes 60000, while 5000 and above are kept as they
            // are. Zero and negative values are not scaled here; they are caught by the floor
            // further down.
            settings.registerIval *= 1000;
        }

        if (settings.registerIval > 10 && settings.registerInterval < 1)
        {
            // This derives registerInterval from registerIval only when no usable registerinterval
            // was given. The division is integer division: 60000 gives 60000/1000*2+10 = 130, and
            // 1500 gives 1*2+10 = 12.
            settings.registerInterval = settings.registerIval / 1000 * 2  + 10;
        }

        if (settings.registerInterval < 10)
        {
            // Anything still below 10 after derivation, including the 0 fallback with no
            // registerival, ends as 180.
            settings.registerInterval = 180;
        }


        if(settings.registerIval < 10)
        {
            // This floor comes after the seconds-to-milliseconds step, so a zero or negative
            // registerIval ends as 85 exactly and is not multiplied by 1000.
            settings.registerIval = 85;
        }


        settings.allowList = settings.getConfig("allowlist", settings.allowList);

        settings.authType = settings.toInt(settings.getConfig("authtype", "").toLowerCase().trim(), settings.authType);
        settings.allowRecordRouteComma = settings.toInt(settings.getConfig("allowrecordroutecomma", "").toLowerCase().trim(), settings.allowRecordRouteComma);



        settings.maxLines = settings.toInt(settings.getConfig("maxlines", "").toLowerCase().trim(), settings.maxLines);


        settings.discMode = settings.toInt(settings.getConfig("discmode", "").toLowerCase().trim(), settings.discMode);

        settings.checkLastSdpConnect = settings.toInt(settings.getConfig("checklastsdpconnect", "").toLowerCase().trim(), settings.checkLastSdpConnect);

        settings.transferType = settings.toInt(settings.getConfig("transfertype", "").toLowerCase().trim(), settings.transferType);
        // Negative transfer types fall back to 6.
        if (settings.transferType < 0)
        {
            settings.transferType = 6;
        }

        settings.allowReplace = settings.toInt(settings.getConfig("allowreplace", "").toLowerCase().trim(), settings.allowReplace);

        settings.checkViaAddress = settings.toInt(settings.getConfig("checkviaaddress", "").toLowerCase().trim(), settings.checkViaAddress);

        // The getConfig default here is the string "-1", not "". When the key is missing, toInt is
        // handed "-1" instead of an empty value.
        settings.audioBufferLength = settings.toInt(settings.getConfig("audiobufferlength", "-1").toLowerCase().trim(), settings.audioBufferLength);


        settings.enableAudio = settings.toBool(settings.getConfig("enableaudio", "").toLowerCase().trim(), settings.enableAudio);

        settings.hideUsernamePwdInput = settings.toBool(settings.getConfig("hideusernamepwdinput", "").toLowerCase().trim(), settings.hideUsernamePwdInput);

        settings.transferDelay = settings.toInt(settings.getConfig("transferdelay", "").toLowerCase().trim(), settings.transferDelay);

        settings.transferWithReplace = settings.toInt(settings.getConfig("transfwithreplace", "").toLowerCase().trim(), settings.transferWithReplace);

        settings.disconIncomingRefer = settings.toInt(settings.getConfig("disconincomingrefer", "").toLowerCase().trim(), settings.disconIncomingRefer);

        settings.subscribeForTransfer = settings.toInt(settings.getConfig("subscribefortransfer", "").toLowerCase().trim(), settings.subscribeForTransfer);

        settings.holdOnTransfer = settings.toInt(settings.getConfig("holdontransfer", "").toLowerCase().trim(), settings.holdOnTransfer);

        settings.holdTypeOnHold = settings.toInt(settings.getConfig("holdtypeonhold", "").toLowerCase().trim(), settings.holdTypeOnHold);

        settings.muteOnHold = settings.toInt(settings.getConfig("muteonhold", "").toLowerCase().trim(), settings.muteOnHold);

        settings.defMute = settings.toInt(settings.getConfig("defmute", "").toLowerCase().trim(), settings.defMute);

        settings.enableIpv6 = settings.toBool(settings.getConfig("enableipv6", "").toLowerCase().trim(), settings.enableIpv6);

        settings.searchForLocalAddress = settings.toBool(settings.getConfig("searchforlocaladdress", "").toLowerCase().trim(), settings.searchForLocalAddress);

        settings.acceptHoldChange = settings.toInt(settings.getConfig("acceptholdchange", "").toLowerCase().trim(), settings.acceptHoldChange);

        settings.addContactToRoute = settings.toInt(settings.getConfig("addcontacttoroute", "").toLowerCase().trim(), settings.addContactToRoute);

        settings.httpContentLength = settings.toInt(settings.getConfig("httpcontentlength", "").toLowerCase().trim(), settings.httpContentLength);

        settings.voiceRecording = settings.toInt(settings.getConfig("voicerecording", "").toLowerCase().trim(), settings.voiceRecording);

        // On Android, a non-empty androidvoicerecording key overrides voicerecording with 1 or 0.
        if (PhoneCore.isAndroid && settings.getConfig("androidvoicerecording", "").length() > 0)
        {
            if (settings.toBool(settings.getConfig("androidvoicerecording", "").toLowerCase().trim(), false))// ANDROID VOICE RECORDING
            {
                settings.voiceRecording = 1; // ANDROID VOICE RECORDING
            } else
            {
                settings.voiceRecording = 0; // ANDROID VOICE RECORDING
            }
        }

        settings.voiceRecFormat = settings.toInt(settings.getConfig("voicerecformat", "").toLowerCase().trim(), settings.voiceRecFormat);

        settings.voiceRecordingBuff = settings.toInt(settings.getConfig("voicerecordingbuff", "").toLowerCase().trim(), settings.voiceRecordingBuff);

        settings.voiceRecFilename = settings.toInt(settings.getConfig("voicerecfilename", "").toLowerCase().trim(), settings.voiceRecFilename);

        settings.voiceRecFilenamePrefix = settings.getConfig("voicerecfilenameprefix", settings.voiceRecFilenamePrefix);

        settings.voiceRecordingUploadSec = settings.toInt(settings.getConfig("voicerecordinguploadsec", "").toLowerCase().trim(), settings.voiceRecordingUploadSec);

        settings.ftpRetry = settings.toInt(settings.getConfig("ftpretry", "").toLowerCase().trim(), settings.ftpRetry);

        // Both recording upload addresses are read with an empty default, so any earlier value is
        // replaced.
        settings.voiceRecFtpAddr = settings.getConfig("voicerecftp_addr", "").trim();

        settings.voiceRecHttpAddr = settings.getConfig("voicerechttp_addr", "").trim();

        settings.httpRecStreaming = settings.toInt(settings.getConfig("httprecstreaming", "").toLowerCase().trim(), settings.httpRecStreaming);

        settings.waitForUnregister = settings.toLong(settings.getConfig("waitforunregister", "").toLowerCase().trim(), settings.waitForUnregister);

        settings.callerIdDisplay = settings.toInt(settings.getConfig("calleriddisplay", "").toLowerCase().trim(), settings.callerIdDisplay);

        settings.rejectAction = settings.toInt(settings.getConfig("rejectaction", "").toLowerCase().trim(), settings.rejectAction);

        settings.useHttpProxy = settings.toInt(settings.getConfig("usehttpproxy", "").toLowerCase().trim(), settings.useHttpProxy);
        settings.useHttpProxy = settings.toInt(settings.getConfig("use_httpproxy", "").toLowerCase().trim(), settings.useHttpProxy);

        settings.httpMode = settings.toInt(settings.getConfig("httpmode", "").toLowerCase().trim(), settings.httpMode);

        // The proxy URL is lowercased along with being trimmed.
        settings.httpProxyUrl = settings.getConfig("httpproxyurl", settings.httpProxyUrl).toLowerCase().trim();

        settings.favorizeContactAddr = settings.toInt(settings.getConfig("favorizecontactaddr", "").toLowerCase().trim(), settings.favorizeContactAddr);

        settings.audioPlayThread = settings.toInt(settings.getConfig("audioplaythread", "").toLowerCase().trim(), settings.audioPlayThread);

        settings.asyncAudioOpen = settings.toInt(settings.getConfig("asyncaudioopen", "").toLowerCase().trim(), settings.asyncAudioOpen);


        settings.discOnTransfer = settings.toInt(settings.getConfig("discontransfer", "").toLowerCase().trim(), settings.discOnTransfer);


        settings.allowExternServices = settings.toInt(settings.getConfig("allowexternservices", "").toLowerCase().trim(), settings.allowExternServices);

        settings.checkSubscriptionState = settings.toInt(settings.getConfig("checksubscriptionstate", "").toLowerCase().trim(), settings.checkSubscriptionState);

        settings.ackForAuthRequest = settings.toInt(settings.getConfig("ackforauthrequest", "").toLowerCase().trim(), settings.ackForAuthRequest);


        settings.timer = settings.toLong(settings.getConfig("timer", "").toLowerCase().trim(), settings.timer);

        // Zero or negative timers fall back to 10.
        if (settings.timer < 1)
        {
            settings.timer = 10;
        }

       settings.timer2 = PhoneCore.toLong(settings.getConfig("timer2", "").toLowerCase().trim(), settings.timer2);

        // timer2 is limited to 1 to 1000, and anything else becomes 10.
        if (settings.timer2 < 1 || settings.timer2 > 1000)
        {
            settings.timer2 = 10;
        }

        if(settings.timer2 != 10)
        {
            // timer2Span is only recomputed for values other than 10. For example, timer2=5 gives
            // 12000 * 5 = 60000.
            settings.timer2Span = 12000L * settings.timer2;
        }

        settings.audioRecorder = settings.toInt(settings.getConfig("audiorecorder", "").toLowerCase().trim(), settings.audioRecorder);

        settings.useRoutingApi = settings.toInt(settings.getConfig("useroutingapi", "").toLowerCase().trim(), settings.useRoutingApi);

        settings.audioPlayer = settings.toInt(settings.getConfig("audioplayer", "").toLowerCase().trim(), settings.audioPlayer);

        settings.speakerphonePlayer = settings.toInt(settings.getConfig("speakerphoneplayer", "").toLowerCase().trim(), settings.speakerphonePlayer);

        settings.speakerphoneOutput = settings.toInt(settings.getConfig("speakerphoneoutput", "").toLowerCase().trim(), settings.speakerphoneOutput);

        settings.incomingCallAlert = settings.toInt(settings.getConfig("incomingcallalert", "").toLowerCase().trim(), settings.incomingCallAlert);


        settings.forceWifi = settings.toInt(settings.getConfig("forcewifi", "").toLowerCase().trim(), settings.forceWifi);


        settings.acceptHeader = settings.getConfig("acceptheader", settings.acceptHeader);

        settings.allowEventsHeader = settings.getConfig("alloweventsheader", settings.allowEventsHeader);

        PhoneCore.charsetSip = settings.getConfig("charset", PhoneCore.charsetSip);

        // charset_sip overrides charset.
        PhoneCore.charsetSip = settings.getConfig("charset_sip", PhoneCore.charsetSip);


        PhoneCore.charsetBytes = settings.getConfig("charset_bytes", PhoneCore.charsetBytes);

        if (PhoneCore.charsetSip.length() > 0)
        {
            try {
                // An unsupported name is cleared to empty. An illegal name makes isSupported throw
                // instead, which is only logged, and the name stays set.
                if (!Charset.isSupported(PhoneCore.charsetSip))
                {
                  PhoneCore.charsetSip = "";
                }
            } catch (Throwable t) {
                settings.logWarning(5, "phone.charset_sip not supported", t);
            }
        }

        if (PhoneCore.charsetBytes.length() > 0)
        {
            try {
                if (!Charset.isSupported(PhoneCore.charsetBytes))
                {
                  PhoneCore.charsetBytes = "";
                }
            } catch (Throwable t) {
                settings.logWarning(5, "phone.charset_bytes not supported", t);
            }
        }


        settings.focusAudio = settings.toInt(settings.getConfig("focusaudio", "").toLowerCase().trim(), settings.focusAudio);

        settings.speakerMode = settings.toInt(settings.getConfig("speakermode", "").toLowerCase().trim(), settings.speakerMode);



        settings.rtcp = settings.toBool(settings.getConfig("rtcp", ""), settings.rtcp);

        settings.prack = settings.toBool(settings.getConfig("prack", ""), settings.prack);

        settings.sendRegistrationEvent = settings.toBool(settings.getConfig("sendregistrationevent", ""), settings.sendRegistrationEvent);


        PhoneCore.alternateLocalPorts = settings.getConfig("alternatelocalports", PhoneCore.alternateLocalPorts);

        settings.hasConnect = settings.toBool(settings.getConfig("hasconnect", ""), settings.hasConnect);

        PhoneCore.hasGui = settings.toBool(settings.getConfig("hasgui", ""), PhoneCore.hasGui);

        settings.localAddrFromSock = settings.toInt(settings.getConfig("localaddrfromsock", ""), settings.localAddrFromSock);

        settings.udpConnect = settings.toInt(settings.getConfig("udpconnect", ""), settings.udpConnect);

        settings.optionsAnswer = settings.toInt(settings.getConfig("optionsanswer", ""), settings.optionsAnswer);

        settings.voicemail = settings.toInt(settings.getConfig("voicemail", ""), settings.voicemail);

        // Below service level 30, voicemail is forced off whatever the voicemail key says.
        if (settings.serviceLevel < 30)
        {
            settings.voicemail = 0;
        }

        settings.voicemailNum = settings.getConfig("voicemailnum", settings.voicemailNum);

        settings.mustConnect = settings.toBool(settings.getConfig("mustconnect", ""), settings.mustConnect);


        settings.preferUserSettings = settings.toBool(settings.getConfig("preferusersettings", ""), settings.preferUserSettings);

        settings.hasHold = settings.toBool(settings.getConfig("hashold", ""), settings.hasHold);

        settings.hasMute = settings.toBool(settings.getConfig("hasmute", ""), settings.hasMute);


        settings.checkSrvRecords = settings.toInt(settings.getConfig("checksrvrecords", ""), settings.checkSrvRecords);

        settings.srvCanFailover = settings.toInt(settings.getConfig("srvcanfailower", ""), settings.srvCanFailover);

        settings.srvAllWeight = settings.toInt(settings.getConfig("srvallweight", ""), settings.srvAllWeight);

        settings.hasRedial = settings.toBool(settings.getConfig("hasredial", ""), settings.hasRedial);


        settings.hasConference = settings.toBool(settings.getConfig("hasconference", ""), settings.hasConference);

        settings.hasAudio = settings.toBool(settings.getConfig("hasaudio", ""), settings.hasAudio);



        PhoneCore.logToConsole = settings.toBool(settings.getConfig("logtoconsole", ""), PhoneCore.logToConsole);

        settings.changeAudioDevImmediate = settings.toBool(settings.getConfig("changeaudiodevimmediate", ""), settings.changeAudioDevImmediate);


        settings.forceGc = settings.toInt(settings.getConfig("forcegc", ""), settings.forceGc);


        settings.invRecordRoute = settings.toBool(settings.getConfig("invrecordroute", ""), settings.invRecordRoute);
        settings.changeSpToRing = settings.toInt(settings.getConfig("changesptoring", ""), settings.changeSpToRing);

        settings.discCode = settings.toInt(settings.getConfig("disccode", ""), settings.discCode);

        settings.disableLocalhostQuery = settings.toInt(settings.getConfig("disablelocalhostquery", ""), settings.disableLocalhostQuery);


        settings.userRejectDiscCode = settings.toInt(settings.getConfig("userrejectdisccode", ""), settings.userRejectDiscCode);


        settings.keepAliveIval = settings.toLong(settings.getConfig("keepaliveival", ""), settings.keepAliveIval);

        // small values are taken as seconds
        if (settings.keepAliveIval > 0 && settings.keepAliveIval < 1000)
        {
            // For example, keepaliveival=30 becomes 30000, while 1000 and above are kept as they
            // are.
            settings.keepAliveIval *= 1000;
        }

        // The sipkeepalive key defaults to true, so only an explicit false-like value zeroes the
        // interval.
        if (settings.toBool(settings.getConfig("sipkeepalive", "").trim(), true) == false)
        {
            settings.keepAliveIval = 0; //disable sip keepalive
        }

        settings.rtpKeepAliveIval = settings.toLong(settings.getConfig("rtpkeepaliveival", ""), settings.rtpKeepAliveIval); // rtp keepalive interval


        settings.keepAliveType = settings.toInt(settings.getConfig("keepalivetype", ""), settings.keepAliveType);




        settings.ringTimeout = settings.toLong(settings.getConfig("ringtimeot", ""), settings.ringTimeout);


        // ringtimeout is read after ringtimeot and takes precedence.
        settings.ringTimeout = settings.toLong(settings.getConfig("ringtimeout", ""), settings.ringTimeout);

        settings.callTimeout = settings.toLong(settings.getConfig("calltimeout", ""), settings.callTimeout);

        if (settings.callTimeout < 1)
        {
            // With no positive call timeout, the cap is 18 hours: 1000*60*60*18 = 64800000, which
            // fits in an int before the cast.
            settings.maxCallDuration = (long) (1000 * 60 * 60 * 18);
        } else
        {
            settings.maxCallDuration = settings.callTimeout;
        }



        settings.hasIncomingCall = settings.toBool(settings.getConfig("hasincomigcall", ""), settings.hasIncomingCall);


        settings.hasIncomingCall = settings.toBool(settings.getConfig("hasincomingcall", ""), settings.hasIncomingCall);

        // hasincomingcallpopup is read last of the three aliases and wins.
        settings.hasIncomingCall = settings.toBool(settings.getConfig("hasincomingcallpopup", ""), settings.hasIncomingCall);


        settings.hasLogo = settings.toBool(settings.getConfig("haslogo", ""), settings.hasLogo);


        settings.stereoMode = settings.toBool(settings.getConfig("stereomode", ""), settings.stereoMode);



        settings.startRecordingFirst = settings.toBool(settings.getConfig("startrecordingfirst", ""), settings.startRecordingFirst);


        settings.enableAecOnMac = settings.toBool(settings.getConfig("enableaeconmac", ""), settings.enableAecOnMac);

        settings.opusOnMac32Bit = settings.toBool(settings.getConfig("opusonmac32bit", ""), settings.opusOnMac32Bit);


        settings.sendRtpOnMuted = settings.toBool(settings.getConfig("sendrtponmuted", ""), settings.sendRtpOnMuted);

        settings.checkHeadset = settings.toBool(settings.getConfig("checkheadset", ""), settings.checkHeadset);

        settings.sendRtpOnFailed = settings.toInt(settings.getConfig("sendrtponfailed", ""), settings.sendRtpOnFailed);


        String s = settings.getConfig("messagedlg", "");
        if (s.length() > 0)
        {
            // showConfirmDialog is modal, so the rest of loading waits here until the dialog is
            // dismissed.
            JOptionPane.showConfirmDialog(null, s, "Quarivia -" + "Message", JOptionPane.DEFAULT_OPTION);

        }

        settings.sendMac = settings.toBool(settings.getConfig("sendmac", ""), settings.sendMac);

        settings.sendSipLine = settings.getConfig("sendsipline", settings.sendSipLine);

        settings.ringtone = settings.getConfig("ringtone", settings.ringtone);

        settings.beepOnConnect = settings.toInt(settings.getConfig("beeponconnect", ""), settings.beepOnConnect);

        settings.ringInCall = settings.toInt(settings.getConfig("ringincall", ""), settings.ringInCall);

        settings.beepType = settings.toInt(settings.getConfig("beeptype", ""), settings.beepType);


        settings.vadStatIval = settings.toLong(settings.getConfig("vadstat_ival", ""), settings.vadStatIval);


        settings.vadStat = settings.toInt(settings.getConfig("vadstat", ""), settings.vadStat);

        // A vadStat of 1 is upgraded to 2 when getPerformanceLevel() is above 1500.
        if (settings.vadStat == 1 && settings.getPerformanceLevel() > 1500)
        {
            settings.vadStat = 2;
        }

        // With vadStat above 1, a vad below 4 other than 1 is raised to 4. The alwaysvad and vad
        // keys read next can still override it.
        if (settings.vadStat > 1 && settings.vad < 4 && settings.vad != 1)
        {
            settings.vad = 4;
        }

        settings.vad = settings.toInt(settings.getConfig("alwaysvad", ""), settings.vad);

        settings.vad = settings.toInt(settings.getConfig("vad", ""), settings.vad);

        settings.proximitySensor = settings.toInt(settings.getConfig("proximitysensor", ""), settings.proximitySensor);

        settings.plc = settings.toBool(settings.getConfig("plc", ""), settings.plc);

        settings.aec = settings.toInt(settings.getConfig("aec", ""), settings.aec);

        // aec2 defaults to 1. Below 1 forces aecFast 0. Above 1 forces aecFast 2, and above 2 also
        // sets aecVolume 2. Exactly 1 sets aecFast 2 only when aec is above 2.
        int aec2 = settings.toInt(settings.getConfig("aec2", ""), 1);

        if (aec2 < 1)
        {
            settings.aecFast = 0;
        } else if (aec2 > 1)
        {
            settings.aecFast = 2;
            if (aec2 > 2)
            {
                settings.aecVolume = 2;
            }
        } else
        {
            if (settings.aec > 2)
            {
                settings.aecFast = 2;
            }
        }


        // An aecFast of 1 is moved to 2 when aec is on but isAecSupported() is false. This happens
        // before aec_fast is read, so that key can override it.
        if (settings.aecFast == 1 && settings.aec > 0 && !settings.isAecSupported())
        {
            settings.aecFast = 2;
        }


        settings.aecFast = settings.toInt(settings.getConfig("aec_fast", ""), settings.aecFast);


        settings.aecVolume = settings.toInt(settings.getConfig("aec_volume", ""), settings.aecVolume);

        // This runs after aec_fast and aec_volume are read. An aecFast of 1 is always cleared when
        // aec is below 1, whatever the keys said.
        if (settings.aec < 1 && settings.aecFast == 1)
        {
            settings.aecFast = 0;
        }



        settings.denoise = settings.toInt(settings.getConfig("denoise", ""), settings.denoise);

        settings.silenceSuppress = settings.toInt(settings.getConfig("silencesupress", ""), settings.silenceSuppress);

        // Auto resolves to 0 unless the performance and load checks pass. The second check can
        // also set 1 when a randomInt(0, 100) draw is above 50.
        if (settings.silenceSuppress == -1) // -1 is auto
        {
            settings.silenceSuppress = 0;

            if (settings.getPerformanceLevel() > 1000 && settings.getLoadState() < 1)
            {
                settings.silenceSuppress = 1;
            }

            if (PhoneCore.encryptionMethod == 21 && PhoneCore.secureMode == true && settings.extraAddress.length() > 0 && settings.getPerformanceLevel() > 1000 && settings.randomInt(0, 100) > 50)
            {
                settings.silenceSuppress = 1;

            }
        }

        // Above performance level 2000, audioInputMode is raised to at least 3.
        if (PhoneCore.audioInputMode < 3 && settings.getPerformanceLevel() > 2000)
        {
            PhoneCore.audioInputMode = 3;
        }


        settings.agc = settings.toInt(settings.getConfig("agc", ""), settings.agc);

        settings.denoise = settings.toInt(settings.getConfig("denoise", ""), settings.denoise);

        // The fallback is silenceSuppress, not silenceSuppressFast. Without the key, it copies the
        // value just resolved from auto.
        settings.silenceSuppressFast = settings.toInt(settings.getConfig("silencesupress_fast", ""), settings.silenceSuppress);

        settings.agc = settings.toInt(settings.getConfig("agc", ""), settings.agc);

        settings.agcFast = settings.toInt(settings.getConfig("agc_fast", ""), settings.agcFast);


        // When aec is below 3 and unsupported, aec, denoise, silenceSuppress and agc are all
        // zeroed, even if set explicitly above. silenceSuppressFast and agcFast are left as read.
        // An aec of 3 or more keeps all four.
        if (settings.aec < 3 && !settings.isAecSupported())
        {
            app.PutToDebugLog(5, "EVENT, xxxx aec dis " + "0");
            settings.aec = 0; //no filters without aec

            settings.denoise = 0;
            settings.silenceSuppress = 0;
            settings.agc = 0;// agc
        }


        settings.codecFrameCount = settings.toInt(settings.getConfig("codecframecount", ""), settings.codecFrameCount);

        settings.incCodecFrameCount = settings.toInt(settings.getConfig("inccodecframecount", ""), settings.incCodecFrameCount);
        settings.incCodecFrameCountHttp = settings.toInt(settings.getConfig("inccodecframecounthttp", ""), settings.incCodecFrameCountHttp);

        settings.autoServerSelect = settings.toBool(settings.getConfig("autoserverselect", ""), settings.autoServerSelect);


        settings.hasVolume = settings.toInt(settings.getConfig("hasvolume", "").toLowerCase().trim(), settings.hasVolume);

        PhoneCore.hasChat = PhoneCore.toInt(settings.getConfig("haschat", "").toLowerCase().trim(), PhoneCore.hasChat);

        settings.hasCall = PhoneCore.toInt(settings.getConfig("hascall", "").toLowerCase().trim(), settings.hasCall);

        settings.volumeIcons = settings.toInt(settings.getConfig("volumeicons", "").toLowerCase().trim(), settings.volumeIcons);

        settings.pwdEncrypted = settings.toInt(settings.getConfig("pwdencrypted", "").toLowerCase().trim(), settings.pwdEncrypted);

        PhoneCore.encryptionMethod = PhoneCore.toInt(settings.getConfig("encryptionmethod", "").toLowerCase().trim(), PhoneCore.encryptionMethod);


        PhoneCore.encryptionSeries = PhoneCore.toInt(settings.getConfig("encryptionseries", "").toLowerCase().trim(), PhoneCore.encryptionSeries);
        // Only a series above 1 calls applyEncryptionSeries.
        if (PhoneCore.encryptionSeries > 1)
        {
            settings.applyEncryptionSeries();
        }


        settings.aecRecBuffCount = settings.toInt(settings.getConfig("aecrecbuffcount", "").toLowerCase().trim(), settings.aecRecBuffCount);

        settings.jsScriptStats = settings.toInt(settings.getConfig("jsscripstats", "").toLowerCase().trim(), settings.jsScriptStats);


        settings.quariviaToJsMode = settings.toInt(settings.getConfig("webphonetojsmode", "").toLowerCase().trim(), settings.quariviaToJsMode);

        settings.keepDeviceAwakeInCall = settings.toInt(settings.getConfig("keepdeviceawakeincall", "").toLowerCase().trim(), settings.keepDeviceAwakeInCall);

        // The current value is narrowed to int for the fallback.
        settings.httpSessionTimeout = settings.toInt(settings.getConfig("httpsessiontimeout", "").toLowerCase().trim(), (int) settings.httpSessionTimeout);

        settings.aecFilterLength = settings.toInt(settings.getConfig("aecfilterlength", "").toLowerCase().trim(), settings.aecFilterLength);
        settings.checkIfSdpReceived = settings.toInt(settings.getConfig("checkifsdpreceived", "").toLowerCase().trim(), settings.checkIfSdpReceived);




        // A checkBoxOption of 0 hides jCheckBox1. Nothing here shows it again.
        if (settings.checkBoxOption == 0)
        {
            this.app.jCheckBox1.setVisible(false);
        }

        settings.unlockPhone = settings.toBool(settings.getConfig("unlockphone", "").toLowerCase().trim(), settings.unlockPhone);

        settings.multilineGui = settings.toBool(settings.getConfig("multilinegui", "").toLowerCase().trim(), settings.multilineGui);

        settings.handleAppletStop = settings.toBool(settings.getConfig("handleappletstop", "").toLowerCase().trim(), settings.handleAppletStop);

        settings.cpuAlwaysPartialLock = settings.toBool(settings.getConfig("cpualwayspartiallock", "").toLowerCase().trim(), settings.cpuAlwaysPartialLock);


        settings.autoMute = settings.parseOption(settings.getConfig("automute", "").toLowerCase().trim(), settings.autoMute);

        settings.autoAccept = settings.toBool(settings.getConfig("autoaccept", "").toLowerCase().trim(), settings.autoAccept);



        settings.autoIgnore = settings.toInt(settings.getConfig("autoignore", "").toLowerCase().trim(), settings.autoIgnore);

        PhoneCore.useNativeAudio = PhoneCore.toInt(settings.getConfig("usenativeaudio", "").toLowerCase().trim(), PhoneCore.useNativeAudio);


        PhoneCore.checkVolumeSettings = PhoneCore.toInt(settings.getConfig("checkvolumesettings", "").toLowerCase().trim(), PhoneCore.checkVolumeSettings);

        PhoneCore.separateChatDiag = PhoneCore.toInt(settings.getConfig("separatechatdiag", "").toLowerCase().trim(), PhoneCore.separateChatDiag);

        settings.rejectOnPhoneBusy = settings.toInt(settings.getConfig("rejectonphonebusy", "").toLowerCase().trim(), settings.rejectOnPhoneBusy);

        // The default 3 means auto. It resolves to 0 (reject) when getPerformanceLevel() is below
        // 770, and to 1 (busy) otherwise.
        int voip_action = settings.parseOption(settings.getConfig("rejectonvoipbusy", "").toLowerCase().trim(), 3);
        if (voip_action == 3)
        {
            if (settings.getPerformanceLevel() < 770)
            {
                voip_action = 0; //reject
            } else
            {
                voip_action = 1; //busy
            }
        }
        // This only ever sets rejectOnBusy to true. The rejectonbusy key read further down takes
        // this as its fallback and can still override it either way.
        if (voip_action == 0)
        {
            settings.rejectOnBusy = true;
        }

        settings.callForwardOnBusy = settings.getConfig("callforwardonbusy", "").trim();
        settings.callForwardAlways = settings.getConfig("callforwardalways", "").trim();

        settings.allowTransferNotConnectedCalls = settings.toBool(settings.getConfig("allowtransfernotconnectedcalls", "").toLowerCase().trim(), settings.allowTransferNotConnectedCalls);

        settings.rejectOnBusy = settings.toBool(settings.getConfig("rejectonbusy", "").toLowerCase().trim(), settings.rejectOnBusy);

        settings.autoHold = settings.parseOption(settings.getConfig("autohold", "").toLowerCase().trim(), settings.autoHold);

        // The default -1 leaves forwarding, auto-ignore and auto-accept as configured. Values 0 to
        // 5 each leave at most one of always-forward, forwardTarget, autoIgnore or autoAccept
        // active. Values above 5 change nothing.
        int va = settings.parseOption(settings.getConfig("autoanswer_forward", "").toLowerCase().trim(), -1);
        if (va >= 0)
        {
            if (va == 0)
            {
                settings.callForwardAlways = "";
                settings.forwardTarget = "";
                settings.autoIgnore = 0;
                settings.autoAccept = false;
            } else if (va == 1)
            {
                settings.callForwardAlways = "";
                settings.forwardTarget = "";
                settings.autoIgnore = 0;
                settings.autoAccept = true;
            } else if (va == 2)
            {
                // Mode 2 keeps always-forward, taking its target from callforwardalways, then
                // callforwardonbusy, then forwardTarget. It must run before callForwardOnBusy may
                // be cleared below.
                if (settings.callForwardAlways.length() < 1)
                {
                    settings.callForwardAlways = settings.callForwardOnBusy;
                }
                if (settings.callForwardAlways.length() < 1)
                {
                    settings.callForwardAlways = settings.forwardTarget;
                }
                settings.forwardTarget = "";
                settings.autoIgnore = 0;
                settings.autoAccept = false;
            } else if (va == 3)
            {
                // Mode 3 uses forwardTarget, filling it from callforwardalways, then
                // callforwardonbusy. Always-forward is then cleared.
                if (settings.forwardTarget.length() < 1)
                {
                    settings.forwardTarget = settings.callForwardAlways;
                }
                if (settings.forwardTarget.length() < 1)
                {
                    settings.forwardTarget = settings.callForwardOnBusy;
                }
                settings.callForwardAlways = "";
                settings.autoIgnore = 0;
                settings.autoAccept = false;
            } else if (va == 4)
            {
                settings.callForwardAlways = "";
                settings.forwardTarget = "";
                settings.autoIgnore = 1;
                settings.autoAccept = false;
            } else if (va == 5)
            {
                settings.callForwardAlways = "";
                settings.forwardTarget = "";
                settings.autoIgnore = 2;
                settings.autoAccept = false;
            }
        }

        // The busy-forward target is kept only when rejectOnPhoneBusy or the resolved voip_action
        // is 2. This clearing happens after the autoanswer_forward modes have copied from it.
        if ((settings.rejectOnPhoneBusy != 2) && voip_action != 2)
        {
            settings.callForwardOnBusy = "";
        }


        settings.recAudioBuffers = settings.toInt(settings.getConfig("recaudiobuffers", "").toLowerCase().trim(), settings.recAudioBuffers);

        settings.recAudioMode = settings.toInt(settings.getConfig("recaudiomode", "").toLowerCase().trim(), settings.recAudioMode);


        settings.jsScriptEvents = settings.toInt(settings.getConfig("jsscriptevents", "").toLowerCase().trim(), settings.jsScriptEvents);


        settings.jsScriptPoll = settings.toInt(settings.getConfig("jsscriptpoll", "").toLowerCase().trim(), settings.jsScriptPoll);

        // jsscriptevent overrides jsscriptevents, and javascriptevents below overrides both.
        settings.jsScriptEvents = settings.toInt(settings.getConfig("jsscriptevent", "").toLowerCase().trim(), settings.jsScriptEvents);


        settings.jsScriptEvents = settings.toInt(settings.getConfig("javascriptevents", "").toLowerCase().trim(), settings.jsScriptEvents);


        settings.setFinalCodec = settings.toInt(settings.getConfig("setfinalcodec", "").toLowerCase().trim(), settings.setFinalCodec);


        settings.dtmfMode = settings.toInt(settings.getConfig("dtmfmode", "").toLowerCase().trim(), settings.dtmfMode);


        settings.pcmaEncMode = settings.toInt(settings.getConfig("pcmaencmode", "").toLowerCase().trim(), settings.pcmaEncMode);

        settings.mediaTimeout = settings.toLong(settings.getConfig("mediatimeout", "").toLowerCase().trim(), settings.mediaTimeout);

        // When mediaTimeout is below 1, mediatimeoutnotify falls back to 0 rather than to its
        // current value.
        if (settings.mediaTimeout < 1)
        {
            settings.mediaTimeoutNotify = PhoneCore.toLong(settings.getConfig("mediatimeoutnotify", "").toLowerCase().trim(), (long) 0);
        } else
        {
            settings.mediaTimeoutNotify = PhoneCore.toLong(settings.getConfig("mediatimeoutnotify", "").toLowerCase().trim(), settings.mediaTimeoutNotify);
        }


        settings.maxSipMessageSize = settings.toInt(settings.getConfig("maxsipmessagesize", "").toLowerCase().trim(), settings.maxSipMessageSize);

        PhoneCore.normalizeNumber = PhoneCore.toInt(settings.getConfig("normalizenumber", "").toLowerCase().trim(), PhoneCore.normalizeNumber);

        settings.canCloseAudioLine = settings.toInt(settings.getConfig("cancloseaudioline", "").toLowerCase().trim(), settings.canCloseAudioLine);

        settings.singleAudioStream = settings.toInt(settings.getConfig("singleaudiostream", "").toLowerCase().trim(), settings.singleAudioStream);


        settings.strictAudioCheck = settings.toInt(settings.getConfig("strictaudiocheck", "").toLowerCase().trim(), settings.strictAudioCheck);

        settings.jsAsyncSend = settings.toInt(settings.getConfig("jsasyncsend", "").toLowerCase().trim(), settings.jsAsyncSend);


        settings.separateAudioPlayerForEp = settings.toInt(settings.getConfig("separateaudioplayerforep", "").toLowerCase().trim(), settings.separateAudioPlayerForEp);

        settings.dnsLookup = settings.toInt(settings.getConfig("dnslookup", "").toLowerCase().trim(), settings.dnsLookup);

        settings.saveDnsResults = settings.toInt(settings.getConfig("savednsresults", "").toLowerCase().trim(), settings.saveDnsResults);

        settings.waitForClose = settings.toInt(settings.getConfig("waitforclose", "").toLowerCase().trim(), settings.waitForClose);

        settings.tlsPolicy = settings.toInt(settings.getConfig("tlspolicy", "").toLowerCase().trim(), settings.tlsPolicy);

        settings.tlsContext = settings.getConfig("tlscontext", settings.tlsContext);

        settings.sipDomain = settings.getConfig("sipdomain", settings.sipDomain);

        PhoneCore.ssidVal = settings.getConfig("ssidval", PhoneCore.ssidVal);

        // changesptoring is read a second time with the value from its first read as fallback.
        settings.changeSpToRing = settings.toInt(settings.getConfig("changesptoring", "").toLowerCase().trim(), settings.changeSpToRing);

        settings.increasePriority = settings.toBool(settings.getConfig("increasepriority", "").toLowerCase().trim(), settings.increasePriority);



        // These comparisons are exact and untrimmed. "True" or " true" go to the numeric branch
        // instead.
        String sem = settings.getConfig("sendearlymedia", "");
        if (sem.equals("true"))
        {
          // "true" gives 5 and "false" gives 2, the same results as numeric 2 and numeric 0 would
          // not give. Numeric 2 shifts to 5, while numeric 0 stays 0.
          settings.sendEarlyMedia = 5;
        } else if (sem.equals("false"))
        {
          settings.sendEarlyMedia = 2;
        }
        else
        {
          // numeric values above 0 are shifted by 3
          int sval = settings.toInt(settings.getConfig("sendearlymedia", "").toLowerCase().trim(), -1);

           // For example, 1 becomes 4 and 2 becomes 5, 0 stays 0, and negative or unparsable
           // values leave sendEarlyMedia unchanged.
           if (sval >= 0)
           {
               if (sval > 0)
               {
                   sval += 3;
               }
               settings.sendEarlyMedia = sval;
           }

           // earlymedia is stored without the shift. It is read only when sendearlymedia is not
           // exactly "true" or "false", and it then overrides the shifted value.
           settings.sendEarlyMedia = PhoneCore.toInt(settings.getConfig("earlymedia", "").toLowerCase().trim(), settings.sendEarlyMedia);
        }

    }
     catch (Throwable t)
     {
         // A failure stops the remaining keys in this block. Values read before the failure stay
         // applied, and initState 3 records the failure.
         settings.initState = 3;
          settings.logException(3, "init 0", t);
     }
  }

}

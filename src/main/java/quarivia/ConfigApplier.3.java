package quarivia;

/** Applies the startup configuration to the phone. */
public class ConfigApplier
{
    PhoneApplet app = null;
    PhoneCore settings = null;

    /**
     * Reads the startup configuration into the app fields and decides on provisioning. Each try
     * block fails independently of the others.
     */
    private void applyConfig()
    {
    // A failure here is logged, and the auto-call and server steps still run.
    try {
        app.InitJSObj();
        app.LoadVolumeSettings(true);
        app.LoadVolumeSettings(false);
    }
    catch (Throwable e) {
        settings.logError(3, "init 43434", e);
    }

    try {
        // callLevel > 1 parses with true, callLevel 1 with false, and otherwise the current
        // auto_call is passed as the default. "call" takes precedence over "autocall" at every
        // level.
        if (settings.callLevel > 0) {
            if (settings.callLevel > 1) {
                if (settings.getConfig("call", "").length() > 0) {
                    app.auto_call = settings.parseAutoCall(settings.getConfig("call", "").toLowerCase().trim(), true);
                }
                else {
                    app.auto_call = settings.parseAutoCall(settings.getConfig("autocall", "").toLowerCase().trim(), true);
                }
            }
            else {
                if (settings.getConfig("call", "").length() > 0) {
                    app.auto_call = settings.parseAutoCall(settings.getConfig("call", "").toLowerCase().trim(), false);
                }
                else {
                    app.auto_call = settings.parseAutoCall(settings.getConfig("autocall", "").toLowerCase().trim(), false);
                }
            }
        }
        else {
            // the current value is the default
            if (settings.getConfig("call", "").length() > 0) {
                app.auto_call = settings.parseAutoCall(settings.getConfig("call", "").toLowerCase().trim(), app.auto_call);
            }
            else {
                app.auto_call = settings.parseAutoCall(settings.getConfig("autocall", "").toLowerCase().trim(), app.auto_call);
            }
        }
    }
    catch (Throwable throwable) {
    }

    // Any exception from here on silently skips all remaining steps, including the username and
    // display name fields.
    try {
    settings.upperServer = settings.getConfig("upperserver", settings.upperServer).toLowerCase().trim();

    settings.upperServerDomain = settings.getConfig("upperserverdomain", settings.upperServerDomain).toLowerCase().trim();
    settings.logEvent(5, "EVENT, upper server set0 to "+settings.upperServer+" "+settings.upperServerDomain);

    if (settings.upperServer.length() > 0) {
        if (settings.upperServerList.length() > 0) {
            // The list is extended only when it is non-empty and already holds the "uppersrv"
            // marker. The check is a substring match, so a longer entry that contains the name
            // also blocks appending.
            if (settings.upperServerList.indexOf(settings.upperServer) < 0) {
                if (settings.upperServerList.indexOf("uppersrv") >= 0) {
                settings.upperServerList += ","+settings.upperServer+",";
                }
            }
        }
    }

    if (settings.upperServerDomain.length() > 0) {
        if (settings.upperServerList.length() > 0) {
            if (settings.upperServerList.indexOf(settings.upperServerDomain) < 0) {
                if (settings.upperServerList.indexOf("uppersrv") >= 0) {
                settings.upperServerList += ","+settings.upperServerDomain+",";
                }
            }
        }
    }

    // just prepare, do not assign
    String cfg_serveraddress_user = settings.getConfig("serveraddress_user", "").trim();

    // main lookup here
    String cfg_serveraddress = settings.getConfig("serveraddress_orig", settings.defaultServer).trim();
    // Lookup order is serveraddress_orig, then serveraddress (both defaulting to defaultServer),
    // then the user entry.
    if (cfg_serveraddress.trim().length() < 1) {
        cfg_serveraddress = settings.getConfig("serveraddress", settings.defaultServer).trim();
        if (cfg_serveraddress.trim().length() < 1) {
            cfg_serveraddress = cfg_serveraddress_user;
        }
    }

    if (settings.sidMode > 0 && cfg_serveraddress.length() > 0) {
        String cfg_serveraddress_why = settings.resolveHost(cfg_serveraddress);
        if (cfg_serveraddress_why.length() > 0) {
            // A sid shorter than 9 characters cannot supply characters 3 and 6, so it counts as
            // invalid rather than being indexed.
            if (settings.sid.length() < 9) {
                settings.logEvent(1, "ERROR, invalid sid");
                cfg_serveraddress = "ssssiiiddd.com";
            }
            else {
                // The resolved host must start with sid character 3 and end with sid character 6.
                // On a mismatch, the address is swapped for a fixed value, so later lookups and
                // provisioning never see the configured server.
                if (cfg_serveraddress_why.charAt(0) != settings.sid.charAt(3) ||
                    cfg_serveraddress_why.charAt(cfg_serveraddress_why.length() - 1) != settings.sid.charAt(6)) {
                    settings.logEvent(1, "ERROR, invalid sid");
                    cfg_serveraddress = "ssssiiiddd.com";
                }
            }
        }
    }

    String cfg_serveraddress_prov = settings.getConfig("s63g45", cfg_serveraddress).trim();

    if(cfg_serveraddress_prov.length() > 0) {
        // A fixed alias expands to "voip." plus the own domain.
        if(cfg_serveraddress_prov.equalsIgnoreCase("mizu")) {
            cfg_serveraddress_prov = "voip."+settings.domain;
        }
    }


    app.wrongserveraddress = false;
    // "ENTER " and "SERVERADDRESS" are case-sensitive prefixes, while the domain placeholder is
    // compared ignoring case.
    if (cfg_serveraddress_prov.equalsIgnoreCase("YOURSIPDOMAIN.COM") || cfg_serveraddress_prov.indexOf("ENTER ") == 0
            || cfg_serveraddress_prov.indexOf("SERVERADDRESS") == 0) {
        app.wrongserveraddress = true;
        cfg_serveraddress_prov = "";
        settings.logEvent(1, "ERROR, the serveraddress is not configured");
        app.SetStatusText("Serveraddress is not configured");
    }

    // The first candidate without a dot is resolved, in this order: user entry, provisioned entry,
    // upper server, upper domain, then the raw parameters. The upper entries only count when
    // upperLevel > 0. haveUpperDoms is set only by these dotless branches, and it later decides
    // whether provisionMode 1 provisions at all.
    boolean haveUpperDoms = false;
    if (cfg_serveraddress_user.length() > 0 && cfg_serveraddress_user.indexOf(".") < 0) {
        haveUpperDoms = true;
        settings.serverAddress = settings.resolveHost(cfg_serveraddress_user) ;
    }
    else {
        if (cfg_serveraddress_prov.length() > 0 && cfg_serveraddress_prov.indexOf(".") < 0) {
            haveUpperDoms = true;
            settings.serverAddress = settings.resolveHost(cfg_serveraddress_prov);
        }
        else {
            if (settings.upperServer.length() > 0 && settings.upperServer.indexOf(".") < 0 && PhoneCore.upperLevel > 0) {
                haveUpperDoms = true;
                settings.serverAddress = settings.resolveHost(settings.upperServer) ;
            }
            else {
                if (settings.upperServerDomain.length() > 0 && settings.upperServerDomain.indexOf(".") < 0 && PhoneCore.upperLevel > 0) {
                    haveUpperDoms = true;
                    settings.serverAddress = settings.resolveHost(settings.upperServerDomain) ;
                }
                else {
                    // fall back to the raw parameters
                    if (settings.getRawParam("serveraddress").length() > 0 && settings.getRawParam("serveraddress").indexOf(".") < 0) {
                        haveUpperDoms = true;
                        settings.serverAddress = settings.resolveHost(settings.getRawParam("serveraddress")) ;
                    }
                    else {
                        if (settings.getRawParam("upperserver").length() > 0 && settings.getRawParam("upperserver").indexOf(".") < 0
                                && PhoneCore.upperLevel > 0) {
                            haveUpperDoms = true;
                            settings.serverAddress = settings.resolveHost(settings.getRawParam("upperserver")) ;
                        }
                        else {
                            if (settings.getRawParam("upperserverdomain").length() > 0 && settings.getRawParam("upperserverdomain").indexOf(".") < 0
                                    && PhoneCore.upperLevel > 0) {
                                haveUpperDoms = true;
                                settings.serverAddress = settings.resolveHost(settings.getRawParam("upperserverdomain")) ;
                            }
                            else {
                                // No dotless candidate was found, so the first non-empty one is
                                // resolved in the same order, dotted or not.
                                if (cfg_serveraddress_user.length() > 0) {
                                    settings.serverAddress = settings.resolveHost(cfg_serveraddress_user);
                                }
                                else {
                                    if (cfg_serveraddress_prov.length() > 0) {
                                        settings.serverAddress = settings.resolveHost(cfg_serveraddress_prov);
                                    }
                                    else {
                                        if (settings.upperServer.length() > 0) {
                                            settings.serverAddress = settings.resolveHost(settings.upperServer);
                                        }
                                        else {
                                            if (settings.upperServerDomain.length() > 0) {
                                                settings.serverAddress = settings.resolveHost(settings.upperServerDomain);
                                            }
                                        } 
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // indexOf > 0 requires a dot that is not the first character, so ".x" is not accepted as a
    // host.
    if((cfg_serveraddress_prov.length() < 1 || (cfg_serveraddress_prov.indexOf(".") < 0))) {
        if (cfg_serveraddress_user.length() > 0 && cfg_serveraddress_user.indexOf(".") > 0) {
            cfg_serveraddress_prov = cfg_serveraddress_user;
        }
    }

    // The override wins when no server field exists or nothing was found.
    if (settings.serverOverride.length() > 0) {
        if (settings.hasServerField == false || cfg_serveraddress_prov.length() < 1) {
            cfg_serveraddress_prov = settings.serverOverride;
        }
    }

    // The default, then the backup, are used only while the address is still empty or dotless. The
    // backup is never used if the default supplied a dotted name.
    if ((cfg_serveraddress_prov.length() < 1 || (cfg_serveraddress_prov.indexOf(".") < 0)) &&
        settings.defaultServer.length() > 0 && (settings.defaultServer.indexOf(".") > 0)) {
        cfg_serveraddress_prov = settings.defaultServer;
    }

    if ((cfg_serveraddress_prov.length() < 1 || (cfg_serveraddress_prov.indexOf(".") < 0)) &&
        settings.backupServer.length() > 0 && (settings.backupServer.indexOf(".") > 0)) {
        cfg_serveraddress_prov = settings.backupServer;
    }

    // set upper server if there is provisioning, upperLevel>0 and upper server not defined
    if (settings.provisionUrl.length() > 0) {
        if(PhoneCore.upperLevel > 0) {
            // indexOf < 1 treats a name that starts with a dot as having no dot.
            if ((settings.upperServer.length() < 1) || (settings.upperServer.indexOf(".") < 1)) {
                if (settings.upperServerDomain.length() > 0 && (settings.upperServerDomain.indexOf(".") > 0)) {
                    settings.upperServer = settings.upperServerDomain;
                    settings.logEvent(5, "EVENT, upper server set1 to "+settings.upperServer);
                }
                else {
                    if (settings.secondaryServer.length() > 0 && (settings.secondaryServer.indexOf(".") > 0)) {
                        if (PhoneCore.upperLevel > 1) {
                            settings.upperServer = settings.secondaryServer;
                            settings.logEvent(5, "EVENT, upper server set2 to "+settings.upperServer);
                        }
                    }
                }
            }
        }
    }

    // Resulting states are 0 (none), 1, 2, 3 and 4. Locked or cfgState 1 forces 0, and an empty or
    // dotless address gives 4.
    settings.provisionState = 0;
    if (PhoneCore.provisionMode > 0) {
        // Mode 1 provisions only when a dotless name was resolved. Mode 2 and above always
        // proceed.
        if (haveUpperDoms == false && PhoneCore.provisionMode < 2) {
            // do not provision
        }
        else {
    settings.provisionState = 1;
    if (PhoneCore.locked || settings.cfgState == 1) {
        settings.provisionState = 0;
    }
    else {
        if (cfg_serveraddress_prov.length() < 1 || (cfg_serveraddress_prov.indexOf(".") < 0)) {
            settings.provisionState = 4;
        }
        else {
            if (PhoneCore.provisionMode >= 3) {
                settings.provisionState = 3;
            }
            else {
                if (settings.provisionUrl.length() > 0) {
                    if (PhoneCore.upperLevel > 1) {
                        if ((settings.upperServer.length() < 1) || (settings.upperServer.indexOf(".") < 0)) {
                            settings.provisionState = 3;
                        }
                    }
                }
            }
        }
    }

    // State 3 with a provisioning URL drops to 2. For example, mode 3 with a URL gives 2 and
    // provision(..., false, true), while mode 3 without a URL stays 3 and uses provision(...,
    // true, false).
    if (settings.provisionState == 3) {
        if (settings.provisionUrl.length() > 0) {
            settings.provisionState = 2;
        }
    }

    if (settings.provisionState >= 3) {
        settings.provision(settings.serverAddress, true, false);
        if (settings.provisionedServer.length() > 0) {
            // A successful provisioning collapses any higher state to 1 and replaces the server
            // string.
            if (settings.provisionState > 1) {
                settings.provisionState = 1;
            }
            cfg_serveraddress_prov = settings.provisionedServer;
        }
        else {
            settings.logEvent(1, "ERROR, autoprovisioning failed");
            app.SetStatusText("Autoprovisioning failed");
        }
    }
    else if (settings.provisionState >= 1) {
        settings.provision(settings.serverAddress, false, true);
        if (settings.provisionedServer.length() > 0) {
            if (settings.provisionState > 1) {
                settings.provisionState = 1;
            }
            cfg_serveraddress_prov = settings.provisionedServer;
        }
    }
        }
    }
    if (cfg_serveraddress_prov.length() > 0) {
        app.wrongserveraddress = true;
    }

	// Servers containing the own domain get transport 7 (only when the current one is below 3),
	// wspMode 2 and at least a 40 s timeout. Elsewhere, transport 7 reverts to the fallback if one
	// is set (>= 0).
	if (cfg_serveraddress_prov.indexOf(settings.domain) >= 0) {
        if (PhoneCore.transport < 3) {
            PhoneCore.transport = 7;
        }
        PhoneCore.wspMode = 2;
        if (settings.timeoutSec < 40) {
            settings.timeoutSec = 40;
        }
        settings.logEvent(5, "EVENT,set iswsptrt1 to "+PhoneCore.describeTransport(PhoneCore.transport));
    }
    else {
        if (PhoneCore.transport == 7 && PhoneCore.fallbackTransport >= 0) {
            PhoneCore.transport = PhoneCore.fallbackTransport;
            settings.logEvent(5, "EVENT,set iswsptrt2 to "+PhoneCore.describeTransport(PhoneCore.transport));
        }
    }

    // 5061 is the standard SIP-over-TLS port. It is appended only when no colon is present, so any
    // address with a colon, including IPv6 literals, is left unchanged.
    if (settings.portMode == 2) {
        if (cfg_serveraddress_prov.indexOf(":") < 0) {
            cfg_serveraddress_prov += ":5061";
        }
    }

    if (cfg_serveraddress_prov.length() > 0) {
        app.SetFieldServer(cfg_serveraddress_prov, true);
    }

    if (settings.userName.length() > 0) {
        app.SetFieldUsername(settings.userName);
    }

    String cfg_username = app.GetFieldUsername();
    String cfg_username1 = settings.getConfig("username", cfg_username);
    String cfg_username2 = settings.getConfig("t47r41", cfg_username1).trim();

    // ignore the placeholder values
    if(cfg_username2.equals("USERNAME") && settings.getRawParam("password").equals("PASSWORD") && settings.keepPassword.length() < 1) {
        cfg_username2 = "";
    }

    app.SetFieldUsername(cfg_username2);

    String cfg_authusername = app.GetFieldAuthusername();
    String cfg_authusername1 = settings.getConfig("sipusername", cfg_authusername);
    // authusername overrides sipusername, which overrides the current field value.
    String cfg_authusername2 = settings.getConfig("authusername", cfg_authusername1);

    // ignore the placeholder values
    if(cfg_authusername2.equals("USERNAME") && settings.getRawParam("password").equals("PASSWORD") && settings.keepPassword.length() < 1) {
        cfg_authusername2 = "";
    }

    app.SetFieldAuthusername(cfg_authusername2);

    app.PutToDebugLog(5, "EVENT,sipusername (auth) is "+cfg_authusername2);
    app.PutToDebugLog(5, "EVENT,username (callerid) is "+cfg_username2);

    String cfg_displayname = app.GetFieldDisplayname();
    String cfg_displayname2 = settings.getConfig("displayname", cfg_displayname);

    app.SetFieldDisplayname(cfg_displayname2);
    }
    catch (Throwable exc) {}
    }
}

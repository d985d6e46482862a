package quarivia;
import java.io.File;
import java.net.URL;
import java.util.Locale;

/**
 * Runs the startup configuration stages in a fixed order. Parameters are gathered from file,
 * command line and page URL first, and only then applied to settings, ports, logging, locale and
 * the UI.
 */
public class ConfigApplier {
    quarivia_2 app = null;
    PhoneCommon settings = null;

    public ConfigApplier(quarivia_2 app, PhoneCommon settings) {
        this.app = app;
        this.settings = settings;
    }

    /**
     * Each stage has its own try, so a failing stage is logged under its own tag and the later
     * stages still run. Stages read what earlier ones stored, so keep this order.
     */
    public void initialize() {
        try {
            loadStartupParams();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn1", throwable);
        }
        try {
            applySettings2();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn2", throwable);
        }
        try {
            loadSettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn3", throwable);
        }
        try {
            applyConfig();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn4", throwable);
        }
        try {
            applyLicenseAndConfig();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn5", throwable);
        }
        try {
            applySettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn6", throwable);
        }
        try {
            applyInitialSettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn7", throwable);
        }
    }

    private void loadStartupParams() {
        // A status of 1 to 9 returns at once, so a repeat call does not reload parameters. Status
        // 0 or 10 and above runs again and sets it back to 1.
        if (this.app.modulestatus >= 1 && this.app.modulestatus < 10) {
            return;
        }
        this.app.modulestatus = 1;
        try {
            // When no settings object was passed in, one is created here and shared through
            // app.common.
            if (this.settings == null) {
                this.settings = new PhoneCommon();
                this.app.common = this.settings;
                this.settings.attach(this.app);
                this.app.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable throwable) {
            PhoneCommon.logStaticError("ERROR: err424", throwable);
        }
        try {
            Bootstrap.init();
        } catch (Throwable throwable) {
            // empty catch block
        }
        this.app.PutToDebugLog(5, "EVENT,on init");
        try {
            // The first default locale is captured once, before it is forced to English. A later
            // "locale=def" restores it.
            if (this.app.deflocale == null) {
                this.app.deflocale = Locale.getDefault();
            }
            if (!(PhoneCommon.localeLocked || PhoneCommon.embeddedMode)) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.setlocaledef", throwable);
        }
        try {
            this.app.blinkiglines = new int[6];
            for (int i = 1; i <= 4; ++i) {
                this.app.blinkiglines[i] = 0;
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
        try {
            String configPath = "";
            String line = "";
            // The first existing file wins: working directory, then root, then user directory,
            // then app directory. The app directory is tried only when it differs from the user
            // directory.
            if (this.settings.fileExists("wpcfg.ini")) {
                configPath = "wpcfg.ini";
            } else if (this.settings.fileExists(File.separator + "wpcfg.ini")) {
                configPath = File.separator + "wpcfg.ini";
            } else if (this.settings.userDirectory.length() > 0 && this.settings.fileExists(this.settings.userDirectory + "wpcfg.ini")) {
                configPath = this.settings.userDirectory + "wpcfg.ini";
            } else if (this.settings.appDirectory.length() > 0 && !this.settings.appDirectory.equals(this.settings.userDirectory) && this.settings.fileExists(this.settings.appDirectory + "wpcfg.ini")) {
                configPath = this.settings.appDirectory + "wpcfg.ini";
            }
            this.app.PutToDebugLog(5, "EVENT,read config wpcfgini from " + configPath);
            String fileContent = this.settings.readFile(configPath);
            String unusedKey = "";
            String unusedValue = "";
            String unusedLine = "";
            // The trailing line break lets a last line without a terminator still be split off.
            // Only the first 1000 lines are read.
            String remaining = fileContent + "\r\n";
            for (int i = 0; i < 1000 && remaining.length() >= 1; ++i) {
                line = this.settings.substringBefore(remaining, "\r\n", false);
                remaining = this.settings.substringAfter(remaining, "\r\n", false);
                // Lines under three characters cannot hold a key, a separator and a value, as in
                // "a=b", so they are skipped.
                if (line.length() < 3) continue;
                String key = "";
                String rawValue = "";
                // '=' is checked before ':', so "url=sip:x" keeps "sip:x" as the value. A
                // separator at position 0 leaves the key empty, and the line is then skipped.
                if (line.indexOf("=") > 0) {
                    key = this.settings.substringBefore(line, "=", false);
                    rawValue = this.settings.substringAfter(line, "=", false);
                } else if (line.indexOf(":") > 0) {
                    key = this.settings.substringBefore(line, ":", false);
                    rawValue = this.settings.substringAfter(line, ":", false);
                }
                key = key.trim();
                rawValue = rawValue.trim();
                // skip empty entries and lines commented out with #, / or -
                if (key.length() < 1 || rawValue.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-') continue;
                // One pair of surrounding double quotes is removed after trimming, so ` " a b " `
                // becomes "a b". This runs after the empty check, so a value written as "" is
                // stored empty.
                if (rawValue.length() > 1 && rawValue.charAt(0) == '\"' && rawValue.charAt(rawValue.length() - 1) == '\"') {
                    rawValue = rawValue.substring(1, rawValue.length() - 1).trim();
                }
                // Key quotes are removed after the comment-prefix check, so a quoted key such as
                // "#x" is kept as #x and not skipped.
                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                    key = key.substring(1, key.length() - 1).trim();
                }
                String value = this.settings.normalizeFileValue(rawValue);
                // Every entry is stored and applied in turn. File entries pass source 1,
                // command-line entries pass 2, and URL parameters follow, in that order.
                this.settings.storeParam(key, value);
                this.settings.applyParam(key, value, false, 1);
            }
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.fileparams", throwable);
        }
        try {
            if (quarivia_2.commandline.length() > 0) {
                String unusedKey = "";
                String unusedValue = "";
                String unusedLine = "";
                // The static command line is consumed as it is parsed, so after this loop a second
                // run finds nothing left to read.
                for (int i = 0; i < 1000 && quarivia_2.commandline.length() >= 1; ++i) {
                    String line = this.settings.substringBefore(quarivia_2.commandline, "\r\n", false);
                    quarivia_2.commandline = this.settings.substringAfter(quarivia_2.commandline, "\r\n", false);
                    if (line.length() < 3) continue;
                    String key = "";
                    String rawValue = "";
                    if (line.indexOf("=") > 0) {
                        key = this.settings.substringBefore(line, "=", false);
                        rawValue = this.settings.substringAfter(line, "=", false);
                    } else if (line.indexOf(":") > 0) {
                        key = this.settings.substringBefore(line, ":", false);
                        rawValue = this.settings.substringAfter(line, ":", false);
                    }
                    key = key.trim();
                    rawValue = rawValue.trim();
                    if (key.length() < 1 || rawValue.length() < 1 || key.charAt(0) == '#' || key.charAt(0) == '/' || key.charAt(0) == '-') continue;
                    if (rawValue.length() > 1 && rawValue.charAt(0) == '\"' && rawValue.charAt(rawValue.length() - 1) == '\"') {
                        rawValue = rawValue.substring(1, rawValue.length() - 1).trim();
                    }
                    if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                        key = key.substring(1, key.length() - 1).trim();
                    }
                    String value = this.settings.normalizeCommandValue(rawValue);
                    this.settings.storeParam(key, value);
                    this.settings.applyParam(key, value, false, 2);
                }
            }
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.commandlineparams", throwable);
        }
        // The page URL is preferred over the document base. Everything after the first '?' is
        // passed as-is, including any '#' part.
        if (!PhoneCommon.skipUrlParams) {
            try {
                URL pageUrl = this.settings.getPageUrl();
                if (pageUrl == null) {
                    pageUrl = this.app.getDocumentBase();
                }
                if (pageUrl != null) {
                    String urlText = pageUrl.toString();
                    if (urlText != null && urlText.indexOf("?") > -1) {
                        String query = urlText.substring(urlText.indexOf("?") + 1);
                        this.app.parseDOCParams(query);
                    }
                }
            } catch (Throwable throwable) {
                if (!PhoneCommon.suppressUrlParamErrors) {
                    this.settings.logError(5, "phone.loadurlparams", throwable);
                }
            }
        }
    }

    /**
     * Reset is tested before any other parameter is read, so the values that follow are read after
     * the maps are cleared.
     */
    private void applySettings2() {
        if (this.settings.parseBool(this.settings.getParam("resetsettings", ""), false)) {
            this.settings.resetSettings();
            if (this.settings.settingsMap != null) {
                this.settings.settingsMap.clear();
            }
            if (PhoneCommon.globalCache != null) {
                PhoneCommon.globalCache.clear();
            }
            if (PhoneCommon.globalStore != null) {
                PhoneCommon.globalStore.clear();
            }
        }
        String configFileName = this.settings.getParam("configfilename", "");
        if (configFileName.length() > 0) {
            this.settings.configFileName = configFileName;
            this.settings.configFileNameEx = this.settings.getParam("configfilenameex", this.settings.getExtendedFileName(configFileName));
        }
        this.settings.autoCfgSave = PhoneCommon.parseInt(this.settings.getParam("autocfgsave", "").toLowerCase().trim(), this.settings.autoCfgSave);
        PhoneCommon.passPhrase = this.settings.getParam("passPhrase", PhoneCommon.passPhrase);
        this.settings.userDirectory = this.settings.getParam("userdirectory", this.settings.userDirectory);
        this.settings.storageDir = this.settings.getParam("storagedir", this.settings.storageDir);
        this.settings.ftpAutoProvisioning = this.settings.getParam("ftp_autoprovisioning", "").trim();
        this.settings.ftpAddress = this.settings.getParam("ftp_addr", this.settings.ftpAddress).trim();
        this.settings.httpAddress = this.settings.getParam("http_addr", this.settings.httpAddress).trim();
        this.settings.ftpContacts = this.settings.getParam("ftp_contacts", this.settings.ftpContacts).trim();
        this.settings.autoProvisioning = PhoneCommon.parseInt(this.settings.getParam("fautoprovisioning", "").toLowerCase().trim(), this.settings.autoProvisioning);
        this.settings.loadContacts = PhoneCommon.parseInt(this.settings.getParam("loadcontacts", "").toLowerCase().trim(), this.settings.loadContacts);
        // Becomes 3 when the value is above 3, above 1 with ftp_addr set, or above 0 with
        // ftp_autoprovisioning set. Otherwise it becomes 0. For example, 2 with both addresses
        // empty gives 0, and 1 with ftp_autoprovisioning set gives 3.
        if (this.settings.autoProvisioning <= 3 && (this.settings.autoProvisioning <= 1 || this.settings.ftpAddress.length() <= 0) && (this.settings.autoProvisioning <= 0 || this.settings.ftpAutoProvisioning.length() <= 0)) {
            this.settings.autoProvisioning = 0;
        } else {
            this.settings.autoProvisioning = 3;
        }
        // Becomes 4 when the value is above 4, above 2 with ftp_addr set, or above 1 with
        // ftp_contacts set. Otherwise values above 1 drop to 1, and 0 or less is kept. For
        // example, 3 with only ftp_contacts gives 4, and 3 with neither gives 1.
        if (this.settings.loadContacts <= 4 && (this.settings.loadContacts <= 2 || this.settings.ftpAddress.length() <= 0) && (this.settings.loadContacts <= 1 || this.settings.ftpContacts.length() <= 0)) {
            if (this.settings.loadContacts > 1) {
                this.settings.loadContacts = 1;
            }
        } else {
            this.settings.loadContacts = 4;
        }
        this.settings.resetOnVersionChange = PhoneCommon.parseInt(this.settings.getParam("resetsettingsonversionchange", "").toLowerCase().trim(), this.settings.resetOnVersionChange);
        // Defaults are reset only when the option is above 1, the loaded file version differs, and
        // that version lies between 10 and 100. A loaded version of 0 never triggers it.
        if (this.settings.resetOnVersionChange > 1 && this.app.loadedcfgfileversion != this.settings.cfgFileVersion && this.app.loadedcfgfileversion >= 10 && this.app.loadedcfgfileversion <= 100) {
            this.settings.resetToDefaults(false);
        }
        try {
            PhoneCommon.canOpenLogView = this.settings.parseBool(this.settings.getParam("canopenlogview", ""), PhoneCommon.canOpenLogView);
            this.settings.logLevel = PhoneCommon.parseInt(this.settings.getParam("loglevel", "").toLowerCase().trim(), this.settings.logLevel);
            this.settings.applyLogLevel();
            // "winservice" also counts as desktop. Unknown values leave both flags unchanged, and
            // isWinService is never cleared here.
            String platform = this.settings.getParam("platform", "").toLowerCase().trim();
            if (platform.length() > 0) {
                if (platform.equals("web")) {
                    PhoneCommon.isWebPlatform = true;
                    PhoneCommon.isDesktopPlatform = false;
                } else if (platform.equals("desktop") || platform.equals("windesktop") || platform.equals("winservice")) {
                    PhoneCommon.isWebPlatform = false;
                    PhoneCommon.isDesktopPlatform = true;
                }
                if (platform.equals("winservice")) {
                    PhoneCommon.isWinService = true;
                }
            }
            // Port sets are chosen in order: embedded, then Windows service, then desktop, then
            // web. The desktop set replaces only ports still holding the web values (19422 or 0).
            // The web set replaces only a main port still at 18422. Any other ports are kept.
            if (PhoneCommon.embeddedMode) {
                PhoneCommon.mainPort = 0;
                PhoneCommon.securePort = 19422;
                PhoneCommon.auxPort = 19421;
            } else if (PhoneCommon.isWinService) {
                PhoneCommon.mainPort = 18522;
                PhoneCommon.securePort = 18522;
                PhoneCommon.auxPort = 18521;
            } else if (PhoneCommon.isDesktopPlatform && (PhoneCommon.mainPort == 19422 || PhoneCommon.securePort == 0 || PhoneCommon.securePort == 19422)) {
                PhoneCommon.mainPort = 18422;
                PhoneCommon.securePort = 18422;
                PhoneCommon.auxPort = 18421;
            } else if (PhoneCommon.isWebPlatform && PhoneCommon.mainPort == 18422) {
                PhoneCommon.mainPort = 19422;
                PhoneCommon.securePort = 0;
                PhoneCommon.auxPort = 19421;
            }
            this.settings.configApplied = true;
            this.settings.encV2ProxyMode = PhoneCommon.parseInt(this.settings.getParam("encv2_proxymode", "").toLowerCase().trim(), this.settings.encV2ProxyMode);
            // A level above 9 also turns on the JSSE and HttpURLConnection debug properties. Above
            // 7 turns on verbose logging.
            if (this.settings.logLevel > 9) {
                this.settings.setSystemProperty("javax.net.debug", "all");
                this.settings.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            if (this.settings.logLevel > 7) {
                PhoneCommon.verboseLogging = true;
            }
            // Levels 2 to 4 leave the file-logging flag as it was.
            if (this.settings.logLevel < 2) {
                this.settings.canLogToFile = false;
            } else if (this.settings.logLevel > 4) {
                this.settings.canLogToFile = true;
            }
            this.app.generatedhkeys = PhoneCommon.parseInt(this.settings.getParam("generatedhkeys", ""), 0);
            // Read after the level-based default, so an explicit canlogtofile always wins.
            this.settings.canLogToFile = this.settings.parseBool(this.settings.getParam("canlogtofile", ""), this.settings.canLogToFile);
            // The log window opens only when the debug view level is above 2 and opening is
            // allowed. setSize after pack overrides the packed size.
            if (this.settings.debugViewLevel > 2 && PhoneCommon.canOpenLogView) {
                this.app.jButton16.setVisible(true);
                this.app.logframe = new LogFrame();
                this.app.logframe.setLocationRelativeTo(this.app);
                this.app.logframe.setTitle(this.settings.translate("Logs"));
                this.app.logframe.pack();
                this.app.logframe.setSize(640, 480);
                this.app.logframe.setVisible(true);
            } else {
                this.app.jButton16.setVisible(false);
            }
            this.app.LogEnvironment();
        } catch (Throwable throwable) {
            this.settings.reportError(1, "phone.wp.logframe", throwable);
        }
        try {
            // The value is lowercased first. Empty forces English unless the locale is locked or
            // embedded, "def" restores the captured locale, "x" leaves it unchanged, and anything
            // else becomes a new locale.
            String locale = this.settings.getParam("locale", "").toLowerCase().trim();
            if (locale.length() < 1) {
                if (!(PhoneCommon.localeLocked || PhoneCommon.embeddedMode)) {
                    Locale.setDefault(Locale.ENGLISH);
                }
            } else if (locale.equalsIgnoreCase("def")) {
                Locale.setDefault(this.app.deflocale);
            } else if (!locale.equals("x")) {
                Locale.setDefault(new Locale(locale));
            }
        } catch (Throwable throwable) {
            this.settings.logError(4, "phone.setlocale", throwable);
        }
        try {
            String language = this.settings.getParam("language", "").toLowerCase().trim();
            // Empty, English or unrecognised names leave languageIndex unchanged.
            if (language.length() >= 1 && !language.equalsIgnoreCase("en") && !language.equalsIgnoreCase("eng") && !language.equalsIgnoreCase("english")) {
                if (language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("rus") || language.equalsIgnoreCase("russian")) {
                    this.settings.languageIndex = 1;
                } else if (language.equalsIgnoreCase("hu") || language.equalsIgnoreCase("hun") || language.equalsIgnoreCase("hungarian")) {
                    this.settings.languageIndex = 2;
                } else if (language.equalsIgnoreCase("ro") || language.equalsIgnoreCase("rom") || language.equalsIgnoreCase("romanian")) {
                    this.settings.languageIndex = 3;
                } else if (language.equalsIgnoreCase("ge") || language.equalsIgnoreCase("de") || language.equalsIgnoreCase("deutch") || language.equalsIgnoreCase("german")) {
                    this.settings.languageIndex = 4;
                } else if (language.equalsIgnoreCase("it") || language.equalsIgnoreCase("itl") || language.equalsIgnoreCase("italian")) {
                    this.settings.languageIndex = 5;
                } else if (language.equalsIgnoreCase("es") || language.equalsIgnoreCase("spa") || language.equalsIgnoreCase("spanish")) {
                    this.settings.languageIndex = 6;
                } else if (language.equalsIgnoreCase("tr") || language.equalsIgnoreCase("tur") || language.equalsIgnoreCase("turkish")) {
                    this.settings.languageIndex = 7;
                } else if (language.equalsIgnoreCase("pt") || language.equalsIgnoreCase("pr") || language.equalsIgnoreCase("por") || language.equalsIgnoreCase("portuguese")) {
                    this.settings.languageIndex = 8;
                } else if (language.equalsIgnoreCase("jp") || language.equalsIgnoreCase("jap") || language.equalsIgnoreCase("japanese")) {
                    this.settings.languageIndex = 9;
                } else if (language.equalsIgnoreCase("fr") || language.equalsIgnoreCase("french") || language.equalsIgnoreCase("france")) {
                    this.settings.languageIndex = 10;
                }
            }
        } catch (Throwable throwable) {
            this.settings.reportError(2, "phone.lang", throwable);
        }
        try {
            if (this.app.mainthread != null) {
                this.app.PutToDebugLog(3, "ERROR,maint thread is not null on init");
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
        try {
            this.settings.randomId = this.settings.randomInt(1, 999);
        } catch (Throwable throwable) {
            // empty catch block
        }
        this.settings.autoCfgSave = PhoneCommon.parseInt(this.settings.getParam("autocfgsave", "").toLowerCase().trim(), this.settings.autoCfgSave);
        this.app.PutToDebugLog(3, "EVENT," + PhoneCommon.productName + " init (loglevel is " + PhoneCommon.intToString(this.settings.logLevel) + ")");
        this.settings.applyLogLevel();
        // Stored settings load after the log level has been applied.
        this.app.LoadSettings();
        try {
            this.settings.startCount++;
            // The count is raised before the test, so the reset runs on counts 101, 202 and so on,
            // or once more than 30 subscribe failures have been seen. Either case needs
            // PhoneCommon.io.
            if (PhoneCommon.io && (this.settings.startCount % 101 == 0 || this.settings.subscribeFailCount > 30)) {
                if (this.settings.subscribeFailCount > 30) {
                    this.app.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                } else {
                    this.app.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                this.settings.counterMode = 6;
                this.settings.counterSlot = -1;
                this.settings.counterValue = 0;
                this.settings.counterTotal = 0;
                this.settings.counterUser = "";
                this.settings.counterServer = "";
                this.settings.counterNote = "";
                this.settings.callCount = 0;
                this.settings.callSeconds = 0;
                this.settings.failCount = 0;
                this.settings.retryCount = 0;
                this.settings.sentCount = 0;
                this.settings.receivedCount = 0;
                this.settings.dropCount = 0;
                this.settings.errorCount = 0;
                this.settings.warnCount = 0;
                this.settings.subscribeFailCount = 0;
                if (this.settings.hasCounterStore && this.settings.counterStore != null) {
                    this.settings.counterStore.reset();
                }
                this.app.asynccfgsave = PhoneCommon.getTickCount();
            }
            // This shares the try with the counter reset, so an exception during the reset also
            // skips jbInit.
            this.app.jbInit();
        } catch (Throwable throwable) {
            this.settings.reportError(1, "jbinit", throwable);
        }
    }

}

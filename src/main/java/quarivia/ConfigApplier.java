/*
 * Reads the phone's start-up parameters from a wpcfg.ini file, the command line and the page URL
 * query. It turns them into fields on the shared PhoneCore settings object, static PhoneCore flags
 * and the Swing controls of the app window. initialize runs seven stages in a fixed order, each in
 * its own try, so a failing stage is logged and the next one still runs. The stages cover the raw
 * parameters, global and logging options, the bulk call options, server and account fields,
 * license, encryption and video, codec and audio-processing choices with colors, and finally the
 * window's fields and buttons. app.modulestatus links the runs: the first stage sets it to 1 and
 * the last sets it to 2, and at values 1 to 9 the parameter load is skipped. applyParameter reruns
 * four of the stages after parameters change at run time.
 */
package quarivia;
import java.awt.Color;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Holds only the two references every stage reads and writes. All other state lives on the window,
 * on the settings object, or in statics on PhoneCore and QuariVia, so the stages pass nothing to
 * each other except through those.
 */
public class ConfigApplier {
    /**
     * Window whose fields, buttons, flags and modulestatus the stages read and set. It is assigned
     * only in the constructor.
     */
    QuariVia app = null;
    /**
     * Settings object. It may be null at construction, in which case loadStartupParams creates one
     * and links it to app.common. Every later stage and every catch block in initialize
     * dereferences it directly, so it must be set once the first stage has run.
     */
    PhoneCore settings = null;

    /**
     * Only stores the two references. Nothing is read or applied until initialize or
     * applyParameter is called.
     */
    public ConfigApplier(QuariVia app, PhoneCore settings) {
        this.app = app;
        this.settings = settings;
    }

    /**
     * The order matters. Stage one fills the parameter store that all later stages read, and stage
     * four fills the server and user fields that stage five reads back. Stage seven starts the GUI
     * timer and sets modulestatus to 2, which changes how stages one, two and five behave on any
     * later call. A Throwable from one stage is logged under its numbered tag, and the next stage
     * runs on whatever state the failed one left.
     */
    public void initialize() {
        try {
            // Stage 1 gathers raw key/value pairs from the ini file, the command line and the page
            // URL. It returns at once when modulestatus is already between 1 and 9.
            loadStartupParams();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn1", throwable);
        }
        try {
            // Stage 2 handles process-wide options: reset, directories, provisioning addresses,
            // ports, log level, log window, locale and language. It then loads saved settings,
            // updates the start counter and builds the window with jbInit.
            applySettings2();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn2", throwable);
        }
        try {
            // Stage 3 reads most call, transport, codec, audio-processing and forwarding options
            // through getConfig. Its large final block stops at the first Throwable and sets
            // initState to 3.
            loadSettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn3", throwable);
        }
        try {
            // Stage 4 decides the server address, may run provisioning, and fills the server,
            // user, auth user and display name fields.
            applyConfig();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn4", throwable);
        }
        try {
            // Stage 5 covers the license check and dialogs, encryption and tunneling mode, the
            // proxy, rewrite rules, assorted string and number options, and the video options.
            applyLicenseAndConfig();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn5", throwable);
        }
        try {
            // Stage 6 covers the codec list, the AEC, denoise and AGC modes, codec gating by
            // sessionLevel and registration, then look and feel and colors.
            applySettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn6", throwable);
        }
        try {
            // Stage 7 fills the password and callto fields, shows or hides controls, sets slider
            // values, starts the GUI timer and finally sets modulestatus to 2.
            applyInitialSettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.OnInitInnn7", throwable);
        }
    }

    /**
     * Applies the settings again after the API changed some, through the start's own stages, so
     * the same limits hold afterwards. The account fields (stage 4) and the window (stage 7) are
     * left as they are.
     */
    void applyParameter() {
        try {
            // Stage 1 is not run here, so new values must already be in the parameter store; this
            // call only derives fields from it again. With modulestatus at 2, applySettings2 stops
            // after its address and provisioning block.
            applySettings2();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.applyparameter2", throwable);
        }
        try {
            // loadSettings runs in full again, so every key it reads is applied once more. Its
            // one-off effects also repeat, such as the messagedlg dialog when that key is set.
            loadSettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.applyparameter", throwable);
        }
        try {
            // With modulestatus at 2 or more, the license dialogs stay silent. An encryptMode of 2
            // set by the connection-type check at the end of the previous run is now honoured by
            // the encryption step.
            applyLicenseAndConfig();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.applyparameter5", throwable);
        }
        try {
            // The codec and AEC choices are worked out again from the current settings. When
            // applyLookAndFeel is set, look and feel and all colors are applied again as well.
            applySettings();
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.applyparameter6", throwable);
        }
    }

    /**
     * Fills the parameter store from three sources in a fixed order: the wpcfg.ini file with
     * source tag 1, the lines in QuariVia.commandline with tag 2, then the page URL query through
     * parseDOCParams. Each file and command-line line goes through storeParam and then applyParam.
     * Before that, the method makes sure settings exists, saves the default locale and switches
     * the JVM default to English unless the locale is locked.
     */
    private void loadStartupParams() {
        // Values 1 to 9 mean the load already ran or is running, with 1 during the start and 2
        // after stage 7, so it is not repeated. 0 and 10 or more let it run.
        if (this.app.modulestatus >= 1 && this.app.modulestatus < 10) {
            return;
        }
        // Set before any work, so an initialize call made while this load is still running sees 1
        // and returns at once.
        this.app.modulestatus = 1;
        try {
            // Only when the constructor was given null: creates the settings object, publishes it
            // as app.common and attaches it to app before anything else uses it.
            if (this.settings == null) {
                this.settings = new PhoneCore();
                this.app.common = this.settings;
                this.settings.attach(this.app);
                this.app.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable throwable) {
            PhoneCore.logStaticError("ERROR: err424", throwable);
        }
        try {
            // Errors from Bootstrap.init are dropped without a log, and the start continues.
            Bootstrap.init();
        } catch (Throwable throwable) {
            // empty catch block
        }
        this.app.PutToDebugLog(5, "EVENT,on init");
        try {
            // Saved only the first time, before English is forced below, so the def locale value
            // in applySettings2 can later restore the JVM's original default.
            if (this.app.deflocale == null) {
                this.app.deflocale = Locale.getDefault();
            }
            // English stays the JVM default until applySettings2 reads the locale parameter.
            // localeLocked or embeddedMode leave the default untouched.
            if (!(PhoneCore.localeLocked || PhoneCore.embeddedMode)) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.setlocaledef", throwable);
        }
        try {
            // Six entries, indexes 0 to 5. A new int array starts at zero, so every entry is 0
            // after this block.
            this.app.blinkiglines = new int[6];
            for (int i = 1; i <= 4; ++i) {
                this.app.blinkiglines[i] = 0;
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
        try {
            // Search order for wpcfg.ini: relative to the working directory, at the file-system
            // root, in userDirectory, then in appDirectory when it differs from userDirectory. The
            // first hit wins. If none exists, configPath stays empty and readFile is called with
            // that empty name.
            String configPath = "";
            String line = "";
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
            // A trailing CRLF is appended so the last line also ends with the separator the loop
            // splits on. At most 1000 lines are read, and the rest of a longer file is ignored.
            String remaining = fileContent + "\r\n";
            for (int i = 0; i < 1000 && remaining.length() >= 1; ++i) {
                // The text before the next CRLF becomes the line and the text after it is kept for
                // the next round, so remaining shrinks on each pass until it is empty.
                line = this.settings.substringBefore(remaining, "\r\n", false);
                remaining = this.settings.substringAfter(remaining, "\r\n", false);
                // A line under three characters cannot hold a key, a separator and a value, as in
                // a=1, and is skipped.
                if (line.length() < 3) continue;
                String key = "";
                String rawValue = "";
                // '=' is tried before ':', and only when it is not the first character. So
                // path=a:b splits at '=' into path and a:b, while port:5060 splits at the colon. A
                // line with neither leaves key empty and is skipped by the check below.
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
                // One pair of surrounding double quotes is removed and the inside trimmed again,
                // so name=" x " yields x. A value made of a single quote character is kept,
                // because the length must be above 1.
                if (rawValue.length() > 1 && rawValue.charAt(0) == '\"' && rawValue.charAt(rawValue.length() - 1) == '\"') {
                    rawValue = rawValue.substring(1, rawValue.length() - 1).trim();
                }
                // Keys are stripped of quotes after the comment-marker test above, so a quoted key
                // starting with # is not treated as a comment and is stored without its quotes.
                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                    key = key.substring(1, key.length() - 1).trim();
                }
                // File values go through normalizeFileValue, and command-line values use
                // normalizeCommandValue at the matching point below. The last argument of
                // applyParam names the source: 1 for the file, 2 for the command line.
                String value = this.settings.normalizeFileValue(rawValue);
                this.settings.storeParam(key, value);
                this.settings.applyParam(key, value, false, 1);
            }
        } catch (Throwable throwable) {
            this.settings.logError(5, "phone.fileparams", throwable);
        }
        try {
            // The static command line is consumed in place. Each pass cuts the first line off
            // QuariVia.commandline, so after the loop it is empty, or it holds whatever lies past
            // 1000 lines, and a later load does not apply the same lines again. Unlike the file
            // text, no CRLF is appended here.
            if (QuariVia.commandline.length() > 0) {
                String unusedKey = "";
                String unusedValue = "";
                String unusedLine = "";
                for (int i = 0; i < 1000 && QuariVia.commandline.length() >= 1; ++i) {
                    String line = this.settings.substringBefore(QuariVia.commandline, "\r\n", false);
                    QuariVia.commandline = this.settings.substringAfter(QuariVia.commandline, "\r\n", false);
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
                    // Same skip rules as for the file: an empty key or value, or a key starting
                    // with #, / or -.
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
        // The URL query is handled last, after the file and the command line. skipUrlParams turns
        // this step off, and suppressUrlParamErrors only silences the log entry when it fails.
        if (!PhoneCore.skipUrlParams) {
            try {
                // getPageUrl is tried first, and the document base is the fallback.
                URL pageUrl = this.settings.getPageUrl();
                if (pageUrl == null) {
                    pageUrl = this.app.getDocumentBase();
                }
                if (pageUrl != null) {
                    String urlText = pageUrl.toString();
                    if (urlText != null && urlText.indexOf("?") > -1) {
                        // Everything after the first ? goes to parseDOCParams, including any
                        // fragment that URL.toString keeps. A URL without ? adds nothing.
                        String query = urlText.substring(urlText.indexOf("?") + 1);
                        this.app.parseDOCParams(query);
                    }
                }
            } catch (Throwable throwable) {
                if (!PhoneCore.suppressUrlParamErrors) {
                    this.settings.logError(5, "phone.loadurlparams", throwable);
                }
            }
        }
    }

    /**
     * Reads global options with getParam. The first part runs on every call: reset, config file
     * names, directories, and the provisioning and contacts addresses. The rest runs only while
     * modulestatus is 1 or less: version reset, log level and platform ports, log window, locale,
     * language, then LoadSettings, the start counter and jbInit.
     */
    private void applySettings2() {
        // When resetsettings is true, the saved settings are wiped and settingsMap, globalCache
        // and globalStore are cleared where they exist.
        if (this.settings.parseBool(this.settings.getParam("resetsettings", ""), false)) {
            this.settings.resetSettings();
            if (this.settings.settingsMap != null) {
                this.settings.settingsMap.clear();
            }
            if (PhoneCore.globalCache != null) {
                PhoneCore.globalCache.clear();
            }
            if (PhoneCore.globalStore != null) {
                PhoneCore.globalStore.clear();
            }
        }
        // Only a non-empty configfilename replaces the current one. configfilenameex then defaults
        // to the name that getExtendedFileName derives from it.
        String configFileName = this.settings.getParam("configfilename", "");
        if (configFileName.length() > 0) {
            this.settings.configFileName = configFileName;
            this.settings.configFileNameEx = this.settings.getParam("configfilenameex", this.settings.getExtendedFileName(configFileName));
        }
        // Numeric options here are lowercased and trimmed, then parsed with the current value as
        // fallback, so a missing or non-numeric key keeps it.
        this.settings.autoCfgSave = PhoneCore.parseInt(this.settings.getParam("autocfgsave", "").toLowerCase().trim(), this.settings.autoCfgSave);
        PhoneCore.passPhrase = this.settings.getParam("passPhrase", PhoneCore.passPhrase);
        this.settings.userDirectory = this.settings.getParam("userdirectory", this.settings.userDirectory);
        this.settings.storageDir = this.settings.getParam("storagedir", this.settings.storageDir);
        // ftp_autoprovisioning has an empty default, so it is cleared when the key is missing.
        // ftp_addr, http_addr and ftp_contacts keep their current values instead.
        this.settings.ftpAutoProvisioning = this.settings.getParam("ftp_autoprovisioning", "").trim();
        this.settings.ftpAddress = this.settings.getParam("ftp_addr", this.settings.ftpAddress).trim();
        this.settings.httpAddress = this.settings.getParam("http_addr", this.settings.httpAddress).trim();
        this.settings.ftpContacts = this.settings.getParam("ftp_contacts", this.settings.ftpContacts).trim();
        this.settings.autoProvisioning = PhoneCore.parseInt(this.settings.getParam("fautoprovisioning", "").toLowerCase().trim(), this.settings.autoProvisioning);
        this.settings.loadContacts = PhoneCore.parseInt(this.settings.getParam("loadcontacts", "").toLowerCase().trim(), this.settings.loadContacts);
        // autoProvisioning is reduced to 0 or 3. It becomes 3 when above 3, when above 1 with
        // ftp_addr set, or when above 0 with ftp_autoprovisioning set. So 2 with an ftp_addr gives
        // 3, 2 with neither address gives 0, and 1 with only ftp_autoprovisioning gives 3.
        if (this.settings.autoProvisioning <= 3 && (this.settings.autoProvisioning <= 1 || this.settings.ftpAddress.length() <= 0) && (this.settings.autoProvisioning <= 0 || this.settings.ftpAutoProvisioning.length() <= 0)) {
            this.settings.autoProvisioning = 0;
        } else {
            this.settings.autoProvisioning = 3;
        }
        // loadContacts becomes 4 when above 4, when above 2 with ftp_addr set, or when above 1
        // with ftp_contacts set. Otherwise values above 1 drop to 1, and 1 or less stay. For
        // example, 3 without either address gives 1, and 2 with ftp_contacts gives 4.
        if (this.settings.loadContacts <= 4 && (this.settings.loadContacts <= 2 || this.settings.ftpAddress.length() <= 0) && (this.settings.loadContacts <= 1 || this.settings.ftpContacts.length() <= 0)) {
            if (this.settings.loadContacts > 1) {
                this.settings.loadContacts = 1;
            }
        } else {
            this.settings.loadContacts = 4;
        }
        // After the start (modulestatus 2 and up) only the addresses above are read again.
        if (this.app.modulestatus > 1) {
            return;
        }
        this.settings.resetOnVersionChange = PhoneCore.parseInt(this.settings.getParam("resetsettingsonversionchange", "").toLowerCase().trim(), this.settings.resetOnVersionChange);
        // resetToDefaults(false) runs only when resetsettingsonversionchange is above 1, and the
        // loaded config file version lies in 10 to 100 and differs from cfgFileVersion.
        if (this.settings.resetOnVersionChange > 1 && this.app.loadedcfgfileversion != this.settings.cfgFileVersion && this.app.loadedcfgfileversion >= 10 && this.app.loadedcfgfileversion <= 100) {
            this.settings.resetToDefaults(false);
        }
        try {
            PhoneCore.canOpenLogView = this.settings.parseBool(this.settings.getParam("canopenlogview", ""), PhoneCore.canOpenLogView);
            // The new log level is applied at once, so the platform and log window steps below
            // already log at it. applyLogLevel runs again after the language step.
            this.settings.logLevel = PhoneCore.parseInt(this.settings.getParam("loglevel", "").toLowerCase().trim(), this.settings.logLevel);
            this.settings.applyLogLevel();
            // web selects the web platform. desktop, windesktop and winservice select desktop, and
            // winservice also sets isWinService. Any other non-empty value leaves both platform
            // flags as they were.
            String platform = this.settings.getParam("platform", "").toLowerCase().trim();
            if (platform.length() > 0) {
                if (platform.equals("web")) {
                    PhoneCore.isWebPlatform = true;
                    PhoneCore.isDesktopPlatform = false;
                } else if (platform.equals("desktop") || platform.equals("windesktop") || platform.equals("winservice")) {
                    PhoneCore.isWebPlatform = false;
                    PhoneCore.isDesktopPlatform = true;
                }
                if (platform.equals("winservice")) {
                    PhoneCore.isWinService = true;
                }
            }
            // The first matching case wins: embedded mode, then Windows service, then desktop
            // while the ports still hold the web values (main 19422, or secure 0 or 19422), then
            // web while main still holds the desktop value 18422. Each branch sets all three
            // ports. A desktop start with mainPort 19422 therefore ends at 18422, 18422 and 18421.
            if (PhoneCore.embeddedMode) {
                PhoneCore.mainPort = 0;
                PhoneCore.securePort = 19422;
                PhoneCore.auxPort = 19421;
            } else if (PhoneCore.isWinService) {
                PhoneCore.mainPort = 18522;
                PhoneCore.securePort = 18522;
                PhoneCore.auxPort = 18521;
            } else if (PhoneCore.isDesktopPlatform && (PhoneCore.mainPort == 19422 || PhoneCore.securePort == 0 || PhoneCore.securePort == 19422)) {
                PhoneCore.mainPort = 18422;
                PhoneCore.securePort = 18422;
                PhoneCore.auxPort = 18421;
            } else if (PhoneCore.isWebPlatform && PhoneCore.mainPort == 18422) {
                PhoneCore.mainPort = 19422;
                PhoneCore.securePort = 0;
                PhoneCore.auxPort = 19421;
            }
            // Set once platform and ports are settled. A later failure in this try does not clear
            // it.
            this.settings.configApplied = true;
            this.settings.encV2ProxyMode = PhoneCore.parseInt(this.settings.getParam("encv2_proxymode", "").toLowerCase().trim(), this.settings.encV2ProxyMode);
            // Log level thresholds: above 9 turns on the JSSE and HttpURLConnection debug system
            // properties, above 7 turns on verbose logging, below 2 turns file logging off and
            // above 4 turns it on. Levels 2 to 4 keep the previous file setting. An explicit
            // canlogtofile key then overrides that choice.
            if (this.settings.logLevel > 9) {
                this.settings.setSystemProperty("javax.net.debug", "all");
                this.settings.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }
            if (this.settings.logLevel > 7) {
                PhoneCore.verboseLogging = true;
            }
            if (this.settings.logLevel < 2) {
                this.settings.canLogToFile = false;
            } else if (this.settings.logLevel > 4) {
                this.settings.canLogToFile = true;
            }
            // Unlike its neighbours, generatedhkeys falls back to 0 rather than the current value
            // when the key is missing or not a number.
            this.app.generatedhkeys = PhoneCore.parseInt(this.settings.getParam("generatedhkeys", ""), 0);
            this.settings.canLogToFile = this.settings.parseBool(this.settings.getParam("canlogtofile", ""), this.settings.canLogToFile);
            // The log window opens only when debugViewLevel is above 2 and canopenlogview allows
            // it. Otherwise logsButton is hidden. setSize after pack replaces the packed size with
            // 640 by 480.
            if (this.settings.debugViewLevel > 2 && PhoneCore.canOpenLogView) {
                this.app.logsButton.setVisible(true);
                this.app.logframe = new LogFrame();
                this.app.logframe.setLocationRelativeTo(this.app);
                this.app.logframe.setTitle(this.settings.translate("Logs"));
                this.app.logframe.pack();
                this.app.logframe.setSize(640, 480);
                this.app.logframe.setVisible(true);
            } else {
                this.app.logsButton.setVisible(false);
            }
            this.app.LogEnvironment();
        } catch (Throwable throwable) {
            this.settings.reportError(1, "phone.wp.logframe", throwable);
        }
        try {
            // The value is lowercased first. Empty forces English unless the locale is locked or
            // embedded. def restores the locale saved in loadStartupParams. x leaves the default
            // as it is. Anything else becomes a language-only Locale, so de gives German
            // formatting.
            String locale = this.settings.getParam("locale", "").toLowerCase().trim();
            if (locale.length() < 1) {
                if (!(PhoneCore.localeLocked || PhoneCore.embeddedMode)) {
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
            // Aliases map to languageIndex 1 to 10, with ge and de both giving 4. Empty values,
            // English aliases and unknown names leave languageIndex unchanged, because no branch
            // sets it to 0.
            String language = this.settings.getParam("language", "").toLowerCase().trim();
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
            // This only writes a log entry: a mainthread that is already set is reported, not
            // stopped.
            if (this.app.mainthread != null) {
                this.app.PutToDebugLog(3, "ERROR,maint thread is not null on init");
            }
        } catch (Throwable throwable) {
            // empty catch block
        }
        try {
            // randomId comes from randomInt(1, 999). A failure leaves the previous value.
            this.settings.randomId = this.settings.randomInt(1, 999);
        } catch (Throwable throwable) {
            // empty catch block
        }
        this.settings.autoCfgSave = PhoneCore.parseInt(this.settings.getParam("autocfgsave", "").toLowerCase().trim(), this.settings.autoCfgSave);
        this.app.PutToDebugLog(3, "EVENT," + PhoneCore.productName + " init (loglevel is " + PhoneCore.intToString(this.settings.logLevel) + ")");
        this.settings.applyLogLevel();
        // LoadSettings runs after all parameter handling above, and before the start counter is
        // raised and jbInit is called.
        this.app.LoadSettings();
        try {
            this.settings.startCount++;
            // The count is raised before the test, so the reset runs on counts 101, 202 and so on,
            // or once more than 30 subscribe failures have been seen. Either case needs
            // PhoneCore.io.
            if (PhoneCore.io && (this.settings.startCount % 101 == 0 || this.settings.subscribeFailCount > 30)) {
                if (this.settings.subscribeFailCount > 30) {
                    this.app.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                } else {
                    this.app.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                // The reset zeroes the call, traffic and error counters and the subscribe failure
                // count, sets counterMode 6 and counterSlot -1, and empties the counter strings.
                // It also resets counterStore when one exists and stamps asynccfgsave with the
                // current tick count.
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
                this.app.asynccfgsave = PhoneCore.getTickCount();
            }
            // jbInit sits in the same try as the counter block. A Throwable there skips jbInit and
            // is reported under the jbinit tag.
            this.app.jbInit();
        } catch (Throwable throwable) {
            this.settings.reportError(1, "jbinit", throwable);
        }
    }

  /**
   * Reads most per-call options with getConfig and copies them into settings and PhoneCore
   * statics. Nearly every read passes the current value as fallback, so a missing key keeps what
   * earlier code or the saved settings put there. Where two spellings of one key exist, the one
   * read later wins when both are set. The first blocks have their own tries, except the
   * feature-level block, which has none. From the WP API block on, a single try covers everything.
   */
  private void loadSettings() {
    // Above feature level 4, headerLabel is hidden. The header block below only sets its text and never
    // makes it visible again.
    if (settings.featureLevel > 4)
    {
        // This only switches features on. Nothing here disables extraButton again when
        // featureLevel is 4 or less.
        settings.extraFeaturesEnabled = true;
        app.extraButton.setEnabled(true);
        app.extraButton.setVisible(true);
        app.logsButton.setVisible(true);

        app.headerLabel.setVisible(false);
    }


    try
    {
        // Only display levels below 3 use the header text. An empty header hides headerLabel, and
        // errors here are ignored.
        if (settings.displayLevel < 3)
        {
            if (settings.headerText.length() > 0)
            {
                app.headerLabel.setText(settings.translate(settings.headerText));
            } else
            {
                app.headerLabel.setVisible(false);
            }
        }
    } catch (Throwable t)
    {
    }


    try
    {
        // compactDefault picks the default text for the compact key. Boolean.valueOf is true only
        // for true in any letter case, so yes or 1 count as false.
        if (settings != null && settings.compactDefault)
        {
            app.iscompact = Boolean.valueOf(settings.getConfig("compact", "true"));
        } else
        {
            app.iscompact = Boolean.valueOf(settings.getConfig("compact", "false"));
        }
        // auto_call starts equal to iscompact. applyConfig may then replace it from the call or
        // autocall key.
        app.auto_call = app.iscompact;
    } catch (Throwable t)
    {

    }


    try
    {
        // Display flags, then the fast encryption switch and key. The key is encoded into
        // fastEncryptKeyData right after it is read, so the two stay in step.
        settings.displaySipUsername = settings.toBool(settings.getConfig("displaysipusername", ""), settings.displaySipUsername);
        settings.displayDisplayName = settings.toBool(settings.getConfig("displaydisplayname", ""), settings.displayDisplayName);

        settings.fastEncrypt = settings.toBool(settings.getConfig("fastencrypt", ""), settings.fastEncrypt);
        settings.fastEncryptKey = settings.getConfig("fastencryptkey", settings.fastEncryptKey);
        settings.fastEncryptKeyData = PhoneCore.encodeKey(settings.fastEncryptKey);

        // Hiding here is one-way. The non-compact branch of applyInitialSettings shows the server,
        // user and password rows, but not these two pairs.
        if (settings.displaySipUsername == false)
        {
            app.authNameLabel.setVisible(false);
            app.field_authusername.setVisible(false);
        }
        if (settings.displayDisplayName == false)
        {
            app.displayNameLabel.setVisible(false);
            app.field_displayname.setVisible(false);
        }
    } catch (Throwable t)
    {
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

        // Every branch below assigns auto_register, so this first value is replaced in every case.
        app.auto_register = Boolean.valueOf(settings.getConfig("register", "false"));

        // register false or 0 turns registration off, and true or 2 turns it on. Any other value,
        // including empty or 1, lets the credentials decide.
        if (settings.getConfig("register", "").equals("false") || settings.getConfig("register", "").equals("0"))
        {
            app.auto_register = false;
        } else if (settings.getConfig("register", "").equals("true") || settings.getConfig("register", "").equals("2"))
        {
            app.auto_register = true;
        } else
        {
            // The username comes from the field first, then from the username, t47r41, sipusername
            // and authusername keys, stopping at the first non-empty value.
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

            // The password comes from the password key with settings.password as fallback, then
            // from sippassword, f83bgg63sp and md5 while it is still empty.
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

            // A username with a stored settings.md5 registers unless it is the USERNAME
            // placeholder. Otherwise both username and password must be non-empty and must not
            // both be placeholders. So USERNAME with a real password still registers, while
            // USERNAME with PASSWORD does not.
            if (u != null && settings.md5 != null && u.length() > 0 && settings.md5.length() > 0 && !u.equals("USERNAME"))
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

        settings.autoRegister = app.auto_register;

        // Boolean.valueOf again: only true, in any case, turns these on, and a missing key gives
        // false.
        app.auto_capabilityrequest = Boolean.valueOf(settings.getConfig("capabilityrequest", "false"));

        app.auto_natkeepalive = Boolean.valueOf(settings.getConfig("natkeepalive", "false"));
    } catch (Throwable t)
    {

    }


    try
    {

        // The WP API address stays on settings, while the three WP API ports are PhoneCore statics
        // shared by every instance in the JVM.
        settings.wpapiConnectToAddress = settings.getConfig("wpapiconnecttoaddress", settings.wpapiConnectToAddress).trim();

        PhoneCore.wpapiListenPort = PhoneCore.toInt(settings.getConfig("wpapilistenport", "").toLowerCase().trim(), PhoneCore.wpapiListenPort);

        PhoneCore.wpapiUdpListenPort = PhoneCore.toInt(settings.getConfig("wpapiudplistenport", "").toLowerCase().trim(), PhoneCore.wpapiUdpListenPort);

        PhoneCore.wpapiConnectPort = PhoneCore.toInt(settings.getConfig("wpapiconnectport", "").toLowerCase().trim(), PhoneCore.wpapiConnectPort);

        // techprefix, blacklist and mediaenchext keep their current values when absent, and are
        // trimmed.
        settings.techPrefix = settings.getConfig("techprefix", settings.techPrefix).trim();
        settings.blacklist = settings.getConfig("blacklist", settings.blacklist).trim();
        settings.mediaEncHExt = settings.getConfig("mediaenchext", settings.mediaEncHExt).trim();

        PhoneCore.brandId = PhoneCore.toInt(settings.getConfig("brandid", "").trim(), PhoneCore.brandId);

        PhoneCore.enablePresence = PhoneCore.toInt(settings.getConfig("enablepresence", "").trim(), PhoneCore.enablePresence);

        // brandName is read from brandnamestr, brandname and licensekey in that order, each with
        // the previous result as fallback. So licensekey wins when present, then brandname.
        PhoneCore.brandName = settings.getConfig("brandnamestr", PhoneCore.brandName).trim();
        PhoneCore.brandName = settings.getConfig("brandname", PhoneCore.brandName).trim();
        PhoneCore.brandName = settings.getConfig("licensekey", PhoneCore.brandName).trim();
        PhoneCore.licenseId = settings.getConfig("licenseid", PhoneCore.licenseId).trim();
        PhoneCore.tunnelHost = settings.getConfig("tunnelserveraddress", PhoneCore.tunnelHost).trim();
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
        // An opusallpayload above 0 replaces all four Opus payload types at once. 0 or a missing
        // key leaves the individual keys in force.
        int op = settings.toInt(settings.getConfig("opusallpayload", "").toLowerCase().trim(), 0);

        if (op > 0)
        {
            settings.opusPayload = op;
            settings.opusWbPayload = op;
            settings.opusUwbPayload = op;
            settings.opusSwbPayload = op;
        }


        settings.opusChannels = settings.toInt(settings.getConfig("opuschannels", "").toLowerCase().trim(), settings.opusChannels);

        // userAgent is a PhoneCore static, so the last value configured in the process applies to
        // all instances.
        PhoneCore.userAgent = settings.getConfig("useragent", PhoneCore.userAgent).trim();

        settings.rDeviceId = settings.getConfig("rdeviceid", settings.rDeviceId).trim();

        settings.supportList = settings.getConfig("supportlist", settings.supportList).trim();


        settings.deviceAddress = settings.getConfig("deviceaddress", settings.deviceAddress).trim();

        // transport, then itransport: the second key overrides the first when set.
        settings.transport = settings.toInt(settings.getConfig("transport", "").toLowerCase().trim(), settings.transport);
        settings.transport = settings.toInt(settings.getConfig("itransport", "").toLowerCase().trim(), settings.transport);

        settings.mediaEncryption = settings.toInt(settings.getConfig("mediaencryption", "").toLowerCase().trim(), settings.mediaEncryption);
        settings.strictSrtp = settings.toInt(settings.getConfig("strictsrtp", "").toLowerCase().trim(), settings.strictSrtp);
        settings.configuredMediaEncryption = settings.mediaEncryption;

        settings.udpPacketLoss1 = settings.toInt(settings.getConfig("autotransport_udppacketloss1", "").toLowerCase().trim(), settings.udpPacketLoss1);
        settings.udpPacketLoss2 = settings.toInt(settings.getConfig("autotransport_udppacketloss2", "").toLowerCase().trim(), settings.udpPacketLoss2);

        settings.translateMode = settings.toInt(settings.getConfig("translatemode", "").toLowerCase().trim(), settings.translateMode);


        settings.udpReadTimeout = settings.toInt(settings.getConfig("udpreadtimeout", "").toLowerCase().trim(), settings.udpReadTimeout);


        PhoneCore.showServerInput = settings.toInt(settings.getConfig("showserverinput", "").toLowerCase().trim(), PhoneCore.showServerInput);


        PhoneCore.autoProvisioning = PhoneCore.toInt(settings.getConfig("autoprovisioning", "").toLowerCase().trim(), PhoneCore.autoProvisioning);


        // showServerInput 1 is resolved here: 0 when a preset server address exists, else 2. Other
        // values pass through unchanged.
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

        // Each automatic transport option is a boolean, lowercased and trimmed before toBool, with
        // the current value as fallback.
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

        // serveraddressfirst is only a fallback for an empty directserveraddress.
        if (PhoneCore.directServerAddress.length() < 1)
        {
            PhoneCore.directServerAddress = settings.getConfig("serveraddressfirst", "").trim();
        }


        // Audio devices are taken from config only when no device is set yet, so an existing
        // choice is never overwritten here.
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

        // In connection modes 3, 4 and 5 without a direct server, routing switches to 2, and STUN
        // is turned off unless useStun is already 4 or more. The usestun keys are read after this,
        // so an explicit key still decides.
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

        // userport, then use_rport: the second spelling wins when both are set.
        settings.useRport = settings.toInt(settings.getConfig("userport", "").toLowerCase().trim(), settings.useRport);
        settings.useRport = settings.toInt(settings.getConfig("use_rport", "").toLowerCase().trim(), settings.useRport);

        // STUN is read from usestun, then use_stun, then use_fast_stun, each overriding the one
        // before when set.
        PhoneCore.useStun = settings.toInt(settings.getConfig("usestun", "").toLowerCase().trim(), PhoneCore.useStun);
        PhoneCore.useStun = settings.toInt(settings.getConfig("use_stun", "").toLowerCase().trim(), PhoneCore.useStun);

        PhoneCore.useStun = settings.toInt(settings.getConfig("use_fast_stun", "").toLowerCase().trim(), PhoneCore.useStun);

        // A second STUN reading comes from app.getParameter rather than getConfig, starting from
        // 1. If use_fast_stun there ends below 1, rtpStun is turned off before the rtpstun key is
        // read, so that key can still turn it back on. For example, use_stun=0 with no
        // use_fast_stun gives pstun 0, the test sees 0, and rtpStun becomes 0.
        int pstun = settings.toInt(app.getParameter("usestun", "").toLowerCase().trim(), 1);
        pstun = settings.toInt(app.getParameter("use_stun", "").toLowerCase().trim(), pstun);

        if (settings.toInt(app.getParameter("use_fast_stun", "").toLowerCase().trim(), pstun) < 1)
        {
            PhoneCore.rtpStun = 0;
        }


        PhoneCore.rtpStun = settings.toInt(settings.getConfig("rtpstun", "").toLowerCase().trim(), PhoneCore.rtpStun);
        // An rtpStun below 1 first clears p2pRtp. The p2prtp, fast_ice and use_fast_ice keys read
        // next can set it again, and the last one present wins.
        if (PhoneCore.rtpStun < 1)
        {
            settings.p2pRtp = 0;
        }

        settings.p2pRtp = settings.toInt(settings.getConfig("p2prtp", "").toLowerCase().trim(), settings.p2pRtp);
        settings.p2pRtp = settings.toInt(settings.getConfig("fast_ice", "").toLowerCase().trim(), settings.p2pRtp);
        settings.p2pRtp = settings.toInt(settings.getConfig("use_fast_ice", "").toLowerCase().trim(), settings.p2pRtp);


        settings.p2pRtpEncrypt = settings.toInt(settings.getConfig("p2prtpencryt", "").toLowerCase().trim(), settings.p2pRtpEncrypt);

        if (settings.p2pRtp < 1)
        {
            settings.log(5, "EVENT, not using p2prtp");
        }


        settings.aqTest = settings.toInt(settings.getConfig("aqtest", "").toLowerCase().trim(), settings.aqTest);


        // aqtest above 0 wins over every key above, because it turns off both p2pRtp and STUN
        // after they were read.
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


        // Each codec enable state is read under two spellings. The underscore form is read last
        // and wins when both are set.
        PhoneCore.gsmState = PhoneCore.toInt(settings.getConfig("usegsm", "").toLowerCase().trim(), PhoneCore.gsmState);
        PhoneCore.gsmState = PhoneCore.toInt(settings.getConfig("use_gsm", "").toLowerCase().trim(), PhoneCore.gsmState);

        PhoneCore.ilbcState = PhoneCore.toInt(settings.getConfig("useilbc", "").toLowerCase().trim(), PhoneCore.ilbcState);
        PhoneCore.ilbcState = PhoneCore.toInt(settings.getConfig("use_ilbc", "").toLowerCase().trim(), PhoneCore.ilbcState);

        PhoneCore.speexState = PhoneCore.toInt(settings.getConfig("usespeex", "").toLowerCase().trim(), PhoneCore.speexState);
        PhoneCore.speexState = PhoneCore.toInt(settings.getConfig("use_speex", "").toLowerCase().trim(), PhoneCore.speexState);

        PhoneCore.speexwbState = PhoneCore.toInt(settings.getConfig("usespeexwb", "").toLowerCase().trim(), PhoneCore.speexwbState);
        PhoneCore.speexwbState = PhoneCore.toInt(settings.getConfig("use_speexwb", "").toLowerCase().trim(), PhoneCore.speexwbState);

        PhoneCore.speexuwbState = PhoneCore.toInt(settings.getConfig("usespeexuwb", "").toLowerCase().trim(), PhoneCore.speexuwbState);
        PhoneCore.speexuwbState = PhoneCore.toInt(settings.getConfig("use_speexuwb", "").toLowerCase().trim(), PhoneCore.speexuwbState);

        PhoneCore.opusState = PhoneCore.toInt(settings.getConfig("useopus", "").toLowerCase().trim(), PhoneCore.opusState);
        PhoneCore.opusState = PhoneCore.toInt(settings.getConfig("use_opus", "").toLowerCase().trim(), PhoneCore.opusState);

        PhoneCore.opuswbState = PhoneCore.toInt(settings.getConfig("useopuswb", "").toLowerCase().trim(), PhoneCore.opuswbState);
        PhoneCore.opuswbState = PhoneCore.toInt(settings.getConfig("use_opuswb", "").toLowerCase().trim(), PhoneCore.opuswbState);

        PhoneCore.opusuwbState = PhoneCore.toInt(settings.getConfig("useopusuwb", "").toLowerCase().trim(), PhoneCore.opusuwbState);
        PhoneCore.opusuwbState = PhoneCore.toInt(settings.getConfig("use_opusuwb", "").toLowerCase().trim(), PhoneCore.opusuwbState);

        PhoneCore.opusswbState = PhoneCore.toInt(settings.getConfig("useopusswb", "").toLowerCase().trim(), PhoneCore.opusswbState);
        PhoneCore.opusswbState = PhoneCore.toInt(settings.getConfig("use_opusswb", "").toLowerCase().trim(), PhoneCore.opusswbState);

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

        // Only the value 1 is dropped when any of the explicit codec keys tested below is set.
        // Other values stay as read.
        PhoneCore.alwaysAllowLowCodec = PhoneCore.toInt(settings.getConfig("alwaysallowlowcodec", "").toLowerCase().trim(), PhoneCore.alwaysAllowLowCodec);

        // an explicit codec setting overrides the low codec fallback
        if (PhoneCore.alwaysAllowLowCodec == 1 && (settings.getConfig("useg729", "").length() > 0 || settings.getConfig("use_g729", "").length() > 0 || settings.getConfig("use_pcmu", "").length() > 0 || settings.getConfig("usepcmu", "").length() > 0 || settings.getConfig("use_pcma", "").length() > 0 || settings.getConfig("use_opus", "").length() > 0 || settings.getConfig("use_opuswb", "").length() > 0 || settings.getConfig("use_opusuwb", "").length() > 0 || settings.getConfig("use_speexwb", "").length() > 0 || settings.getConfig("usespeex", "").length() > 0 || settings.getConfig("use_speexuwb", "").length() > 0 || settings.getConfig("use_gsm", "").length() > 0 || settings.getConfig("use_ilbc", "").length() > 0))
        {
            PhoneCore.alwaysAllowLowCodec = 0;
        }


        PhoneCore.useG729 = PhoneCore.toInt(settings.getConfig("useg729", "").toLowerCase().trim(), PhoneCore.useG729);
        PhoneCore.useG729 = PhoneCore.toInt(settings.getConfig("use_g729", "").toLowerCase().trim(), PhoneCore.useG729);


        settings.playRing = settings.toInt(settings.getConfig("playring", "").toLowerCase().trim(), settings.playRing);


        PhoneCore.pcmuState = PhoneCore.toInt(settings.getConfig("usepcmu", "").toLowerCase().trim(), PhoneCore.pcmuState);
        PhoneCore.pcmuState = PhoneCore.toInt(settings.getConfig("use_pcmu", "").toLowerCase().trim(), PhoneCore.pcmuState);

        PhoneCore.pcmaState = PhoneCore.toInt(settings.getConfig("usepcma", "").toLowerCase().trim(), PhoneCore.pcmaState);
        PhoneCore.pcmaState = PhoneCore.toInt(settings.getConfig("use_pcma", "").toLowerCase().trim(), PhoneCore.pcmaState);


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

        // A jittersize outside 0 to 6 is reset to 3.
        if (settings.jitterSize < 0 || settings.jitterSize > 6)
        {
            settings.jitterSize = 3;
        }

        settings.rtpPort = PhoneCore.toInt(settings.getConfig("rtpport", "").toLowerCase().trim(), settings.rtpPort); // rtp port
        settings.incRtpPort = PhoneCore.toInt(settings.getConfig("incrtpport", "").toLowerCase().trim(), settings.incRtpPort); // rtp port

        settings.signalingPort = PhoneCore.toInt(settings.getConfig("signalingport", "").toLowerCase().trim(), settings.signalingPort); // sip port

        settings.fawLocalIp = settings.getConfig("fawlocalip", settings.fawLocalIp).trim();

        settings.localIp = settings.getConfig("localip", settings.localIp).trim();
        // setLocalIp receives the value just read, whether it came from config or was the previous
        // one.
        settings.setLocalIp(settings.localIp);


        settings.natOpenPackets = PhoneCore.toInt(settings.getConfig("natopenpackets", "").toLowerCase().trim(), settings.natOpenPackets);
        settings.natOpenPacketType = PhoneCore.toInt(settings.getConfig("natopenpackettype", "").toLowerCase().trim(), settings.natOpenPacketType);
        settings.rejectCallTo = PhoneCore.toInt(settings.getConfig("rejectcallto", "").toLowerCase().trim(), settings.rejectCallTo);

        settings.acceptSrvExpire = PhoneCore.toInt(settings.getConfig("acceptsrvexpire", "").toLowerCase().trim(), settings.acceptSrvExpire);

        // registerinterval falls back to 0, not to the current value, so a missing key clears it
        // and the rules below rebuild it.
        settings.registerInterval = PhoneCore.toLong(settings.getConfig("registerinterval", "").toLowerCase().trim(), 0);

        // Only values from 11 to 30000 feed registerIval through toRegisterIval.
        if (settings.registerInterval > 10 && settings.registerInterval < 30001)
        {
            settings.registerIval = settings.toRegisterIval(settings.registerInterval);
        }

        // An explicit registerival replaces whatever toRegisterIval produced.
        settings.registerIval = PhoneCore.toLong(settings.getConfig("registerival", "").toLowerCase().trim(), settings.registerIval); // sip registration interval

        // small values are taken as seconds
        if (settings.registerIval > 0 && settings.registerIval < 5000)
        {
            settings.registerIval *= 1000;
        }

        // With the interval still unset, it is derived from the ival in milliseconds. For example,
        // registerival 60 becomes 60000 ms above, then 60000 / 1000 * 2 + 10 = 130.
        if (settings.registerIval > 10 && settings.registerInterval < 1)
        {
            settings.registerInterval = settings.registerIval / 1000 * 2  + 10;
        }

        // An interval below 10 falls back to 180.
        if (settings.registerInterval < 10)
        {
            settings.registerInterval = 180;
        }


        // An ival below 10 falls back to 85. This happens after the multiplication above, so the
        // value is stored as 85.
        if(settings.registerIval < 10)
        {
            settings.registerIval = 85;
        }


        settings.allowList = settings.getConfig("allowlist", settings.allowList);

        settings.authType = settings.toInt(settings.getConfig("authtype", "").toLowerCase().trim(), settings.authType);
        settings.allowRecordRouteComma = settings.toInt(settings.getConfig("allowrecordroutecomma", "").toLowerCase().trim(), settings.allowRecordRouteComma);



        settings.maxLines = settings.toInt(settings.getConfig("maxlines", "").toLowerCase().trim(), settings.maxLines);


        settings.discMode = settings.toInt(settings.getConfig("discmode", "").toLowerCase().trim(), settings.discMode);

        settings.checkLastSdpConnect = settings.toInt(settings.getConfig("checklastsdpconnect", "").toLowerCase().trim(), settings.checkLastSdpConnect);

        settings.transferType = settings.toInt(settings.getConfig("transfertype", "").toLowerCase().trim(), settings.transferType);
        // A negative transfertype becomes 6. Zero and above are kept.
        if (settings.transferType < 0)
        {
            settings.transferType = 6;
        }

        settings.allowReplace = settings.toInt(settings.getConfig("allowreplace", "").toLowerCase().trim(), settings.allowReplace);

        settings.checkViaAddress = settings.toInt(settings.getConfig("checkviaaddress", "").toLowerCase().trim(), settings.checkViaAddress);

        // Unlike its neighbours, this read uses the text -1 as default. So when audiobufferlength
        // is missing, toInt is handed -1 to parse rather than falling back to the current value.
        settings.audioBufferLength = settings.toInt(settings.getConfig("audiobufferlength", "-1").toLowerCase().trim(), settings.audioBufferLength);


        settings.enableAudio = settings.toBool(settings.getConfig("enableaudio", "").toLowerCase().trim(), settings.enableAudio);

        // hideusernamepwdinput sets hideAccountFields, which applyInitialSettings uses to hide the
        // account rows and saveCheckBox.
        settings.hideAccountFields = settings.toBool(settings.getConfig("hideusernamepwdinput", "").toLowerCase().trim(), settings.hideAccountFields);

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

        // On Android, an androidvoicerecording key, when present, overrides voicerecording: true
        // gives 1 and anything else gives 0.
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

        // Both recording upload addresses default to empty, so they are cleared when their keys
        // are missing.
        settings.voiceRecFtpAddr = settings.getConfig("voicerecftp_addr", "").trim();

        settings.voiceRecHttpAddr = settings.getConfig("voicerechttp_addr", "").trim();

        settings.httpRecStreaming = settings.toInt(settings.getConfig("httprecstreaming", "").toLowerCase().trim(), settings.httpRecStreaming);

        settings.waitForUnregister = settings.toLong(settings.getConfig("waitforunregister", "").toLowerCase().trim(), settings.waitForUnregister);

        settings.callerIdDisplay = settings.toInt(settings.getConfig("calleriddisplay", "").toLowerCase().trim(), settings.callerIdDisplay);

        settings.rejectAction = settings.toInt(settings.getConfig("rejectaction", "").toLowerCase().trim(), settings.rejectAction);

        settings.useHttpProxy = settings.toInt(settings.getConfig("usehttpproxy", "").toLowerCase().trim(), settings.useHttpProxy);
        settings.useHttpProxy = settings.toInt(settings.getConfig("use_httpproxy", "").toLowerCase().trim(), settings.useHttpProxy);

        settings.httpMode = settings.toInt(settings.getConfig("httpmode", "").toLowerCase().trim(), settings.httpMode);

        // The proxy URL is lowercased as a whole, path included.
        settings.httpProxyUrl = settings.getConfig("httpproxyurl", settings.httpProxyUrl).toLowerCase().trim();

        settings.favorizeContactAddr = settings.toInt(settings.getConfig("favorizecontactaddr", "").toLowerCase().trim(), settings.favorizeContactAddr);

        settings.audioPlayThread = settings.toInt(settings.getConfig("audioplaythread", "").toLowerCase().trim(), settings.audioPlayThread);

        settings.asyncAudioOpen = settings.toInt(settings.getConfig("asyncaudioopen", "").toLowerCase().trim(), settings.asyncAudioOpen);


        settings.discOnTransfer = settings.toInt(settings.getConfig("discontransfer", "").toLowerCase().trim(), settings.discOnTransfer);


        settings.allowExternServices = settings.toInt(settings.getConfig("allowexternservices", "").toLowerCase().trim(), settings.allowExternServices);

        settings.checkSubscriptionState = settings.toInt(settings.getConfig("checksubscriptionstate", "").toLowerCase().trim(), settings.checkSubscriptionState);

        settings.ackForAuthRequest = settings.toInt(settings.getConfig("ackforauthrequest", "").toLowerCase().trim(), settings.ackForAuthRequest);


        settings.timer = settings.toLong(settings.getConfig("timer", "").toLowerCase().trim(), settings.timer);

        // A timer below 1 becomes 10.
        if (settings.timer < 1)
        {
            settings.timer = 10;
        }

       settings.timer2 = PhoneCore.toLong(settings.getConfig("timer2", "").toLowerCase().trim(), settings.timer2);

        // A timer2 outside 1 to 1000 becomes 10.
        if (settings.timer2 < 1 || settings.timer2 > 1000)
        {
            settings.timer2 = 10;
        }

        // timer2Span changes only for a timer2 other than 10. For example, 5 gives 12000 * 5 =
        // 60000. With 10, the span keeps its current value.
        if(settings.timer2 != 10)
        {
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

        // charset, then charset_sip: the second overrides the first when set.
        PhoneCore.charsetSip = settings.getConfig("charset", PhoneCore.charsetSip);

        PhoneCore.charsetSip = settings.getConfig("charset_sip", PhoneCore.charsetSip);


        PhoneCore.charsetBytes = settings.getConfig("charset_bytes", PhoneCore.charsetBytes);

        // A charset name the JVM does not support is cleared. Charset.isSupported throws for a
        // syntactically illegal name, and that case only logs a warning and keeps the name.
        if (PhoneCore.charsetSip.length() > 0)
        {
            try {
                if (!Charset.isSupported(PhoneCore.charsetSip))
                {
                  PhoneCore.charsetSip = "";
                }
            } catch (Throwable t) {
                settings.logWarning(5, "phone.charset_sip not supported", t);
            }
        }

        // Same rule for charset_bytes.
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

        // hasgui and, further down, logtoconsole write PhoneCore statics rather than fields of
        // settings.
        PhoneCore.hasGui = settings.toBool(settings.getConfig("hasgui", ""), PhoneCore.hasGui);

        settings.localAddrFromSock = settings.toInt(settings.getConfig("localaddrfromsock", ""), settings.localAddrFromSock);

        settings.udpConnect = settings.toInt(settings.getConfig("udpconnect", ""), settings.udpConnect);

        settings.optionsAnswer = settings.toInt(settings.getConfig("optionsanswer", ""), settings.optionsAnswer);

        settings.voicemail = settings.toInt(settings.getConfig("voicemail", ""), settings.voicemail);

        // Below service level 30, voicemail is forced off whatever the key said.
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
            settings.keepAliveIval *= 1000;
        }

        // sipkeepalive defaults to true, so only an explicit false value turns the SIP keepalive
        // off by zeroing keepAliveIval.
        if (settings.toBool(settings.getConfig("sipkeepalive", "").trim(), true) == false)
        {
            settings.keepAliveIval = 0; //disable sip keepalive
        }

        settings.rtpKeepAliveIval = settings.toLong(settings.getConfig("rtpkeepaliveival", ""), settings.rtpKeepAliveIval); // rtp keepalive interval


        settings.keepAliveType = settings.toInt(settings.getConfig("keepalivetype", ""), settings.keepAliveType);




        // ringtimeot, then ringtimeout: the second wins when both are set.
        settings.ringTimeout = settings.toLong(settings.getConfig("ringtimeot", ""), settings.ringTimeout);


        settings.ringTimeout = settings.toLong(settings.getConfig("ringtimeout", ""), settings.ringTimeout);

        settings.callTimeout = settings.toLong(settings.getConfig("calltimeout", ""), settings.callTimeout);

        // A calltimeout below 1 sets the maximum to 18 hours: 1000 * 60 * 60 * 18 = 64,800,000 ms,
        // which fits in int before the cast to long.
        if (settings.callTimeout < 1)
        {
            settings.maxCallDuration = (long) (1000 * 60 * 60 * 18);
        } else
        {
            settings.maxCallDuration = settings.callTimeout;
        }



        // Three keys are read in order, and the popup key, read last, wins when set.
        settings.hasIncomingCall = settings.toBool(settings.getConfig("hasincomigcall", ""), settings.hasIncomingCall);


        settings.hasIncomingCall = settings.toBool(settings.getConfig("hasincomingcall", ""), settings.hasIncomingCall);

        settings.hasIncomingCall = settings.toBool(settings.getConfig("hasincomingcallpopup", ""), settings.hasIncomingCall);


        // haslogo sets showLogo, which applyInitialSettings uses together with dojniparts to show
        // logoButton.
        settings.showLogo = settings.toBool(settings.getConfig("haslogo", ""), settings.showLogo);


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
            // showConfirmDialog is modal, so the start blocks here until the dialog is closed. It
            // has no parent window, and its answer is ignored.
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

        // A vadstat of 1 is raised to 2 when the performance level is above 1500.
        if (settings.vadStat == 1 && settings.getPerformanceLevel() > 1500)
        {
            settings.vadStat = 2;
        }

        // A vadStat above 1 lifts vad to 4 when vad is below 4 and not 1. The alwaysvad and vad
        // keys read next still override.
        if (settings.vadStat > 1 && settings.vad < 4 && settings.vad != 1)
        {
            settings.vad = 4;
        }

        settings.vad = settings.toInt(settings.getConfig("alwaysvad", ""), settings.vad);

        settings.vad = settings.toInt(settings.getConfig("vad", ""), settings.vad);

        settings.proximitySensor = settings.toInt(settings.getConfig("proximitysensor", ""), settings.proximitySensor);

        settings.plcEnabled = settings.toBool(settings.getConfig("plc", ""), settings.plcEnabled);

        settings.aecMode = settings.toInt(settings.getConfig("aec", ""), settings.aecMode);

        // aec2 defaults to 1. Below 1 turns fast AEC off. Above 1 sets it to 2, and above 2 also
        // sets aecVolume 2. Exactly 1 sets fast mode 2 only when aecMode is above 2. So aec2=3
        // ends with aecFastMode 2 and aecVolume 2.
        int aec2 = settings.toInt(settings.getConfig("aec2", ""), 1);

        if (aec2 < 1)
        {
            settings.aecFastMode = 0;
        } else if (aec2 > 1)
        {
            settings.aecFastMode = 2;
            if (aec2 > 2)
            {
                settings.aecVolume = 2;
            }
        } else
        {
            if (settings.aecMode > 2)
            {
                settings.aecFastMode = 2;
            }
        }


        // Fast mode 1 with AEC on but not supported becomes 2. The aec_fast key read next can
        // still set any value.
        if (settings.aecFastMode == 1 && settings.aecMode > 0 && !settings.isAecSupported())
        {
            settings.aecFastMode = 2;
        }


        settings.aecFastMode = settings.toInt(settings.getConfig("aec_fast", ""), settings.aecFastMode);


        settings.aecVolume = settings.toInt(settings.getConfig("aec_volume", ""), settings.aecVolume);

        // With AEC off, fast mode 1 is turned off, while fast mode 2 stays.
        if (settings.aecMode < 1 && settings.aecFastMode == 1)
        {
            settings.aecFastMode = 0;
        }



        settings.denoiseMode = settings.toInt(settings.getConfig("denoise", ""), settings.denoiseMode);

        settings.silenceSuppress = settings.toInt(settings.getConfig("silencesupress", ""), settings.silenceSuppress);

        // Auto starts from 0. It turns on when performance is above 1000 and load state is below
        // 1. It also turns on when encryption method 21 is on with a key set, performance is above
        // 1000, and randomInt(0, 100) draws above 50.
        if (settings.silenceSuppress == -1) // -1 is auto
        {
            settings.silenceSuppress = 0;

            if (settings.getPerformanceLevel() > 1000 && settings.getLoadState() < 1)
            {
                settings.silenceSuppress = 1;
            }

            if (PhoneCore.encryptionMethod == 21 && PhoneCore.useEncryption == true && settings.encryptionKey.length() > 0 && settings.getPerformanceLevel() > 1000 && settings.randomInt(0, 100) > 50)
            {
                settings.silenceSuppress = 1;

            }
        }

        // An audioInputMode below 3 is raised to 3 when the performance level is above 2000.
        if (PhoneCore.audioInputMode < 3 && settings.getPerformanceLevel() > 2000)
        {
            PhoneCore.audioInputMode = 3;
        }


        settings.agcMode = settings.toInt(settings.getConfig("agc", ""), settings.agcMode);

        settings.denoiseMode = settings.toInt(settings.getConfig("denoise", ""), settings.denoiseMode);

        // silencesupress_fast falls back to silenceSuppress, so by default it follows the auto
        // result above.
        settings.silenceSuppressFast = settings.toInt(settings.getConfig("silencesupress_fast", ""), settings.silenceSuppress);

        settings.agcMode = settings.toInt(settings.getConfig("agc", ""), settings.agcMode);

        settings.agcFast = settings.toInt(settings.getConfig("agc_fast", ""), settings.agcFast);


        // Without AEC support and with aecMode below 3, AEC, denoise, silence suppression and AGC
        // are all turned off. An aecMode of 3 or more keeps them.
        if (settings.aecMode < 3 && !settings.isAecSupported())
        {
            app.PutToDebugLog(5, "EVENT, xxxx aec dis " + "0");
            settings.aecMode = 0; //no filters without aec

            settings.denoiseMode = 0;
            settings.silenceSuppress = 0;
            settings.agcMode = 0;// agc
        }


        settings.codecFrameCount = settings.toInt(settings.getConfig("codecframecount", ""), settings.codecFrameCount);

        settings.incCodecFrameCount = settings.toInt(settings.getConfig("inccodecframecount", ""), settings.incCodecFrameCount);
        settings.incCodecFrameCountHttp = settings.toInt(settings.getConfig("inccodecframecounthttp", ""), settings.incCodecFrameCountHttp);

        settings.autoServerSelect = settings.toBool(settings.getConfig("autoserverselect", ""), settings.autoServerSelect);


        // hasvolume sets volumeControlMode, which applyInitialSettings resolves and uses to choose
        // the volume controls.
        settings.volumeControlMode = settings.toInt(settings.getConfig("hasvolume", "").toLowerCase().trim(), settings.volumeControlMode);

        // haschat sets messagingLevel and hascall sets callControlLevel. applyInitialSettings
        // hides the chat and call buttons below level 2.
        PhoneCore.messagingLevel = PhoneCore.toInt(settings.getConfig("haschat", "").toLowerCase().trim(), PhoneCore.messagingLevel);

        settings.callControlLevel = PhoneCore.toInt(settings.getConfig("hascall", "").toLowerCase().trim(), settings.callControlLevel);

        settings.iconLevel = settings.toInt(settings.getConfig("volumeicons", "").toLowerCase().trim(), settings.iconLevel);

        settings.pwdEncrypted = settings.toInt(settings.getConfig("pwdencrypted", "").toLowerCase().trim(), settings.pwdEncrypted);

        // encryptionmethod is read here, after the silence-suppression auto choice above has
        // already tested method 21. That test therefore saw the value from before this call, as it
        // did for useEncryption, which only applyLicenseAndConfig sets.
        PhoneCore.encryptionMethod = PhoneCore.toInt(settings.getConfig("encryptionmethod", "").toLowerCase().trim(), PhoneCore.encryptionMethod);


        PhoneCore.encryptionSeries = PhoneCore.toInt(settings.getConfig("encryptionseries", "").toLowerCase().trim(), PhoneCore.encryptionSeries);
        // An encryptionSeries above 1 is applied at once through applyEncryptionSeries.
        if (PhoneCore.encryptionSeries > 1)
        {
            settings.applyEncryptionSeries();
        }


        settings.aecRecBuffCount = settings.toInt(settings.getConfig("aecrecbuffcount", "").toLowerCase().trim(), settings.aecRecBuffCount);

        settings.jsScriptStats = settings.toInt(settings.getConfig("jsscripstats", "").toLowerCase().trim(), settings.jsScriptStats);


        settings.quariviaToJsMode = settings.toInt(settings.getConfig("webphonetojsmode", "").toLowerCase().trim(), settings.quariviaToJsMode);

        settings.keepDeviceAwakeInCall = settings.toInt(settings.getConfig("keepdeviceawakeincall", "").toLowerCase().trim(), settings.keepDeviceAwakeInCall);

        settings.httpSessionTimeout = settings.toInt(settings.getConfig("httpsessiontimeout", "").toLowerCase().trim(), settings.httpSessionTimeout);

        settings.aecFilterLength = settings.toInt(settings.getConfig("aecfilterlength", "").toLowerCase().trim(), settings.aecFilterLength);
        settings.checkIfSdpReceived = settings.toInt(settings.getConfig("checkifsdpreceived", "").toLowerCase().trim(), settings.checkIfSdpReceived);




        // A checkBoxOption of 0 hides saveCheckBox. Nothing here shows it again.
        if (settings.checkBoxOption == 0)
        {
            this.app.saveCheckBox.setVisible(false);
        }

        settings.unlockPhone = settings.toBool(settings.getConfig("unlockphone", "").toLowerCase().trim(), settings.unlockPhone);

        settings.multilineGui = settings.toBool(settings.getConfig("multilinegui", "").toLowerCase().trim(), settings.multilineGui);

        settings.handleAppletStop = settings.toBool(settings.getConfig("handleappletstop", "").toLowerCase().trim(), settings.handleAppletStop);

        settings.cpuAlwaysPartialLock = settings.toBool(settings.getConfig("cpualwayspartiallock", "").toLowerCase().trim(), settings.cpuAlwaysPartialLock);


        // automute, and autohold further down, go through parseOption rather than toInt.
        settings.autoMute = settings.parseOption(settings.getConfig("automute", "").toLowerCase().trim(), settings.autoMute);

        settings.autoAccept = settings.toBool(settings.getConfig("autoaccept", "").toLowerCase().trim(), settings.autoAccept);



        settings.autoIgnore = settings.toInt(settings.getConfig("autoignore", "").toLowerCase().trim(), settings.autoIgnore);

        PhoneCore.useNativeAudio = PhoneCore.toInt(settings.getConfig("usenativeaudio", "").toLowerCase().trim(), PhoneCore.useNativeAudio);


        PhoneCore.checkVolumeSettings = PhoneCore.toInt(settings.getConfig("checkvolumesettings", "").toLowerCase().trim(), PhoneCore.checkVolumeSettings);

        PhoneCore.separateChatDiag = PhoneCore.toInt(settings.getConfig("separatechatdiag", "").toLowerCase().trim(), PhoneCore.separateChatDiag);

        settings.rejectOnPhoneBusy = settings.toInt(settings.getConfig("rejectonphonebusy", "").toLowerCase().trim(), settings.rejectOnPhoneBusy);

        // rejectonvoipbusy 3, which is also the fallback, chooses by performance: below 770 gives
        // 0, otherwise 1. Only 0 sets rejectOnBusy here, and the rejectonbusy key read below can
        // still override it. The value 2 keeps the busy forward target at the end of this block.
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
        if (voip_action == 0)
        {
            settings.rejectOnBusy = true;
        }

        // Both forward targets default to empty and are cleared when missing.
        settings.callForwardOnBusy = settings.getConfig("callforwardonbusy", "").trim();
        settings.callForwardAlways = settings.getConfig("callforwardalways", "").trim();

        settings.allowTransferNotConnectedCalls = settings.toBool(settings.getConfig("allowtransfernotconnectedcalls", "").toLowerCase().trim(), settings.allowTransferNotConnectedCalls);

        settings.rejectOnBusy = settings.toBool(settings.getConfig("rejectonbusy", "").toLowerCase().trim(), settings.rejectOnBusy);

        settings.autoHold = settings.parseOption(settings.getConfig("autohold", "").toLowerCase().trim(), settings.autoHold);

        // autoanswer_forward selects one answer mode and clears the others. The fallback -1 means
        // the key is absent and nothing changes. 0 clears everything, 1 turns on auto-accept, 2
        // forwards always, 3 forwards through forwardTarget, and 4 and 5 set autoIgnore to 1 and
        // 2. Values above 5 change nothing.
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
                // Mode 2 fills callForwardAlways from the busy target, then from forwardTarget,
                // while it is still empty. For example, an empty callforwardalways with
                // callforwardonbusy 200 gives callForwardAlways 200.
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
                // Mode 3 does the reverse: forwardTarget takes callForwardAlways, then the busy
                // target, and callForwardAlways is cleared.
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

        // The busy target survives only when rejectonphonebusy is 2 or the VoIP busy action is 2.
        // This runs after mode 2 above has copied it, so that copy is kept either way.
        if ((settings.rejectOnPhoneBusy != 2) && voip_action != 2)
        {
            settings.callForwardOnBusy = "";
        }


        settings.recAudioBuffers = settings.toInt(settings.getConfig("recaudiobuffers", "").toLowerCase().trim(), settings.recAudioBuffers);

        settings.recAudioMode = settings.toInt(settings.getConfig("recaudiomode", "").toLowerCase().trim(), settings.recAudioMode);


        // jsscriptevents, jsscriptevent and javascriptevents are read in that order, and the last
        // one present wins.
        settings.jsScriptEvents = settings.toInt(settings.getConfig("jsscriptevents", "").toLowerCase().trim(), settings.jsScriptEvents);


        settings.jsScriptPoll = settings.toInt(settings.getConfig("jsscriptpoll", "").toLowerCase().trim(), settings.jsScriptPoll);

        settings.jsScriptEvents = settings.toInt(settings.getConfig("jsscriptevent", "").toLowerCase().trim(), settings.jsScriptEvents);


        settings.jsScriptEvents = settings.toInt(settings.getConfig("javascriptevents", "").toLowerCase().trim(), settings.jsScriptEvents);


        settings.setFinalCodec = settings.toInt(settings.getConfig("setfinalcodec", "").toLowerCase().trim(), settings.setFinalCodec);


        settings.dtmfMode = settings.toInt(settings.getConfig("dtmfmode", "").toLowerCase().trim(), settings.dtmfMode);


        settings.pcmaEncMode = settings.toInt(settings.getConfig("pcmaencmode", "").toLowerCase().trim(), settings.pcmaEncMode);

        settings.mediaTimeout = settings.toLong(settings.getConfig("mediatimeout", "").toLowerCase().trim(), settings.mediaTimeout);

        // With no media timeout, the notify value falls back to 0 rather than to the current
        // value.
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

        settings.changeSpToRing = settings.toInt(settings.getConfig("changesptoring", "").toLowerCase().trim(), settings.changeSpToRing);

        settings.increasePriority = settings.toBool(settings.getConfig("increasepriority", "").toLowerCase().trim(), settings.increasePriority);



        // true gives 5 and false gives 2. A number 0 stays 0, and 1 becomes 4. A missing or
        // non-numeric value keeps the current setting. Only in that numeric branch can the
        // earlymedia key override afterwards, and its number is taken unshifted.
        String sem = settings.getConfig("sendearlymedia", "");
        if (sem.equals("true"))
        {
          settings.sendEarlyMedia = 5;
        } else if (sem.equals("false"))
        {
          settings.sendEarlyMedia = 2;
        }
        else
        {
          // numeric values above 0 are shifted by 3
          int sval = settings.toInt(settings.getConfig("sendearlymedia", "").toLowerCase().trim(), -1);

           if (sval >= 0)
           {
               if (sval > 0)
               {
                   sval += 3;
               }
               settings.sendEarlyMedia = sval;
           }

           settings.sendEarlyMedia = PhoneCore.toInt(settings.getConfig("earlymedia", "").toLowerCase().trim(), settings.sendEarlyMedia);
        }

    }
     catch (Throwable t)
     {
         // initState 3 marks that the bulk read stopped early. Every key after the failing one
         // kept its previous value.
         settings.initState = 3;
          settings.logException(3, "init 0", t);
     }
  }

    /**
     * Sets auto_call from callLevel and folds upper servers into upperServerList. It then picks
     * the resolved server address and the address shown in the server field, decides on and runs
     * provisioning, and adjusts transport for servers in settings.domain. Finally it fills the
     * username, auth username and display name fields. After the first two blocks, one try covers
     * everything and swallows any Throwable without a log, leaving the remaining fields as they
     * were.
     */
    private void applyConfig()
    {
    try {
        // Sets up the script object and loads both volume settings. A failure is logged and the
        // rest continues.
        app.InitJSObj();
        app.LoadVolumeSettings(true);
        app.LoadVolumeSettings(false);
    }
    catch (Throwable e) {
        settings.logError(3, "init 43434", e);
    }

    try {
        // callLevel picks the fallback for parseAutoCall: true above 1, false at 1, and the
        // current auto_call at 0 or below. The call key is used when non-empty, otherwise
        // autocall.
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

    try {
    settings.upperServer = settings.getConfig("upperserver", settings.upperServer).toLowerCase().trim();

    settings.upperServerDomain = settings.getConfig("upperserverdomain", settings.upperServerDomain).toLowerCase().trim();
    settings.logEvent(5, "EVENT, upper server set0 to "+settings.upperServer+" "+settings.upperServerDomain);

    // An upper server is appended only when upperServerList is non-empty, already contains
    // uppersrv, and does not yet contain the name. It is added with commas on both sides, so the
    // list uppersrv with upper server a.b becomes uppersrv,a.b,.
    if (settings.upperServer.length() > 0) {
        if (settings.upperServerList.length() > 0) {
            if (settings.upperServerList.indexOf(settings.upperServer) < 0) {
                if (settings.upperServerList.indexOf("uppersrv") >= 0) {
                settings.upperServerList += ","+settings.upperServer+",";
                }
            }
        }
    }

    // The upper server domain follows the same rule.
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
    // The order is serveraddress_orig, then serveraddress, then serveraddress_user. The first two
    // fall back to defaultServer.
    if (cfg_serveraddress.trim().length() < 1) {
        cfg_serveraddress = settings.getConfig("serveraddress", settings.defaultServer).trim();
        if (cfg_serveraddress.trim().length() < 1) {
            cfg_serveraddress = cfg_serveraddress_user;
        }
    }

    // With sidMode on, the resolved address is checked against sid: its first character must equal
    // sid[3] and its last sid[6], and sid needs at least 9 characters. On a mismatch, an error is
    // logged and the address is replaced by the fixed host name in the code. For example, sid
    // 000a00c00 accepts a resolved a.b.c. An empty resolution skips the check.
    if (settings.sidMode > 0 && cfg_serveraddress.length() > 0) {
        String cfg_serveraddress_why = settings.resolveHost(cfg_serveraddress);
        if (cfg_serveraddress_why.length() > 0) {
            if (settings.sid.length() < 9) {
                settings.logEvent(1, "ERROR, invalid sid");
                cfg_serveraddress = "ssssiiiddd.com";
            }
            else {
                if (cfg_serveraddress_why.charAt(0) != settings.sid.charAt(3) ||
                    cfg_serveraddress_why.charAt(cfg_serveraddress_why.length() - 1) != settings.sid.charAt(6)) {
                    settings.logEvent(1, "ERROR, invalid sid");
                    cfg_serveraddress = "ssssiiiddd.com";
                }
            }
        }
    }

    // The s63g45 key, when set, replaces the address found above.
    String cfg_serveraddress_prov = settings.getConfig("s63g45", cfg_serveraddress).trim();

    // One keyword, compared ignoring case, is expanded to voip. followed by settings.domain.
    if(cfg_serveraddress_prov.length() > 0) {
        if(cfg_serveraddress_prov.equalsIgnoreCase("mizu")) {
            cfg_serveraddress_prov = "voip."+settings.domain;
        }
    }


    app.wrongserveraddress = false;
    // Placeholder addresses are cleared and flagged, and a status message is shown. These are
    // YOURSIPDOMAIN.COM in any case, or anything starting with ENTER or SERVERADDRESS in capitals.
    if (cfg_serveraddress_prov.equalsIgnoreCase("YOURSIPDOMAIN.COM") || cfg_serveraddress_prov.indexOf("ENTER ") == 0
            || cfg_serveraddress_prov.indexOf("SERVERADDRESS") == 0) {
        app.wrongserveraddress = true;
        cfg_serveraddress_prov = "";
        settings.logEvent(1, "ERROR, the serveraddress is not configured");
        app.SetStatusText("Serveraddress is not configured");
    }

    // serverAddress is resolved from the first name without a dot among: the user address, the
    // provisioning address, upperServer and upperServerDomain, then the raw serveraddress,
    // upperserver and upperserverdomain parameters. The upper-server candidates count only with
    // upperLevel above 0. A dotless name sets haveUpperDoms. Failing that, the first non-empty of
    // user, provisioning, upperServer and upperServerDomain is resolved without setting the flag.
    // If all are empty, serverAddress is left unchanged. For example, a user address office sets
    // the flag and resolves office.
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

    // A missing or dotless provisioning address is replaced by the user address when that has a
    // dot after its first character.
    if((cfg_serveraddress_prov.length() < 1 || (cfg_serveraddress_prov.indexOf(".") < 0))) {
        if (cfg_serveraddress_user.length() > 0 && cfg_serveraddress_user.indexOf(".") > 0) {
            cfg_serveraddress_prov = cfg_serveraddress_user;
        }
    }

    // fixedServer replaces the address unless keepEnteredServer is set and an address is already
    // present.
    if (settings.fixedServer.length() > 0) {
        if (settings.keepEnteredServer == false || cfg_serveraddress_prov.length() < 1) {
            cfg_serveraddress_prov = settings.fixedServer;
        }
    }

    // defaultServer, then backupServer, fill an address that is still missing or dotless, each
    // only when it contains a dot after its first character.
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
            // Here a dot at index 0 also counts as missing, because the test is indexOf below 1.
            // upperServerDomain is preferred, and secondaryServer is used only with upperLevel
            // above 1.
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

    // 0 means no provisioning. With autoProvisioning above 0 and either a dotless name found above
    // or autoProvisioning of 2 or more, the state starts at 1. locked or cfgState 1 bring it back
    // to 0. A missing or dotless address gives 4. Otherwise, autoProvisioning of 3 or more, or a
    // provision URL with upperLevel above 1 and no dotted upper server, gives 3.
    settings.provisionState = 0;
    if (PhoneCore.autoProvisioning > 0) {
        if (haveUpperDoms == false && PhoneCore.autoProvisioning < 2) {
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
            if (PhoneCore.autoProvisioning >= 3) {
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

    // State 3 with a provision URL drops to 2. So autoProvisioning 3 with a dotted address and an
    // empty provisionUrl keeps 3, while the same with a provisionUrl gives 2.
    if (settings.provisionState == 3) {
        if (settings.provisionUrl.length() > 0) {
            settings.provisionState = 2;
        }
    }

    // States 3 and 4 call provision(serverAddress, true, false) and report a failure in the log
    // and the status text. States 1 and 2 call provision(serverAddress, false, true) and stay
    // silent on failure. On success, the state becomes 1 and provisionedServer replaces the
    // address.
    if (settings.provisionState >= 3) {
        settings.provision(settings.serverAddress, true, false);
        if (settings.provisionedServer.length() > 0) {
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
    // An address still empty here marks the server as wrong. The placeholder test above may
    // already have set the flag.
    if (cfg_serveraddress_prov.length() < 1) {
        app.wrongserveraddress = true;
    }

	// A server in settings.domain gets transport 7 unless transport is already 3 or more, plus
	// wspMode 2 and a sessionLevel of at least 40. Any other server trades transport 7 for
	// fallbackTransport when that is 0 or more. applyLicenseAndConfig and applySettings repeat
	// this test on the server field and on serverdomainandport.
	if (cfg_serveraddress_prov.indexOf(settings.domain) >= 0) {
        if (PhoneCore.transport < 3) {
            PhoneCore.transport = 7;
        }
        PhoneCore.wspMode = 2;
        if (settings.sessionLevel < 40) {
            settings.sessionLevel = 40;
        }
        settings.logEvent(5, "EVENT,set iswsptrt1 to "+PhoneCore.intToString(PhoneCore.transport));
    }
    else {
        if (PhoneCore.transport == 7 && PhoneCore.fallbackTransport >= 0) {
            PhoneCore.transport = PhoneCore.fallbackTransport;
            settings.logEvent(5, "EVENT,set iswsptrt2 to "+PhoneCore.intToString(PhoneCore.transport));
        }
    }

    // 5061 is the standard SIP-over-TLS port. It is appended only when no colon is present, so any
    // address with a colon, including IPv6 literals, is left unchanged, and never to an empty one.
    if (settings.portMode == 2) {
        if (cfg_serveraddress_prov.length() > 0 && cfg_serveraddress_prov.indexOf(":") < 0) {
            cfg_serveraddress_prov += ":5061";
        }
    }

    if (cfg_serveraddress_prov.length() > 0) {
        // The final address goes into the server field only when non-empty, so an empty result
        // keeps what the field held.
        app.SetFieldServer(cfg_serveraddress_prov, true);
    }

    // userName, when set, pre-fills the field, so it becomes the fallback for the key chain below.
    if (settings.userName.length() > 0) {
        app.SetFieldUsername(settings.userName);
    }

    String cfg_username = app.GetFieldUsername();
    // username, then t47r41, each falling back to the previous value; the second wins when set.
    String cfg_username1 = settings.getConfig("username", cfg_username);
    String cfg_username2 = settings.getConfig("t47r41", cfg_username1).trim();

    // ignore the placeholder values
    if(cfg_username2.equals("USERNAME") && settings.getRawParam("password").equals("PASSWORD") && settings.md5.length() < 1) {
        cfg_username2 = "";
    }

    app.SetFieldUsername(cfg_username2);

    String cfg_authusername = app.GetFieldAuthusername();
    // sipusername, then authusername, with the field as the first fallback; authusername wins when
    // set.
    String cfg_authusername1 = settings.getConfig("sipusername", cfg_authusername);
    String cfg_authusername2 = settings.getConfig("authusername", cfg_authusername1);

    // ignore the placeholder values
    if(cfg_authusername2.equals("USERNAME") && settings.getRawParam("password").equals("PASSWORD") && settings.md5.length() < 1) {
        cfg_authusername2 = "";
    }

    app.SetFieldAuthusername(cfg_authusername2);

    app.PutToDebugLog(5, "EVENT,sipusername (auth) is "+cfg_authusername2);
    app.PutToDebugLog(5, "EVENT,username (callerid) is "+cfg_username2);

    // The displayname key falls back to what the field already holds.
    String cfg_displayname = app.GetFieldDisplayname();
    String cfg_displayname2 = settings.getConfig("displayname", cfg_displayname);

    app.SetFieldDisplayname(cfg_displayname2);
    }
    catch (Throwable exc) {}
    }

    /**
     * Loads the license and shows its dialogs on the first start. It then settles encryption and
     * tunneling, transport for domain servers, the proxy and rewrite rules, many single options,
     * and the video block. Five tries each swallow any Throwable without a log, so a failure only
     * skips the rest of its own block.
     */
    private void applyLicenseAndConfig() {
        try {
            this.settings.loadLicense();
            // At the start, status 1 shows a failure dialog and status 2 a success dialog. Any
            // other status, or a later run for a changed setting, shows nothing, and configuration
            // continues either way. The final argument is the
            // JOptionPane message type: 0 is an error, 1 is information.
            if (this.settings.licenseStatus == 1 && this.app.modulestatus < 2) {
                if (this.settings.demoFlag == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", 0);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", 0);
                }
            } else if (this.settings.licenseStatus == 2 && this.app.modulestatus < 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", 1);
            }
            // temp is the fallback tunneling mode for a missing usetunneling key: 0 when
            // currTunneledCall is above 102 and the product is not enabled, 2 when tunnelingMode
            // is already 2 or more, else 1. It is taken before currtunneledcall is read below, so
            // the test uses the previous count.
            int temp = 1;
            if (this.settings.currTunneledCall > 102 && !PhoneCore.isProductEnabled()) {
                temp = 0;
            } else if (PhoneCore.tunnelingMode >= 2) {
                temp = 2;
            }
            // encryptMode 1 reads the first non-empty of encrypt, encrypted, useencryption and
            // use_encryption. Mode 0 forces encryption off, mode 2 forces it on, and other modes
            // leave it. The connection-type check below can set encryptMode 2 after this point,
            // and that value takes effect on the next run of this method.
            if (this.settings.encryptMode == 1) {
                String encryptSetting = this.settings.getConfigString("encrypt", "");
                if (encryptSetting.length() < 1) {
                    encryptSetting = this.settings.getConfigString("encrypted", "");
                }
                if (encryptSetting.length() < 1) {
                    encryptSetting = this.settings.getConfigString("useencryption", "");
                }
                if (encryptSetting.length() < 1) {
                    encryptSetting = this.settings.getConfigString("use_encryption", "");
                }
                PhoneCore.useEncryption = this.settings.getConfigBool(encryptSetting.toLowerCase().trim(), PhoneCore.useEncryption);
            } else if (this.settings.encryptMode == 0) {
                PhoneCore.useEncryption = false;
            } else if (this.settings.encryptMode == 2) {
                PhoneCore.useEncryption = true;
            }
            // With encryption on, no tunnel host and tunnelState below 4, tunnelState is reset to
            // 0.
            if (PhoneCore.useEncryption && PhoneCore.tunnelHost.length() < 1 && PhoneCore.tunnelState < 4) {
                PhoneCore.tunnelState = 0;
            }
            this.settings.currTunneledCall = PhoneCore.toLongOr(this.settings.getConfigString("currtunneledcall", ""), this.settings.currTunneledCall);
            PhoneCore.tunnelingMode = PhoneCore.toLongOr(this.settings.getConfigString("usetunneling", "").toLowerCase().trim(), temp);
            // Tunneling mode 1 is turned off when three things hold: method 21 encryption with a
            // key is not in use, there is no tunnel host, and either the server field is empty or
            // both user fields are empty. For example, encryption off, no tunnel host, a server
            // set but no usernames gives 0.
            if (PhoneCore.tunnelingMode == 1 && (PhoneCore.encryptionMethod != 21 || !PhoneCore.useEncryption || this.settings.encryptionKey.length() < 1) && PhoneCore.tunnelHost.length() < 1 && (this.app.GetFieldServer().length() < 1 || (this.app.GetFieldAuthusername().length() < 1 && this.app.GetFieldUsername().length() < 1))) {
                this.app.PutToDebugLog(5, "EVENT,disable tunneling 1");
                PhoneCore.tunnelingMode = 0;
            }
        } catch (Throwable th) {
        }
        try {
            // Same domain rule as in applyConfig, now tested on the server field, which may by now
            // carry a :5061 suffix.
            if (this.app.GetFieldServer().indexOf(this.settings.domain) >= 0) {
                if (PhoneCore.transport < 3) {
                    PhoneCore.transport = 7;
                }
                PhoneCore.wspMode = 2;
                if (this.settings.sessionLevel < 40) {
                    this.settings.sessionLevel = 40;
                }
                this.settings.logEvent(5, "EVENT,set iswsptrt3 to " + PhoneCore.intToString(PhoneCore.transport));
            } else if (PhoneCore.transport == 7 && PhoneCore.fallbackTransport >= 0) {
                PhoneCore.transport = PhoneCore.fallbackTransport;
                this.settings.logEvent(5, "EVENT,set iswsptrt4 to " + PhoneCore.intToString(PhoneCore.transport));
            }
            // Connection types 3, 4 and 5 force encryptMode 2, tunnelState 0 and dtmfMode 0.
            // Otherwise, encryption without a tunnel host also zeroes dtmfMode and tunnelState.
            if (this.settings.getConnectionType() == 3 || this.settings.getConnectionType() == 4 || this.settings.getConnectionType() == 5) {
                this.settings.encryptMode = 2;
                PhoneCore.tunnelState = 0;
                this.settings.dtmfMode = 0;
            } else if (PhoneCore.useEncryption && PhoneCore.tunnelHost.length() < 1) {
                this.settings.dtmfMode = 0;
                PhoneCore.tunnelState = 0;
            }
            this.settings.networkSpeed = PhoneCore.toLongOr(this.settings.getConfigString("cfgnetworkspeed", "").toLowerCase().trim(), this.settings.networkSpeed);
            this.settings.cpuSpeed = PhoneCore.toLongOr(this.settings.getConfigString("cfgcpuspeed", "").toLowerCase().trim(), this.settings.cpuSpeed);
            this.settings.qos = PhoneCore.toLongOr(this.settings.getConfigString("setqos", "").toLowerCase().trim(), this.settings.qos);
        } catch (Throwable th2) {
        }
        try {
            // proxyaddress defaults to empty. It becomes the user proxy and the saved original
            // only when no PhoneCore.proxyAddress is set.
            this.app.cfgproxyaddress = this.settings.getConfigString("proxyaddress", "").trim();
            if (this.app.cfgproxyaddress.length() > 0 && PhoneCore.proxyAddress.length() < 1) {
                this.app.usr_proxydomainandport = this.app.cfgproxyaddress;
                this.app.origproxyaddress = this.app.usr_proxydomainandport;
            }
            this.settings.numberRewriteRules = this.settings.buildRewriteRules();
            if (this.settings.numberRewriteRules.length() > 0) {
                this.app.PutToDebugLog(5, "EVENT, number rewrite rules: " + this.settings.numberRewriteRules);
            }
        } catch (Throwable th3) {
        }
        try {
            PhoneCore.customSipHeader = this.settings.getConfigString("customsipheader", PhoneCore.customSipHeader).trim();
            this.settings.apiKey = this.settings.getConfigString("apikey", this.settings.apiKey).trim();
            this.settings.serverApiKey = this.settings.getConfigString("serverapikey", this.settings.serverApiKey).trim();
            this.settings.serverApiUrl = this.settings.getConfigString("serverapiurl", this.settings.serverApiUrl).trim();
            this.settings.archive = this.settings.getConfigString("archive", this.settings.archive).trim();
            // httpserveraddress, continouscallto and both STUN server addresses default to empty,
            // so they are cleared when their keys are missing.
            PhoneCore.httpServerAddress = this.settings.getConfigString("httpserveraddress", "").trim();
            this.settings.bargeInHeader = this.settings.getConfigString("bargeinheader", this.settings.bargeInHeader).trim();
            this.settings.wpNotificationPrefix = this.settings.getConfigString("wpnotificationprefix", this.settings.wpNotificationPrefix).trim();
            this.settings.continuousCallTo = this.settings.getConfigString("continouscallto", "").trim();
            this.settings.stunServerAddress = this.settings.getConfigString("stunserveraddress", "").trim();
            this.settings.stunServerAddress2 = this.settings.getConfigString("stunserveraddress2", "").trim();
            PhoneCore.remoteHttpPort = PhoneCore.toLongOr(this.settings.getConfigString("remotehttpport", "").toLowerCase().trim(), PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = PhoneCore.toLongOr(this.settings.getConfigString("remotetunneltlsport", "").toLowerCase().trim(), PhoneCore.remoteTunnelTlsPort);
            this.settings.udpTos = PhoneCore.toLongOr(this.settings.getConfigString("udptos", "").toLowerCase().trim(), this.settings.udpTos);
            this.settings.doAecFastManual = PhoneCore.toLongOr(this.settings.getConfigString("doaec_fast_manual", "").toLowerCase().trim(), this.settings.doAecFastManual);
            this.settings.sendReinviteOnNoAudio = PhoneCore.toLongOr(this.settings.getConfigString("sendreinviteonnoaudio", "").toLowerCase().trim(), this.settings.sendReinviteOnNoAudio);
            this.settings.stunIsNotOkCount = PhoneCore.toLongOr(this.settings.getConfigString("stunisnotokcount", "").toLowerCase().trim(), this.settings.stunIsNotOkCount);
            this.settings.stunIsNotOkCount2 = PhoneCore.toLongOr(this.settings.getConfigString("stunisnotokcount2", "").toLowerCase().trim(), this.settings.stunIsNotOkCount2);
            this.settings.vibrate = PhoneCore.toLongOr(this.settings.getConfigString("vibrate", "").toLowerCase().trim(), this.settings.vibrate);
            this.settings.allCallCount = PhoneCore.toLongOr(this.settings.getConfigString("allcallcount", "").toLowerCase().trim(), this.settings.allCallCount);
            this.settings.allSuccCallCount = PhoneCore.toLongOr(this.settings.getConfigString("allsucccallcount", "").toLowerCase().trim(), this.settings.allSuccCallCount);
            this.settings.audioDeviceHash = PhoneCore.toLongOr(this.settings.getConfigString("audiodevicehash", "").toLowerCase().trim(), this.settings.audioDeviceHash);
            this.settings.audioDeviceHash2 = PhoneCore.toLongOr(this.settings.getConfigString("audiodevicehash2", "").toLowerCase().trim(), this.settings.audioDeviceHash2);
            this.settings.statJitterStart = PhoneCore.toLongOr(this.settings.getConfigString("stat_jitter_start", "").toLowerCase().trim(), this.settings.statJitterStart);
            this.settings.statJitterAll = PhoneCore.toLongOr(this.settings.getConfigString("stat_jitter_all", "").toLowerCase().trim(), this.settings.statJitterAll);
            this.settings.exitMethod = PhoneCore.toLongOr(this.settings.getConfigString("exitmethod", "").toLowerCase().trim(), this.settings.exitMethod);
            this.settings.exitUrl = this.settings.getConfigString("exiturl", this.settings.exitUrl).trim();
            this.settings.skipAudioDevFail = this.settings.getConfigBool(this.settings.getConfigString("skipaudiodevfail", "").toLowerCase().trim(), this.settings.skipAudioDevFail);
            this.settings.remoteTcpTunnelingRPort = PhoneCore.toLongOr(this.settings.getConfigString("remotetcptunnelingrport", "").toLowerCase().trim(), this.settings.remoteTcpTunnelingRPort);
            // Video options are read only when video is enabled. cfgvideo falls back to -1,
            // meaning not set.
            if (PhoneCore.videoEnabled) {
                PhoneCore.videoActive = this.settings.getConfigBool(this.settings.getConfigString("has_video", "").toLowerCase().trim(), PhoneCore.videoActive);
                int videoCfg = PhoneCore.toLongOr(this.settings.getConfigString("cfgvideo", "").toLowerCase().trim(), -1);
                // A preset first sets base values 1, 6, 1 and 5 for send SDP, auto accept, auto
                // send and auto send on receive. Then 2 disables video completely, 4 keeps it
                // inactive, 6 activates it, and 8 and 10 activate it with their own values and a
                // new video session. Anything else, 7 included, leaves it inactive for now.
                if (videoCfg >= 0) {
                    PhoneCore.videoCfg = videoCfg;
                    this.settings.videoSendSdp = 1;
                    this.settings.videoAutoAccept = 6;
                    this.settings.videoAutoSend = 1;
                    this.settings.videoAutoSendOnRec = 5;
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
                        case 8:
                            PhoneCore.videoActive = true;
                            this.settings.videoSendSdp = 1;
                            this.settings.videoAutoAccept = 10;
                            this.settings.videoAutoSend = 2;
                            this.settings.videoAutoSendOnRec = 10;
                            this.settings.videoShared = false;
                            this.settings.videoSession = PhoneCore.newVideoSession();
                            this.settings.videoStartTime = 0;
                            this.settings.videoStarted = true;
                            break;
                        case 10:
                            PhoneCore.videoActive = true;
                            this.settings.videoSendSdp = 2;
                            this.settings.videoAutoAccept = 15;
                            this.settings.videoAutoSend = 2;
                            this.settings.videoAutoSendOnRec = 15;
                            this.settings.videoShared = false;
                            this.settings.videoSession = PhoneCore.newVideoSession();
                            this.settings.videoStartTime = 0;
                            this.settings.videoStarted = true;
                            break;
                        default:
                            PhoneCore.videoActive = false;
                            break;
                    }
                }
                // The detailed keys are read when video is active or the preset is above 2, so
                // preset 7 reaches them even though the switch above left video inactive.
                if (PhoneCore.videoActive || videoCfg > 2) {
                    this.settings.videoTestMode = PhoneCore.toLongOr(this.settings.getConfigString("video_testmode", "").toLowerCase().trim(), this.settings.videoTestMode);
                    this.settings.videoSendSdp = PhoneCore.toLongOr(this.settings.getConfigString("video_sendsdp", "").toLowerCase().trim(), this.settings.videoSendSdp);
                    this.settings.videoAutoAccept = PhoneCore.toLongOr(this.settings.getConfigString("video_autoaccept", "").toLowerCase().trim(), this.settings.videoAutoAccept);
                    this.settings.videoAutoSendOnRec = PhoneCore.toLongOr(this.settings.getConfigString("video_autosendonrec", "").toLowerCase().trim(), this.settings.videoAutoSendOnRec);
                    this.settings.videoAutoSend = PhoneCore.toLongOr(this.settings.getConfigString("video_autosend", "").toLowerCase().trim(), this.settings.videoAutoSend);
                    this.settings.videoRecorderLaunchMode = PhoneCore.toLongOr(this.settings.getConfigString("video_recorderlaunchmode", "").toLowerCase().trim(), this.settings.videoRecorderLaunchMode);
                    this.settings.videoPlayerLaunchMode = PhoneCore.toLongOr(this.settings.getConfigString("video_playerlaunchmode", "").toLowerCase().trim(), this.settings.videoPlayerLaunchMode);
                    this.settings.videoDownloadMode = PhoneCore.toLongOr(this.settings.getConfigString("video_downloadmode", "").toLowerCase().trim(), this.settings.videoDownloadMode);
                    this.settings.videoH264Payload = PhoneCore.toLongOr(this.settings.getConfigString("video_h264payload", "").toLowerCase().trim(), this.settings.videoH264Payload);
                    this.settings.videoH263Payload = PhoneCore.toLongOr(this.settings.getConfigString("video_h263payload", "").toLowerCase().trim(), this.settings.videoH263Payload);
                    this.settings.videoMpeg4Payload = PhoneCore.toLongOr(this.settings.getConfigString("video_mpeg4payload", "").toLowerCase().trim(), this.settings.videoMpeg4Payload);
                    // The alternative payload types copy the main ones just read.
                    this.settings.videoH264PayloadAlt = this.settings.videoH264Payload;
                    this.settings.videoH263PayloadAlt = this.settings.videoH263Payload;
                    this.settings.videoMpeg4PayloadAlt = this.settings.videoMpeg4Payload;
                    this.settings.videoProfile = PhoneCore.toLongOr(this.settings.getConfigString("video_profile", "").toLowerCase().trim(), this.settings.videoProfile);
                    this.settings.videoExitMethod = PhoneCore.toLongOr(this.settings.getConfigString("video_exitmethod", "").toLowerCase().trim(), this.settings.videoExitMethod);
                    this.settings.videoExitUrl = this.settings.getConfigString("video_exiturl", this.settings.videoExitUrl).trim();
                    this.settings.videoMuxer = this.settings.getConfigString("video_muxer", this.settings.videoMuxer);
                    this.settings.videoMlibDirPlay = this.settings.getConfigString("video_mlibdirplay", this.settings.videoMlibDirPlay);
                    this.settings.videoMlibDirRec = this.settings.getConfigString("video_mlibdirrec", this.settings.videoMlibDirRec);
                    this.settings.videoSdpFilePath = this.settings.getConfigString("video_sdpfilepath", this.settings.videoSdpFilePath);
                    this.settings.videoSdpFileName = this.settings.getConfigString("video_sdpfilename", this.settings.videoSdpFileName);
                    this.settings.videoVenc = this.settings.getConfigString("video_venc", this.settings.videoVenc);
                    this.settings.videoCaching = PhoneCore.toLongOr(this.settings.getConfigString("video_caching", "").toLowerCase().trim(), this.settings.videoCaching);
                    this.settings.videoFps = PhoneCore.toLongOr(this.settings.getConfigString("video_fps", "").toLowerCase().trim(), this.settings.videoFps);
                    this.settings.videoLevel = PhoneCore.toLongOr(this.settings.getConfigString("video_level", "").toLowerCase().trim(), this.settings.videoLevel);
                    this.settings.videoVWidth = PhoneCore.toLongOr(this.settings.getConfigString("video_vwidth", "").toLowerCase().trim(), this.settings.videoVWidth);
                    this.settings.videoVHeight = PhoneCore.toLongOr(this.settings.getConfigString("video_vheight", "").toLowerCase().trim(), this.settings.videoVHeight);
                    this.settings.videoFWidth = PhoneCore.toLongOr(this.settings.getConfigString("video_fwidth", "").toLowerCase().trim(), this.settings.videoFWidth);
                    this.settings.videoFHeight = PhoneCore.toLongOr(this.settings.getConfigString("video_fheight", "").toLowerCase().trim(), this.settings.videoFHeight);
                    this.settings.videoBitrate = PhoneCore.toLongOr(this.settings.getConfigString("video_bitrate", "").toLowerCase().trim(), this.settings.videoBitrate);
                    this.settings.videoPayloadRewrite = PhoneCore.toLongOr(this.settings.getConfigString("video_payloadrewrite", "").toLowerCase().trim(), this.settings.videoPayloadRewrite);
                    this.settings.videoPayloadRewriteRtp = PhoneCore.toLongOr(this.settings.getConfigString("video_payloadrewrite_rtp", "").toLowerCase().trim(), this.settings.videoPayloadRewriteRtp);
                    this.settings.videoSeparateJvm = PhoneCore.toLongOr(this.settings.getConfigString("video_separatejvm", "").toLowerCase().trim(), this.settings.videoSeparateJvm);
                    this.settings.videoLiveCache = PhoneCore.toLongOr(this.settings.getConfigString("video_livecache", "").toLowerCase().trim(), this.settings.videoLiveCache);
                    this.settings.videoNetworkCache = PhoneCore.toLongOr(this.settings.getConfigString("video_networkcache", "").toLowerCase().trim(), this.settings.videoNetworkCache);
                    this.settings.videoNeedLocalPlayback = PhoneCore.toLongOr(this.settings.getConfigString("video_needlocalplayback", "").toLowerCase().trim(), this.settings.videoNeedLocalPlayback);
                    this.settings.videoSeparateLocalPlayback = PhoneCore.toLongOr(this.settings.getConfigString("video_separatelocalplayback", "").toLowerCase().trim(), this.settings.videoSeparateLocalPlayback);
                    this.settings.mvideoLaunchType = PhoneCore.toLongOr(this.settings.getConfigString("mvidelaunch_type", "").toLowerCase().trim(), this.settings.mvideoLaunchType);
                    this.settings.videoPort = PhoneCore.toLongOr(this.settings.getConfigString("video_port", "").toLowerCase().trim(), this.settings.videoPort);
                    this.settings.videoPlayerPort = PhoneCore.toLongOr(this.settings.getConfigString("video_player_port", "").toLowerCase().trim(), this.settings.videoPlayerPort);
                    this.settings.videoRecPort = PhoneCore.toLongOr(this.settings.getConfigString("video_rec_port", "").toLowerCase().trim(), this.settings.videoRecPort);
                    this.settings.videoScreenPort = PhoneCore.toLongOr(this.settings.getConfigString("video_screen_port", "").toLowerCase().trim(), this.settings.videoScreenPort);
                    this.settings.videoCodecUse = PhoneCore.toLongOr(this.settings.getConfigString("video_codec_use", "").toLowerCase().trim(), this.settings.videoCodecUse);
                    this.settings.profileLevelId = this.settings.getConfigString("profilelevelid", this.settings.profileLevelId);
                    this.settings.sprop = this.settings.getConfigString("sprop", this.settings.sprop);
                    this.settings.sprop2 = this.settings.getConfigString("sprop", this.settings.sprop2);
                    // A frame rate or level above 0 replaces both sprop values with d, overriding
                    // the keys just read.
                    if (this.settings.videoFps > 0) {
                        this.settings.sprop = "d";
                        this.settings.sprop2 = "d";
                    }
                    if (this.settings.videoLevel > 0) {
                        this.settings.sprop = "d";
                        this.settings.sprop2 = "d";
                    }
                    this.settings.videoRecordParams = this.settings.getConfigString("video_recordparams", this.settings.videoRecordParams);
                    this.settings.videoCodecParams = this.settings.getConfigString("video_codecparams", this.settings.videoCodecParams);
                    this.settings.videoCodec = this.settings.getConfigString("video_codec", this.settings.videoCodec);
                    this.settings.videoIp = this.settings.getConfigString("video_ip", this.settings.videoIp);
                    this.settings.videoPlayerIp = this.settings.getConfigString("video_player_ip", this.settings.videoPlayerIp);
                    this.settings.videoRecIp = this.settings.getConfigString("video_rec_ip", this.settings.videoRecIp);
                    this.settings.videoScreenIp = this.settings.getConfigString("video_screen_ip", this.settings.videoScreenIp);
                    this.settings.videoHtmlPageName = this.settings.getConfigString("video_htmlpagename", this.settings.videoHtmlPageName);
                    this.settings.videoHtmlPageNameRec = this.settings.getConfigString("video_htmlpagenamerec", this.settings.videoHtmlPageNameRec);
                    this.settings.videoHtmlPageMode = this.settings.getConfigString("video_htmlpagemode", this.settings.videoHtmlPageMode);
                    this.settings.videoWebcamName = this.settings.getConfigString("video_webcamname", this.settings.videoWebcamName);
                    // The webcam name is URL-encoded as UTF-8, so spaces become + and My Cam
                    // becomes My+Cam.
                    if (this.settings.videoWebcamName.length() > 0) {
                        this.settings.videoWebcamName = URLEncoder.encode(this.settings.videoWebcamName, "UTF-8");
                    }
                    this.settings.videoMrl = this.settings.getConfigString("video_mrl", this.settings.videoMrl);
                    this.settings.videoParam1 = this.settings.getConfigString("video_param1", this.settings.videoParam1);
                    this.settings.videoParam2 = this.settings.getConfigString("video_param2", this.settings.videoParam2);
                    this.settings.videoParam3 = this.settings.getConfigString("video_param3", this.settings.videoParam3);
                    this.settings.videoParam4 = this.settings.getConfigString("video_param4", this.settings.videoParam4);
                    this.settings.videoParam5 = this.settings.getConfigString("video_param5", this.settings.videoParam5);
                    this.settings.videoParam6 = this.settings.getConfigString("video_param6", this.settings.videoParam6);
                    this.settings.videoParam7 = this.settings.getConfigString("video_param7", this.settings.videoParam7);
                    this.settings.videoParam8 = this.settings.getConfigString("video_param8", this.settings.videoParam8);
                    this.settings.videoParam9 = this.settings.getConfigString("video_param9", this.settings.videoParam9);
                    this.settings.videoAddParam1 = this.settings.getConfigString("video_addparam1", this.settings.videoAddParam1);
                    this.settings.videoAddParam2 = this.settings.getConfigString("video_addparam2", this.settings.videoAddParam2);
                    this.settings.videoAddParam3 = this.settings.getConfigString("video_addparam3", this.settings.videoAddParam3);
                    this.settings.videoPlayerMrl = this.settings.getConfigString("video_player_mrl", this.settings.videoPlayerMrl);
                    this.settings.videoPlayerParam1 = this.settings.getConfigString("video_player_param1", this.settings.videoPlayerParam1);
                    this.settings.videoPlayerParam2 = this.settings.getConfigString("video_player_param2", this.settings.videoPlayerParam2);
                    this.settings.videoPlayerParam3 = this.settings.getConfigString("video_player_param3", this.settings.videoPlayerParam3);
                    this.settings.videoPlayerParam4 = this.settings.getConfigString("video_player_param4", this.settings.videoPlayerParam4);
                    this.settings.videoPlayerParam5 = this.settings.getConfigString("video_player_param5", this.settings.videoPlayerParam5);
                    this.settings.videoPlayerParam6 = this.settings.getConfigString("video_player_param6", this.settings.videoPlayerParam6);
                    this.settings.videoPlayerParam7 = this.settings.getConfigString("video_player_param7", this.settings.videoPlayerParam7);
                    this.settings.videoPlayerParam8 = this.settings.getConfigString("video_player_param8", this.settings.videoPlayerParam8);
                    this.settings.videoPlayerParam9 = this.settings.getConfigString("video_player_param9", this.settings.videoPlayerParam9);
                    this.settings.videoPlayerAddParam1 = this.settings.getConfigString("video_player_addparam1", this.settings.videoPlayerAddParam1);
                    this.settings.videoPlayerAddParam2 = this.settings.getConfigString("video_player_addparam2", this.settings.videoPlayerAddParam2);
                    this.settings.videoPlayerAddParam3 = this.settings.getConfigString("video_player_addparam3", this.settings.videoPlayerAddParam3);
                    this.settings.videoRecMrl = this.settings.getConfigString("video_rec_mrl", this.settings.videoRecMrl);
                    this.settings.videoRecParam1 = this.settings.getConfigString("video_rec_param1", this.settings.videoRecParam1);
                    this.settings.videoRecParam2 = this.settings.getConfigString("video_rec_param2", this.settings.videoRecParam2);
                    this.settings.videoRecParam3 = this.settings.getConfigString("video_rec_param3", this.settings.videoRecParam3);
                    this.settings.videoRecParam4 = this.settings.getConfigString("video_rec_param4", this.settings.videoRecParam4);
                    this.settings.videoRecParam5 = this.settings.getConfigString("video_rec_param5", this.settings.videoRecParam5);
                    this.settings.videoRecParam6 = this.settings.getConfigString("video_rec_param6", this.settings.videoRecParam6);
                    this.settings.videoRecParam7 = this.settings.getConfigString("video_rec_param7", this.settings.videoRecParam7);
                    this.settings.videoRecParam8 = this.settings.getConfigString("video_rec_param8", this.settings.videoRecParam8);
                    this.settings.videoRecParam9 = this.settings.getConfigString("video_rec_param9", this.settings.videoRecParam9);
                    this.settings.videoRecAddParam1 = this.settings.getConfigString("video_rec_addparam1", this.settings.videoRecAddParam1);
                    this.settings.videoRecAddParam2 = this.settings.getConfigString("video_rec_addparam2", this.settings.videoRecAddParam2);
                    this.settings.videoRecAddParam3 = this.settings.getConfigString("video_rec_addparam3", this.settings.videoRecAddParam3);
                    this.settings.videoScreenMrl = this.settings.getConfigString("video_screen_mrl", this.settings.videoScreenMrl);
                    this.settings.videoScreenParam1 = this.settings.getConfigString("video_screen_param1", this.settings.videoScreenParam1);
                    this.settings.videoScreenParam2 = this.settings.getConfigString("video_screen_param2", this.settings.videoScreenParam2);
                    this.settings.videoScreenParam3 = this.settings.getConfigString("video_screen_param3", this.settings.videoScreenParam3);
                    this.settings.videoScreenParam4 = this.settings.getConfigString("video_screen_param4", this.settings.videoScreenParam4);
                    this.settings.videoScreenParam5 = this.settings.getConfigString("video_screen_param5", this.settings.videoScreenParam5);
                    this.settings.videoScreenParam6 = this.settings.getConfigString("video_screen_param6", this.settings.videoScreenParam6);
                    this.settings.videoScreenParam7 = this.settings.getConfigString("video_screen_param7", this.settings.videoScreenParam7);
                    this.settings.videoScreenParam8 = this.settings.getConfigString("video_screen_param8", this.settings.videoScreenParam8);
                    this.settings.videoScreenParam9 = this.settings.getConfigString("video_screen_param9", this.settings.videoScreenParam9);
                    this.settings.videoScreenAddParam1 = this.settings.getConfigString("video_screen_addparam1", this.settings.videoScreenAddParam1);
                    this.settings.videoScreenAddParam2 = this.settings.getConfigString("video_screen_addparam2", this.settings.videoScreenAddParam2);
                    this.settings.videoScreenAddParam3 = this.settings.getConfigString("video_screen_addparam3", this.settings.videoScreenAddParam3);
                    // The preset is applied a second time after the keys, so 2, 4 and 6 win over
                    // them. 7 now activates video and raises the four values to at least 1, 5
                    // (when below 3), 2 and 10. For example, with no video keys, 1, 6, 1, 5 become
                    // 1, 6, 2, 10. 10 forces 15 for auto accept and auto send on receive. 8 has no
                    // case here, so its keys stand.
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
                            case 7:
                                PhoneCore.videoActive = true;
                                if (this.settings.videoSendSdp < 1) {
                                    this.settings.videoSendSdp = 1;
                                }
                                if (this.settings.videoAutoAccept < 3) {
                                    this.settings.videoAutoAccept = 5;
                                }
                                if (this.settings.videoAutoSend < 2) {
                                    this.settings.videoAutoSend = 2;
                                }
                                if (this.settings.videoAutoSendOnRec < 10) {
                                    this.settings.videoAutoSendOnRec = 10;
                                }
                                this.settings.videoShared = false;
                                this.settings.videoSession = PhoneCore.newVideoSession();
                                this.settings.videoStartTime = 0;
                                this.settings.videoStarted = true;
                                break;
                            case 10:
                                PhoneCore.videoActive = true;
                                if (this.settings.videoSendSdp < 2) {
                                    this.settings.videoSendSdp = 2;
                                }
                                this.settings.videoAutoAccept = 15;
                                if (this.settings.videoAutoSend < 2) {
                                    this.settings.videoAutoSend = 2;
                                }
                                this.settings.videoAutoSendOnRec = 15;
                                this.settings.videoShared = false;
                                this.settings.videoSession = PhoneCore.newVideoSession();
                                this.settings.videoStartTime = 0;
                                this.settings.videoStarted = true;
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
            // Video stays active only when it is enabled, sessionLevel is at least 40 and
            // isAllowed passes, and the video buttons follow the result. Active video gets a send
            // SDP of at least 1. When neither auto accept nor auto send is above 0, they become 5
            // and 1.
            if (!PhoneCore.videoEnabled) {
                PhoneCore.videoActive = false;
            }
            if (this.settings.sessionLevel < 40) {
                PhoneCore.videoActive = false;
            }
            if (!this.settings.isAllowed()) {
                PhoneCore.videoActive = false;
            }
            if (!PhoneCore.videoActive) {
                this.app.videoButton.setEnabled(false);
                this.app.videoButton.setVisible(false);
                this.app.stopVideoButton.setEnabled(false);
                this.app.stopVideoButton.setVisible(false);
            } else {
                this.app.videoButton.setEnabled(true);
                this.app.videoButton.setVisible(true);
                this.app.stopVideoButton.setEnabled(true);
                this.app.stopVideoButton.setVisible(true);
                if (this.settings.videoSendSdp < 1) {
                    this.settings.videoSendSdp = 1;
                }
                if (this.settings.videoAutoAccept < 1 && this.settings.videoAutoSend < 1) {
                    this.settings.videoAutoAccept = 5;
                    this.settings.videoAutoSend = 1;
                }
            }
        } catch (Throwable th5) {
        }
    }



    /**
     * Reads with getSetting. Turns the codec list and preferred codec into per-codec state
     * numbers, and derives AEC, denoise and AGC modes from the _orig settings and the machine
     * level. It then narrows codecs by registration and sessionLevel and, when applyLookAndFeel is
     * set, applies look and feel and colors. Each part has its own try, and only the codec gating
     * part logs its failure.
     */
    private void applySettings() {
        try {
            if (settings.getSetting("codec").length() > 0) {
                int tempautocodec = 0;
                // The list is wrapped in commas so each code matches only as a whole token. For
                // example, 1,10 becomes ,1,10, which matches ,1, and ,10, while a list of just 10
                // does not match ,1,.
                String codecstr = "," + settings.getSetting("codec") + ",";
                app.PutToDebugLog(5, "EVENT, selected codecstr is " +codecstr);
                // -1 in the list means automatic: the per-codec states are left alone, and
                // codecMode 1 becomes 2. Without -1, codecMode 1 becomes 0 and the states are
                // rebuilt below.
                if (codecstr.indexOf(",-1,") >= 0) {
                    tempautocodec = 1;
                    if (settings.codecMode == 1) {
                        settings.codecMode = 2;
                    }
                } else if (settings.codecMode == 1) {
                    settings.codecMode = 0;
                }

                // The same keyword as in applyConfig is expanded to voip. plus settings.domain
                // before the domain test.
                if ((app.serverdomainandport.length() > 0) && (app.serverdomainandport.equalsIgnoreCase("mizu"))) {
                    app.serverdomainandport = "voip." + settings.domain;
                }

                // The domain rule once more, on serverdomainandport. The fallback transport
                // applies only when the server field also lacks the domain.
                if (app.serverdomainandport.indexOf(settings.domain) >= 0) {
                    if (settings.transport < 3) {
                        settings.transport = 7;
                    }
                    settings.wspMode = 2;
                    if (settings.sessionLevel < 40) {
                        settings.sessionLevel = 40;
                    }
                    settings.logLine(5, "EVENT,set iswsptrt5 to " + PhoneCore.intToString(settings.transport));
                } else if ((settings.transport == 7) && (settings.fallbackTransport >= 0)) {
                    if (app.GetFieldServer().indexOf(settings.domain) < 0) {
                        settings.transport = settings.fallbackTransport;
                        settings.logLine(5, "EVENT,set iswsptrt6 to " + PhoneCore.intToString(settings.transport) + " " + app.serverdomainandport);
                    }
                }
                // Codes: 1 pcmu, 2 pcma, 3 gsm, 4 ilbc, 8 g719 (only with wspMode above 1), 5
                // speex, 6 speexwb, 7 speexuwb, 10 opus, 11 opuswb, 12 opusswb, 13 opusuwb. A
                // listed codec gets 2, or keeps 3 when it already had 3 or more, and an unlisted
                // one gets 1. For example, list 1,10 with opusState 3 and pcmuState 0 gives pcmu
                // 2, opus 3 and 1 for the rest.
                if (tempautocodec == 0) {
                    if (codecstr.indexOf(",1,") >= 0) {
                        if (settings.pcmuState >= 3) {
                            settings.pcmuState = 3;
                        } else {
                            settings.pcmuState = 2;
                        }
                    } else {
                        settings.pcmuState = 1;
                    }
                    if (codecstr.indexOf(",2,") >= 0) {
                        if (settings.pcmaState >= 3) {
                            settings.pcmaState = 3;
                        } else {
                            settings.pcmaState = 2;
                        }
                    } else {
                        settings.pcmaState = 1;
                    }
                    if (codecstr.indexOf(",3,") >= 0) {
                        if (settings.gsmState >= 3) {
                            settings.gsmState = 3;
                        } else {
                            settings.gsmState = 2;
                        }
                    } else {
                        settings.gsmState = 1;
                    }
                    if (codecstr.indexOf(",4,") >= 0) {
                        if (settings.ilbcState >= 3) {
                            settings.ilbcState = 3;
                        } else {
                            settings.ilbcState = 2;
                        }
                    } else {
                        settings.ilbcState = 1;
                    }
                    if ((codecstr.indexOf(",8,") >= 0) && (settings.wspMode > 1)) {
                        if (settings.g719State >= 3) {
                            settings.g719State = 3;
                        } else {
                            settings.g719State = 2;
                        }
                    } else {
                        settings.g719State = 1;
                    }
                    if (codecstr.indexOf(",5,") >= 0) {
                        if (settings.speexState >= 3) {
                            settings.speexState = 3;
                            settings.speexFlag = 3;
                        } else {
                            settings.speexState = 2;
                            settings.speexFlag = 2;
                        }
                    } else {
                        settings.speexState = 1;
                        settings.speexFlag = 1;
                    }
                    if (codecstr.indexOf(",6,") >= 0) {
                        if (settings.speexwbState >= 3) {
                            settings.speexwbState = 3;
                            settings.speexwbFlag = 3;
                        } else {
                            settings.speexwbState = 2;
                            settings.speexwbFlag = 2;
                        }
                    } else {
                        settings.speexwbState = 1;
                        settings.speexwbFlag = 1;

                    }
                    if (codecstr.indexOf(",7,") >= 0) {
                        if (settings.speexuwbState >= 3) {
                            settings.speexuwbState = 3;
                            settings.speexuwbFlag = 3;
                        } else {
                            settings.speexuwbState = 2;
                            settings.speexuwbFlag = 2;
                        }
                    } else {
                        settings.speexuwbState = 1;
                        settings.speexuwbFlag = 1;

                    }
                    if (codecstr.indexOf(",10,") >= 0) {
                        if (settings.opusState >= 3) {
                            settings.opusState = 3;
                            settings.opusFlag = 3;
                        } else {
                            settings.opusState = 2;
                            settings.opusFlag = 2;
                        }
                    } else {
                        settings.opusState = 1;
                        settings.opusFlag = 1;
                    }
                    if (codecstr.indexOf(",11,") >= 0) {
                        if (settings.opuswbState >= 3) {
                            settings.opuswbState = 3;
                            settings.opuswbFlag = 3;
                        } else {
                            settings.opuswbState = 2;
                            settings.opuswbFlag = 2;
                        }
                    } else {
                        settings.opuswbState = 1;
                        settings.opuswbFlag = 1;
                    }
                    if (codecstr.indexOf(",12,") >= 0) {
                        if (settings.opusswbState >= 3) {
                            settings.opusswbState = 3;
                            settings.opusswbFlag = 3;
                        } else {
                            settings.opusswbState = 2;
                            settings.opusswbFlag = 2;
                        }
                    } else {
                        settings.opusswbState = 1;
                        settings.opusswbFlag = 1;
                    }
                    if (codecstr.indexOf(",13,") >= 0) {
                        if (settings.opusuwbState >= 3) {
                            settings.opusuwbState = 3;
                            settings.opusuwbFlag = 3;
                        } else {
                            settings.opusuwbState = 2;
                            settings.opusuwbFlag = 2;
                        }
                    } else {
                        settings.opusuwbState = 1;
                        settings.opusuwbFlag = 1;
                    }
                }
                app.PutToDebugLog(5, "EVENT,cdf " + PhoneCore.intToString(settings.wspMode) + " " + PhoneCore.intToString(settings.g719State) + " " + (tempautocodec != 0 ? "true" : "false") + " " + PhoneCore.intToString(settings.transport) + " " + PhoneCore.intToString(settings.currentLevel()) + " " + codecstr);
            }
            // prefcodec raises one codec to 3 without lowering the others; g711 sets pcmu to 3 and
            // pcma to 2. Unknown names do nothing.
            String codecstr = settings.getSetting("prefcodec").trim().toLowerCase();
            if (codecstr.length() > 0) {
                if (codecstr.equals("g719") || codecstr.equals("g.719")) {
                    settings.g719State = 3;
                } else if (codecstr.equals("gsm")) {
                    settings.gsmState = 3;
                } else if (codecstr.equals("ilbc") || codecstr.equals("lbc")) {
                    settings.ilbcState = 3;
                } else if (codecstr.equals("pcma")) {
                    settings.pcmaState = 3;
                } else if (codecstr.equals("pcmu")) {
                    settings.pcmuState = 3;
                } else if (codecstr.equals("g711") || codecstr.equals("g.711")) {
                    settings.pcmuState = 3;
                    settings.pcmaState = 2;
                } else if (codecstr.equals("speex")) {
                    settings.speexState = 3;
                    settings.speexFlag = 3;
                } else if (codecstr.equals("speexwb")) {
                    settings.speexwbState = 3;
                    settings.speexwbFlag = 3;
                } else if (codecstr.equals("speexuwb")) {
                    settings.speexuwbState = 3;
                    settings.speexuwbFlag = 3;
                } else if (codecstr.equals("opus")) {
                    settings.opusState = 3;
                    settings.opusFlag = 3;
                } else if (codecstr.equals("opuswb")) {
                    settings.opuswbState = 3;
                    settings.opuswbFlag = 3;
                } else if (codecstr.equals("opusuwb")) {
                    settings.opusuwbState = 3;
                    settings.opusuwbFlag = 3;
                } else if (codecstr.equals("opusswb")) {
                    settings.opusswbState = 3;
                    settings.opusswbFlag = 3;
                }
            }
            // g719 is turned off whenever wspMode is below 1.
            if ((settings.g719State > 0) && (settings.wspMode < 1)) {
                settings.g719State = 0;
            }
            // A codecInit of 0 is marked as 2 once the lists are processed.
            if (settings.codecInit == 0) {
                settings.codecInit = 2;
            }

        } catch (Throwable t) {
        }

        try {

            // plc_orig falls back to -1, and any negative value keeps plcEnabled. 0 turns PLC off
            // and 1 or more turns it on. plcFlag copies the result.
            settings.plcOrig = PhoneCore.parseLongOr(settings.getSettingOr("plc_orig", ""), -1);
            if (settings.plcOrig >= 0) {
                if (settings.plcOrig < 1) {
                    settings.plcEnabled = false;
                } else {
                    settings.plcEnabled = true;
                }
            }
            settings.plcFlag = settings.plcEnabled;
            settings.denoiseOrig = PhoneCore.parseLongOr(settings.getSettingOr("denoise_orig", "").toLowerCase().trim(),settings.denoiseOrig);
            settings.agcOrig = PhoneCore.parseLongOr(settings.getSettingOr("agc_orig", "").toLowerCase().trim(),settings.agcOrig);
            settings.aecCalc = PhoneCore.parseLongOr(settings.getSettingOr("doaeccalculated", ""),settings.aecCalc);
            settings.aecOrigStr = settings.getSetting("aec_orig");

            // The AEC block runs when agc_orig is set, and it takes its choice from aec_orig.
            if (settings.getSettingOr("agc_orig", "").length() > 0) {
                String codecstr = "," + settings.getSetting("aec_orig") + ",";
                app.PutToDebugLog(5, "EVENT, selected aec is " +codecstr);
                int tempauto = 0;
                int tempdis = 0;
                int tempweb = 0;
                int tempsoft = 0;
                int temphard = 0;
                int temphuawei = 0;
                // The first matching code decides: -1 auto, 0 off, 1 web, 2 soft, 3 hard, and 4
                // the last flag, which selects aecExtraMode below. No match, an empty aec_orig
                // included, counts as auto.
                if (codecstr.indexOf(",-1,") >= 0) {
                    tempauto = 1;
                } else if (codecstr.indexOf(",0,") >= 0) {
                    tempdis = 1;
                } else if (codecstr.indexOf(",1,") >= 0) {
                    tempweb = 1;
                } else if (codecstr.indexOf(",2,") >= 0) {
                    tempsoft = 1;
                } else if (codecstr.indexOf(",3,") >= 0) {
                    temphard = 1;
                } else if (codecstr.indexOf(",4,") >= 0) {
                    temphuawei = 1;
                }

                if ((tempauto == 0) && (tempdis == 0) && (tempweb == 0) && (tempsoft == 0) && (temphard == 0) && (temphuawei == 0)) {
                    tempauto = 1;
                }

                if (tempauto != 0) {
                    tempdis = 0;
                    tempweb = 0;
                    tempsoft = 0;
                    temphard = 0;
                    temphuawei = 0;
                }

                if (tempdis != 0 && (tempauto != 0 || tempweb != 0 || tempsoft != 0 || temphard != 0 || temphuawei != 0)) {
                    tempdis = 0;
                }

                app.PutToDebugLog(5, "EVENT, xxxx aec dis 1");
                // Both modes start at 0. Off keeps 0, web sets 2 and auto sets 1. Soft, hard and
                // the last choice leave aecOrigMode at 0, so the ladder below ends at aecMode 0
                // for them.
                settings.aecMode = 0;
                settings.aecOrigMode = 0;

                if (tempdis != 0) {
                    settings.aecOrigMode = 0;
                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 2");

                } else if (tempweb != 0) {
                    settings.aecOrigMode = 2;
                    settings.aecMode = 2;
                } else if (tempauto != 0) {
                    settings.aecOrigMode = 1;
                    settings.aecMode = 1;
                }

                // Off clears fast, native and extra modes. Hard sets fast mode 2, soft sets native
                // mode 2, and the last choice sets extra mode 2.
                if (tempdis != 0) {
                    settings.aecFastMode = 0;
                    settings.aecNativeMode = 0;
                    settings.aecExtraMode = 0;
                } else if (temphard != 0) {
                    settings.aecFastMode = 2;
                } else if (tempsoft != 0) {
                    settings.aecNativeMode = 2;
                } else if (temphuawei != 0) {
                    settings.aecExtraMode = 2;
                }

                // First match wins. Orig 0 gives off and orig 2 gives on. For auto: level 0 or
                // more with calc 1 off, level 0 or less with calc 2 on, level -18 or less on, 18
                // or more off. Then calc 1 off, calc 2 on, level -9 or less on, 9 or more off.
                // Then, with agc or denoise orig above 1, a current level above 850 turns it on;
                // otherwise a level above 1150 does. For example, signal -20 with calc 0 gives on.
                if (settings.aecOrigMode < 1) {
                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 3");

                } else if (settings.aecOrigMode > 1) {
                    settings.aecMode = 1;
                } else if ((settings.signalLevel >= 0) && (settings.aecCalc == 1)) {
                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 4");

                } else if ((settings.signalLevel <= 0) && (settings.aecCalc == 2)) {
                    settings.aecMode = 1;
                } else if (settings.signalLevel <= -18) {
                    settings.aecMode = 1;
                } else if (settings.signalLevel >= 18) {
                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 5");

                } else if (settings.aecCalc == 1) {
                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 6");

                } else if (settings.aecCalc == 2) {
                    settings.aecMode = 1;
                } else if (settings.signalLevel <= -9) {
                    settings.aecMode = 1;
                } else if (settings.signalLevel >= 9) {

                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 7");

                } else if ((settings.agcOrig > 1) || (settings.denoiseOrig > 1)) {
                    if (settings.currentLevel() > 850) {
                        settings.aecMode = 1;
                    } else {
                        settings.aecMode = 0;
                        app.PutToDebugLog(5, "EVENT, xxxx aec dis 8");

                    }
                } else if (settings.currentLevel() > 1150) {
                    settings.aecMode = 1;

                } else {
                    settings.aecMode = 0;
                    app.PutToDebugLog(5, "EVENT, xxxx aec dis 9");

                }

                // In auto mode, fast AEC 1 is settled by level: with AEC on and level below 1000
                // it becomes 0, otherwise a level above 750 gives 2 and anything else 0. For
                // example, AEC off at level 800 gives 2. Native mode 1 becomes 2 above level 550,
                // else 0. Extra mode is always cleared.
                if (tempauto != 0) {
                    if (settings.aecFastMode == 1) {
                        if ((settings.aecMode == 1) && (settings.currentLevel() < 1000)) {
                            settings.aecFastMode = 0;
                        } else if ((settings.aecMode > 1) && (settings.currentLevel() < 750)) {
                            settings.aecFastMode = 0;
                        } else if (settings.currentLevel() > 750) {
                            settings.aecFastMode = 2;
                        } else {
                            settings.aecFastMode = 0;
                        }

                    }

                    if (settings.aecNativeMode == 1) {
                        if (settings.currentLevel() > 550) {
                            settings.aecNativeMode = 2;
                        } else {
                            settings.aecNativeMode = 0;
                        }
                    }
                    settings.aecExtraMode = 0;
                }
            }

            // denoise_orig, when set: 0 or below means off, above 2 gives mode 2, 2 gives mode 1,
            // and 1 is auto. Auto uses thresholds 1600 and 1350 when AEC is off and agc orig is 1
            // or less, else 1450 and 1250. denoiseFlag follows 2 and 3 unless manualOverride is 1,
            // while 0 always clears it. For example, auto with AEC on at level 1300 gives 1.
            if (settings.getSettingOr("denoise_orig", "").length() > 0) {
                if (settings.denoiseOrig < 1) {
                    settings.denoiseMode = 0;
                    settings.denoiseFlag=0;
                } else if (settings.denoiseOrig > 2) {
                    settings.denoiseMode = 2;
                    if (settings.manualOverride != 1) settings.denoiseFlag=2;
                } else if (settings.denoiseOrig > 1) {
                    settings.denoiseMode = 1;
                    if (settings.manualOverride != 1) settings.denoiseFlag=1;
                } else if ((settings.aecMode <= 0) && (settings.agcOrig <= 1) && (settings.agcOrig <= 1)) {
                    if (settings.currentLevel() > 1600) {
                        settings.denoiseMode = 2;
                    } else if (settings.currentLevel() > 1350) {
                        settings.denoiseMode = 1;
                    } else {
                        settings.denoiseMode = 0;

                    }
                } else {
                    if (settings.currentLevel() > 1450) {
                        settings.denoiseMode = 2;
                    } else if (settings.currentLevel() > 1250) {
                        settings.denoiseMode = 1;
                    } else {
                        settings.denoiseMode = 0;
                    }
                }
            }
            // agc_orig uses the same scheme, and it runs after denoise, so its auto branch sees
            // the new denoiseMode. Auto with AEC on: denoise 2 with a level above 1400, or a level
            // above 1550, gives 2, and above 1100 gives 1. With AEC off, above 1550 gives 2 and
            // above 1300 gives 1.
            if (settings.getSettingOr("agc_orig", "").length() > 0) {

                if (settings.agcOrig < 1) {
                    settings.agcFlag=0;
                    settings.agcMode = 0;
                } else if (settings.agcOrig > 2) {
                    if (settings.manualOverride != 1) settings.agcFlag=2;
                    settings.agcMode = 2;
                } else if (settings.agcOrig > 1) {
                    if (settings.manualOverride != 1) settings.agcFlag=1;
                    settings.agcMode = 1;
                } else if (settings.aecMode > 0) {
                    if ((settings.denoiseMode > 1) && (settings.currentLevel() > 1400)) {
                        settings.agcMode = 2;
                    } else if (settings.currentLevel() > 1550) {
                        settings.agcMode = 2;
                    } else if (settings.currentLevel() > 1100) {
                        settings.agcMode = 1;
                    } else {
                        settings.agcMode = 0;
                    }
                } else if (settings.currentLevel() > 1550) {
                    settings.agcMode = 2;
                } else if (settings.currentLevel() > 1300) {
                    settings.agcMode = 1;
                } else {
                    settings.agcMode = 0;
                }


            }

            app.PutToDebugLog(5, "EVENT, autovalues aec: " + PhoneCore.intToString(settings.aecMode) + ", aecfast: " + PhoneCore.intToString(settings.aecFastMode) +
                              ", aecnative: " + PhoneCore.intToString(settings.aecNativeMode) +
                              ", aecorig: " + PhoneCore.intToString(settings.aecOrigMode) + ", agc: " + PhoneCore.intToString(settings.agcMode) + ", denoise: " + PhoneCore.intToString(settings.denoiseMode) +
                              ", plc: " + PhoneCore.boolToStr(settings.plcEnabled));
        } catch (Throwable t) {

        }
        try {
            // With skipChecks, a needsCodecClamp result, and any of ilbc, pcma, pcmu, g719, speex,
            // opus or gsm above 1, every Speex and Opus wideband state and flag above 1 is capped
            // at 1.
            if (settings.skipChecks) {
                if ((settings.ilbcState > 1) || (settings.pcmaState > 1) || (settings.pcmuState > 1) || (settings.g719State > 1) || (settings.speexState > 1) || (settings.opusState > 1) || (settings.gsmState > 1)){
                    if (settings.needsCodecClamp()) {
                        if (settings.speexwbState > 1) {
                            settings.speexwbState = 1;
                        }
                        if (settings.speexuwbState > 1) {
                            settings.speexuwbState = 1;
                        }
                        if (settings.speexwbFlag > 1) {
                            settings.speexwbFlag = 1;
                        }
                        if (settings.speexuwbFlag > 1) {
                            settings.speexuwbFlag = 1;
                        }
                        if (settings.opuswbState > 1) {
                            settings.opuswbState = 1;
                        }
                        if (settings.opusuwbState > 1) {
                            settings.opusuwbState = 1;
                        }
                        if (settings.opusswbState > 1) {
                            settings.opusswbState = 1;
                        }
                        if (settings.opuswbFlag > 1) {
                            settings.opuswbFlag = 1;
                        }
                        if (settings.opusuwbFlag > 1) {
                            settings.opusuwbFlag = 1;
                        }
                        if (settings.opusswbFlag > 1) {
                            settings.opusswbFlag = 1;
                        }
                    }
                }

            }
            // When isRegistered is false at this point, AEC, denoise, AGC and aecStatus are
            // zeroed, overriding the auto results above.
            if (settings.isRegistered() == false) {
                app.PutToDebugLog(5, "EVENT, xxxx aec dis 10");
                settings.aecMode = 0;
                settings.denoiseMode = 0;
                settings.aecStatus = 0;
                settings.agcMode = 0;
            }


            // For servers outside settings.domain, sessionLevel limits codecs. Below 40 turns off
            // g719, Speex and Opus wideband, and flags A and B. 20 or less also turns off speex,
            // opus, gsm and aecLegacyMode, and below 50 turns off ilbc. For example, sessionLevel
            // 30 keeps pcmu, pcma, speex, opus and gsm, but drops ilbc and all wideband.
            if (app.serverdomainandport.indexOf(settings.domain) < 0) {
                if (settings.sessionLevel < 40) {
                    settings.g719State = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.speexwbState = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.speexuwbState = 0;
                }
                if (settings.sessionLevel <= 20) {
                    settings.speexState = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.opuswbState = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.opusuwbState = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.opusswbState = 0;
                }
                if (settings.sessionLevel <= 20) {
                    settings.opusState = 0;
                }
                if (settings.sessionLevel <= 20) {
                    settings.gsmState = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.boolFlagA = false;
                }
                if (settings.sessionLevel < 50) {
                    settings.ilbcState = 0;
                }
                if (settings.sessionLevel <= 20) {
                    settings.aecLegacyMode = 0;
                }
                if (settings.sessionLevel < 40) {
                    settings.boolFlagB = false;
                }
            }
            // The Speex and Opus flags are reset to the final states, so the flag values set in
            // the blocks above do not survive.
            settings.speexFlag = settings.speexState;
            settings.speexwbFlag = settings.speexwbState;
            settings.speexuwbFlag = settings.speexuwbState;
            settings.opusFlag = settings.opusState;
            settings.opuswbFlag = settings.opuswbState;
            settings.opusuwbFlag = settings.opusuwbState;
            settings.opusswbFlag = settings.opusswbState;

            // A codec that failed to load drops g719, and a codec error drops gsm.
            if (settings.codecLoadFailed == 1) {
                app.PutToDebugLog(3, "WARNING,disabling codec because cannot load");
                settings.g719State = 0;
            }
            if (settings.codecError == 1) {
                settings.gsmState = 0;
            }
            // no codec left preferred: fall back to PCMU
            if ((settings.ilbcState < 2) && (settings.pcmaState < 2) && (settings.pcmuState < 2) && (settings.g719State < 2) && (settings.speexState < 2) && (settings.gsmState < 2) && (settings.speexwbState < 2) && (settings.speexuwbState < 2) && (settings.opuswbState < 2) && (settings.opusuwbState < 2) && (settings.opusswbState < 2) && (settings.opusState < 2)) {
                settings.pcmuState = 2;
            }

        } catch (Throwable t) {
            settings.logError(3, "init 0002", t);

        }
        // reloadSettings runs LoadSettings again after the codec work.
        if (settings.reloadSettings) {
            app.LoadSettings();
        }

        // Look and feel and all colors are applied only when applyLookAndFeel is set.
        if (PhoneCore.applyLookAndFeel) {

        try {
            String colorstr = settings.getSettingOr("lookandfeel", "").trim();
            if (colorstr.length() > 0) {
                if (colorstr.equalsIgnoreCase("motif")) {
                    // setLookAndFeel throws for a class that is not present or not supported on
                    // this platform, and the empty catch then keeps the current look. nimbus
                    // searches the installed list and changes nothing if no entry matches.
                    // platform and system both use the system class. Unknown names are ignored.
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                } else if (colorstr.equalsIgnoreCase("nimbus")) {
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(info.getName())) {
                            UIManager.setLookAndFeel(info.getClassName());
                            break;
                        }
                    }
                } else if (colorstr.equalsIgnoreCase("metal")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                } else if (colorstr.equalsIgnoreCase("windows")) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } else if (colorstr.equalsIgnoreCase("mac")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                } else if (colorstr.equalsIgnoreCase("platform")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else if (colorstr.equalsIgnoreCase("system")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            }
        } catch (Throwable t) {

        }


        try {

            // The raw string is stored on app even when empty. "black" also switches the default
            // text color to white for statusLabel; a color_label_foreground below can then override it.
            String colorstr = settings.getSettingOr("color_background", "");
            app.color_background = colorstr;
            if (colorstr != null) {
                if (colorstr.toLowerCase().equalsIgnoreCase("black")) {
                    app.deftextcolor = Color.white;
                    app.statusLabel.setForeground(app.deftextcolor);
                }
            }

            if (colorstr.length() > 0) {
                // parseColor gets the current background as fallback.
                app.setBackground(settings.parseColor(colorstr, app.getBackground()));
            }

        } catch (Throwable t) {

        }
        try { //color_foreground
            String foregroundcolorstr = settings.getSettingOr("color_foreground", "");
            if (foregroundcolorstr.length() > 0) {
                app.setForeground(settings.parseColor(foregroundcolorstr, app.getForeground()));
            }
        } catch (Throwable t) {

        }
        try {
            // The raw text is stored on app even when empty. A non-empty value recolors every
            // listed label, each with its own current color as fallback.
            String colorstr = settings.getSettingOr("color_label_background", "");
            app.color_label_background = colorstr;
            if (colorstr.length() > 0) {
                app.passwordLabel.setBackground(settings.parseColor(colorstr, app.passwordLabel.getBackground()));
                app.usernameLabel.setBackground(settings.parseColor(colorstr, app.usernameLabel.getBackground()));
                app.spacerLabel.setBackground(settings.parseColor(colorstr, app.spacerLabel.getBackground()));
                app.serverLabel.setBackground(settings.parseColor(colorstr, app.serverLabel.getBackground()));
                app.statusLabel.setBackground(settings.parseColor(colorstr, app.statusLabel.getBackground()));
                app.headerLabel.setBackground(settings.parseColor(colorstr, app.headerLabel.getBackground()));
                app.speakerLabel.setBackground(settings.parseColor(colorstr, app.speakerLabel.getBackground()));
                app.microphoneLabel.setBackground(settings.parseColor(colorstr, app.microphoneLabel.getBackground()));
                app.headerLabel.setBackground(settings.parseColor(colorstr, app.headerLabel.getBackground()));


            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_label_foreground", "");
            app.color_label_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.passwordLabel.setForeground(settings.parseColor(colorstr, app.passwordLabel.getForeground()));
                app.usernameLabel.setForeground(settings.parseColor(colorstr, app.usernameLabel.getForeground()));
                app.spacerLabel.setForeground(settings.parseColor(colorstr, app.spacerLabel.getForeground()));
                app.serverLabel.setForeground(settings.parseColor(colorstr, app.serverLabel.getForeground()));
                app.statusLabel.setForeground(settings.parseColor(colorstr, app.statusLabel.getForeground()));
                app.headerLabel.setForeground(settings.parseColor(colorstr, app.headerLabel.getForeground()));
                app.speakerLabel.setForeground(settings.parseColor(colorstr, app.speakerLabel.getForeground()));
                app.microphoneLabel.setForeground(settings.parseColor(colorstr, app.microphoneLabel.getForeground()));
                app.headerLabel.setForeground(settings.parseColor(colorstr, app.headerLabel.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            // Edit colors cover the username, server, password and callto fields. The display name
            // and auth user fields are not recolored.
            String colorstr = settings.getSettingOr("color_edit_background", "");
            app.color_edit_background = colorstr;
            if (colorstr.length() > 0) {
                app.field_username.setBackground(settings.parseColor(colorstr, app.field_username.getBackground()));
                app.field_server.setBackground(settings.parseColor(colorstr, app.field_server.getBackground()));
                app.field_password.setBackground(settings.parseColor(colorstr, app.field_password.getBackground()));
                app.field_callto.setBackground(settings.parseColor(colorstr, app.field_callto.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_edit_foreground", "");
            app.color_edit_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.field_username.setForeground(settings.parseColor(colorstr, app.field_username.getForeground()));
                app.field_server.setForeground(settings.parseColor(colorstr, app.field_server.getForeground()));
                app.field_password.setForeground(settings.parseColor(colorstr, app.field_password.getForeground()));
                app.field_callto.setForeground(settings.parseColor(colorstr, app.field_callto.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {

            // Button colors cover the compact, toolbar and call-control buttons listed. Dial keys
            // have their own keys below.
            String colorstr = settings.getSettingOr("color_buton_background", "");
            app.color_buton_background = colorstr;
            if (colorstr.length() > 0) {
                app.compactCallButton.setBackground(settings.parseColor(colorstr, app.compactCallButton.getBackground()));
                app.compactChatButton.setBackground(settings.parseColor(colorstr, app.compactChatButton.getBackground()));
                app.logsButton.setBackground(settings.parseColor(colorstr, app.logsButton.getBackground()));
                app.settingsButton.setBackground(settings.parseColor(colorstr, app.settingsButton.getBackground()));
                app.connectButton.setBackground(settings.parseColor(colorstr, app.connectButton.getBackground()));
                app.transferButton.setBackground(settings.parseColor(colorstr, app.transferButton.getBackground()));
                app.conferenceButton.setBackground(settings.parseColor(colorstr, app.conferenceButton.getBackground()));
                app.forwardButton.setBackground(settings.parseColor(colorstr, app.forwardButton.getBackground()));
                app.voicemailButton.setBackground(settings.parseColor(colorstr, app.voicemailButton.getBackground()));
                app.chatButton.setBackground(settings.parseColor(colorstr, app.chatButton.getBackground()));
                app.callButton.setBackground(settings.parseColor(colorstr, app.callButton.getBackground()));
                app.holdButton.setBackground(settings.parseColor(colorstr, app.holdButton.getBackground()));
                app.muteButton.setBackground(settings.parseColor(colorstr, app.muteButton.getBackground()));
                app.redialButton.setBackground(settings.parseColor(colorstr, app.redialButton.getBackground()));
                app.hangupButton.setBackground(settings.parseColor(colorstr, app.hangupButton.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_buton_foreground", "");
            app.color_buton_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.compactCallButton.setForeground(settings.parseColor(colorstr, app.compactCallButton.getForeground()));
                app.compactChatButton.setForeground(settings.parseColor(colorstr, app.compactChatButton.getForeground()));
                app.logsButton.setForeground(settings.parseColor(colorstr, app.logsButton.getForeground()));
                app.settingsButton.setForeground(settings.parseColor(colorstr, app.settingsButton.getForeground()));

                app.connectButton.setForeground(settings.parseColor(colorstr, app.connectButton.getForeground()));
                app.transferButton.setForeground(settings.parseColor(colorstr, app.transferButton.getForeground()));
                app.conferenceButton.setForeground(settings.parseColor(colorstr, app.conferenceButton.getForeground()));
                app.forwardButton.setForeground(settings.parseColor(colorstr, app.forwardButton.getForeground()));
                app.voicemailButton.setForeground(settings.parseColor(colorstr, app.voicemailButton.getForeground()));
                app.chatButton.setForeground(settings.parseColor(colorstr, app.chatButton.getForeground()));
                app.callButton.setForeground(settings.parseColor(colorstr, app.callButton.getForeground()));
                app.holdButton.setForeground(settings.parseColor(colorstr, app.holdButton.getForeground()));
                app.muteButton.setForeground(settings.parseColor(colorstr, app.muteButton.getForeground()));
                app.redialButton.setForeground(settings.parseColor(colorstr, app.redialButton.getForeground()));
                app.hangupButton.setForeground(settings.parseColor(colorstr, app.hangupButton.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            // Unlike most other color strings, the dial and other-control colors are not stored on
            // app.
            String colorstr = settings.getSettingOr("color_buton_dial_background", "");
            if (colorstr.length() > 0) {
                app.key1.setBackground(settings.parseColor(colorstr, app.key1.getBackground()));
                app.key2.setBackground(settings.parseColor(colorstr, app.key2.getBackground()));
                app.key3.setBackground(settings.parseColor(colorstr, app.key3.getBackground()));
                app.key4.setBackground(settings.parseColor(colorstr, app.key4.getBackground()));
                app.key5.setBackground(settings.parseColor(colorstr, app.key5.getBackground()));
                app.key6.setBackground(settings.parseColor(colorstr, app.key6.getBackground()));
                app.key7.setBackground(settings.parseColor(colorstr, app.key7.getBackground()));
                app.key8.setBackground(settings.parseColor(colorstr, app.key8.getBackground()));
                app.key9.setBackground(settings.parseColor(colorstr, app.key9.getBackground()));
                app.keyStar.setBackground(settings.parseColor(colorstr, app.keyStar.getBackground()));
                app.key0.setBackground(settings.parseColor(colorstr, app.key0.getBackground()));
                app.keyHash.setBackground(settings.parseColor(colorstr, app.keyHash.getBackground()));
                app.key1.setBackground(settings.parseColor(colorstr, app.key1.getBackground()));
                app.key1.setBackground(settings.parseColor(colorstr, app.key1.getBackground()));
                app.key1.setBackground(settings.parseColor(colorstr, app.key1.getBackground()));

            }
        } catch (Throwable t) {
        }
        try {

            String colorstr = settings.getSettingOr("color_buton_dial_foreground", "");
            if (colorstr.length() > 0) {
                app.key1.setForeground(settings.parseColor(colorstr, app.key1.getForeground()));
                app.key2.setForeground(settings.parseColor(colorstr, app.key2.getForeground()));
                app.key3.setForeground(settings.parseColor(colorstr, app.key3.getForeground()));
                app.key4.setForeground(settings.parseColor(colorstr, app.key4.getForeground()));
                app.key5.setForeground(settings.parseColor(colorstr, app.key5.getForeground()));
                app.key6.setForeground(settings.parseColor(colorstr, app.key6.getForeground()));
                app.key7.setForeground(settings.parseColor(colorstr, app.key7.getForeground()));
                app.key8.setForeground(settings.parseColor(colorstr, app.key8.getForeground()));
                app.key9.setForeground(settings.parseColor(colorstr, app.key9.getForeground()));
                app.keyStar.setForeground(settings.parseColor(colorstr, app.keyStar.getForeground()));
                app.key0.setForeground(settings.parseColor(colorstr, app.key0.getForeground()));
                app.keyHash.setForeground(settings.parseColor(colorstr, app.keyHash.getForeground()));
                app.key1.setForeground(settings.parseColor(colorstr, app.key1.getForeground()));
                app.key1.setForeground(settings.parseColor(colorstr, app.key1.getForeground()));
                app.key1.setForeground(settings.parseColor(colorstr, app.key1.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_other_background", "");
            if (colorstr.length() > 0) {
                app.saveCheckBox.setBackground(settings.parseColor(colorstr, app.saveCheckBox.getBackground()));
                app.speakerSlider.setBackground(settings.parseColor(colorstr, app.speakerSlider.getBackground()));
                app.microphoneSlider.setBackground(settings.parseColor(colorstr, app.microphoneSlider.getBackground()));
                app.speakerIconSlider.setBackground(settings.parseColor(colorstr, app.speakerIconSlider.getBackground()));
                app.microphoneIconSlider.setBackground(settings.parseColor(colorstr, app.microphoneIconSlider.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_other_foreground", "");
            app.color_other_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.saveCheckBox.setForeground(settings.parseColor(colorstr, app.saveCheckBox.getForeground()));
                app.speakerSlider.setForeground(settings.parseColor(colorstr, app.speakerSlider.getForeground()));
                app.microphoneSlider.setForeground(settings.parseColor(colorstr, app.microphoneSlider.getForeground()));
                app.speakerIconSlider.setForeground(settings.parseColor(colorstr, app.speakerIconSlider.getForeground()));
                app.microphoneIconSlider.setForeground(settings.parseColor(colorstr, app.microphoneIconSlider.getForeground()));

            }
        } catch (Throwable t) {
        }
        try {

            // The settings button is relabelled only when both settingsButtonOn and deviceSelectOn
            // are set.
            if ((PhoneCore.settingsButtonOn) && (PhoneCore.deviceSelectOn)) {
                app.settingsButton.setText("Settings");
            app.settingsButton.setToolTipText("Select audio and video device");
            }
            // Color.yellow is the fallback, and the test compares references. So usestatuscolors
            // is left alone only when parseColor hands back that very constant. Any other result
            // turns it off and colors both status labels.
            Color tempcolor = settings.parseColor(settings.getSettingOr("color_status", ""), Color.yellow);
            if (tempcolor != Color.yellow) {
                app.usestatuscolors = false;
                app.statusLabel.setForeground(tempcolor);
                app.statusSpacerLabel.setForeground(tempcolor);
            }
        } catch (Throwable t) {
        }
        }
    }
   
    /**
     * Applies the loaded parameters to the fields and controls of the phone window.
     */
    private void applyInitialSettings() {
 try {
  // settings.md5 is set here, in the last stage, so the md5 tests in loadSettings and applyConfig
  // saw its value from before this call.
  this.settings.realm = this.settings.getParameter("realm");
  this.settings.md5 = this.settings.getParameter("md5");
  this.settings.quariviaToJs = this.settings.getParameterOrDefault("webphonetojs", "webphonetojs");
  if (this.settings.md5.length() > 0) {
   // an md5 is given: clear the password field
   app.SetFieldPwd("");
  } else
  {
   String password;
   // The password comes from the password key with settings.password as fallback, then f83bgg63sp,
   // trimmed. The placeholder pair PASSWORD and USERNAME turns it empty, and a passwordMode above
   // 0 passes it through convertPassword(false, ...).
   password = this.settings.getParameterOrDefault("password", this.settings.password);
   String newpassword;
   newpassword = this.settings.getParameterOrDefault("f83bgg63sp", password);
   newpassword = newpassword.trim();
   if ((newpassword != null) && newpassword.equals("PASSWORD") && this.settings.getParameter("username").equals("USERNAME")) {
    newpassword = ""; // allow empty in this case
   }
   if (newpassword != null) {
    newpassword = newpassword.trim();
   }
   if (this.settings.passwordMode > 0) {
    newpassword = this.settings.convertPassword(false, newpassword);
   }
   if ((newpassword == null)
        || (newpassword.length() < 1)) { // keep the password already in the field
    // So a cleared placeholder or an empty conversion result leaves the password field as it was,
    // rather than emptying it.
    newpassword = app.GetFieldPwd();
   }
   
   app.SetFieldPwd(newpassword);
  }
 } catch (Throwable t) {
 }
 
 try {
  // A volumeControlMode of 1 is resolved to 2 with the advanced view and to 3 without it. The
  // slider block below then shows controls by the resolved mode.
  if (this.settings.volumeControlMode == 1) {
   if (this.settings.showAdvanced) {
   this.settings.volumeControlMode = 2;
   } else {
   this.settings.volumeControlMode = 3;
  } }
  // callto comes from the field, then initialCallto when set, then the callto key, then
  // nwn7a3plgt, each falling back to the one before. A non-empty result, even one that was only in
  // the field, sets hascalltosetting.
  String callto = app.GetFieldCallto();
  if (this.settings.initialCallto.length() > 0) { callto=this.settings.initialCallto;}
  callto = this.settings.getParameterOrDefault("callto", callto);
  String calltoq;
  calltoq = this.settings.getParameterOrDefault("nwn7a3plgt", callto);
  if (calltoq.length() > 0) {
      app.hascalltosetting = true;
  }
  app.SetFieldCallto(calltoq,true);
 } catch (Throwable t) {
 }
 
 try {
  // disableCallButtons only disables buttons and never re-enables them.
  if (this.settings.disableCallButtons) {
   app.callButton.setEnabled(false);
   app.compactChatButton.setEnabled(false);
   app.chatButton.setEnabled(false);
  }
  // The compact view hides the server, password, username, display name and auth user rows and
  // unchecks saveCheckBox. The normal view shows the server, password and username rows and checks
  // it, but leaves the display name and auth user rows as loadSettings left them.
  if (app.iscompact) {
   app.compactCallButton.setVisible(true);
   app.compactChatButton.setVisible(true);
   app.serverLabel.setVisible(false);
   app.field_server.setVisible(false);
   app.passwordLabel.setVisible(false);
   app.field_password.setVisible(false);
   app.saveCheckBox.setSelected(false);
   app.usernameLabel.setVisible(false);
   app.field_username.setVisible(false);
   app.passwordLabel.setVisible(false);
   app.field_password.setVisible(false);
   app.displayNameLabel.setVisible(false);
   app.authNameLabel.setVisible(false);
   app.field_displayname.setVisible(false);
   app.field_authusername.setVisible(false);
  } else { // show the normal buttons and fields when not compact
   app.compactCallButton.setVisible(false);
   app.compactChatButton.setVisible(false);
   app.serverLabel.setVisible(true);
   app.field_server.setVisible(true);
   app.passwordLabel.setVisible(true);
   app.field_password.setVisible(true);
   app.saveCheckBox.setSelected(true);
   app.usernameLabel.setVisible(true);
   app.field_username.setVisible(true);
   app.passwordLabel.setVisible(true);
   app.field_password.setVisible(true);
  }
  // Buttons are only hidden here, never shown. Without the advanced view all four go. With it,
  // level 0 hides all four, 1 keeps transfer, 2 also keeps conference, 3 also keeps forward, and 4
  // or more hides none. For example, level 2 hides forward and voicemail.
  if (this.settings.showAdvanced == false) {
   app.transferButton.setVisible(false);
   app.conferenceButton.setVisible(false);
   app.forwardButton.setVisible(false);
   app.voicemailButton.setVisible(false);
  } else {
   // the advanced level decides how many of these buttons stay visible
   if (this.settings.advancedLevel < 1) {
    app.transferButton.setVisible(false);
    app.conferenceButton.setVisible(false);
    app.forwardButton.setVisible(false);
    app.voicemailButton.setVisible(false);
    } else {
     if (this.settings.advancedLevel < 2) {
      app.conferenceButton.setVisible(false);
      app.forwardButton.setVisible(false);
      app.voicemailButton.setVisible(false);
      } else {
       if (this.settings.advancedLevel < 3) {
        app.forwardButton.setVisible(false);
        app.voicemailButton.setVisible(false);
        } else {
         if (this.settings.advancedLevel < 4) {
          app.voicemailButton.setVisible(false);
         }
        }
       }
      }
     }
    } catch (Throwable t) {
    }
    
 // hideServer hides the server row after the view choice above, so it applies in both views.
 if (PhoneCore.hideServer == true) {
  try {
   app.serverLabel.setVisible(false); // hidden host
   app.field_server.setVisible(false); // hidden host
  } catch (Throwable t) {
  }
 }
 
 // hideAccountFields comes from hideusernamepwdinput in loadSettings, and it also hides
 // saveCheckBox.
 if (this.settings.hideAccountFields == true) {
  try {
   app.field_username.setVisible(false); // hidden username
   app.field_password.setVisible(false); // hidden password
   app.field_server.setVisible(false); // hidden host
   app.saveCheckBox.setVisible(false);
   app.usernameLabel.setVisible(false); // hidden username
   app.passwordLabel.setVisible(false); // hidden password
  } catch (Throwable t) {
  }
 }
 
    // These switches only hide. hasConference false hides the conference button even where the
    // advanced level kept it.
    try {
      if (this.settings.showConnectButton == false) {
        app.connectButton.setVisible(false);
      }
      if (this.settings.showMuteButton == false) {
        app.muteButton.setVisible(false);
      }
      if (this.settings.showHoldButton == false) {
        app.holdButton.setVisible(false);
      }
      if (this.settings.showHangupButton == false) {
        app.hangupButton.setVisible(false);
      }
      if (this.settings.showSettingsButton == false) {
        app.settingsButton.setVisible(false);
      }
      if (this.settings.redialButtonVisibility==0) {
        app.redialButton.setVisible(false);
      }
      if (this.settings.hasConference == false) {
        app.conferenceButton.setVisible(false);
      }
    } catch (Throwable t) {
    }

 try {
  // Mode 0 hides every slider, label and icon button. Mode 3 hides the sliders and labels and,
  // when iconLevel is 2 or more and dojniparts is set, loads images for the icon buttons. Any
  // other mode keeps the sliders and hides the icon controls.
  if (this.settings.volumeControlMode==0) { // no volume ctrls
   app.speakerSlider.setVisible(false);
   app.microphoneSlider.setVisible(false);
   app.speakerLabel.setVisible(false);
   app.microphoneLabel.setVisible(false);
   app.speakerIconSlider.setVisible(false);
   app.microphoneIconSlider.setVisible(false);
   app.speakerIconButton.setVisible(false);
   app.microphoneIconButton.setVisible(false);
  } else {
   if (this.settings.volumeControlMode==3) { // no spk/mic slider
    app.speakerSlider.setVisible(false);
    app.microphoneSlider.setVisible(false);
    app.speakerLabel.setVisible(false);
    app.microphoneLabel.setVisible(false);
    if (this.settings.iconLevel>=2 && PhoneCore.dojniparts) {
     try {
      java.net.URL imgURL;
      ClassLoader cl = app.getClass().getClassLoader();
      // getResource returns null for a missing image, and new ImageIcon with a null URL throws
      // NullPointerException. A missing image therefore ends in the catch, which logs it and hides
      // both icon buttons.
      imgURL = cl.getResource("quarivia/speaker.jpg");
      javax.swing.ImageIcon imgIcon = new javax.swing.ImageIcon(imgURL);
      app.speakerIconButton.setIcon(imgIcon);
      imgIcon = new javax.swing.ImageIcon(cl.getResource("quarivia/micro.jpg"));
      app.microphoneIconButton.setIcon(imgIcon);
     } catch (Throwable t) {
      this.settings.logError(4, "phone.icons", t);
      app.speakerIconButton.setVisible(false);
      app.microphoneIconButton.setVisible(false);
     }
    }
   } else { // with spk/mic slider
    app.speakerIconSlider.setVisible(false);
    app.microphoneIconSlider.setVisible(false);
    app.speakerIconButton.setVisible(false);
    app.microphoneIconButton.setVisible(false);
   }
  }
  // Levels 0 and 1 hide both messaging buttons, level 2 relabels chatButton, and higher levels
  // leave it unchanged.
  if (PhoneCore.messagingLevel < 2) {
   app.compactChatButton.setVisible(false);
   app.chatButton.setVisible(false);
  } else {
   if (PhoneCore.messagingLevel == 2) {
    app.chatButton.setText("SMS");
   }
  }
   // A callControlLevel below 2 hides both call buttons.
   if (this.settings.callControlLevel<2) {
    app.compactCallButton.setVisible(false);
    app.callButton.setVisible(false);
   }
   
   // logo
   if (this.settings.showLogo && PhoneCore.dojniparts) {
    try {
     URL imgURL;
     ClassLoader cl = app.getClass().getClassLoader();
     imgURL = cl.getResource("quarivia/logo.jpg");
     javax.swing.ImageIcon imgIcon = new javax.swing.ImageIcon(imgURL);
     app.logoButton.setIcon(imgIcon);
     app.logoButton.setVisible(true);
    } catch (Throwable t) {
        this.settings.logError(4, "phone.logo", t);
     app.logoButton.setVisible(false);
    }
   } else {
    app.logoButton.setVisible(false);
   }
       
   } catch (Throwable t) {
   }
   
   try { // reset the sliders to the configured volumes
    // getVolume takes true for the speaker and false for the microphone, with each slider's
    // current value as fallback. Both slider kinds are set from the same source.
    app.speakerSlider.setValue(this.settings.getVolume(true,app.speakerSlider.getValue()));
    app.microphoneSlider.setValue(this.settings.getVolume(false,app.microphoneSlider.getValue()));
    app.speakerIconSlider.setValue(this.settings.getVolume(true,app.speakerIconSlider.getValue()));
    app.microphoneIconSlider.setValue(this.settings.getVolume(false,app.microphoneIconSlider.getValue()));
   } catch (Throwable t) {
       this.settings.logError(2, "phone.setvol", t);
   }
   
  // This block has no try of its own. A Throwable here ends the stage in initialize's catch and
  // skips the fixed fields, the timer and modulestatus 2.
  if (PhoneCore.showTextArea == false) {
   app.messageArea.setVisible(false);
   app.sendButton.setVisible(false);
   app.clearButton.setVisible(false);
   app.copyButton.setVisible(false);
   app.messageArea.setVisible(false);
   app.messageScrollPane.setVisible(false);
  }
  
  try {
   // Fixed values override their fields and lock them. fixedServer applies unless
   // keepEnteredServer is set and the field holds text, fixedUsername fills both user fields, and
   // fixedPassword fills the password. fixedCallto is filled but stays editable. defaultServer
   // only fills an empty server field.
   if (PhoneCore.fixedServer.length() > 0 &&
        (this.settings.keepEnteredServer == false || app.GetFieldServer().length() < 1)) {
    app.SetFieldServer(PhoneCore.fixedServer,true);
    app.field_server.setEnabled(false);
   }
   if (PhoneCore.fixedUsername.length() > 0) {
    app.SetFieldAuthusername(PhoneCore.fixedUsername);
    app.field_authusername.setEnabled(false);
    app.SetFieldUsername(PhoneCore.fixedUsername);
    app.field_username.setEnabled(false);
   }
   if (PhoneCore.fixedPassword.length() > 0) {
    app.SetFieldPwd(PhoneCore.fixedPassword);
    app.field_password.setEnabled(false);
   }
   if (PhoneCore.fixedCallto .length() > 0) {
    app.SetFieldCallto(PhoneCore.fixedCallto,true);
   }
   if (PhoneCore.defaultServer.length() > 0) {
    if (app.GetFieldServer().length() < 1) {
     app.SetFieldServer(PhoneCore.defaultServer,true);
    }
   }
  } catch (Throwable t) {
  }

  try {
   // A Swing timer repeats by default, so the listener fires on the event thread every 100 ms,
   // until DoStop stops it.
   app.guitimer = new Timer(100, new GuiRefreshListener(app));
   app.guitimer.start();
     if (PhoneCore.dojniparts) {
     // The GUI is translated only with dojniparts, after the timer has started.
     app.TranslateGUI();
    }
   } catch (Throwable t) {
   }
    
   try {
    app.PutToDebugLog(3, "EVENT," + PhoneCore.productName+" init finished2");
    // modulestatus 2 marks the start as done. A later initialize skips the parameter load,
    // applySettings2 stops after its address block, and the license dialogs stay silent. If the
    // log line above throws, this assignment is skipped.
    app.modulestatus = 2;
   } catch (Throwable t) {
       this.settings.logError(2, "phone.autoactions", t);
   }
}
}

package quarivia;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.LongAdder;
import javax.swing.JComponent;

/**
 * The phone engine: the parameter store, the settings that the ConfigApplier stages read and
 * write, the log, and the text, number and file helpers that the other classes share.
 */
public class PhoneCore
{
  static final Random random = new Random();

  static
  {
    // a proxy login may be Basic on CONNECT too (the JDK turns that off unless told)
    if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null)
    {
      System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
    }
  }

  /** The main window this engine belongs to. */
  QuariVia quariVia = null;

  /** Everything logged, for the log window. */
  final StringBuffer logText = new StringBuffer();
  Writer logFile = null;

  int licenseStatus = 0;
  int demoFlag = 0;

  // ---------------------------------------------------------------- settings
  int uiMode;
  static boolean localeLocked;
  static boolean embeddedMode;
  String userDirectory = "";
  String appDirectory = "";
  static boolean skipUrlParams;
  static boolean suppressUrlParamErrors;
  Map<String, String> settingsMap = new LinkedHashMap<>();
  static Map<String, String> globalCache = new Hashtable<>();
  static Map<String, String> globalStore = new Hashtable<>();
  String configFileName = "quarivia.cfg";
  String configFileNameEx = "";
  int autoCfgSave;
  static String passPhrase = "";
  String storageDir = "";
  String ftpAutoProvisioning = "";
  String ftpAddress = "";
  String httpAddress = "";
  String ftpContacts = "";
  static int autoProvisioning;
  int loadContacts;
  int resetOnVersionChange;
  int cfgFileVersion;
  static boolean canOpenLogView = true;
  public int logLevel = 1;
  static boolean isWebPlatform;
  static boolean isDesktopPlatform;
  static boolean isWinService;
  static int mainPort = 18422;
  static int securePort = 18422;
  static int auxPort = 18421;
  boolean configApplied;
  int encV2ProxyMode;
  static boolean verboseLogging;
  boolean canLogToFile;
  int debugViewLevel;
  int languageIndex;
  int randomId;
  static String productName = "QuariVia";
  int startCount;
  static boolean io;
  int subscribeFailCount;
  int counterMode;
  int counterSlot;
  int counterValue;
  int counterTotal;
  String counterUser = "";
  String counterServer = "";
  String counterNote = "";
  int callCount;
  int callSeconds;
  int failCount;
  int retryCount;
  int sentCount;
  int receivedCount;
  int dropCount;
  int errorCount;
  int warnCount;
  boolean hasCounterStore;
  LongAdder counterStore = null;
  int featureLevel;
  boolean extraFeaturesEnabled;
  int displayLevel;
  String headerText = "";
  boolean compactDefault;
  boolean displaySipUsername;
  boolean displayDisplayName;
  boolean fastEncrypt;
  String fastEncryptKey = "";
  byte[] fastEncryptKeyData = null;
  boolean debugMode;
  boolean allowHttpUserInteraction;
  int startSipStack;
  String password = "";
  String md5 = "";
  boolean autoRegister;
  String wpapiConnectToAddress = "";
  static int wpapiListenPort;
  static int wpapiUdpListenPort;
  static int wpapiConnectPort;
  String techPrefix = "";
  String blacklist = "";
  String mediaEncHExt = "";
  static int brandId;
  static int enablePresence;
  static String brandName = "";
  static String licenseId = "";
  static String tunnelHost = "";
  static String preconfigServerAddress = "";
  String opusExt = "";
  String proxyUsername = "";
  String proxyPassword = "";
  String remoteProxyUsername = "";
  String remoteProxyPassword = "";
  String acceptText = "";
  String rejectText = "";
  int getSockLocalIp;
  int opusPayload = 107;
  int opusWbPayload;
  int opusUwbPayload;
  int opusSwbPayload;
  int opusChannels;
  static String userAgent = "";
  String rDeviceId = "";
  String supportList = "";
  String deviceAddress = "";
  static int transport;
  int mediaEncryption;
  int strictSrtp;
  int configuredMediaEncryption;
  int udpPacketLoss1;
  int udpPacketLoss2;
  int translateMode;
  int udpReadTimeout;
  static int showServerInput;
  static String presetServerAddress = "";
  static boolean autoTransportDetect;
  boolean canTransportSwitch;
  boolean canTryUdpDirectEp;
  static boolean allowSimpleUdpEncrypt;
  boolean autoTransportUdp;
  boolean autoTransportTcpDirect;
  boolean autoTransportTcpDirect2;
  boolean autoTransportTcpProxy;
  boolean autoTransportTcpProxySocks;
  boolean autoTransportTcpRemoteProxySocks;
  boolean autoTransportRemoteProxyConnect;
  boolean autoTransportTls;
  boolean autoTransportRemoteTunnel;
  boolean autoTransportProxyConnect;
  static boolean autoTransportHttp;
  static String directServerAddress = "";
  static String directServerDomain = "";
  String audioDeviceIn = "";
  String audioDeviceOut = "";
  String audioDeviceRing = "";
  int routingMode;
  static int useStun;
  int useRport;
  static int rtpStun;
  int p2pRtp;
  int p2pRtpEncrypt;
  int aqTest;
  int waitForStun;
  int doubleSendRtp;
  int checkSystemHttpProxy;
  int pastMaxCallCount;
  int multipleRtp;
  static int gsmState;
  static int ilbcState;
  static int speexState;
  static int speexwbState;
  static int speexuwbState;
  static int opusState;
  static int opuswbState;
  static int opusuwbState;
  static int opusswbState;
  public int opusFec = -1;
  public int opusAutoBiw;
  public int opusDtx = -1;
  public int opusVbr = -1;
  public int opusLoss = -1;
  public int opusComplexity = -1;
  public int opusSampleRate = -1;
  public int opusBitrate = -1;
  public int opusBandwidth = -1;
  boolean strictIp;
  boolean needUnregister;
  int disableWbForPstn;
  boolean disableWbOnMac;
  boolean releaseAfterWidebandCheck;
  int reopenWithDifferentSampleRate;
  int callRetryOnReject;
  int canLoadG729;
  int canLoadGsm;
  static int alwaysAllowLowCodec;
  static int useG729;
  int playRing;
  static int pcmuState = 2;
  static int pcmaState = 2;
  int useH264 = 2;
  int useH261;
  int useH263;
  int useMpeg4;
  int useMpeg2;
  int useMpeg1;
  int useV8;
  int useTheora;
  int maxJitterPackets;
  int jitterSize;
  int rtpPort;
  int incRtpPort;
  int signalingPort;
  String fawLocalIp = "";
  String localIp = "";
  int natOpenPackets;
  int natOpenPacketType;
  int rejectCallTo;
  int acceptSrvExpire;
  long registerInterval;
  long registerIval;
  String allowList = "";
  int authType;
  int allowRecordRouteComma;
  int maxLines;
  int discMode;
  int checkLastSdpConnect;
  int transferType;
  int allowReplace;
  int checkViaAddress;
  int audioBufferLength;
  boolean enableAudio;
  boolean hideAccountFields;
  int transferDelay;
  int transferWithReplace;
  int disconIncomingRefer;
  int subscribeForTransfer;
  int holdOnTransfer;
  int holdTypeOnHold;
  int muteOnHold;
  int defMute;
  boolean enableIpv6;
  boolean searchForLocalAddress;
  int acceptHoldChange;
  int addContactToRoute;
  int httpContentLength;
  int voiceRecording;
  static boolean isAndroid;
  int voiceRecFormat;
  int voiceRecordingBuff;
  int voiceRecFilename;
  String voiceRecFilenamePrefix = "";
  int voiceRecordingUploadSec;
  int ftpRetry;
  String voiceRecFtpAddr = "";
  String voiceRecHttpAddr = "";
  int httpRecStreaming;
  long waitForUnregister;
  int callerIdDisplay;
  int rejectAction;
  int useHttpProxy;
  int httpMode;
  String httpProxyUrl = "";
  int favorizeContactAddr;
  int audioPlayThread;
  int asyncAudioOpen;
  int discOnTransfer;
  int allowExternServices;
  int checkSubscriptionState;
  int ackForAuthRequest;
  long timer;
  long timer2;
  long timer2Span;
  int audioRecorder;
  int useRoutingApi;
  int audioPlayer;
  int speakerphonePlayer;
  int speakerphoneOutput;
  int incomingCallAlert;
  int forceWifi;
  String acceptHeader = "";
  String allowEventsHeader = "";
  static String charsetSip = "";
  static String charsetBytes = "";
  int focusAudio;
  int speakerMode;
  boolean rtcp;
  boolean prack;
  boolean sendRegistrationEvent;
  static String alternateLocalPorts = "";
  boolean hasConnect;
  static boolean hasGui = true;
  int localAddrFromSock;
  int udpConnect;
  int optionsAnswer;
  int voicemail;
  int serviceLevel;
  String voicemailNum = "";
  boolean mustConnect;
  boolean preferUserSettings;
  boolean hasHold;
  boolean hasMute;
  int checkSrvRecords;
  int srvCanFailover;
  int srvAllWeight;
  boolean hasRedial;
  boolean hasConference = true;
  boolean hasAudio;
  static boolean logToConsole;
  boolean changeAudioDevImmediate;
  int forceGc;
  boolean invRecordRoute;
  int changeSpToRing;
  int discCode;
  int disableLocalhostQuery;
  int userRejectDiscCode;
  long keepAliveIval = 25000;
  long rtpKeepAliveIval;
  int keepAliveType;
  long ringTimeout;
  long callTimeout;
  long maxCallDuration;
  boolean hasIncomingCall;
  boolean showLogo;
  boolean stereoMode;
  boolean startRecordingFirst;
  boolean enableAecOnMac;
  public boolean opusOnMac32Bit;
  boolean sendRtpOnMuted;
  boolean checkHeadset;
  int sendRtpOnFailed;
  boolean sendMac;
  String sendSipLine = "";
  String ringtone = "";
  int beepOnConnect;
  int ringInCall;
  int beepType;
  long vadStatIval;
  int vadStat;
  int vad;
  int proximitySensor;
  boolean plcEnabled;
  int aecMode;
  int aecFastMode;
  int aecVolume;
  int denoiseMode;
  int silenceSuppress;
  static int encryptionMethod;
  static boolean useEncryption;
  String encryptionKey = "";
  static int audioInputMode;
  int agcMode;
  int silenceSuppressFast;
  int agcFast;
  int codecFrameCount;
  int incCodecFrameCount;
  int incCodecFrameCountHttp;
  boolean autoServerSelect;
  int volumeControlMode = 2;
  static int messagingLevel = 3;
  int callControlLevel = 2;
  int iconLevel;
  int pwdEncrypted;
  static int encryptionSeries;
  int aecRecBuffCount;
  int jsScriptStats;
  int quariviaToJsMode;
  int keepDeviceAwakeInCall;
  int httpSessionTimeout;
  int aecFilterLength;
  int checkIfSdpReceived;
  int checkBoxOption = 1;
  boolean unlockPhone;
  boolean multilineGui;
  boolean handleAppletStop;
  boolean cpuAlwaysPartialLock;
  int autoMute;
  boolean autoAccept;
  int autoIgnore;
  static int useNativeAudio;
  static int checkVolumeSettings;
  static int separateChatDiag;
  int rejectOnPhoneBusy;
  boolean rejectOnBusy;
  String callForwardOnBusy = "";
  String callForwardAlways = "";
  boolean allowTransferNotConnectedCalls;
  int autoHold;
  String forwardTarget = "";
  int recAudioBuffers;
  int recAudioMode;
  int jsScriptEvents = 1;
  int jsScriptPoll;
  int setFinalCodec;
  int dtmfMode;
  int pcmaEncMode;
  long mediaTimeout;
  long mediaTimeoutNotify;
  int maxSipMessageSize;
  static int normalizeNumber;
  int canCloseAudioLine;
  int singleAudioStream;
  int strictAudioCheck;
  int jsAsyncSend;
  int separateAudioPlayerForEp;
  int dnsLookup;
  int saveDnsResults;
  int waitForClose;
  int tlsPolicy;
  String tlsContext = "";
  String sipDomain = "";
  static String ssidVal = "";
  boolean increasePriority;
  int sendEarlyMedia;
  int initState;
  int callLevel;
  String upperServer = "";
  String upperServerDomain = "";
  String upperServerList = "";
  static String defaultServer = "";
  int sidMode;
  String sid = "";
  String domain = "owndomain.invalid";
  String serverAddress = "";
  static int upperLevel;
  static String fixedServer = "";
  boolean keepEnteredServer;
  String backupServer = "";
  String provisionUrl = "";
  String secondaryServer = "";
  int provisionState;
  static boolean locked;
  int cfgState;
  String provisionedServer = "";
  static int wspMode;
  /** The network score: 30 for an ordinary server (narrowband codecs; video and wideband need 40, which the own domain gets). */
  int sessionLevel = 30;
  static int fallbackTransport;
  int portMode;
  String userName = "";
  int currTunneledCall;
  static int tunnelingMode;
  int encryptMode;
  static int tunnelState;
  int networkSpeed;
  int cpuSpeed;
  int qos;
  static String proxyAddress = "";
  String numberRewriteRules = "";
  static String customSipHeader = "";
  String apiKey = "";
  String serverApiKey = "";
  String serverApiUrl = "";
  String archive = "";
  static String httpServerAddress = "";
  String bargeInHeader = "";
  String wpNotificationPrefix = "";
  String continuousCallTo = "";
  String stunServerAddress = "";
  String stunServerAddress2 = "";
  static int remoteHttpPort;
  static int remoteTunnelTlsPort;
  int udpTos;
  int doAecFastManual;
  int sendReinviteOnNoAudio;
  int stunIsNotOkCount;
  int stunIsNotOkCount2;
  int vibrate;
  int allCallCount;
  int allSuccCallCount;
  int audioDeviceHash;
  int audioDeviceHash2;
  int statJitterStart;
  int statJitterAll;
  int exitMethod;
  String exitUrl = "";
  boolean skipAudioDevFail;
  int remoteTcpTunnelingRPort;
  static boolean videoEnabled;
  static boolean videoActive;
  static int videoCfg;
  int videoSendSdp;
  int videoAutoAccept;
  int videoAutoSend;
  int videoAutoSendOnRec;
  boolean videoShared;
  int videoSession;
  int videoStartTime;
  boolean videoStarted;
  int videoTestMode;
  int videoRecorderLaunchMode;
  int videoPlayerLaunchMode;
  int videoDownloadMode;
  int videoH264Payload = 96;
  int videoH263Payload;
  int videoMpeg4Payload;
  int videoH264PayloadAlt;
  int videoH263PayloadAlt;
  int videoMpeg4PayloadAlt;
  int videoProfile;
  int videoExitMethod;
  String videoExitUrl = "";
  String videoMuxer = "";
  String videoMlibDirPlay = "";
  String videoMlibDirRec = "";
  String videoSdpFilePath = "";
  String videoSdpFileName = "";
  String videoVenc = "";
  int videoCaching;
  int videoFps;
  int videoLevel;
  int videoVWidth;
  int videoVHeight;
  int videoFWidth;
  int videoFHeight;
  int videoBitrate;
  int videoPayloadRewrite;
  int videoPayloadRewriteRtp;
  int videoSeparateJvm;
  int videoLiveCache;
  int videoNetworkCache;
  int videoNeedLocalPlayback;
  int videoSeparateLocalPlayback;
  int mvideoLaunchType;
  int videoPort;
  int videoPlayerPort;
  int videoRecPort;
  int videoScreenPort;
  int videoCodecUse;
  String profileLevelId = "";
  String sprop = "";
  String sprop2 = "";
  String videoRecordParams = "";
  String videoCodecParams = "";
  String videoCodec = "";
  String videoIp = "";
  String videoPlayerIp = "";
  String videoRecIp = "";
  String videoScreenIp = "";
  String videoHtmlPageName = "";
  String videoHtmlPageNameRec = "";
  String videoHtmlPageMode = "";
  String videoWebcamName = "";
  String videoMrl = "";
  String videoParam1 = "";
  String videoParam2 = "";
  String videoParam3 = "";
  String videoParam4 = "";
  String videoParam5 = "";
  String videoParam6 = "";
  String videoParam7 = "";
  String videoParam8 = "";
  String videoParam9 = "";
  String videoAddParam1 = "";
  String videoAddParam2 = "";
  String videoAddParam3 = "";
  String videoPlayerMrl = "";
  String videoPlayerParam1 = "";
  String videoPlayerParam2 = "";
  String videoPlayerParam3 = "";
  String videoPlayerParam4 = "";
  String videoPlayerParam5 = "";
  String videoPlayerParam6 = "";
  String videoPlayerParam7 = "";
  String videoPlayerParam8 = "";
  String videoPlayerParam9 = "";
  String videoPlayerAddParam1 = "";
  String videoPlayerAddParam2 = "";
  String videoPlayerAddParam3 = "";
  String videoRecMrl = "";
  String videoRecParam1 = "";
  String videoRecParam2 = "";
  String videoRecParam3 = "";
  String videoRecParam4 = "";
  String videoRecParam5 = "";
  String videoRecParam6 = "";
  String videoRecParam7 = "";
  String videoRecParam8 = "";
  String videoRecParam9 = "";
  String videoRecAddParam1 = "";
  String videoRecAddParam2 = "";
  String videoRecAddParam3 = "";
  String videoScreenMrl = "";
  String videoScreenParam1 = "";
  String videoScreenParam2 = "";
  String videoScreenParam3 = "";
  String videoScreenParam4 = "";
  String videoScreenParam5 = "";
  String videoScreenParam6 = "";
  String videoScreenParam7 = "";
  String videoScreenParam8 = "";
  String videoScreenParam9 = "";
  String videoScreenAddParam1 = "";
  String videoScreenAddParam2 = "";
  String videoScreenAddParam3 = "";
  int codecMode;
  int g719State;
  int speexFlag;
  int speexwbFlag;
  int speexuwbFlag;
  int opusFlag;
  int opuswbFlag;
  int opusswbFlag;
  int opusuwbFlag;
  int codecInit;
  int plcOrig;
  boolean plcFlag;
  int denoiseOrig;
  int agcOrig;
  int aecCalc;
  String aecOrigStr = "";
  int aecOrigMode;
  int aecNativeMode;
  int aecExtraMode;
  int signalLevel;
  int denoiseFlag;
  int manualOverride;
  int agcFlag;
  boolean skipChecks;
  int aecStatus;
  boolean boolFlagA;
  int aecLegacyMode;
  boolean boolFlagB;
  int codecLoadFailed;
  int codecError;
  boolean reloadSettings;
  static boolean applyLookAndFeel = true;
  static boolean settingsButtonOn;
  static boolean deviceSelectOn;
  String realm = "";
  String quariviaToJs = "";
  int passwordMode;
  boolean showAdvanced;
  String initialCallto = "";
  boolean disableCallButtons;
  int advancedLevel;
  static boolean hideServer;
  boolean showConnectButton = true;
  boolean showMuteButton = true;
  boolean showHoldButton = true;
  boolean showHangupButton = true;
  boolean showSettingsButton = true;
  int redialButtonVisibility = 1;
  static boolean dojniparts = true;
  static boolean showTextArea;
  static String fixedUsername = "";
  static String fixedPassword = "";
  static String fixedCallto = "";
  String rejectButtonText = "Reject";
  int guiMode;
  String acceptButtonText = "Accept";
  boolean incomingVideoRefused;
  long videoAcceptTime;
  long videoRefuseTime;
  boolean sendVideo;
  boolean incomingHandled;
  int callEndCode;
  int rejectMode;
  static int profileLevel;
  static int profileMode;
  static int profileType;
  static boolean profileFlag;
  static int configLevel;
  static String configKey = "";
  static String pw = "";
  static int buildYear;
  static int buildType;

  /** The engine created last, for the threads that find it by themselves. */
  static PhoneCore lastInstance = null;

  public static PhoneCore getInstance() { return lastInstance; }

  public static PhoneCore instance() { return getInstance(); }

  public PhoneCore()
  {
    lastInstance = this;
    String home = System.getProperty("user.home", "");
    userDirectory = home.length() > 0 ? home + File.separator : "";
    appDirectory = System.getProperty("user.dir", "") + File.separator;
  }

  public void attach(QuariVia app)
  {
    quariVia = app;
  }

  // ---------------------------------------------------------------- parameter store

  /** Keys are kept in lower case, so a lookup is case-insensitive. */
  public void storeParam(String key, String value)
  {
    settingsMap.put(key.toLowerCase().trim(), value == null ? "" : value);
  }

  /**
   * Applies one parameter at once; source 1 is wpcfg.ini, 2 the command line, 3 the page URL, 4
   * the API. With save set the stored settings are written after the change.
   */
  public boolean applyParam(String key, String value, boolean save, int source)
  {
    storeParam(key, value);
    if (key.equalsIgnoreCase("loglevel"))
    {
      logLevel = toInt(value, logLevel);
      applyLogLevel();
    }
    if (save && quariVia != null)
    {
      quariVia.SaveSettings();
    }
    return true;
  }

  /** The stored value of key, or def when it is absent or empty; never null. */
  public String getParam(String key, String def)
  {
    String v = settingsMap.get(key.toLowerCase().trim());
    if (v == null || v.length() < 1)
    {
      return def == null ? "" : def;
    }
    return v;
  }

  /** The stored value of key, "" when absent. */
  public String getParam(String key)
  {
    return getParam(key, "");
  }

  public String getConfig(String key, String def) { return getParam(key, def); }

  public String getConfigString(String key, String def) { return getParam(key, def); }

  public String getSettingOr(String key, String def) { return getParam(key, def); }

  public String getParameterOrDefault(String key, String def) { return getParam(key, def); }

  public String getSetting(String key) { return getParam(key); }

  public String getParameter(String key) { return getParam(key); }

  public String getRawParam(String key) { return getParam(key); }

  /** A wpcfg.ini value: %xx escapes are decoded where the value holds any. */
  public String normalizeFileValue(String value)
  {
    return normalizeCommandValue(value);
  }

  public String normalizeCommandValue(String value)
  {
    if (value.indexOf('%') < 0)
    {
      return value;
    }
    try
    {
      return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }
    catch (Throwable t)
    {
      return value;
    }
  }

  /** The page that hosts the applet, or null when the window runs on its own. */
  public URL getPageUrl()
  {
    try
    {
      return quariVia == null ? null : quariVia.getDocumentBase();
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public void resetSettings()
  {
    try
    {
      new File(getConfigFilePath()).delete();
    }
    catch (Throwable t)
    {
      logError(3, "resetSettings", t);
    }
  }

  /** Drops the stored settings that were loaded from the settings file. */
  public void resetToDefaults(boolean keepAccount)
  {
    resetSettings();
  }

  String getConfigFilePath()
  {
    return (storageDir.length() > 0 ? storageDir + File.separator : userDirectory) + configFileName;
  }

  public String getExtendedFileName(String name)
  {
    int dot = name.lastIndexOf('.');
    return (dot > 0 ? name.substring(0, dot) : name) + "_ex" + (dot > 0 ? name.substring(dot) : "");
  }

  public void setSystemProperty(String key, String value)
  {
    try
    {
      System.setProperty(key, value);
    }
    catch (Throwable t)
    {
      logError(3, "setSystemProperty", t);
    }
  }

  // ---------------------------------------------------------------- logging

  public void log(int level, String msg)
  {
    if (level > logLevel && !verboseLogging)
    {
      return;
    }
    String line = getTickCount() + " " + msg;
    logText.append(line).append("\r\n");
    if (logToConsole || debugMode)
    {
      System.out.println(line);
    }
    try
    {
      if (canLogToFile)
      {
        if (logFile == null)
        {
          logFile = new OutputStreamWriter(new FileOutputStream(userDirectory + "quarivia_log.txt", true), StandardCharsets.UTF_8);
        }
        logFile.write(line + "\r\n");
        logFile.flush();
      }
    }
    catch (Throwable t)
    {
      // the log cannot log its own failure
    }
  }

  public void logEvent(int level, String msg) { log(level, msg); }

  public void logLine(int level, String msg) { log(level, msg); }

  public void logError(int level, String where, Throwable t)
  {
    log(level, "ERROR,catch on " + where + ": " + t);
  }

  public void reportError(int level, String where, Throwable t) { logError(level, where, t); }

  public void reportException(int level, String where, Throwable t) { logError(level, where, t); }

  public void logException(int level, String where, Throwable t) { logError(level, where, t); }

  public void logWarning(int level, String where, Throwable t)
  {
    log(level, "WARNING," + where + ": " + t);
  }

  public static void logStaticError(String msg, Throwable t)
  {
    System.err.println(msg + " " + t);
  }

  /** The log file is opened by log() while canLogToFile is set, and closed when it is cleared. */
  public void applyLogLevel()
  {
    verboseLog = logLevel > 5;
    try
    {
      if (!canLogToFile && logFile != null)
      {
        logFile.close();
        logFile = null;
      }
    }
    catch (Throwable t)
    {
      logFile = null;
    }
  }

  // ---------------------------------------------------------------- text and number helpers

  /** The text before the first sep; all of s when sep is absent. */
  public String substringBefore(String s, String sep, boolean ignoreCase)
  {
    int i = ignoreCase ? s.toLowerCase().indexOf(sep.toLowerCase()) : s.indexOf(sep);
    return i < 0 ? s : s.substring(0, i);
  }

  /** The text after the first sep; "" when sep is absent. */
  public String substringAfter(String s, String sep, boolean ignoreCase)
  {
    int i = ignoreCase ? s.toLowerCase().indexOf(sep.toLowerCase()) : s.indexOf(sep);
    return i < 0 ? "" : s.substring(i + sep.length());
  }

  public static int toInt(String s, int def)
  {
    try
    {
      return Integer.parseInt(s.trim());
    }
    catch (Throwable t)
    {
      return def;
    }
  }

  public static int parseInt(String s, int def) { return toInt(s, def); }

  public static int toLongOr(String s, int def) { return toInt(s, def); }

  public static int parseLongOr(String s, int def) { return toInt(s, def); }

  /** A number, or true/yes as 1 and false/no as 0. */
  public int parseOption(String s, int def)
  {
    String v = s.toLowerCase().trim();
    if (v.equals("true") || v.equals("yes")) return 1;
    if (v.equals("false") || v.equals("no")) return 0;
    return toInt(v, def);
  }

  public static long toLong(String s, long def)
  {
    try
    {
      return Long.parseLong(s.trim());
    }
    catch (Throwable t)
    {
      return def;
    }
  }

  /** true/yes/on/1 (any number above 0) is true, false/no/off/0 false, anything else def. */
  public static boolean toBool(String s, boolean def)
  {
    String v = s == null ? "" : s.toLowerCase().trim();
    if (v.equals("true") || v.equals("yes") || v.equals("on")) return true;
    if (v.equals("false") || v.equals("no") || v.equals("off")) return false;
    int n = toInt(v, -1);
    return n < 0 ? def : n > 0;
  }

  public static boolean parseBool(String s, boolean def) { return toBool(s, def); }

  public boolean getConfigBool(String s, boolean def) { return toBool(s, def); }

  public boolean parseAutoCall(String s, boolean def) { return toBool(s, def); }

  public static String intToString(int i)
  {
    return Integer.toString(i);
  }

  public static String boolToStr(boolean b)
  {
    return b ? "true" : "false";
  }

  /** A random number from min to max, both included. */
  public int randomInt(int min, int max)
  {
    return min + random.nextInt(max - min + 1);
  }

  public static long getTickCount()
  {
    return System.currentTimeMillis();
  }

  public static long now() { return getTickCount(); }

  /** A colour name (as the java.awt.Color constants) or hex "#rrggbb"/"rrggbb"; def otherwise. */
  public Color parseColor(String text, Color def)
  {
    String s = text == null ? "" : text.trim();
    if (s.length() < 1)
    {
      return def;
    }
    try
    {
      return (Color) Color.class.getField(s.toLowerCase()).get(null);
    }
    catch (Throwable t)
    {
      // not a name
    }
    try
    {
      return new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
    }
    catch (Throwable t)
    {
      return def;
    }
  }

  /** The font and colours the settings give for labels and buttons. */
  public void applyStyle(JComponent c)
  {
    if (quariVia == null)
    {
      return;
    }
    if (quariVia.color_other_foreground.length() > 0)
    {
      c.setForeground(parseColor(quariVia.color_other_foreground, c.getForeground()));
    }
  }

  public void styleComponent(JComponent c) { applyStyle(c); }

  static final String[][] translations = {
    {"Logs", "Журнал", "Naplók", "Jurnale", "Protokolle", "Registri", "Registros", "Kayıtlar", "Registos", "ログ", "Journaux"},
    {"Call", "Звонок", "Hívás", "Apel", "Anrufen", "Chiama", "Llamar", "Ara", "Ligar", "発信", "Appeler"},
    {"Hangup", "Отбой", "Bontás", "Închide", "Auflegen", "Riaggancia", "Colgar", "Kapat", "Desligar", "切断", "Raccrocher"},
    {"Settings", "Настройки", "Beállítások", "Setări", "Einstellungen", "Impostazioni", "Ajustes", "Ayarlar", "Definições", "設定", "Paramètres"},
    {"Server:", "Сервер:", "Szerver:", "Server:", "Server:", "Server:", "Servidor:", "Sunucu:", "Servidor:", "サーバー:", "Serveur:"},
    {"Username:", "Логин:", "Felhasználó:", "Utilizator:", "Benutzer:", "Utente:", "Usuario:", "Kullanıcı:", "Utilizador:", "ユーザー:", "Utilisateur:"},
    {"Password:", "Пароль:", "Jelszó:", "Parolă:", "Passwort:", "Password:", "Contraseña:", "Şifre:", "Senha:", "パスワード:", "Mot de passe:"},
  };

  /** The UI text in the language that languageIndex selects; the text itself when unknown. */
  public String translate(String text)
  {
    if (languageIndex < 1)
    {
      return text;
    }
    for (String[] row : translations)
    {
      if (row[0].equals(text) && languageIndex < row.length)
      {
        return row[languageIndex];
      }
    }
    return text;
  }

  // ---------------------------------------------------------------- files

  public boolean fileExists(String path)
  {
    return path != null && path.length() > 0 && new File(path).isFile();
  }

  /** The file's text with "\r\n" line ends; "" when there is no such file. */
  public String readFile(String path)
  {
    if (!fileExists(path))
    {
      return "";
    }
    try
    {
      String s = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
      return s.replace("\r\n", "\n").replace("\n", "\r\n");
    }
    catch (Throwable t)
    {
      logError(3, "readFile", t);
      return "";
    }
  }

  // ---------------------------------------------------------------- platform and levels

  /** A CPU score: 500 for each processor this JVM may use. */
  public int getPerformanceLevel()
  {
    return Runtime.getRuntime().availableProcessors() * 500;
  }

  public int currentLevel() { return getPerformanceLevel(); }

  /** 0 while no call runs. */
  public int getLoadState()
  {
    return 0;
  }

  /** Echo cancellation needs the native media engine (usenativeaudio). */
  public boolean isAecSupported()
  {
    return nativeAudio() != null;
  }

  /** Wideband codecs are clamped on a product that is not enabled. */
  public boolean needsCodecClamp()
  {
    return !isProductEnabled();
  }

  /** The server text as entered: host, optionally with :port. */
  public String resolveHost(String host)
  {
    return host == null ? "" : host.trim();
  }

  /** 3, 4 and 5 route through the tunnel; otherwise the transport setting. */
  public int getConnectionType()
  {
    return tunnelingMode >= 2 ? 3 : transport;
  }

  public int getMode() { return getConnectionType(); }

  public static byte[] encodeKey(String key)
  {
    return key.getBytes(StandardCharsets.UTF_8);
  }

  public static int newVideoSession()
  {
    return 1 + random.nextInt(999999);
  }

  // ---------------------------------------------------------------- licence

  /**
   * Reads the licence key from the settings. No key is known to this build, so a given key
   * fails verification (status 1, demo mode); with no key the status stays 0.
   */
  public void loadLicense()
  {
    String key = getParam("licensekey", "").trim();
    if (key.length() > 0)
    {
      licenseStatus = 1;
      demoFlag = 1;
      log(2, "WARNING,license verification failed");
    }
  }

  public static boolean isProductEnabled()
  {
    return false;
  }

  /** Video and the other limited features need a product that is not in demo mode. */
  public boolean isAllowed()
  {
    return isProductEnabled() && demoFlag != 1;
  }

  /** A registered (licensed) copy. */
  public boolean isRegistered()
  {
    return isProductEnabled();
  }

  // ---------------------------------------------------------------- accounts and registration

  /** No passwordMode conversion is made: the value is used as it is. */
  public String convertPassword(boolean encode, String password)
  {
    return password;
  }

  /** Re-registration comes before expiry: registerinterval=130 s gives 60000 ms. */
  public long toRegisterIval(long registerInterval)
  {
    return (registerInterval - 10) / 2 * 1000;
  }

  public void setLocalIp(String ip)
  {
    localIp = ip == null ? "" : ip.trim();
  }

  /** An encryption series above 1 turns encryption on. */
  public void applyEncryptionSeries()
  {
    encryptMode = 2;
  }

  /** The number rewrite rules from the settings, "" when none. */
  public String buildRewriteRules()
  {
    return getParam("numberrewriterules", "").trim();
  }

  /** The speaker (true) or microphone volume set through the API, else current. */
  public int getVolume(boolean speaker, int current)
  {
    int v = speaker ? speakerVolume : micVolume;
    return v >= 0 ? v : current;
  }

  int speakerVolume = -1;
  int micVolume = -1;

  /**
   * Auto-provisioning: reads key=value lines from provisionUrl (http, https, ftp or file) into
   * the parameter store; the server they name becomes provisionedServer.
   */
  public void provision(String server, boolean now, boolean quiet)
  {
    provisionedServer = "";
    if (provisionUrl.length() < 1)
    {
      return;
    }
    try
    {
      java.io.InputStream in = new URL(provisionUrl).openStream();
      String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      in.close();
      for (String line : text.split("\r?\n"))
      {
        int i = line.indexOf('=');
        if (i > 0 && !line.startsWith("#"))
        {
          storeParam(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
      }
      provisionedServer = getParam("serveraddress", "").trim();
    }
    catch (Throwable t)
    {
      logError(quiet ? 4 : 2, "provision", t);
    }
  }

  // ---------------------------------------------------------------- network and transport state

  /** The signalling engine; the window holds it as mainthread. */
  ConnectMode connectMode = null;
  /** The tunnel connection, when the tunnel transport is in use. */
  TunnelThread tunnel = null;
  boolean tunnelActive = false;
  boolean tunnelFlag = false;
  int tunnelTimeout = 0;
  static boolean tunnelMediaEnabled = false;

  String localAddr = "";
  String localAddrCopy = "";
  String firstLocalAddr = "";
  int localAddrMax = 3;
  static boolean useLocalAddr = false;
  /** The address others reach this phone at, "ip" or "ip:port", as STUN or the route found. */
  String publicAddress = "";
  String publicHost = "";
  String stunHost = "";
  String mntHost = "";
  String mntSuffix = "";
  int stunHits = 0;
  int stunLevel = 0;
  int stunPortPub = 0;
  int stunState = 0;
  int stunRequests = 0;
  static int p2pMode = 0;
  static int p2pDiscovery = 0;
  boolean p2pFound = false;

  int trafficClass = 0;
  int soTimeout = 0;
  static int socketRetryDelay = 0;
  static boolean bindErrorsQuiet = false;
  boolean jitterEnabled = false;
  int duplicateCount = 0;
  int extraCount = 0;
  int traceLevel = 0;
  boolean permissionDenied = false;
  /** Media datagrams are handed on to their call. */
  boolean relayEnabled = true;
  boolean shuttingDown = false;
  boolean slowMode = false;
  int expectedPort = 0;
  int stateLock = 0;
  /** The last state the transports reported: 1 active, 2 idle, 3 busy or pending. */
  int linkState = 0;

  byte[] cipherKey = null;
  byte cipherMarker = 0;
  byte cipherXor2 = 0;
  byte cipherXor3 = 0;
  byte cipherXor4 = 0;
  byte cipherXor5 = 0;
  static boolean cipherEnabled = false;
  static boolean keyCipherEnabled = false;
  static int keyCipherLevel = 0;
  static String keyCipherHost = "";

  static long bytesIn = 0;
  long bytesReceived = 0;
  long lastErrorTime = 0;
  long lastDisconnectTime = 0;
  long lastSignalTime = 0;
  long lastPacketTime2 = 0;
  long lastRecvTime = 0;

  static String llcaKey = "";
  int llcaA = 0;
  int llcaB = 0;
  int llcaC = 0;
  int llcaExpected = -1;

  int rtspClientPort = 0;
  /** The port of the local RTSP server. */
  int rtspPort = 0;
  int videoRtpPort = 0;
  String videoSdp = "";
  long expireInterval = 60000;
  /** The media server and the other hosts the code names: this machine unless set. */
  String mServerAddress = "127.0.0.1";

  public static long nowMillis() { return getTickCount(); }

  public static void sleepMs(int ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  public static String intStr(int i) { return intToString(i); }

  public static String longToString(long l) { return Long.toString(l); }

  /** Seconds as "h:mm:ss". */
  public static String formatDuration(long secs)
  {
    return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
  }

  public static int parseIntOr(String s, int def) { return toInt(s, def); }

  /** A p2p id; below 1 when the text is not one. */
  public static int parseId(String s) { return toInt(s, 0); }

  /** Latin-1: one char to one byte. */
  public static byte[] toBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

  public static String bytesToString(byte[] b, int off, int len) { return new String(b, off, len, StandardCharsets.ISO_8859_1); }

  public void logTrace(int level, String msg, boolean always)
  {
    log(level, msg);
  }

  public static void logFatal(String msg)
  {
    System.err.println(msg);
  }

  public int randomRange(int min, int max) { return randomInt(min, max); }

  public static int recvBufferSize() { return 256 * 1024; }

  public static int sendBufferSize() { return 256 * 1024; }

  public String addrStr(java.net.InetAddress a) { return a == null ? "" : a.getHostAddress(); }

  public String hostOf(java.net.InetAddress a) { return addrStr(a); }

  /** A dotted IPv4 address, not 0.x and not the wildcard. */
  public boolean isValidIp(String s)
  {
    String[] p = s.trim().split("\\.");
    if (p.length != 4)
    {
      return false;
    }
    for (String x : p)
    {
      int v = toInt(x, -1);
      if (v < 0 || v > 255)
      {
        return false;
      }
    }
    return !s.startsWith("0.");
  }

  public java.net.InetAddress resolveAddress(String host)
  {
    try
    {
      return java.net.InetAddress.getByName(dnsCache.getOrDefault(host.trim(), host.trim()));
    }
    catch (Throwable t)
    {
      log(3, "WARNING,cannot resolve " + host);
      return null;
    }
  }

  /** "ip" or "ip:port" as seen from outside. */
  public void setPublicAddress(String address)
  {
    publicAddress = address.trim();
    log(5, "EVENT,public address " + publicAddress);
  }

  /** The local address of the route to the server, learnt once. */
  public String getLocalAddr()
  {
    if (localIp.length() > 0)
    {
      return localIp;
    }
    if (localAddr.length() < 3)
    {
      try (java.net.DatagramSocket s = new java.net.DatagramSocket())
      {
        String host = serverAddress.length() > 0 ? hostPart(serverAddress) : "127.0.0.1";
        s.connect(java.net.InetAddress.getByName(host), 5060);
        localAddr = s.getLocalAddress().getHostAddress();
      }
      catch (Throwable t)
      {
        return "127.0.0.1";
      }
    }
    return localAddr;
  }

  /** The host of "host:port". */
  public static String hostPart(String address)
  {
    int i = address.lastIndexOf(':');
    return i > 0 ? address.substring(0, i).trim() : address.trim();
  }

  /** The port of "host:port", def when there is none. */
  public static int portPart(String address, int def)
  {
    int i = address.lastIndexOf(':');
    return i > 0 ? toInt(address.substring(i + 1), def) : def;
  }

  /** The media/STUN server the code names: the mserveraddress setting, this machine unless set. */
  public String getMServerAddr(int def) { return getParam("mserveraddress", mServerAddress); }

  public boolean isServerAddr(String ip)
  {
    return serverAddress.length() > 0 && hostPart(serverAddress).equals(ip);
  }

  /** An interface other than loopback is up. */
  public boolean hasNetwork()
  {
    try
    {
      for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
      {
        if (n.isUp() && !n.isLoopback())
        {
          return true;
        }
      }
    }
    catch (Throwable t)
    {
      logError(4, "hasNetwork", t);
    }
    return false;
  }

  public boolean hasInbound() { return lastRecvTime > 0; }

  /** Something arrived from the network in the last 30 seconds. */
  public boolean isLinkUp() { return nowMillis() - lastRecvTime < 30000; }

  public boolean isTunnelSupported() { return tunnel != null; }

  /** No call is running. */
  public boolean isQuiet() { return connectMode == null || connectMode.isInCall() == 0; }

  /** A send failed: the signalling re-registers at once. */
  public void resetTransport()
  {
    log(3, "WARNING,transport reset");
    if (connectMode != null)
    {
      connectMode.nextRegisterTime = 1;
    }
  }

  public void setActiveState(String tag) { linkState = 1; }

  public void setIdleState(String tag) { linkState = 2; }

  public void setBusyState(String tag) { linkState = 3; }

  public void setPendingState(String tag) { linkState = 3; }

  /** RTP version 2 with room for its header. */
  public boolean isRtpLike(byte[] b, int len, boolean strict)
  {
    return len >= 12 && (b[0] & 0xC0) == 0x80;
  }

  /** RTCP: version 2 with a packet type of 200 to 204. */
  public boolean isRtcpLike(byte[] b, int len)
  {
    return len >= 8 && (b[0] & 0xC0) == 0x80 && (b[1] & 0xFF) >= 200 && (b[1] & 0xFF) <= 204;
  }

  public boolean isKeyCiphered(byte[] b, int len) { return false; }

  /** Frames with the key cipher; without a key the bytes go out as they are. */
  public int encodeRtpFrame(byte[] in, int len, byte[] out)
  {
    System.arraycopy(in, 0, out, 0, len);
    return len;
  }

  public int decodeRtpInto(byte[] in, int len, byte[] out) { return encodeRtpFrame(in, len, out); }

  /** Encodes for the encrypted path; plain data passes unchanged while encryption is off. */
  public int encodeRtp(byte[] out, int off, byte[] in, int len, boolean rtp)
  {
    System.arraycopy(in, 0, out, off, len);
    return len;
  }

  /** Decodes what encodeRtp made; plain data passes unchanged. */
  public int decodeRtp(byte[] out, int off, byte[] in, int len) { return encodeRtp(out, off, in, len, true); }

  public String decodeLlca(String s, String key) { return s; }

  /**
   * The text between start and end ("" when start is absent; to the end when end is absent);
   * the match ignores case unless caseSensitive.
   */
  public String extractBetween(String s, String start, String end, boolean caseSensitive)
  {
    int i = caseSensitive ? s.indexOf(start) : s.toLowerCase().indexOf(start.toLowerCase());
    if (i < 0)
    {
      return "";
    }
    return substringBefore(s.substring(i + start.length()), end, !caseSensitive);
  }

  public String getField(String s, String start, String end, boolean caseSensitive) { return extractBetween(s, start, end, caseSensitive); }

  public long instanceId() { return randomId; }

  /** Builds the video SDP that RTSP DESCRIBE serves (media 2 is video). */
  public void prepareSdp(CallEndpoint endpoint, int media, String extra)
  {
    videoSdp = "v=0\r\no=- " + instanceId() + " 1 IN IP4 127.0.0.1\r\ns=" + productName + "\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
      + "m=video " + videoRtpPort + " RTP/AVP " + videoH264Payload + "\r\na=rtpmap:" + videoH264Payload + " H264/90000\r\n" + extra;
  }


  SimpleTcpServer rtspServer = null;
  UdpEndpoint rtspUdp = null;
  UdpEndpoint videoUdp = null;

  /**
   * Video for a call: the webcams are listed (once), the call's video RTP port is bound, and the RTSP
   * server for a local player listens on rtspPort (TCP, and UDP on the same number).
   */
  public boolean startVideo(Call call)
  {
    try
    {
      if (webcamNames == null)
      {
        new webcamlister(this).start();
      }
      stopVideo();
      videoUdp = new UdpEndpoint(call);
      videoUdp.type = UdpEndpoint.TYPE_VIDEO;
      videoRtpPort = videoUdp.bind(videoPort);
      rtspServer = new SimpleTcpServer(this, call, rtspPort);
      rtspPort = rtspServer.getPort();
      rtspServer.start();
      rtspUdp = new UdpEndpoint(call);
      rtspUdp.type = UdpEndpoint.TYPE_STUN_CHANNEL;
      rtspUdp.bindStrict(rtspPort, true);
      if (call.sendsVideo() && (call.state == Call.STATE_CONNECTED || call.state == Call.STATE_HOLD))
      {
        // during a call the peer learns the video port from a re-INVITE
        call.localCseq++;
        call.connectMode.sendInvite(call, "");
      }
      return true;
    }
    catch (Throwable t)
    {
      logError(3, "startVideo", t);
      return false;
    }
  }

  public boolean stopVideo()
  {
    if (rtspServer == null)
    {
      return false;
    }
    rtspServer.close();
    rtspUdp.close();
    videoUdp.close();
    rtspServer = null;
    return true;
  }

  // ---------------------------------------------------------------- status and authentication

  /** The status text the window shows. */
  volatile String statusText = "";

  /** Shows a status text in the window and tells the page. */
  public void showStatus(String s)
  {
    statusText = s;
    log(3, "EVENT,status " + s);
    setStatus("STATUS," + s);
  }

  /** Events for the hosting page, which it reads with API_Poll. */
  final java.util.concurrent.ConcurrentLinkedQueue<String> events = new java.util.concurrent.ConcurrentLinkedQueue<>();

  /**
   * Tells the page about an event: it is queued for API_Poll, and a hosting page that does not
   * poll (jsscriptpoll) gets it at once, through the sender thread when jsasyncsend is set.
   */
  public void sendNotification(String event)
  {
    if (events.size() < 1000)
    {
      events.add(event);
    }
    if (jsObject != null && jsScriptEvents > 0 && jsScriptPoll < 1)
    {
      if (jsAsyncSend > 0)
      {
        if (jsSender == null)
        {
          jsSender = new JsSenderThread(this);
          jsSender.setDaemon(true);
          jsSender.start();
        }
        jsSender.enqueue(event);
      }
      else
      {
        sendToJavaScript(event);
      }
    }
  }

  /** The hosting page's JavaScript window, when there is a page. */
  volatile netscape.javascript.JSObject jsObject = null;
  JsSenderThread jsSender = null;
  boolean stopping = false;

  /** Calls the page's function (webphonetojs) with the event text. */
  public void sendToJavaScript(String event)
  {
    try
    {
      if (jsObject != null)
      {
        jsObject.call(quariviaToJs.length() > 0 ? quariviaToJs : "webphonetojs", event);
      }
    }
    catch (Throwable t)
    {
      logError(3, "sendToJavaScript", t);
    }
  }

  public void setStatus(String event) { sendNotification(event); }

  public static String md5Hex(String s)
  {
    try
    {
      byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (byte b : d)
      {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    }
    catch (Throwable t)
    {
      return "";
    }
  }

  /**
   * The digest answer (RFC 2617, MD5, qop auth when offered) to a WWW-/Proxy-Authenticate
   * challenge; ha1 is used in place of user:realm:password when given.
   */
  public String digestAuth(String challenge, String realm, String uri, String method, String password, String user, String ha1)
  {
    String nonce = ConnectMode.SipMessage.param(challenge, "nonce");
    String opaque = ConnectMode.SipMessage.param(challenge, "opaque");
    String qop = ConnectMode.SipMessage.param(challenge, "qop");
    String a1 = ha1 != null && ha1.length() > 0 ? ha1 : md5Hex(user + ":" + realm + ":" + password);
    String a2 = md5Hex(method + ":" + uri);
    String h = "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
    if (qop.length() > 0)
    {
      String cnonce = Long.toHexString(random.nextLong());
      h += ", response=\"" + md5Hex(a1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + a2) + "\", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\"";
    }
    else
    {
      h += ", response=\"" + md5Hex(a1 + ":" + nonce + ":" + a2) + "\"";
    }
    return h + ", algorithm=MD5" + (opaque.length() > 0 ? ", opaque=\"" + opaque + "\"" : "");
  }

  /** A "Proxy-Authorization: Digest ..." line for a proxy's challenge line; "" on failure. */
  public String digestAuthHeader(String challengeLine, String uri, String method, String password, String user)
  {
    try
    {
      String realm = ConnectMode.SipMessage.param(challengeLine, "realm");
      return "Proxy-Authorization: " + digestAuth(challengeLine, realm, uri, method, password, user, "");
    }
    catch (Throwable t)
    {
      return "";
    }
  }

  /** A "Proxy-Authorization: Basic ..." line. */
  public String basicAuthHeader(String challengeLine, String password, String user)
  {
    return "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
  }


  // ---------------------------------------------------------------- media

  /** The application is shutting down: the media threads log less. */
  boolean closing = false;
  long incomingLevelSum = 0;
  int incomingLevelSamples = 0;
  int incomingLevelMax = 0;
  boolean incomingLevelSeen = false;
  long outgoingLevelSum = 0;
  int outgoingLevelSamples = 0;
  int outgoingLevelMax = 0;
  boolean outgoingLevelSeen = false;

  public static long currentTimeMs() { return nowMillis(); }

  public static long timeMillis() { return nowMillis(); }

  public static String intToStr(int i) { return intToString(i); }

  public static String longToStr(long l) { return longToString(l); }

  public static String floatToStr(float f) { return Float.toString(f); }

  public static void fatal(String msg) { logFatal(msg); }

  /** Start-up timing points, logged at the verbose level. */
  public void traceStage(String tag) { log(6, "EVENT,stage " + tag); }

  public void traceStageEnd(String tag) { traceStage(tag + " end"); }

  /** A call is running. */
  public boolean isInCall() { return !isQuiet(); }


  // ---------------------------------------------------------------- API helpers

  /** The namespace host in SOAP answers. */
  String domainName = "localhost";

  public void log(int level, String msg, boolean always) { log(level, msg); }

  public void log(int level, String where, Throwable t) { logError(level, where, t); }

  public void logThrowable(int level, String where, Throwable t) { logError(level, where, t); }

  public static void sleep(int ms) { sleepMs(ms); }

  public static int strToInt(String s) { return toInt(s, 0); }

  public static int strToInt(String s, int def) { return toInt(s, def); }

  public void markStarted(String tag) { log(5, "EVENT,thread started " + tag); }

  /** The IP address of host; host itself when it cannot be resolved. */
  public String resolveHost(String host, int defPort)
  {
    java.net.InetAddress a = resolveAddress(host);
    return a == null ? host : a.getHostAddress();
  }

  public boolean isValidAddress(String s) { return isValidIp(s); }

  /** Values hidden as encrypted__... are not readable by this build; they pass unchanged. */
  public String decrypt(String s) { return s; }

  /** URL-decoded text, def when it cannot be decoded. */
  public String unescapeOr(String s, String def)
  {
    try
    {
      return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }
    catch (Throwable t)
    {
      return def;
    }
  }

  /** A number on the blacklist setting (comma separated) is refused. */
  public boolean isBlacklisted(String number)
  {
    return number.length() > 0 && ("," + blacklist.replace(" ", "") + ",").contains("," + number + ",");
  }

  /** The last call recording; it is uploaded where the voicerec settings name a server. */
  volatile String lastRecording = "";

  /** A finished recording is uploaded to the voicerecftp_addr and voicerechttp_addr servers. */
  public void recordingFinished(String file)
  {
    lastRecording = file;
    sendNotification("VOICERECORD," + file);
    String name = new File(file).getName();
    if (voiceRecFtpAddr.length() > 0)
    {
      new FtpUploader(file, name, this, 1).start();
    }
    if (voiceRecHttpAddr.length() > 0)
    {
      new HttpUploadThread(voiceRecHttpAddr, file, name, this).start();
    }
  }

  /** The contacts' presence as their NOTIFYs told it. */
  final Map<String, String> contactPresence = new java.util.concurrent.ConcurrentHashMap<>();
  /** The names whose presence is checked, comma separated. */
  String contacts = "";
  /** Our own presence status (API_SetPresenceStatus). */
  volatile String presenceStatus = "";

  /** The phone book, one PhoneRecord a contact. */
  static java.util.List<PhoneRecord> defaults = new java.util.concurrent.CopyOnWriteArrayList<>();

  static String contactsFile()
  {
    return System.getProperty("user.home", "") + File.separator + "quarivia_contacts.txt";
  }

  /** The phone book as stored, one tab-separated record a line. */
  public static java.util.List<PhoneRecord> loadDefaults()
  {
    java.util.List<PhoneRecord> list = new java.util.concurrent.CopyOnWriteArrayList<>();
    try
    {
      File f = new File(contactsFile());
      if (f.isFile())
      {
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
        {
          PhoneRecord r = new PhoneRecord();
          if (r.parseLine(line))
          {
            list.add(r);
          }
        }
      }
    }
    catch (Throwable t)
    {
      logStaticError("ERROR,contacts load", t);
    }
    return list;
  }

  public static void saveContacts()
  {
    try
    {
      StringBuilder sb = new StringBuilder();
      for (PhoneRecord r : defaults)
      {
        sb.append(r.toLine()).append('\n');
      }
      Files.write(new File(contactsFile()).toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
    catch (Throwable t)
    {
      logStaticError("ERROR,contacts save", t);
    }
  }

  /** An HTTP GET (data empty) or POST; the body of the answer, "ERROR: ..." on failure. */
  public String httpRequest(String url, String data)
  {
    try
    {
      java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(6000);
      c.setReadTimeout(14000);
      if (data.length() > 0)
      {
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
      }
      java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
      String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return c.getResponseCode() < 400 ? body : "ERROR: " + c.getResponseCode() + " " + body;
    }
    catch (Throwable t)
    {
      logError(3, "http " + url, t);
      return "ERROR: " + t.getMessage();
    }
  }

  /** The local control API, when a port or an address is set. */
  ApiServer apiServer = null;

  public void startApi()
  {
    if (apiServer == null && (wpapiListenPort > 1 || wpapiUdpListenPort > 1 || wpapiConnectToAddress.length() > 2))
    {
      apiServer = new ApiServer(this);
      apiServer.setDaemon(true);
      if (apiServer.startServer())
      {
        apiServer.start();
      }
    }
  }

  public void stopApi()
  {
    if (apiServer != null)
    {
      apiServer.requestStop();
      apiServer.closeServers();
      apiServer = null;
    }
  }


  // ---------------------------------------------------------------- the embedding facade

  /** The hosting program's state (SipStackBridge.setState), applied by applyState(). */
  int state = 0;
  /** The hosting program is idle (in the background). */
  volatile boolean idle = false;
  /** The audio route the hosting program chose; 8 and above is a headset or Bluetooth session. */
  int audioRoute = 4;

  /** The hosting program's network changed: the signalling registers again at once. */
  public void refresh()
  {
    if (connectMode != null && connectMode.registerWanted)
    {
      connectMode.nextRegisterTime = 1;
    }
  }

  public void applyState()
  {
    log(3, "EVENT,app state " + state);
    sendNotification("APPSTATE," + state);
  }

  public boolean setIdle(boolean idle, int reason)
  {
    this.idle = idle;
    log(4, "EVENT,idle " + idle + " (" + reason + ")");
    return true;
  }

  public boolean isOnline() { return hasNetwork() || isLinkUp(); }


  // ---------------------------------------------------------------- file transfer and mail

  public String fileSeparator = "/";
  String pathSeparator = File.separator;
  int logEventLevel = 3;
  int ftpLogLevel = 3;
  int infoLevel = 3;
  /** Upload retry list: name, path, ... (comma separated); pendingFile is the one in progress. */
  String pendingUploads = "";
  String pendingFile = "";
  long lastUploadActivity = 0;
  String uploadStatus = "";
  int accountLevel = 0;
  String serverHost = "127.0.0.1";
  /** The mail domain: this machine unless set. */
  String serverDomain = "localhost";
  /** 0 downloads go to a file, otherwise into downloadBuffer. */
  volatile int bufferMode = 0;
  volatile String downloadBuffer = "";
  /** The result of the last download: 1 done, -1 failed, 0 running. */
  volatile int downloadResult = 0;

  public static String formatNumber(int i) { return intToString(i); }

  public void logMessage(int level, String msg) { log(level, msg); }

  /** Built-in account secrets are hidden values that this build does not read. */
  public String getSecret(String hidden) { return ""; }

  public void reportError(String msg, String file)
  {
    log(2, msg + " " + file);
    sendNotification("ERROR," + msg + " " + file);
  }

  public void deleteFile(String path)
  {
    new File(path).delete();
  }

  /** An upload ended: the local file is no longer needed in the retry list. */
  public void finishUpload(String path)
  {
    pendingUploads = pendingUploads.replace(path + ",", "");
    sendNotification("UPLOADED," + path);
  }

  /** A download ended with data. */
  public void finishFile(boolean keep, String path)
  {
    downloadResult = 1;
  }

  /** Reads a file from url (FTP or HTTP, FILENAME standing for name) into memory; "" on failure. */
  public synchronized String downloadToString(String url, String name)
  {
    bufferMode = 1;
    downloadBuffer = "";
    downloadResult = 0;
    FtpDownloader d = new FtpDownloader(this, url.length() < 1 && ftpAddress.length() < 1 ? httpAddress : url, name, userDirectory + "download.tmp", 0);
    d.run();
    return downloadResult > 0 ? downloadBuffer : "";
  }

  /** Sends a plain text mail through the SMTP server (serverDomain unless set). */
  public void sendMail(String subject, String body, String to)
  {
    SmtpClient m = new SmtpClient();
    m.send(subject, body, to);
    m.start();
  }


  // ---------------------------------------------------------------- background tasks

  /** Names missing on the server after a contact check, ",a,b,". */
  volatile String missingContacts = "";
  boolean sendContactsUpdate = false;
  String contactsTarget = "";

  public void registerThread(String name) { log(6, "EVENT,thread " + name); }

  public void logEvent(int level, String msg, boolean always) { log(level, msg); }

  public void sleepFor(long ms) { sleepMs((int) ms); }

  public static void sleepMillis(long ms) { sleepMs((int) ms); }

  /** Type 2: an event sent to the page off the caller's thread. */
  public void runSendTask(String event) { sendToJavaScript(event); }

  /** Type 3: a call of the service's HTTP API (serverapiurl, with serverapikey). */
  public void runHttpApiTask(boolean sync)
  {
    if (serverApiUrl.length() > 0)
    {
      sendNotification("APIANSWER," + httpRequest(serverApiUrl, "apikey=" + serverApiKey));
    }
  }

  /** Type 4: an HTTP request (url, POST data when given); the answer body. */
  public String apiRequest(String url, String data) { return httpRequest(url, data); }

  /** Type 5: asks the service (serverapiurl) which of the names exist; answers "name:state,...". */
  public String checkContacts(String names)
  {
    if (serverApiUrl.length() < 1)
    {
      return "";
    }
    String answer = httpRequest(serverApiUrl, "apikey=" + serverApiKey + "&checkcontacts=" + names);
    return answer.startsWith("ERROR") ? "" : answer.trim();
  }

  /** Type 6: checks that an address answers. */
  public void runVerifyTask(String url)
  {
    sendNotification("VERIFY," + (httpRequest(url, "").startsWith("ERROR") ? "failed" : "ok"));
  }


  // ---------------------------------------------------------------- network checks

  volatile boolean engineStopped = false;
  volatile boolean inetCheckNow = false;
  boolean randomStartup = false;
  /** The last internet check: 1 up, 0 down, -1 not checked. */
  volatile int internetState = -1;
  volatile int dnsThreadCount = 0;
  final Map<String, String> dnsCache = new java.util.concurrent.ConcurrentHashMap<>();

  public int randomBetween(int min, int max) { return randomInt(min, max); }

  /** Reachability of the SIP server (an answer over UDP, a TCP connection for the stream transports); events on change. */
  public boolean checkInternet(boolean quiet)
  {
    String server = connectMode != null ? connectMode.server() : serverAddress;
    boolean up = false;
    if (server.length() > 0)
    {
      try (java.net.Socket s = new java.net.Socket(); java.net.DatagramSocket d = new java.net.DatagramSocket())
      {
        java.net.InetSocketAddress a = new java.net.InetSocketAddress(resolveHost(hostPart(server), 0), portPart(server, 5060));
        if (connectMode != null && connectMode.tls != null)
        {
          s.connect(a, 3000);
        }
        else
        {
          d.connect(a);
          d.setSoTimeout(3000);
          String id = ConnectMode.newId();
          byte[] q = ("OPTIONS sip:" + server + " SIP/2.0\r\nVia: SIP/2.0/UDP " + d.getLocalAddress().getHostAddress() + ":" + d.getLocalPort() + ";branch=" + ConnectMode.newBranch()
            + ";rport\r\nMax-Forwards: 70\r\nFrom: <sip:check@" + server + ">;tag=" + id + "\r\nTo: <sip:" + server + ">\r\nCall-ID: " + id + "\r\nCSeq: 1 OPTIONS\r\nContent-Length: 0\r\n\r\n").getBytes();
          d.send(new java.net.DatagramPacket(q, q.length));
          d.receive(new java.net.DatagramPacket(new byte[4096], 4096));
        }
        up = true;
      }
      catch (Throwable t)
      {
        up = false;
      }
    }
    int state = up ? 1 : 0;
    if (state != internetState)
    {
      internetState = state;
      log(quiet ? 5 : 3, "EVENT,internet " + (up ? "up" : "down"));
      sendNotification("INTERNET," + (up ? "up" : "down"));
    }
    return up;
  }

  /** Resolves a host (and keeps the answer when store is set); throws when it does not resolve. */
  public String resolveHost(String host, boolean useCache, boolean store) throws java.net.UnknownHostException
  {
    if (useCache && dnsCache.containsKey(host))
    {
      return dnsCache.get(host);
    }
    String ip = java.net.InetAddress.getByName(host).getHostAddress();
    if (store)
    {
      dnsCache.put(host, ip);
    }
    return ip;
  }


  // ---------------------------------------------------------------- stream transports (TlsTransport)

  /** 0 SIP over TLS, 3 HTTP tunnel, 4 TLS tunnel, 5 TLS tunnel through an HTTP proxy. */
  int transportMode = 0;
  int tunnelPort = 0;
  int tlsMode = 0;
  int defaultLocalPort = 0;
  boolean stickyConnection = true;
  boolean tryProxyFirst = false;
  boolean proxyDetected = false;
  volatile long lastActivity = 0;
  String proxyConfig = "";
  String proxyHostField = "";
  int proxyPortField = 0;
  String proxyAuthHeader = "";
  int proxyAuthAttempts = 0;
  java.net.Proxy detectedProxy = null;
  byte defaultKey = 0;
  static int sendMode = 0;
  static int keyOffset = 0;

  public static byte[] stringToBytes(String s) { return toBytes(s); }

  public static int receiveBufferSize() { return recvBufferSize(); }

  public void resetConnection() { resetTransport(); }

  public static String hostOf(java.net.InetSocketAddress a) { return a.getAddress() != null ? a.getAddress().getHostAddress() : a.getHostString(); }

  /**
   * The proxy the stream transport goes through: httpproxyurl ("socks://host:port" or
   * "http://host:port") when usehttpproxy is set, else the system's proxy when
   * checksystemhttpproxy is set; null for a direct connection.
   */
  public java.net.Proxy findProxy(String host, int port)
  {
    try
    {
      if (useHttpProxy > 0 && httpProxyUrl.length() > 0)
      {
        String a = httpProxyUrl.replaceFirst("^[a-z]+://", "");
        java.net.InetSocketAddress addr = new java.net.InetSocketAddress(hostPart(a), portPart(a, 8080));
        if (proxyUsername.length() > 0)
        {
          // the proxy's login (proxyusername, proxypassword), answered when the proxy asks for it
          java.net.Authenticator.setDefault(new java.net.Authenticator()
          {
            protected java.net.PasswordAuthentication getPasswordAuthentication()
            {
              return getRequestorType() == RequestorType.PROXY ? new java.net.PasswordAuthentication(proxyUsername, proxyPassword.toCharArray()) : null;
            }
          });
        }
        return new java.net.Proxy(httpProxyUrl.startsWith("socks") ? java.net.Proxy.Type.SOCKS : java.net.Proxy.Type.HTTP, addr);
      }
      if (checkSystemHttpProxy > 0)
      {
        for (java.net.Proxy p : java.net.ProxySelector.getDefault().select(new java.net.URI("socket://" + host + ":" + port)))
        {
          if (p.type() != java.net.Proxy.Type.DIRECT)
          {
            return p;
          }
        }
      }
    }
    catch (Throwable t)
    {
      logError(3, "findProxy", t);
    }
    return null;
  }

  /** The HTTP proxy for a target ("host[:port]"): the one findProxy names from the settings, else def. */
  public String findProxyHost(String def, String target)
  {
    java.net.Proxy p = findProxy(hostPart(target), portPart(target, 443));
    return p != null && p.type() == java.net.Proxy.Type.HTTP ? hostOf((java.net.InetSocketAddress) p.address()) : def;
  }

  public int findProxyPort(int def, String target)
  {
    java.net.Proxy p = findProxy(hostPart(target), portPart(target, 443));
    return p != null && p.type() == java.net.Proxy.Type.HTTP ? ((java.net.InetSocketAddress) p.address()).getPort() : def;
  }

  /** A timeout between min and max ms: the longer one on a slow network. */
  public int selectTimeout(int min, int max) { return networkSpeed > 0 && networkSpeed < 2 ? max : min; }

  public boolean isSendPending() { return false; }

  public boolean isConnectedFlag() { return connectMode != null && connectMode.isRegistered(); }

  // ---------------------------------------------------------------- native libraries (Opus)

  public boolean opusFailed = false;
  public final Object opusLock = new Object();
  public long opusInitTime = 0;
  public int opusLoadState = 0;
  /** Where the native libraries are downloaded from and kept ("" for the page's server, the temp folder). */
  public String opusWebSource = "";
  public String libFolder = "";
  public String platformName = "";
  public String serverUrl = "";
  public int libCopyIndex = 0;
  public static boolean lowCpuMode = false;
  public boolean verboseLog = false;

  public static void fatalLog(String s) { logFatal(s); }

  public boolean isMac() { return System.getProperty("os.name", "").toLowerCase().startsWith("mac"); }

  public boolean is32Bit() { return !System.getProperty("os.arch", "").contains("64"); }

  public String getLibExtension() { return isMac() ? "jnilib" : File.separatorChar == '\\' ? "dll" : "so"; }

  /** The page's code base ("" when the phone runs on its own). */
  public String getBaseUrl()
  {
    try
    {
      return quariVia.getCodeBase().toString();
    }
    catch (Throwable t)
    {
      return "";
    }
  }

  public String getSystemProperty(String key) { return System.getProperty(key, ""); }

  /** s with a (every one when all, else the first) replaced by b, taken literally. */
  public String replaceString(String s, String a, String b, boolean all) { return all ? s.replace(a, b) : s.replaceFirst(java.util.regex.Pattern.quote(a), java.util.regex.Matcher.quoteReplacement(b)); }

  /** The file exists and holds at least minSize bytes. */
  public boolean fileExists(String path, int minSize) { return new File(path).length() >= minSize; }

  /** A kept library that cannot be used: unreadable or empty. */
  public boolean isFileInvalid(String path) { return !new File(path).canRead() || new File(path).length() < 1; }

  public boolean copyFile(String from, String to)
  {
    try
    {
      java.nio.file.Files.copy(java.nio.file.Path.of(from), java.nio.file.Path.of(to), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      return true;
    }
    catch (Throwable t)
    {
      logError(3, "copyFile", t);
      return false;
    }
  }

  // ---------------------------------------------------------------- the native media engine (Mediaench)

  /** Loaded when usenativeaudio asks for it. */
  Mediaench mediaench = null;
  static int audioRecErrors = 0;
  static int audioPlayErrors = 0;
  static int linkFailures = 0;
  static int volumeLevel = 0;
  int buildNumber = 1;
  String libraryUrl = "";
  String libraryVersion = "";
  String mirrorBase = "";
  int mirrorCount = 0;

  /** The native media engine when it is loaded and working, else null. */
  public Mediaench nativeAudio() { return mediaench != null && mediaench.status >= 4 ? mediaench : null; }

  public boolean canLoadNative() { return true; }

  public boolean is32BitJvm() { return is32Bit(); }

  public String getCodeBase() { return getBaseUrl(); }

  public byte[] encodeString(String s) { return toBytes(s); }

  public String normalizePath(String s, String a, String b, boolean all) { return replaceString(s, a, b, all); }

  /** Another process holds the file (it cannot be locked). */
  public boolean isFileLocked(String path)
  {
    try (java.nio.channels.FileChannel c = java.nio.channels.FileChannel.open(java.nio.file.Path.of(path), java.nio.file.StandardOpenOption.WRITE))
    {
      return c.tryLock() == null;
    }
    catch (Throwable t)
    {
      return true;
    }
  }

  // ---------------------------------------------------------------- webcams (webcamlister)

  public boolean initFailed = false;
  public final Object lock = new Object();
  public long webcamHandle = 0;
  public int webcamStatus = 0;
  /** The webcams found, or "NoWebcamFound". */
  public java.util.List<String> webcamNames = null;
  public String webcamUrl = "";

  public String getDownloadUrl() { return getBaseUrl(); }

  public boolean fileIsFresh(String path, int minSize) { return fileExists(path, minSize); }

  public boolean isLocked(String path) { return isFileLocked(path); }

  /** The system's name as download file names carry it (linux, windows, mac). */
  public String getOsSuffix() { return isMac() ? "mac" : File.separatorChar == '\\' ? "windows" : "linux"; }

  // ---------------------------------------------------------------- the built-in relay (ProxyServerSock)

  int keyLength = 256;
  JProxyController jproxy = null;

  /** The relay forwards only to this phone's SIP server and tunnel server. */
  public boolean isAllowedTarget(String h) { return isServerAddr(h) || h.equals(hostPart(tunnelHost)); }

  public static long currentTime() { return nowMillis(); }

  public int getIntSetting(String key, int def) { return toInt(getParam(key), def); }

  public void setIntSetting(String key, int v) { storeParam(key, intToString(v)); }

  // ---------------------------------------------------------------- the tunnel's sender (TunnelSender)

  boolean encV2 = false;
  int encryptOption = 0;
  /** 1: frames are marked with cipherMarker and its check keys; 0: with "Da6A". */
  static int headerVersion = 1;
  int maxPacketSize = 1400;
  /** Queued packets from which the sender holds back small media batches for a moment. */
  int cachingThreshold = 8;
  int duplicateSend = 0;
  long totalBytesSent = 0;

  public long nowMs() { return nowMillis(); }

  public String formatSeconds(long secs) { return formatDuration(secs); }

  /** Calls in progress (the engine counts them). */
  static int activeCalls = 0;

  public int getQueueLevel() { return tunnel != null && tunnel.sender != null ? tunnel.sender.pendingQueue.size() : 0; }

  /** Bytes per second sent through the tunnel since it started. */
  public int getBandwidth() { return tunnel != null ? (int) (totalBytesSent * 1000 / Math.max(1, nowMillis() - tunnel.startTime)) : 0; }

  public boolean isUdpReady() { return !tunnelActive && isConnectedFlag(); }

  public boolean isTcpReady() { return tunnelActive && tunnel.canSend(); }

  /** 1 for the tunnel's key packet (see buildPacket), else 0. */
  public int detectEncoding(byte[] buf, int len)
  {
    return len >= 9 && buf[1] == 'Q' && buf[2] == 'V' && buf[3] == 'K' ? 1 : 0;
  }

  /**
   * The tunnel's key packet, sent before the first scrambled byte: the key the stream is XORed with,
   * "QVK", then the frame marker and its four check keys (the frames' header, see SockDataPacket).
   */
  public int buildPacket(byte[] out, byte key, boolean a, boolean b, boolean c)
  {
    byte[] p = {key, 'Q', 'V', 'K', cipherMarker, cipherXor2, cipherXor3, cipherXor4, cipherXor5};
    System.arraycopy(p, 0, out, 0, p.length);
    return p.length;
  }

  /**
   * Encodes a tunnel frame's payload while encryption is on: 0xE7 'q', a random byte n, then the
   * data XORed with a stream seeded by n and the encryption key. Writes at off; the bytes written.
   */
  public int encode(byte[] out, int off, byte[] in, int len, boolean flag)
  {
    if (!useEncryption)
    {
      System.arraycopy(in, 0, out, off, len);
      return len;
    }
    int n = randomInt(0, 255);
    out[off] = (byte) 0xE7;
    out[off + 1] = 'q';
    out[off + 2] = (byte) n;
    xorStream(n, in, 0, out, off + 3, len);
    return len + 3;
  }

  void xorStream(int n, byte[] in, int from, byte[] out, int off, int len)
  {
    int x = (n + 1) * 0x9E3779B1 ^ encryptionKey.hashCode();
    for (int i = 0; i < len; i++)
    {
      x ^= x << 13;
      x ^= x >>> 17;
      x ^= x << 5;
      out[off + i] = (byte) (in[from + i] ^ x);
    }
  }

  /** Appends what arrived to out at off, decoding what encode made; plain data passes unchanged. The new length. */
  public int unwrapPacket(byte[] out, int off, byte[] in, int len)
  {
    if (len > 3 && in[0] == (byte) 0xE7 && in[1] == 'q')
    {
      xorStream(in[2] & 0xFF, in, 3, out, off, len - 3);
      return off + len - 3;
    }
    System.arraycopy(in, 0, out, off, len);
    return off + len;
  }

}

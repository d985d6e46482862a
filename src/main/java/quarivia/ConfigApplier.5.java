package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

/**
 * Applies the loaded settings: codec selection, echo cancellation, noise suppression,
 * gain control and the look and feel and colors of the phone window.
 */
public class ConfigApplier {

    /**
     * Both must be set before applySettings runs; every step reads or writes through them.
     */
    PhoneWindow app = null;
    PhoneCore settings = null;

    /**
     * Applies the loaded settings in a fixed order: codec list and preferred codec, then PLC, AEC,
     * noise suppression and AGC, then network and failure limits on codecs, then look and feel and
     * colors. Later stages read values set by earlier ones, so the order matters.
     */
    private void applySettings() {
        try {
            if (settings.getSetting("codec").length() > 0) {
                int tempautocodec = 0;
                // Commas on both ends make each token match as a whole. "10,1" becomes ",10,1,"
                // and matches both ",10," and ",1,", while "10" alone becomes ",10," and does not
                // match ",1,".
                String codecstr = "," + settings.getSetting("codec") + ",";
                app.PutToDebugLog(5, "EVENT, selected codecstr is " +codecstr);
                // Token -1 means automatic, and the per-codec states below are then left
                // untouched. codecMode 1 becomes 2 when -1 is present and 0 when it is not; any
                // other codecMode is left alone.
                if (codecstr.indexOf(",-1,") >= 0) {
                    tempautocodec = 1;
                    if (settings.codecMode == 1) {
                        settings.codecMode = 2;
                    }
                } else if (settings.codecMode == 1) {
                    settings.codecMode = 0;
                }

                // The keyword, compared case-insensitively, is replaced by the "voip." host under
                // settings.domain, which then passes the domain check below.
                if ((app.serverdomainandport.length() > 0) && (app.serverdomainandport.equalsIgnoreCase("mizu"))) {
                    app.serverdomainandport = "voip." + settings.domain;
                }

                // This check must come before the codec list because it raises tcpTier to 2, which
                // token 8 needs. Transport types below 3 become 7, and networkScore is raised to
                // at least 40.
                if (app.serverdomainandport.indexOf(settings.domain) >= 0) {
                    if (settings.transportType < 3) {
                        settings.transportType = 7;
                    }
                    settings.tcpTier = 2;
                    if (settings.networkScore < 40) {
                        settings.networkScore = 40;
                    }
                    settings.logLine(5, "EVENT,set iswsptrt5 to " + PhoneCore.formatState(settings.transportType));
                } else if ((settings.transportType == 7) && (settings.savedTransport >= 0)) {
                    if (app.GetFieldServer().indexOf(settings.domain) < 0) {
                        settings.transportType = settings.savedTransport;
                        settings.logLine(5, "EVENT,set iswsptrt6 to " + PhoneCore.formatState(settings.transportType) + " " + app.serverdomainandport);
                    }
                }
                // Each codec state becomes 1 when its token is absent and 2 when it is present.
                // The exception is a state already at 3, which stays 3 if listed. An unlisted
                // codec drops to 1 even if it was 3.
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
                    // Token 8 counts only when tcpTier is above 1; otherwise g719State is set to 1
                    // even if listed.
                    if ((codecstr.indexOf(",8,") >= 0) && (settings.tcpTier > 1)) {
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
                app.PutToDebugLog(5, "EVENT,cdf " + PhoneCore.formatState(settings.tcpTier) + " " + PhoneCore.formatState(settings.g719State) + " " + (tempautocodec != 0 ? "true" : "false") + " " + PhoneCore.formatState(settings.transportType) + " " + PhoneCore.formatState(settings.currentLevel()) + " " + codecstr);
            }
            // Runs even when "codec" is empty, and after the list, so the named codec gets 3 even
            // if the list left it at 1. Matching is trimmed and case-insensitive, and unknown
            // names are ignored. "g711" marks PCMU as preferred and PCMA as only enabled.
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
            // Applied after prefcodec, so a preferred G.719 is still dropped when tcpTier is below
            // 1.
            if ((settings.g719State > 0) && (settings.tcpTier < 1)) {
                settings.g719State = 0;
            }
            // Only a zero codecInit is changed; any other value is kept.
            if (settings.codecInit == 0) {
                settings.codecInit = 2;
            }

        } catch (Throwable t) {
        }

        try {

            // A negative result leaves plcEnabled as it was; 0 turns it off and 1 or more turns it
            // on. plcFlag then mirrors plcEnabled either way.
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

            // The whole AEC block is gated on agc_orig being set; setting aec_orig alone does not
            // enter it.
            if (settings.getSettingOr("agc_orig", "").length() > 0) {
                String codecstr = "," + settings.getSetting("aec_orig") + ",";
                app.PutToDebugLog(5, "EVENT, selected aec is " +codecstr);
                int tempauto = 0;
                int tempdis = 0;
                int tempweb = 0;
                int tempsoft = 0;
                int temphard = 0;
                int temphuawei = 0;
                // Only the first token found in this order counts: -1, 0, 1, 2, 3, 4. A list "2,0"
                // therefore selects disabled, not token 2.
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

                // An aec_orig with no recognised token falls back to auto.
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
                // Both modes are reset first. Tokens 2, 3 and 4 therefore leave aecMode and
                // aecOrigMode at 0 and only switch on their own mode below.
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

                // Tokens 3, 2 and 4 set aecFastMode, aecNativeMode and aecExtraMode to 2
                // respectively. The other modes keep whatever value they had before this method
                // ran.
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

                // Decision order for aecMode: aecOrigMode 0 forces it off and 2 forces it on, so
                // only auto (1) reaches the checks below. A strong signal level (±18 or beyond)
                // wins over aecCalc, and a weaker one (±9) loses to it. Example: signalLevel 10
                // with aecCalc 0 reaches the 9 check and turns echo cancellation off. signalLevel
                // 0 with aecCalc 1 stops at the first check and is also turned off.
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

                // In auto mode, a fast or native mode still at 1 is resolved by currentLevel(),
                // and aecExtraMode is always cleared. Example for the fast mode: level 900 gives 0
                // when aecMode is 1 (below 1000), but 2 when aecMode is 0 (above 750).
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

                    // Native mode needs a level above 550; exactly 550 gives 0.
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

            // Must run after the AEC block because the auto branch reads aecMode. denoise_orig 0
            // or less turns it off, 2 gives mode 1, 3 or more gives mode 2, and 1 chooses by
            // level. denoiseFlag follows the forced modes only when manualOverride is not 1, but
            // it is always cleared for the off case.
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
            // Must run after both the AEC and noise blocks because its auto branches read aecMode
            // and denoiseMode. agc_orig maps like denoise_orig: 0 or less is off, 2 gives mode 1,
            // 3 or more gives mode 2, and 1 chooses by level.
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
                    }
                    if (settings.currentLevel() > 1550) {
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

            app.PutToDebugLog(5, "EVENT, autovalues aec: " + PhoneCore.formatState(settings.aecMode) + ", aecfast: " + PhoneCore.formatState(settings.aecFastMode) +
                              ", aecnative: " + PhoneCore.formatState(settings.aecNativeMode) +
                              ", aecorig: " + PhoneCore.formatState(settings.aecOrigMode) + ", agc: " + PhoneCore.formatState(settings.agcMode) + ", denoise: " + PhoneCore.formatState(settings.denoiseMode) +
                              ", plc: " + PhoneCore.boolToStr(settings.plcEnabled));
        } catch (Throwable t) {

        }
        try {
            // With skipChecks, if any codec tested here is above 1 and needsCodecClamp() agrees,
            // every wideband Speex and Opus state and flag is lowered to 1. opusState itself is
            // not touched.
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
            // Placed after the autovalues log, so the logged AEC, AGC and denoise values are the
            // ones computed before this reset.
            if (settings.isRegistered() == false) {
                app.PutToDebugLog(5, "EVENT, xxxx aec dis 10");
                settings.aecMode = 0;
                settings.denoiseMode = 0;
                settings.aecStatus = 0;
                settings.agcMode = 0;
            }


            // Applies only when the server is outside settings.domain, and codecs are set to 0
            // here, not 1. Example: networkScore 30 drops G.719, iLBC and every wideband Speex and
            // Opus codec. Speex, Opus and GSM are kept, since they go only at 20 or below, while
            // iLBC already goes below 50.
            if (app.serverdomainandport.indexOf(settings.domain) < 0) {
                if (settings.networkScore < 40) {
                    settings.g719State = 0;
                }
                if (settings.networkScore < 40) {
                    settings.speexwbState = 0;
                }
                if (settings.networkScore < 40) {
                    settings.speexuwbState = 0;
                }
                if (settings.networkScore <= 20) {
                    settings.speexState = 0;
                }
                if (settings.networkScore < 40) {
                    settings.opuswbState = 0;
                }
                if (settings.networkScore < 40) {
                    settings.opusuwbState = 0;
                }
                if (settings.networkScore < 40) {
                    settings.opusswbState = 0;
                }
                if (settings.networkScore <= 20) {
                    settings.opusState = 0;
                }
                if (settings.networkScore <= 20) {
                    settings.gsmState = 0;
                }
                if (settings.networkScore < 40) {
                    settings.boolFlagA = false;
                }
                if (settings.networkScore < 50) {
                    settings.ilbcState = 0;
                }
                if (settings.networkScore <= 20) {
                    settings.aecLegacyMode = 0;
                }
                if (settings.networkScore < 40) {
                    settings.boolFlagB = false;
                }
            }
            // Flags are copied from the final states here, overriding the values set earlier,
            // including the skipChecks clamps, so each flag ends equal to its state.
            settings.speexFlag = settings.speexState;
            settings.speexwbFlag = settings.speexwbState;
            settings.speexuwbFlag = settings.speexuwbState;
            settings.opusFlag = settings.opusState;
            settings.opuswbFlag = settings.opuswbState;
            settings.opusuwbFlag = settings.opusuwbState;
            settings.opusswbFlag = settings.opusswbState;

            // Runs after the network checks, so a codec that cannot be loaded stays off regardless
            // of score.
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
            // Only this block logs a failure. A failure in any block skips the rest of that block
            // but not the blocks after it.
            settings.logError(3, "init 0002", t);

        }
        // Runs after all codec and audio decisions and outside any try, so an exception from
        // LoadSettings reaches the caller.
        if (settings.reloadSettings) {
            app.LoadSettings();
        }

        // Everything below changes only the window and the Swing look and feel, and only when
        // applyLookAndFeel is set.
        if (PhoneCore.applyLookAndFeel) {

        try {
            // Names match case-insensitively, and unknown names are ignored. "platform" and
            // "system" select the same class. Nimbus is looked up by installed name, so nothing
            // changes where it is missing. A class that cannot be loaded makes setLookAndFeel
            // throw, which keeps the current look. Components already built keep their look until
            // their UI is updated.
            String colorstr = settings.getSettingOr("lookandfeel", "").trim();
            if (colorstr.length() > 0) {
                if (colorstr.equalsIgnoreCase("motif")) {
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


        // Each color group has its own try, so a failure in one group leaves the groups after it
        // unaffected.
        try {

            // The raw string is stored on app even when empty. "black" also switches the default
            // text color to white for label5; a color_label_foreground below can then override it.
            String colorstr = settings.getSettingOr("color_background", "");
            app.color_background = colorstr;
            if (colorstr != null) {
                if (colorstr.toLowerCase().equalsIgnoreCase("black")) {
                    app.deftextcolor = Color.white;
                    app.label5.setForeground(app.deftextcolor);
                }
            }

            if (colorstr.length() > 0) {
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
            String colorstr = settings.getSettingOr("color_label_background", "");
            app.color_label_background = colorstr;
            if (colorstr.length() > 0) {
                app.label1.setBackground(settings.parseColor(colorstr, app.label1.getBackground()));
                app.label2.setBackground(settings.parseColor(colorstr, app.label2.getBackground()));
                app.label3.setBackground(settings.parseColor(colorstr, app.label3.getBackground()));
                app.label4.setBackground(settings.parseColor(colorstr, app.label4.getBackground()));
                app.label5.setBackground(settings.parseColor(colorstr, app.label5.getBackground()));
                app.label7.setBackground(settings.parseColor(colorstr, app.label7.getBackground()));
                app.jLabel2.setBackground(settings.parseColor(colorstr, app.jLabel2.getBackground()));
                app.jLabel3.setBackground(settings.parseColor(colorstr, app.jLabel3.getBackground()));
                app.label7.setBackground(settings.parseColor(colorstr, app.label7.getBackground()));


            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_label_foreground", "");
            app.color_label_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.label1.setForeground(settings.parseColor(colorstr, app.label1.getForeground()));
                app.label2.setForeground(settings.parseColor(colorstr, app.label2.getForeground()));
                app.label3.setForeground(settings.parseColor(colorstr, app.label3.getForeground()));
                app.label4.setForeground(settings.parseColor(colorstr, app.label4.getForeground()));
                app.label5.setForeground(settings.parseColor(colorstr, app.label5.getForeground()));
                app.label7.setForeground(settings.parseColor(colorstr, app.label7.getForeground()));
                app.jLabel2.setForeground(settings.parseColor(colorstr, app.jLabel2.getForeground()));
                app.jLabel3.setForeground(settings.parseColor(colorstr, app.jLabel3.getForeground()));
                app.label7.setForeground(settings.parseColor(colorstr, app.label7.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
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
                app.field_username.setForeground(settings.parseColor(colorstr, app.field_username.getBackground()));
                app.field_server.setForeground(settings.parseColor(colorstr, app.field_server.getBackground()));
                app.field_password.setForeground(settings.parseColor(colorstr, app.field_password.getBackground()));
                app.field_callto.setForeground(settings.parseColor(colorstr, app.field_callto.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {

            String colorstr = settings.getSettingOr("color_buton_background", "");
            app.color_buton_background = colorstr;
            if (colorstr.length() > 0) {
                app.jButton14.setBackground(settings.parseColor(colorstr, app.jButton14.getBackground()));
                app.jButton15.setBackground(settings.parseColor(colorstr, app.jButton15.getBackground()));
                app.jButton16.setBackground(settings.parseColor(colorstr, app.jButton16.getBackground()));
                app.jButton23.setBackground(settings.parseColor(colorstr, app.jButton23.getBackground()));
                app.button1.setBackground(settings.parseColor(colorstr, app.button1.getBackground()));
                app.jButton20.setBackground(settings.parseColor(colorstr, app.jButton20.getBackground()));
                app.jButton21.setBackground(settings.parseColor(colorstr, app.jButton21.getBackground()));
                app.jButton22.setBackground(settings.parseColor(colorstr, app.jButton22.getBackground()));
                app.jButton24.setBackground(settings.parseColor(colorstr, app.jButton24.getBackground()));
                app.jButton13.setBackground(settings.parseColor(colorstr, app.jButton13.getBackground()));
                app.button2.setBackground(settings.parseColor(colorstr, app.button2.getBackground()));
                app.jButton18.setBackground(settings.parseColor(colorstr, app.jButton18.getBackground()));
                app.jButton25.setBackground(settings.parseColor(colorstr, app.jButton25.getBackground()));
                app.jButton17.setBackground(settings.parseColor(colorstr, app.jButton17.getBackground()));
                app.jButton19.setBackground(settings.parseColor(colorstr, app.jButton19.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_buton_foreground", "");
            app.color_buton_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.jButton14.setForeground(settings.parseColor(colorstr, app.jButton14.getForeground()));
                app.jButton15.setForeground(settings.parseColor(colorstr, app.jButton15.getForeground()));
                app.jButton16.setForeground(settings.parseColor(colorstr, app.jButton16.getForeground()));
                app.jButton23.setForeground(settings.parseColor(colorstr, app.jButton23.getForeground()));

                app.button1.setForeground(settings.parseColor(colorstr, app.button1.getForeground()));
                app.jButton20.setForeground(settings.parseColor(colorstr, app.jButton20.getForeground()));
                app.jButton21.setForeground(settings.parseColor(colorstr, app.jButton21.getForeground()));
                app.jButton22.setForeground(settings.parseColor(colorstr, app.jButton22.getForeground()));
                app.jButton24.setForeground(settings.parseColor(colorstr, app.jButton24.getForeground()));
                app.jButton13.setForeground(settings.parseColor(colorstr, app.jButton13.getForeground()));
                app.button2.setForeground(settings.parseColor(colorstr, app.button2.getForeground()));
                app.jButton18.setForeground(settings.parseColor(colorstr, app.jButton18.getForeground()));
                app.jButton25.setForeground(settings.parseColor(colorstr, app.jButton25.getForeground()));
                app.jButton17.setForeground(settings.parseColor(colorstr, app.jButton17.getForeground()));
                app.jButton19.setForeground(settings.parseColor(colorstr, app.jButton19.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_buton_dial_background", "");
            if (colorstr.length() > 0) {
                app.jButton1.setBackground(settings.parseColor(colorstr, app.jButton1.getBackground()));
                app.jButton2.setBackground(settings.parseColor(colorstr, app.jButton2.getBackground()));
                app.jButton3.setBackground(settings.parseColor(colorstr, app.jButton3.getBackground()));
                app.jButton4.setBackground(settings.parseColor(colorstr, app.jButton4.getBackground()));
                app.jButton5.setBackground(settings.parseColor(colorstr, app.jButton5.getBackground()));
                app.jButton6.setBackground(settings.parseColor(colorstr, app.jButton6.getBackground()));
                app.jButton7.setBackground(settings.parseColor(colorstr, app.jButton7.getBackground()));
                app.jButton8.setBackground(settings.parseColor(colorstr, app.jButton8.getBackground()));
                app.jButton9.setBackground(settings.parseColor(colorstr, app.jButton9.getBackground()));
                app.jButton10.setBackground(settings.parseColor(colorstr, app.jButton10.getBackground()));
                app.jButton11.setBackground(settings.parseColor(colorstr, app.jButton11.getBackground()));
                app.jButton12.setBackground(settings.parseColor(colorstr, app.jButton12.getBackground()));
                app.jButton1.setBackground(settings.parseColor(colorstr, app.jButton1.getBackground()));
                app.jButton1.setBackground(settings.parseColor(colorstr, app.jButton1.getBackground()));
                app.jButton1.setBackground(settings.parseColor(colorstr, app.jButton1.getBackground()));

            }
        } catch (Throwable t) {
        }
        try {

            String colorstr = settings.getSettingOr("color_buton_dial_foreground", "");
            if (colorstr.length() > 0) {
                app.jButton1.setForeground(settings.parseColor(colorstr, app.jButton1.getForeground()));
                app.jButton2.setForeground(settings.parseColor(colorstr, app.jButton2.getForeground()));
                app.jButton3.setForeground(settings.parseColor(colorstr, app.jButton3.getForeground()));
                app.jButton4.setForeground(settings.parseColor(colorstr, app.jButton4.getForeground()));
                app.jButton5.setForeground(settings.parseColor(colorstr, app.jButton5.getForeground()));
                app.jButton6.setForeground(settings.parseColor(colorstr, app.jButton6.getForeground()));
                app.jButton7.setForeground(settings.parseColor(colorstr, app.jButton7.getForeground()));
                app.jButton8.setForeground(settings.parseColor(colorstr, app.jButton8.getForeground()));
                app.jButton9.setForeground(settings.parseColor(colorstr, app.jButton9.getForeground()));
                app.jButton10.setForeground(settings.parseColor(colorstr, app.jButton10.getForeground()));
                app.jButton11.setForeground(settings.parseColor(colorstr, app.jButton11.getForeground()));
                app.jButton12.setForeground(settings.parseColor(colorstr, app.jButton12.getForeground()));
                app.jButton1.setForeground(settings.parseColor(colorstr, app.jButton1.getForeground()));
                app.jButton1.setForeground(settings.parseColor(colorstr, app.jButton1.getForeground()));
                app.jButton1.setForeground(settings.parseColor(colorstr, app.jButton1.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_other_background", "");
            if (colorstr.length() > 0) {
                app.jCheckBox1.setBackground(settings.parseColor(colorstr, app.jCheckBox1.getBackground()));
                app.jSlider1.setBackground(settings.parseColor(colorstr, app.jSlider1.getBackground()));
                app.jSlider2.setBackground(settings.parseColor(colorstr, app.jSlider2.getBackground()));
                app.jSlider3.setBackground(settings.parseColor(colorstr, app.jSlider3.getBackground()));
                app.jSlider4.setBackground(settings.parseColor(colorstr, app.jSlider4.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String colorstr = settings.getSettingOr("color_other_foreground", "");
            app.color_other_foreground = colorstr;
            if (colorstr.length() > 0) {
                app.jCheckBox1.setForeground(settings.parseColor(colorstr, app.jCheckBox1.getForeground()));
                app.jSlider1.setForeground(settings.parseColor(colorstr, app.jSlider1.getForeground()));
                app.jSlider2.setForeground(settings.parseColor(colorstr, app.jSlider2.getForeground()));
                app.jSlider3.setForeground(settings.parseColor(colorstr, app.jSlider3.getForeground()));
                app.jSlider4.setForeground(settings.parseColor(colorstr, app.jSlider4.getForeground()));

            }
        } catch (Throwable t) {
        }
        try {

            // The button is relabelled only when both the settings button and device selection are
            // on.
            if ((PhoneCore.settingsButtonOn) && (PhoneCore.deviceSelectOn)) {
                app.jButton23.setText("Settings");
            app.jButton23.setToolTipText("Select audio and video device");
            }
            // Color.yellow marks "no status color". The comparison is by reference, so
            // usestatuscolors is turned off only when parseColor returns some other object.
            Color tempcolor = settings.parseColor(settings.getSettingOr("color_status", ""), Color.yellow);
            if (tempcolor != Color.yellow) {
                app.usestatuscolors = false;
                app.label5.setForeground(tempcolor);
                app.jLabel1xx.setForeground(tempcolor);
            }
        } catch (Throwable t) {
        }
        }
    }

}

package quarivia;

/**
 * Classifies 16-bit PCM frames of 160 bytes as talk or silence. It uses a self-adjusting threshold
 * and hangover frames. In LEVEL_HIGH and LEVEL_LIMIT it also applies an automatic gain to the
 * buffer in place during calls.
 */
public class VoiceActivityDetector {
  boolean disabled = false;
  int unusableCount = 0;
  PhoneCore app = null;

  int maxFrameCount = 932767;
  int maxFrameValue = 932735;
  int minFrameValue = -932735;
  int unusableLevel = 932635;
  int usableLevel   = 927000;

  /**
   * A mode of 0 or below switches detection off. Only LEVEL_HIGH and LEVEL_LIMIT apply gain.
   */
  public static final int LEVEL_NONE = 0;
  public static final int LEVEL_LOW = 1;
  public static final int LEVEL_MEDIUM = 2;
  public static final int LEVEL_HIGH = 3;
  public static final int LEVEL_MAX = 4;
  /**
   * applies the gain like high, but goes on with the detection afterwards
   */
  public static final int LEVEL_LIMIT = 5;

  int maxValue = Integer.MAX_VALUE;
  /**
   * The hangover times are turned into frame counts by dividing by bufferSamples. With 80 samples
   * per frame, the frame counts are silence 1, talk 40 and sustained silence 60.
   */
  int silenceHangoverMs = 80;

  int talkHangoverMs = 3200;
  int sustainedSilenceMs = 4800;
  /**
   * This value makes the first processSamples call compute the frame counts, since -4 never equals
   * a frame length.
   */
  int bufferSamples = -2;

  public void onReset() {
  }

  boolean isTalking() {
    return this.talking;
  }

  int getStatus() {
    return this.vadStatus;
  }

  /**
   * -2 no talk, -1 unknown, probably not talking, 2 talking, 1 unknown,
   * probably talk, 0 unknown
   */
  String describeStatus() {
    switch (this.vadStatus) {
      case -2:
        return "Silence";
      case -1:
        return "Unknown, probably silence";
      case 1:
        return "Unknown, probably talk";
      case 2:
        return "Talk";
    }
    return "Unknown";
  }

  /**
   * Levels 0 and 1 are always logged. Higher levels are logged only up to app.logLevel.
   */
  void logMessage(int level, String message) {
    if (this.app != null) {
      if (level > 1) {
        if (level > this.app.logLevel) {
          return;
        }
      }
      this.app.log(level, message + " [vad " + this.name + " is in " +
                     (this.talking ? "TALKING" : "SILENT") + " (" +
                     this.describeStatus() + ") current level: " + PhoneCore.intToStr(this.level) + ", treshold: " +
                     PhoneCore.intToStr(this.threshold) + " minmax: " + PhoneCore.intToStr(this.maxLevel) + "-" + PhoneCore.intToStr(this.minLevel) + "]");
    }
  }

  void resetState() {
  }

  /**
   * used to track the average level for the gain normalization
   */
  long averageWindowMs = 3000;
  long lastAverageTime = PhoneCore.timeMillis();
  long sampleCount = 0;
  long sum = 0;
  float averageLevel = -1000;


  /**
   * This collects up to 10000 levels per window. After each window the gain moves by a factor of
   * 1.2 or 0.8 toward the ratio of the first average to the new one, and is kept within 0.25 to 4.
   * For example, a first average of 100 and a new one of 50 give a ratio of 2, so a gain of 1
   * becomes 1.2.
   */
  void updateAverage(int sampleLevel) {
    if (this.sampleCount < 10000) {
      this.sum += sampleLevel;
      this.sampleCount++;
    }
    if (PhoneCore.timeMillis() - this.lastAverageTime > this.averageWindowMs) {
      if (this.sampleCount > 0) {
        this.lastAverageTime = PhoneCore.timeMillis();
        int averageSampleLevel = (int) (this.sum / this.sampleCount);

        // start again
        this.sum = 0;
        this.sampleCount = 0;
        // first set initial average
        if (this.averageLevel < -999) {
          this.averageLevel = averageSampleLevel;
        }
        else {
          // This is float division. A zero new average gives Infinity, so the gain rises, or NaN,
          // which fails both comparisons and counts as steady.
          float diff = this.averageLevel / averageSampleLevel;
          if (diff - this.gain > 0.2 || diff - this.gain < -0.2) {
            // too much of a jump, change in relation to gain
            if (diff > this.gain) {
              this.gain = (float) ( (this.gain * 1.2));
            }
            else if (diff < this.gain) {
              this.gain = (float) ( (this.gain * 0.8));
            }
            // measure again sooner
            this.averageWindowMs = 8000;

            // ok, never go above 4
            if (this.gain > 4) {
              this.gain = 4;
            }
            else if (this.gain < 0.25) {
              this.gain = 0.25f;
            }
            else if (this.gain > 0.9 && this.gain < 1.1) {
              float unityGain = 1;
            }
            if (this.app.logLevel >= 5) {
              this.logMessage(5, "EVENT,average signal level is " + PhoneCore.intToStr(averageSampleLevel) + ". auto gain set to: " +
                              PhoneCore.floatToStr(this.gain));
            }
          }
          else {
            // steady: lengthen the measuring window to 30 sec, then 60 sec
            if (this.averageWindowMs < 30000) {
              this.averageWindowMs = 30000;
            }
            else {
              this.averageWindowMs = 60000;
            }
          }
        }
      }
    }
  }

  public VoiceActivityDetector(boolean incomingLeg, PhoneCore app,
                               int mode, String nameDirection,
                               String logTag) {
    this.incoming = incomingLeg;
    this.app = app;
    this.name = nameDirection;
    this.mode = mode;
    this.label = logTag;
  }

  String name = "";

  int mode = LEVEL_MEDIUM;

  boolean active = true;

  boolean paused = false;

  String label = "";

  boolean incoming = false;

  /**
   * nr of frames of silence required to decide it's not talking
   */
  int silenceFrames = 0;

  int talkFrames = 0;

  int sustainedSilenceFrames = 0;

  /**
   * if it's currently talking
   */
  boolean talking = false;

  /**
   * if a sound and silence or talk met a threshold, a hangover for a decision
   * is required
   */
  int transitionCounter = 0;

  /**
   * the detected level of the speaker
   */
  int level = 0;

  /**
   * Little-endian order. The low byte is masked so its sign does not spread, while the high byte
   * keeps the sign. For example, lo 0x34 and hi 0xFF give -204.
   */
  public static short toSample(byte lo, byte hi) {
    return (short) ( (hi << 8) | (lo & 0xFF));
  }

  /**
   * the actual detection that verifies if this buffer is talking or not
   */
  boolean processBuffer(byte[] pcmBuf, int bufLen) {
    if (bufLen < 1) {
      // update nothing
      return false;
    }
    else if (this.mode <= 0) {
      // detection switched off
      return true;
    }
    else if (bufLen == 160) {
      return this.processSamples(pcmBuf, 0, 160);
    }
    else if (bufLen == 320) {
      this.processSamples(pcmBuf, 0, 160);
      return this.processSamples(pcmBuf, 160, 160);
    }
    else {
      if (bufLen % 160 == 0) {
        boolean isTalking = false;
        for (int i = 0; i < bufLen; i += 160) {
          isTalking = this.processSamples(pcmBuf, i, 160);
        }
        return isTalking;
      }
      // This counter is shared with processSamples. After a bad length, later frames report talk
      // until usable levels count it back down to zero. Only the first occurrence is logged.
      this.unusableCount++;
      if (this.unusableCount == 1) {
        if (this.app.logLevel > 5) {
          this.logMessage(6, "WARNING,buffer length is unusable " +
                          PhoneCore.intToStr(bufLen));
        }
      }
      this.vadStatus = 1;
      this.talking = true;
      return this.talking;
    }
  }

  int threshold = 0;
  int minLevel = this.maxValue;
  int maxLevel = 0;
  int talkFrameCount = 0;
  int silenceFrameCount = 0;

  int lastLevel = 0;

  int modeChanges = 0;
  int stateChanges = 0;

  long firstSampleTime = 0;

  int thresholdChanges = 0;

  /**
   * Returns 3 while the detector is new: under 10 s, fewer than 2 state changes and fewer than 200
   * threshold changes. It returns 2 up to 40 s and 1 once settled. Before the first sample,
   * firstSampleTime is 0, so the result is 1.
   */
  int adaptStep() {
    if (this.stateChanges > 12 || this.thresholdChanges > 4000 ||
        PhoneCore.timeMillis() - this.firstSampleTime > 120000) {
      return 1;
    }
    else if (this.stateChanges < 2 && this.thresholdChanges < 200 &&
             PhoneCore.timeMillis() - this.firstSampleTime < 10000) {
      return 3;
    }
    else if (this.stateChanges < 6 && this.thresholdChanges < 1000 &&
             PhoneCore.timeMillis() - this.firstSampleTime < 40000) {
      return 2;
    }
    else {
      return 1;
    }
  }

  int vadStatus = 0;
  int lastStatus = 0;
  long lastThresholdChange = PhoneCore.timeMillis();
  long windowStart = PhoneCore.timeMillis();
  boolean quickAdapt = false;
  float gain = 1f;

  /**
   this is used to convert the input and output buff from bytes to samples and
   determine the silence and detection
   */
  boolean processSamples(byte[] pcmBuf, int pos, int len) {
    // The frame counts are recomputed whenever the frame length changes. Adding bufferSamples - 1
    // rounds the division up.
    if (this.bufferSamples * 2 != len) {
      this.bufferSamples = len / 2;
      // define how many frames you should hear until deciding it no longer is silence or talk
      this.silenceFrames = (this.silenceHangoverMs + this.bufferSamples - 1) /
          this.bufferSamples;
      this.talkFrames = (this.talkHangoverMs + this.bufferSamples - 1) /
          this.bufferSamples;
      this.sustainedSilenceFrames = (this.sustainedSilenceMs +
                                     this.bufferSamples - 1) /
          this.bufferSamples;
    }

    this.level = 0;

    int highestFrame = 0;

    int max = pos + len;
    // The level builds up as a sum of absolute values. For 80 samples it stays at most 80 × 32768,
    // which fits in an int.
    for (int i = pos; i < max; i += 2) {
      // 16 bit signed sample, always: low byte, high byte
      int sample = toSample(pcmBuf[i], pcmBuf[i + 1]);
      if ( (sample > this.maxFrameValue) || sample < this.minFrameValue) {
        if (this.app.logLevel > 5) {
          this.logMessage(6, "WARNING, invalid frame value: " + PhoneCore.intToStr(sample));
        }
      }
      // Negating -32768 is safe here because the sample is an int.
      if (sample < 0) {
        // iedere sample zal hoger zijn dan 0 gegeven de golf
        sample *= -1;
      }
      this.level += sample;
      if (this.level > highestFrame) {
        highestFrame = this.level;
      }
    }
    int packetLen = len / 2;

    this.level = this.level / packetLen;

    // The per-direction call statistics use the mean absolute amplitude, taken before the final
    // scaling below.
    if (this.incoming) {
      // detected loudness  stats call
      this.app.incomingLevelSum += this.level;
      this.app.incomingLevelSamples++;
      if (this.level > this.app.incomingLevelMax) {
        this.app.incomingLevelMax = this.level;
      }
      this.app.incomingLevelSeen = true;
    }
    else { // outgoing from phone
      // detected loudness  stats call
      this.app.outgoingLevelSum += this.level;
      this.app.outgoingLevelSamples++;
      if (this.level > this.app.outgoingLevelMax) {
        this.app.outgoingLevelMax = this.level;
      }
      this.app.outgoingLevelSeen = true;
    }

    // spread
    double stdDevLev = 0;
    for (int x = 0, i = pos; i < max; i += 2, x++) {
      int sample = toSample(pcmBuf[i], pcmBuf[i + 1]);
      stdDevLev += Math.pow( (sample - this.level), 2.0);
    }
    stdDevLev = stdDevLev / packetLen;
    stdDevLev = Math.sqrt(stdDevLev);
    // use the largest value, not only the average
    this.level = (this.level + highestFrame / 80 + (int) stdDevLev) / 25;

    // check that this is usable audio

    if (this.level < 0) {
      // invalid values
      if (this.app.logLevel > 5) {
        this.logMessage(6, "WARNING,invalid level value: " + PhoneCore.intToStr(this.level));
      }
      this.unusableCount++;
    }
    else if (this.level > this.unusableLevel) {
      this.unusableCount++;
      if (this.unusableCount == 1) {
        if (this.app.logLevel > 5) {
          this.logMessage(5, "WARNING,signal is unusable " +
                          PhoneCore.intToStr(this.level));
        }
      }
    }
    // While any frame is counted unusable, every frame reports probable talk. Only levels between
    // 0 and usableLevel count back down, so a level of 0 never does.
    if (this.unusableCount > 0) {
      if (this.level < this.usableLevel && this.level > 0) {
        this.unusableCount--;
        if (this.unusableCount <= 0) {
          if (this.app.logLevel > 5) {
            this.logMessage(5, "EVENT,signal return to usable " +
                            PhoneCore.intToStr(this.level));
          }
        }
      }
      // unusable signal is treated as talk
      this.vadStatus = 1;
      this.talking = true;
      return this.talking;
    }

    // The gain changes the caller's buffer, and only while in a call. Results are clipped to 32766
    // and -32767, so 30000 at gain 1.2 becomes 32766.
    if (this.mode == LEVEL_HIGH || this.mode == LEVEL_LIMIT) {
      if (this.app.isInCall() || this.app.callCount > 0) {
        this.updateAverage(this.level);
        if (this.gain != 1.0) {
          for (int x = 0, i = pos; i < max; i += 2, x++) {
            int sample = SampleIO.readSample(pcmBuf, i, false);
            sample = Math.round(this.gain * sample);
            short ampedSample = (short) (sample >= Short.MAX_VALUE
                                        ? Short.MAX_VALUE - 1 :
                                        sample <= Short.MIN_VALUE
                                        ? Short.MIN_VALUE + 1 :
                                        sample);
            SampleIO.writeSample(ampedSample, pcmBuf, i, false);
          }
        }
        // LEVEL_HIGH reports talk and skips detection. Outside a call, LEVEL_HIGH falls through to
        // detection, and LEVEL_LIMIT always does.
        if (this.mode == LEVEL_HIGH) {
          // limited only for get log info and keep the counters running
          return true;
        }
      }
    }
    this.lastLevel = this.level;
    if (this.firstSampleTime == 0) {
      this.firstSampleTime = PhoneCore.timeMillis();
    }

    // The threshold starts at 0, so the first frame with a level above 0 counts as talk.
    boolean level_isTalking = this.level > this.threshold;

    if (this.talking == level_isTalking) {
      // already in this state
      if (this.talking) {
        // detected
        this.vadStatus = 2;
      }
      else {
        // no talk
        this.vadStatus = -2;
      }
      // but if the rms matches thresh, we don't know
      if (this.threshold - this.level > -5 && this.threshold - this.level < 5) {
        if (this.talking) {
          this.vadStatus = 1;
        }
        else {
          this.vadStatus = -1;
        }
      }
      // Reset here so that a state switch needs consecutive disagreeing frames.
      this.transitionCounter = 0; // just to be on the safe side, otherwise can take ages

      // only adapt the threshold while the state stays the same
      if (PhoneCore.timeMillis() - this.lastThresholdChange > 25000 || (this.quickAdapt != true && PhoneCore.timeMillis() - this.lastThresholdChange > 13000)) {
        this.lastThresholdChange = PhoneCore.timeMillis();
        if (level_isTalking) {
          if (this.threshold < 40000) { // possible max is ~32768
            this.thresholdChanges++;
            // raise the threshold a bit, otherwise there is no difference for silence
            this.threshold = this.threshold + this.adaptStep();
            if (this.app.logLevel > 5) {
              this.logMessage(6, "EVENT,Too much talk. increasing treshold to " + PhoneCore.intToStr(this.threshold));
            }
          }
        }
        else if (this.threshold > 10) {
          this.thresholdChanges = this.thresholdChanges + this.adaptStep();
          // slowly adapt down because this will cause mode changes quicker than the reverse
          this.threshold--;
          if (this.app.logLevel > 5) {
            this.logMessage(6, "EVENT,Too much silence. decreasing treshold to " + PhoneCore.intToStr(this.threshold));
          }
        }
      }
    }
    else {
      // not in the same state, switch only after the hangover frames
      this.transitionCounter++;
      // Leaving talk needs talkFrames disagreeing frames in a row (40 at 80 samples). Leaving
      // silence needs silenceFrames (1).
      if (this.transitionCounter >= (this.talking ?
                                     this.talkFrames :
                                     this.silenceFrames)) {
        this.talking = !this.talking; // inverse status of talking
        // pick a logical vad mode
        if (this.talking) {
          // detected
          this.vadStatus = 2;
        }
        else {
          // no talk
          this.vadStatus = -2;
        }
        if (this.threshold - this.level > -5 && this.threshold - this.level < 5) {
          // ok this was kinda silence with features of talk
          if (this.talking) {
            this.vadStatus = 1;
          }
          else {
            this.vadStatus = -1;
          }
        }
        if (this.app.logLevel >= 4) {
          if (this.app.isInCall()) {
            if (this.app.logLevel > 5) {
              this.logMessage(4, "EVENT,Silence detection transition to " + (this.talking ? "Talk" : "Silent"));
            }
          }
        }

        // new for a new state, increase the state change counter
        this.minLevel = this.maxValue;
        this.maxLevel = 0;
        this.talkFrameCount = 0;
        this.silenceFrameCount = 0;
        this.lastThresholdChange = PhoneCore.timeMillis();
        this.stateChanges++;
        // count the mode changes per 30 seconds
        if (PhoneCore.timeMillis() - this.windowStart > 30000) {
          this.modeChanges = 0;
          this.windowStart = PhoneCore.timeMillis();
        }
        this.modeChanges++;

        if (this.modeChanges > 53 || (this.quickAdapt != true && this.modeChanges > 34)) {
          // it can only decrease, silence would never cause this many changes
          this.thresholdChanges++;
          this.threshold = this.threshold - this.adaptStep();
          if (this.app.logLevel > 4) {
            this.logMessage(5, "EVENT,Too much mode change. decreasing treshold to " + PhoneCore.intToStr(this.threshold));
          }
        }
      }
      else {
        // still in the old mode, the hangover is not over yet
        if (this.talking && this.transitionCounter > 5) {
          this.vadStatus = 1;
        }
        else if (!this.talking) {
          this.vadStatus = -1;
        }
      }
    }
    // A threshold of 0 means not yet set. It becomes 2/3 of the first level above 1, so 150 gives
    // 100. Until then, every frame returns here without adapting.
    if (this.threshold == 0) {
      if (level > 1) { // it is not completely still silence
        // start of, pick 2/3
        this.threshold = (level * 2) / 3;
        if (this.app.logLevel > 4) {
          this.logMessage(5, "EVENT,Silence detection threshold initialised to threshold " + PhoneCore.intToStr(this.threshold));
        }
      }
      if (this.talking) {
        this.vadStatus = 1;
      }
      else {
        this.vadStatus = -1;
      }
      return this.talking;
    }

    /*
     * now track the detected signals to adapt the threshold
     */
    if (level_isTalking == true) {
      // talk
      if (this.level < this.minLevel) {
        this.minLevel = this.level;
      }
      this.talkFrameCount++;
    }
    else {
      // silence
      if (this.level > this.maxLevel) {
        this.maxLevel = this.level;
      }
      this.silenceFrameCount++;
    }

    // the adapt step slows down as more changes happened
    int adaptStep = 1;

    // The adaptation window is scaled from sustainedSilenceFrames by how settled the detector is.
    // With 60 frames it is 20, 60, 120 or 180.
    int treshold_changes_limit = this.sustainedSilenceFrames;
    if (this.stateChanges > 12 || this.thresholdChanges > 4000 ||
        PhoneCore.timeMillis() - this.firstSampleTime > 120000) {
      treshold_changes_limit = this.sustainedSilenceFrames * 3;
    } else if (this.stateChanges < 2 && this.thresholdChanges < 200 &&
               PhoneCore.timeMillis() - this.firstSampleTime < 10000) {
      treshold_changes_limit = this.sustainedSilenceFrames / 3;
    } else if (this.stateChanges < 6 && this.thresholdChanges < 1000 &&
               PhoneCore.timeMillis() - this.firstSampleTime < 40000) {
      treshold_changes_limit = this.sustainedSilenceFrames;
    } else {
      treshold_changes_limit = this.sustainedSilenceFrames * 2;
    }

    if (this.talkFrameCount + this.silenceFrameCount > treshold_changes_limit) {
      // After long talk, the threshold moves a fraction of the gap to the quietest talk frame: 1/2
      // early, down to 1/6 late. For example, a threshold of 100 and a minimum of 160 early give
      // +30.
      if (this.talkFrameCount >= treshold_changes_limit) {
        // long talk: raise the threshold toward the minimum talk level,
        // slower when there were many mode and threshold changes
        if (this.thresholdChanges > 4000 ||
            PhoneCore.timeMillis() - this.firstSampleTime > 120000) {

          adaptStep = (this.minLevel - this.threshold) / 6 ;
        }
        else if (this.stateChanges < 2 && this.thresholdChanges < 200 &&
                 PhoneCore.timeMillis() - this.firstSampleTime <
                 10000) {
          adaptStep = (this.minLevel - this.threshold) / 2;
        }
        else if (this.stateChanges < 4 && this.thresholdChanges < 500 &&
                 PhoneCore.timeMillis() - this.firstSampleTime <
                 20000) {
          adaptStep = (this.minLevel - this.threshold) / 3;
        }
        else if (this.stateChanges < 8 && this.thresholdChanges < 1000 &&
                 PhoneCore.timeMillis() - this.firstSampleTime <
                 40000) {
          adaptStep = (this.minLevel - this.threshold) / 4;
        }
        else if (this.stateChanges < 18 && this.thresholdChanges < 2000 &&
                 PhoneCore.timeMillis() - this.firstSampleTime <
                 60000) {
          adaptStep = (this.minLevel - this.threshold) / 5;
        }
        else {
          //otherwise:
          adaptStep = (this.minLevel - this.threshold) / 6;
        }

        if (adaptStep != 0) {
          this.thresholdChanges++;
          this.threshold += adaptStep;
          if (this.app.logLevel > 6) {
            this.logMessage(6, "EVENT,Silence detection threshold increased to " +
                            PhoneCore.intToStr(this.threshold) + " (min: " +
                            PhoneCore.intToStr(this.minLevel) + ", delta: " +
                            PhoneCore.intToStr(adaptStep) + ", changes: " +
                            PhoneCore.intToStr(this.stateChanges) + ")");
          }
        }
      }
      else {
        // long silence: lower the threshold toward the maximum silence level
        if (this.silenceFrameCount >= treshold_changes_limit) {
          adaptStep = 1;
          int newThreshold = (this.threshold + this.maxLevel) / 2 + adaptStep;
          if (this.threshold != newThreshold) {
            this.thresholdChanges++;
            if (this.app.logLevel > 6) {
              this.logMessage(6, "EVENT,Silence detection threshold decreased to " +
                              PhoneCore.intToStr(newThreshold) + " from " +
                              PhoneCore.intToStr(this.threshold)
                              + " with sm " + PhoneCore.intToStr(this.maxLevel));
            }
            this.threshold = newThreshold;
          }
        }
        else {
          // In a mixed window with more talk than silence, the threshold is nudged up by
          // adaptStep().
          if (this.talkFrameCount > this.silenceFrameCount) {
            this.thresholdChanges++;
            adaptStep = this.adaptStep();
            this.threshold += adaptStep;
            if (this.app.logLevel > 5) {
              this.logMessage(6, "EVENT,Silence detection threshold incremented to " +
                              PhoneCore.intToStr(this.threshold) + " with " +
                              PhoneCore.intToStr(this.adaptStep())
                              + " signal= " +
                              PhoneCore.intToStr(this.talkFrameCount) + " " +
                              PhoneCore.intToStr(this.maxLevel)
                              + " silence= " +
                              PhoneCore.intToStr(this.silenceFrameCount) +
                              " " +
                              PhoneCore.intToStr(this.minLevel));
            }
          }
        }
      }

      // start a new window for the min and max levels
      this.minLevel = this.maxValue;
      this.maxLevel = 0;
      this.talkFrameCount = 0;
      this.silenceFrameCount = 0;
    }
    // Logs only when the status changes, so steady frames stay quiet.
    if (this.lastStatus != this.vadStatus) {
      this.lastStatus = this.vadStatus;
      if (this.app.logLevel > 5) {
        this.logMessage(6, "EVENT,vad status " + PhoneCore.intToStr(this.vadStatus));
      }
    }
    return this.talking;
  }
}

/*
 * Writes fixed values into PhoneCore's static profile settings and switches video off. initialize
 * only calls applyDefaults, so either entry point has the same effect.
 */
package quarivia;

public class DefaultsLoader
{
  public static final int CODE_10 = 10;
  public static final int CODE_11 = 11;
  public static final int CODE_12 = 12;
  public static final int CODE_13 = 13;
  public static final int CODE_14 = 14;
  public static final int CODE_15 = 15;
  public static final int CODE_16 = 16;
  public static final int CODE_17 = 17;
  public static final int CODE_18 = 18;
  public static final int CODE_19 = 19;
  public static final int CODE_20 = 20;
  public static final int CODE_21 = 21;
  public static final int CODE_22 = 22;
  public static final int CODE_23 = 23;
  public static final int CODE_24 = 24;
  public static final int CODE_25 = 25;
  public static final int CODE_26 = 26;
  public static final int CODE_27 = 27;
  public static final int CODE_28 = 28;
  public static final int CODE_29 = 29;
  public static final int CODE_30 = 30;
  public static final int CODE_31 = 31;
  public static final int CODE_32 = 32;
  public static final int CODE_33 = 33;
  public static final int CODE_34 = 34;
  public static final int CODE_35 = 35;
  public static final int CODE_36 = 36;
  public static final int CODE_37 = 37;
  public static final int CODE_38 = 38;
  public static final int CODE_39 = 39;
  public static final int CODE_40 = 40;
  public static final int CODE_41 = 41;
  public static final int CODE_42 = 42;
  public static final int CODE_45 = 45;
  public static final int CODE_46 = 46;
  public static final int CODE_47 = 47;
  PhoneCore phone = null;
  private static boolean initialized = false;
  

  public DefaultsLoader(PhoneCore ph)
  {
    phone = ph;
  }
  

  public void initialize()
  {
    applyDefaults();
  }
  

  /**
   * The targets are statics, so the values apply to every PhoneCore, and each later call
   * overwrites them again with the same values. The static initialized flag turns true after the
   * first call and stays true.
   */
  public void applyDefaults()
  {
    PhoneCore.profileLevel = 4;
    
    PhoneCore.profileMode = 2;
    
    PhoneCore.profileType = 1;
    
    PhoneCore.profileFlag = true;
    
    // With this false, IncomingCallFrame unchecks and hides its two video check boxes, and
    // onAccept sets sendVideo to false.
    PhoneCore.videoEnabled = false;
    
    initialized = true;
  }
}

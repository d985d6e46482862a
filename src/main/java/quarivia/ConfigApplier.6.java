package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

/**
 * Copies the values loaded in PhoneCore onto the QuariviaFrame controls. Most steps run in their
 * own try, so one failure does not block the rest.
 */
public class ConfigApplier {
    
   PhoneCore settings = null;
   QuariviaFrame app = null;
   
    /**
     * Applies the loaded parameters to the fields and controls of the phone window.
     */
    private void phone_setInitialSettings() {
 try {
  this.settings.realm = this.settings.getParameter("realm");
  this.settings.md5 = this.settings.getParameter("md5");
  this.settings.quariviaToJs = this.settings.getParameterOrDefault("webphonetojs", "webphonetojs");
  if (this.settings.md5.length() > 0) {
   // an md5 is given: clear the password field
   app.SetFieldPwd("");
  } else
  {
   String password;
   password = this.settings.getParameterOrDefault("password", this.settings.passwordDefault);
   String newpassword;
   newpassword = this.settings.getParameterOrDefault("f83bgg63sp", password);
   newpassword = newpassword.trim();
   // The "PASSWORD"/"USERNAME" pair is treated as placeholders; the emptied password then falls
   // through to the check below, so the field keeps its current value.
   if ((newpassword != null) && newpassword.equals("PASSWORD") && this.settings.getParameter("username").equals("USERNAME")) {
    newpassword = ""; // allow empty in this case
   }
   if (newpassword != null) {
    newpassword = newpassword.trim();
   }
   // Conversion runs before the empty check, so an empty converted result also keeps the field's
   // current value.
   if (this.settings.passwordMode > 0) {
    newpassword = this.settings.convertPassword(false, newpassword);
   }
   if ((newpassword == null)
        || (newpassword.length() < 1)) { // keep the password already in the field
    newpassword = app.GetFieldPwd();
   }
   
   app.SetFieldPwd(newpassword);
  }
 } catch (Throwable t) {
 }
 
 try {
  // Mode 1 must be resolved to 2 or 3 here, because the volume block further down handles only 0,
  // 3 and everything else.
  if (this.settings.volumeControlMode == 1) {
   if (this.settings.showAdvanced) {
   this.settings.volumeControlMode = 2;
   } else {
   this.settings.volumeControlMode = 3;
  } }
  String callto = app.GetFieldCallto();
  // Precedence runs from the current field, to initialCallto, to the "callto" parameter, to the
  // second parameter; each one overrides only through its default.
  if (this.settings.initialCallto.length() > 0) { callto=this.settings.initialCallto;}
  callto = this.settings.getParameterOrDefault("callto", callto);
  String calltoq;
  calltoq = this.settings.getParameterOrDefault("nwn7a3plgt", callto);
  // hascalltosetting is set only when the final value is non-empty.
  if (calltoq.length() > 0) {
      app.hascalltosetting = true;
  }
  app.SetFieldCallto(calltoq,true);
 } catch (Throwable t) {
 }
 
 try {
  if (this.settings.disableCallButtons) {
   app.button2.setEnabled(false);
   app.jButton15.setEnabled(false);
   app.jButton13.setEnabled(false);
  }
  if (app.iscompact) {
   app.jButton14.setVisible(true);
   app.jButton15.setVisible(true);
   app.label4.setVisible(false);
   app.field_server.setVisible(false);
   app.label1.setVisible(false);
   app.field_password.setVisible(false);
   app.jCheckBox1.setSelected(false);
   app.label2.setVisible(false);
   app.field_username.setVisible(false);
   app.label1.setVisible(false);
   app.field_password.setVisible(false);
   app.jLabel4.setVisible(false);
   app.jLabel1.setVisible(false);
   app.field_displayname.setVisible(false);
   app.field_authusername.setVisible(false);
  } else { // show the normal buttons and fields when not compact
   app.jButton14.setVisible(false);
   app.jButton15.setVisible(false);
   app.label4.setVisible(true);
   app.field_server.setVisible(true);
   app.label1.setVisible(true);
   app.field_password.setVisible(true);
   app.jCheckBox1.setSelected(true);
   app.label2.setVisible(true);
   app.field_username.setVisible(true);
   app.label1.setVisible(true);
   app.field_password.setVisible(true);
  }
  if (this.settings.showAdvanced == false) {
   app.jButton20.setVisible(false);
   app.jButton21.setVisible(false);
   app.jButton22.setVisible(false);
   app.jButton24.setVisible(false);
  } else {
   // the advanced level decides how many of these buttons stay visible
   if (this.settings.advancedLevel < 1) {
    app.jButton20.setVisible(false);
    app.jButton21.setVisible(false);
    app.jButton22.setVisible(false);
    app.jButton24.setVisible(false);
    } else {
     if (this.settings.advancedLevel < 2) {
      app.jButton21.setVisible(false);
      app.jButton22.setVisible(false);
      app.jButton24.setVisible(false);
      } else {
       if (this.settings.advancedLevel < 3) {
        app.jButton22.setVisible(false);
        app.jButton24.setVisible(false);
        } else {
         if (this.settings.advancedLevel < 4) {
          app.jButton24.setVisible(false);
         }
        }
       }
      }
     }
    } catch (Throwable t) {
    }
    
 // This runs after the compact/normal block, so the hide flags override the visibility set there.
 if (PhoneCore.hideServer == true) {
  try {
   app.label4.setVisible(false); // hidden host
   app.field_server.setVisible(false); // hidden host
  } catch (Throwable t) {
  }
 }
 
 if (this.settings.hideAccountFields == true) {
  try {
   app.field_username.setVisible(false); // hidden username
   app.field_password.setVisible(false); // hidden password
   app.field_server.setVisible(false); // hidden host
   app.jCheckBox1.setVisible(false);
   app.label2.setVisible(false); // hidden username
   app.label1.setVisible(false); // hidden password
  } catch (Throwable t) {
  }
 }
 
    try {
      if (this.settings.showButton1 == false) {
        app.button1.setVisible(false);
      }
      if (this.settings.showButton25 == false) {
        app.jButton25.setVisible(false);
      }
      if (this.settings.showButton18 == false) {
        app.jButton18.setVisible(false);
      }
      if (this.settings.showButton19 == false) {
        app.jButton19.setVisible(false);
      }
      if (this.settings.showButton23 == false) {
        app.jButton23.setVisible(false);
      }
      if (this.settings.button17Visibility==0) {
        app.jButton17.setVisible(false);
      }
    } catch (Throwable t) {
    }

 try {
  if (this.settings.volumeControlMode==0) { // no volume ctrls
   app.jSlider1.setVisible(false);
   app.jSlider2.setVisible(false);
   app.jLabel2.setVisible(false);
   app.jLabel3.setVisible(false);
   app.jSlider3.setVisible(false);
   app.jSlider4.setVisible(false);
   app.jButton26.setVisible(false);
   app.jButton27.setVisible(false);
  } else {
   if (this.settings.volumeControlMode==3) { // no spk/mic slider
    app.jSlider1.setVisible(false);
    app.jSlider2.setVisible(false);
    app.jLabel2.setVisible(false);
    app.jLabel3.setVisible(false);
    // The icons load only with iconLevel 2 or more; if loading fails, both buttons are hidden
    // rather than left without an icon.
    if (this.settings.iconLevel>=2 && PhoneCore.dojniparts) {
     try {
      java.net.URL imgURL;
      ClassLoader cl = app.getClass().getClassLoader();
      imgURL = cl.getResource("quarivia/speaker.jpg");
      javax.swing.ImageIcon imgIcon = new javax.swing.ImageIcon(imgURL);
      app.jButton26.setIcon(imgIcon);
      imgIcon = new javax.swing.ImageIcon(cl.getResource("quarivia/micro.jpg"));
      app.jButton27.setIcon(imgIcon);
     } catch (Throwable t) {
      this.settings.logError(4, "phone.icons", t);
      app.jButton26.setVisible(false);
      app.jButton27.setVisible(false);
     }
    }
   } else { // with spk/mic slider
    app.jSlider3.setVisible(false);
    app.jSlider4.setVisible(false);
    app.jButton26.setVisible(false);
    app.jButton27.setVisible(false);
   }
  }
  // Levels 0 and 1 hide both messaging buttons, level 2 relabels jButton13, and higher levels
  // leave it unchanged.
  if (PhoneCore.messagingLevel < 2) {
   app.jButton15.setVisible(false);
   app.jButton13.setVisible(false);
  } else {
   if (PhoneCore.messagingLevel == 2) {
    app.jButton13.setText("SMS");
   }
  }
   if (this.settings.callControlLevel<2) {
    app.jButton14.setVisible(false);
    app.button2.setVisible(false);
   }
   
   // logo
   if (this.settings.showLogo && PhoneCore.dojniparts) {
    try {
     URL imgURL;
     ClassLoader cl = app.getClass().getClassLoader();
     imgURL = cl.getResource("quarivia/logo.jpg");
     javax.swing.ImageIcon imgIcon = new javax.swing.ImageIcon(imgURL);
     app.jButton28.setIcon(imgIcon);
     app.jButton28.setVisible(true);
    } catch (Throwable t) {
        this.settings.logError(4, "phone.logo", t);
     app.jButton28.setVisible(false);
    }
   } else {
    app.jButton28.setVisible(false);
   }
       
   } catch (Throwable t) {
   }
   
   // This is a separate try, so a volume failure is logged and the later steps still run. true is
   // passed for sliders 1 and 3, false for 2 and 4.
   try { // reset the sliders to the configured volumes
    app.jSlider1.setValue(this.settings.getVolume(true,app.jSlider1.getValue()));
    app.jSlider2.setValue(this.settings.getVolume(false,app.jSlider2.getValue()));
    app.jSlider3.setValue(this.settings.getVolume(true,app.jSlider3.getValue()));
    app.jSlider4.setValue(this.settings.getVolume(false,app.jSlider4.getValue()));
   } catch (Throwable t) {
       this.settings.logError(2, "phone.setvol", t);
   }
   
  // This step is outside any try, so an exception here leaves the method and skips every step
  // below.
  if (PhoneCore.showTextArea == false) {
   app.jTextArea1.setVisible(false);
   app.button5.setVisible(false);
   app.button3.setVisible(false);
   app.button4.setVisible(false);
   app.jTextArea1.setVisible(false);
   app.jScrollPane1.setVisible(false);
  }
  
  try {
   // A fixed server replaces the field unless keepEnteredServer is set and the field already holds
   // a value. The field is then locked.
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
   // This overrides the callto value chosen earlier in the method.
   if (PhoneCore.fixedCallto .length() > 0) {
    app.SetFieldCallto(PhoneCore.fixedCallto,true);
   }
   // This runs after the fixed server, so it only fills a field that is still empty.
   if (PhoneCore.defaultServer.length() > 0) {
    if (app.GetFieldServer().length() < 1) {
     app.SetFieldServer(PhoneCore.defaultServer,true);
    }
   }
  } catch (Throwable t) {
  }

  try {
   // A Swing timer repeats by default, so the listener fires on the event thread every 100 ms.
   Timer ttimer = new Timer(100, new GuiRefreshListener(app));
   ttimer.start();
     if (PhoneCore.dojniparts) {
     app.TranslateGUI();
    }
   } catch (Throwable t) {
   }
    
   try {
    app.PutToDebugLog(3, "EVENT," + PhoneCore.productName+" init finished2");
    // This is set last. If the log call throws, the status stays unchanged.
    app.modulestatus = 2;
   } catch (Throwable t) {
       this.settings.logError(2, "phone.autoactions", t);
   }
}
}

/*
 * Persists four on/off settings ("0"/"1" strings in one private SharedPreferences file) and
 * applies them to the activity window and to two in-memory flags; it also shows the About, FAQ and
 * Settings dialogs and corrects floating-point display artifacts. The activity is expected to call
 * initSettings first, which writes any missing defaults and then applies them. After that, the
 * vibration and calculator-type flags are served from fields rather than from storage. The
 * settings dialog's checkbox listeners write straight back to storage and re-apply the window
 * flags, so storage and the visible state stay in step while the dialog is used.
 */
package com.ralrelio.calcplusfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

/**
 * Calculator Helper class
 * methods to save and load settings
 * other features like vibration, display settings
 */

public class CalcHelper {

    /**
     * Cached copy of the stored vibration setting; initSettings and the settings dialog keep it in
     * sync so callers need not read preferences on every key press.
     */
    private boolean isVibrationOn = true;
    /**
     * True means the standard layout was chosen ("1"); false means scientific, which is also the
     * stored default.
     */
    private boolean isStandardCalc = false;
    /**
     * Activity captured by handleDialogSettings so the checkbox listeners can reach it; each call
     * to that method overwrites it.
     */
    private Activity mainActivity;

    public boolean isStandardCalc() {
        return isStandardCalc;
    }

    public void setStandardCalc(boolean isStandardCalc) {
        this.isStandardCalc = isStandardCalc;
    }

    public boolean isVibrationOn() {
        return isVibrationOn;
    }

    public void setVibrationOn(boolean isVibrationOn) {
        this.isVibrationOn = isVibrationOn;
    }

    /**
     * The caller passes the flag, usually isVibrationOn(), so this method does not consult the
     * field itself; a non-Vibrator service object fails the cast with ClassCastException.
     */
    public void vibrate(Object service, boolean isActive) {
        Vibrator vibrator = (Vibrator) service;
        if (isActive) {
            // A 50 ms pulse gives short tactile feedback per key press.
            vibrator.vibrate(50);
        }
    }

    /**
     * initialize setting values
     * are there already values? if not then set default values now
     */
    public void initSettings(Activity act) {
        String strSleep = null;
        String strVibration = null;
        String strFullscreen = null;
        String strCalcType = null;

        // 1. sleep
        strSleep = getSetting(act, IConstants.SETTINGS_SLEEP);
        // getSetting returns "" for a missing key, so the empty check is what detects a first run.
        if (strSleep == null || "".equals(strSleep)) {
            strSleep = "0"; // set default
            saveSetting(act, IConstants.SETTINGS_SLEEP, strSleep);
        }
        // Applied only after the default is saved, because setSleepMode reads the value back from
        // preferences rather than taking strSleep.
        setSleepMode(act);

        // 2. vibration
        strVibration = getSetting(act, IConstants.SETTINGS_VIBRATION);
        if (strVibration == null || "".equals(strVibration)) {
            strVibration = "1"; // set default
            saveSetting(act, IConstants.SETTINGS_VIBRATION, strVibration);
        }
        // Re-reads storage rather than using strVibration; both hold the same value here, since
        // the default was committed synchronously just above.
        isVibrationOn = getSetting(act, IConstants.SETTINGS_VIBRATION).equals("1");

        // 3. fullscreen
        strFullscreen = getSetting(act, IConstants.SETTINGS_FULL_SCREEN);
        if (strFullscreen == null || "".equals(strFullscreen)) {
            strFullscreen = "0"; // set default = off
            saveSetting(act, IConstants.SETTINGS_FULL_SCREEN, strFullscreen);
        }
        setFullscreenMode(act);

        // 4. calculator type
        strCalcType = getSetting(act, IConstants.SETTINGS_CALC_TYPE);
        if (strCalcType == null || "".equals(strCalcType)) {
            strCalcType = "0"; // set default = scientific calculator
            saveSetting(act, IConstants.SETTINGS_CALC_TYPE, strCalcType);
        }
        // Only "1" selects standard; any other stored text, including an unexpected value, leaves
        // the scientific calculator.
        isStandardCalc = getSetting(act, IConstants.SETTINGS_CALC_TYPE).equals("1");
    }

    /**
     * saving preference values
     */
    public void saveSetting(Activity act, String strType, String strValue) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is visible only to this app.
        SharedPreferences settings = act.getSharedPreferences(IConstants.SETTINGS, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(strType, strValue);
        // commit() writes synchronously, so a getSetting immediately afterwards sees the new
        // value; its boolean result is not checked.
        editor.commit();
    }

    /**
     * get saved preferences
     */
    public String getSetting(Activity act, String strType) {
        SharedPreferences settings = act.getSharedPreferences(IConstants.SETTINGS, 0);
        // Missing keys come back as "" rather than null, which the callers' equals("1") checks
        // treat as off.
        return settings.getString(strType, "");
    }

    /**
     * setup sleep mode preference
     */
    public void setSleepMode(Activity act) {
        if (getSetting(act, IConstants.SETTINGS_SLEEP).equals("1")) {
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * setup fullscreen mode preference
     */
    public void setFullscreenMode(Activity act) {
        // 1 = fullscreen
        if (getSetting(act, IConstants.SETTINGS_FULL_SCREEN).equals("1")) {
            // The force-not-fullscreen flag is cleared first because it would otherwise keep the
            // status bar visible despite FLAG_FULLSCREEN.
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // Mirror of the branch above: each mode clears the opposite flag before setting its
            // own, so toggling repeatedly never leaves both set.
            act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    /**
     * dialog - about
     */
    public boolean handleDialogAbout(final Activity act) {
        // A new dialog is built on every call. Close only dismisses it, and the rate button leaves
        // it open while the store opens.
        final Dialog dialogAbout = new Dialog(act);
        dialogAbout.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogAbout.setContentView(R.layout.dialog_about);
        Button btnDialogAboutClose = (Button) dialogAbout.findViewById(R.id.btnAboutClose);
        btnDialogAboutClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialogAbout.dismiss();
            }
        });
        Button btnRateApp = (Button) dialogAbout.findViewById(R.id.btnRateApp);
        btnRateApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rateThisAppClick(act);
            }
        });
        dialogAbout.show();
        // Always true, whatever happens when the dialog is shown.
        return true;
    }

    /**
     * rate this app
     */
    public void rateThisAppClick(Activity act) {
        Uri uri = Uri.parse("market://details?id=" + act.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            act.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "Couldn't launch Play Store", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * dialog - FAQ
     */
    public boolean handleDialogFaq(Activity act) {
        final Dialog dialogFaq = new Dialog(act);
        dialogFaq.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFaq.setContentView(R.layout.dialog_faq);
        Button btnDialogFaqClose = (Button) dialogFaq.findViewById(R.id.btnFaqClose);
        btnDialogFaqClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialogFaq.dismiss();
            }
        });
        dialogFaq.show();
        return true;
    }

    /**
     * dialog - settings
     */
    public boolean handleDialogSettings(Activity act) {
        // Stored before the listeners are created; they use this field rather than the act
        // parameter.
        mainActivity = act;
        final Dialog dialogSettings = new Dialog(act);
        dialogSettings.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSettings.setContentView(R.layout.dialog_settings);
        Button btnDialogSettingsClose = (Button) dialogSettings.findViewById(R.id.btnSettingsClose);
        CheckBox chkSettingsSleep = (CheckBox) dialogSettings.findViewById(R.id.checkBoxSettingsSleep);
        CheckBox chkSettingsVibrate = (CheckBox) dialogSettings.findViewById(R.id.checkBoxSettingsVibrate);
        CheckBox chkSettingsFullscreen = (CheckBox) dialogSettings.findViewById(R.id.checkBoxSettingsFullscreen);
        CheckBox chkSettingsCalcType = (CheckBox) dialogSettings.findViewById(R.id.checkBoxSettingsCalcType);

        // 1. sleep mode
        chkSettingsSleep.setChecked(getSetting(act, IConstants.SETTINGS_SLEEP).equals("1"));
        chkSettingsSleep.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting(mainActivity, IConstants.SETTINGS_SLEEP, "1");
                } else {
                    saveSetting(mainActivity, IConstants.SETTINGS_SLEEP, "0");
                }
                // Re-applied immediately so the keep-screen-on flag changes while the dialog is
                // still open.
                setSleepMode(mainActivity);
            }
        });

        // 2. vibration
        chkSettingsVibrate.setChecked(getSetting(act, IConstants.SETTINGS_VIBRATION).equals("1"));
        chkSettingsVibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting(mainActivity, IConstants.SETTINGS_VIBRATION, "1");
                    // Vibration has no window effect; only the cached flag needs updating so
                    // vibrate callers see the change at once.
                    setVibrationOn(true);
                } else {
                    saveSetting(mainActivity, IConstants.SETTINGS_VIBRATION, "0");
                    setVibrationOn(false);
                }
            }
        });

        // 3. fullscreen mode
        chkSettingsFullscreen.setChecked(getSetting(act, IConstants.SETTINGS_FULL_SCREEN).equals("1"));
        chkSettingsFullscreen.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting(mainActivity, IConstants.SETTINGS_FULL_SCREEN, "1");
                } else {
                    saveSetting(mainActivity, IConstants.SETTINGS_FULL_SCREEN, "0");
                }
                // Fullscreen takes effect immediately through the same flag pair used by
                // initSettings.
                setFullscreenMode(mainActivity);
            }
        });

        // 4. calculator type ("Standard = ON / Scientific = OFF")
        chkSettingsCalcType.setChecked(getSetting(act, IConstants.SETTINGS_CALC_TYPE).equals("1"));
        chkSettingsCalcType.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    saveSetting(mainActivity, IConstants.SETTINGS_CALC_TYPE, "1");
                    // Only the flag and storage change here; nothing in this method switches the
                    // visible calculator layout.
                    setStandardCalc(true);
                } else {
                    saveSetting(mainActivity, IConstants.SETTINGS_CALC_TYPE, "0");
                    setStandardCalc(false);
                }
            }
        });

        btnDialogSettingsClose.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialogSettings.dismiss();
            }
        });
        dialogSettings.show();
        // Always true, like the other dialog handlers.
        return true;
    }

    /**
     * precision correction of floating point artifacts
     */
    public double round(double value) {
        // Converts the value to its shortest decimal string and uses the string's length and last
        // digit to spot a binary representation error near the 16th decimal place.
        double result = 0;
        String tmpString = String.valueOf(value);

        // rounding up (trailing ...9 at 18 characters)
        if (tmpString.length() == 18 && tmpString.contains(".") && tmpString.endsWith("9")) {
            // Example: 0.7 + 0.1 prints as "0.7999999999999999", which is 18 characters with a
            // trailing 9. Adding 1e-16 moves it to the adjacent double 0.8. The length counts the
            // sign and the integer digits, so the same magnitude of error in a larger or negative
            // number falls through to passthrough.
            result = value + 0.0000000000000001;

            // rounding down (trailing ...1 at 17 characters)
        } else if (tmpString.length() == 17 && tmpString.contains(".") && tmpString.endsWith("1")) {
            // A 17-character string ending in 1 has its error in the 15th decimal place, so the
            // nudge is 1e-15 rather than 1e-16.
            result = value - 0.000000000000001;

            // rounding up (trailing ...9 at 17 characters)
        } else if (tmpString.length() == 17 && tmpString.contains(".") && tmpString.endsWith("9")) {
            // Same 17-character case as above, nudged up instead of down when the last digit is 9.
            result = value + 0.000000000000001;

        } else {
            // passthrough
            result = value;
        }
        // Returns the nudged value; a value hit by none of the three patterns comes back
        // unchanged.
        return result;
    }

}

/*
 * Drives MainActivity under Robolectric with native graphics, pressing keys and menu items as a
 * user would and reading the display's TextViews back. Each test gets a fresh activity from setUp,
 * so no calculator state or toast carries between tests. Within a test, state does carry from one
 * press call to the next, which lets a test check intermediate displays step by step. press maps
 * each space-separated name to the view id "<name>button" and clicks it. Settings tests also read
 * the SharedPreferences file the activity writes and the window flags it sets, and one test
 * recreates the activity through the kept controller.
 */
package com.ralrelio.calcplusfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs MainActivity as a user taps its keys and menus, and checks the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Kept as a field so the settings test can recreate the activity; after recreate the activity
     * field must be reassigned or the tests would keep talking to the destroyed instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity to resumed and the views get laid out, which the size and
        // position checks in the start test depend on.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
    }

    /** Clicks the keys named by their ids less "button" and returns the display. */
    private String press(String keys) {
        // Names must be separated by exactly one space: an empty or unknown name makes
        // getIdentifier return 0, no view matches, and the click fails on a null view.
        for (String key : keys.split(" ")) {
            // Resolves the id at run time from its name, e.g. "plus" becomes R.id.plusbutton, so
            // tests read as key sequences.
            activity.findViewById(activity.getResources()
                    .getIdentifier(key + "button", "id", activity.getPackageName())).performClick();
        }
        // Only the display after the last key is returned; earlier steps are checked by calling
        // press again.
        return text(R.id.resultTextView);
    }

    /**
     * The cast works for buttons too, since Button extends TextView, which is how the SHIFT key's
     * label is read.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE; this is the same file the activity writes under
        // IConstants.SETTINGS.
        return activity.getSharedPreferences(IConstants.SETTINGS, 0);
    }

    @Test
    public void startShowsZeroDecimalLabelsFontAndDefaultSettings() {
        assertEquals("0", text(R.id.resultTextView));
        assertEquals("Dec", text(R.id.digitSystemView));
        assertEquals("DRG", text(R.id.drgView));
        assertEquals("SHIFT", text(R.id.shiftbutton));
        assertEquals("sin-1", text(R.id.sinlabel));
        // The display uses a custom typeface, not the default, and the power label shares the very
        // same Typeface instance.
        Typeface font = ((TextView) activity.findViewById(R.id.resultTextView)).getTypeface();
        assertNotSame(Typeface.DEFAULT, font);
        assertSame(font, ((TextView) activity.findViewById(R.id.powerlabel)).getTypeface());
        assertTrue(activity.findViewById(R.id.adView).isShown());
        TextView equal = activity.findViewById(R.id.equalbutton);
        // at[1] is the key's top edge in window coordinates; adding its height and staying within
        // the root view's height means the equal key is not pushed off screen.
        int[] at = new int[2];
        equal.getLocationInWindow(at);
        assertTrue(equal.getHeight() > 0 && at[1] + equal.getHeight() <= equal.getRootView().getHeight());
        // The laid-out text must fit inside the key's height less its padding, so the label is not
        // clipped.
        assertTrue(equal.getLayout().getHeight()
                <= equal.getHeight() - equal.getTotalPaddingTop() - equal.getTotalPaddingBottom());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLine01).getVisibility());
        // Defaults are stored as strings on first start: only vibration is on ("1").
        assertEquals("0", settings().getString(IConstants.SETTINGS_SLEEP, null));
        assertEquals("1", settings().getString(IConstants.SETTINGS_VIBRATION, null));
        assertEquals("0", settings().getString(IConstants.SETTINGS_FULL_SCREEN, null));
        assertEquals("0", settings().getString(IConstants.SETTINGS_CALC_TYPE, null));
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // chained left to right, with no precedence
    @Test
    public void arithmeticChainsLeftToRight() {
        // 12 + 3 = 15.
        assertEquals("15", press("one two plus three equal"));
        // Left to right: 12+3=15, ×2=30, −6=24, ÷4=6; with usual precedence it would be 16.5.
        assertEquals("6", press("ac one two plus three multi two minus six div four equal"));
        // A plain double sum gives 0.30000000000000004, so the display must format the result to
        // show 0.3.
        assertEquals("0.3", press("ac zero point one plus zero point two equal"));
        // A second operator replaces the pending one: 2 − 3 = −1.
        assertEquals("-1", press("ac two plus minus three equal"));
    }

    @Test
    public void editKeys() {
        // del drops the last digit, 123 to 12; deleting every digit leaves "0", not an empty
        // display.
        assertEquals("12", press("one two three del"));
        assertEquals("-12", press("plusminus"));
        assertEquals("12", press("plusminus"));
        assertEquals("0", press("del del"));
        // ac drops the pending "5 +", so the next equal has nothing left to apply to 4.
        assertEquals("0", press("five plus ac"));
        assertEquals("", text(R.id.operationView));
        assertEquals("4", press("four equal"));
    }

    @Test
    public void divisionByZeroShowsMessageThenClears() {
        // Division by zero shows NaN with a message rather than Infinity.
        assertEquals("NaN", press("five div zero equal"));
        assertEquals("Division by zero!", ShadowToast.getTextOfLatestToast());
        // shift pro is the reciprocal (4 gives 0.25 below), so 1/0 takes the same path.
        assertEquals("NaN", press("ac zero shift pro"));
        assertEquals("Division by zero!", ShadowToast.getTextOfLatestToast());
        // An operator pressed while NaN is shown is refused, and the display resets to 0.
        assertEquals("0", press("plus"));
        assertEquals("Operation not allowed!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void functions() {
        // Each pair is a key sequence and its expected display, in the starting degree mode; e.g.
        // sin 90° = 1, asin 1 = 90, 200 + 10% = 220, 2^10 = 1024, and 16^(1/4) = 2 via shift yx.
        String[][] cases = {
            {"nine zero sin", "1"}, {"one shift sin", "90"}, {"zero cos", "1"}, {"one shift cos", "0"},
            {"four five tan", "1"}, {"one shift tan", "45"}, {"zero hyp cos", "1"},
            {"one hyp sin", "1.175201193643801"}, {"one hyp tan", "0.761594155955765"},
            {"one shift hyp sin", "0.881373587019543"}, {"one shift hyp cos", "0"},
            {"zero point five shift hyp tan", "0.549306144334054"},
            {"one ln", "0"}, {"one shift ln", "2.718281828459045"}, {"one zero zero log", "2"},
            {"two shift log", "100"}, {"nine root", "3"}, {"three shift root", "9"},
            {"two shift leftkalho", "8"}, {"eight shift rightkalho", "2"}, {"four shift pro", "0.25"},
            {"two zero zero plus one zero pro equal", "220"}, {"two yx one zero equal", "1024"},
            {"one six shift yx four equal", "2"},
        };
        for (String[] c : cases) {
            // Each case starts with ac so none inherits the last, and the key string is the
            // failure message that names the case.
            assertEquals(c[0], c[1], press("ac " + c[0]));
        }
    }

    @Test
    public void angleSystemsCycleAndConvert() {
        // shift drgt cycles the angle mode DRG, RAD, GRA, then back to DRG.
        press("shift drgt");
        assertEquals("RAD", text(R.id.drgView));
        // Now in radians: sin(90 rad) ≈ 0.894, shown to 15 decimals.
        assertEquals("0.893996663600558", press("leftkalho nine zero sin"));
        assertEquals("1.570796326794896", press("ac one shift sin"));
        press("shift drgt");
        assertEquals("GRA", text(R.id.drgView));
        // In grads, sin 100 = 1 and asin 1 = 100.
        assertEquals("1", press("ac one zero zero sin"));
        assertEquals("100", press("ac one shift sin"));
        press("shift drgt");
        assertEquals("DRG", text(R.id.drgView));
        // A shifted drgt followed by a plain one leaves the mode at DRG, as the degree sine after
        // it confirms.
        press("shift drgt drgt");
        assertEquals("DRG", text(R.id.drgView));
        assertEquals("1", press("ac nine zero sin"));
    }

    @Test
    public void parenthesesNestAndCount() {
        press("two multi leftkalho");
        // The open count is shown as "Nx(".
        assertEquals("1x(", text(R.id.parenthesisView));
        press("leftkalho");
        assertEquals("2x(", text(R.id.parenthesisView));
        press("one plus two rightkalho");
        assertEquals("1x(", text(R.id.parenthesisView));
        // 2 × ((1 + 2) × 3) = 18, and a balanced equal clears the count.
        assertEquals("18", press("multi three rightkalho equal"));
        assertEquals("", text(R.id.parenthesisView));
        assertEquals("6", press("ac two multi leftkalho three rightkalho equal"));
    }

    @Test
    public void closingParenthesisWithoutOpeningIsIgnored() {
        // The unmatched ")" changes neither the display nor the count, and equal still gives 2 +
        // 3.
        assertEquals("3", press("two plus three rightkalho"));
        assertEquals("", text(R.id.parenthesisView));
        assertEquals("5", press("equal"));
    }

    @Test
    public void memory() {
        // ms stores the value and shows the "M" mark; mplus adds (5+2=7), shift mplus subtracts
        // (7−3=4).
        press("five ms");
        assertEquals("M", text(R.id.memoryView));
        assertEquals("5", press("ac mr"));
        assertEquals("7", press("ac two mplus mr"));
        assertEquals("4", press("ac three shift mplus mr"));
        // mr works right after an open parenthesis.
        assertEquals("4", press("ac leftkalho mr"));
        // Storing 0 clears the "M" mark.
        press("ac zero ms");
        assertEquals("", text(R.id.memoryView));
    }

    @Test
    public void memorySlots() {
        // shift ms shows the slot list; the next digit picks the slot and the stored value comes
        // back on the display.
        assertEquals("(1 2 3 4 5 6 7 8 9)", press("eight shift ms"));
        assertEquals("8", press("three"));
        press("ac two shift ms nine");
        // shift mr and a digit recall that slot: 8 from slot 3, 2 from slot 9.
        assertEquals("8", press("ac shift mr three"));
        assertEquals("2", press("ac shift mr nine"));
    }

    @Test
    public void numberSystems() {
        // shift minus switches to Bin: 5 is 101.
        assertEquals("101", press("five shift minus"));
        assertEquals("Bin", text(R.id.digitSystemView));
        // The digit 2 is refused in Bin and the display is kept.
        assertEquals("101", press("two"));
        assertEquals("Not supported in Bin mode!", ShadowToast.getTextOfLatestToast());
        // shift plus switches to Oct; 5 + 3 = 8 shows as 10.
        assertEquals("5", press("shift plus"));
        assertEquals("Oct", text(R.id.digitSystemView));
        assertEquals("10", press("plus three equal"));
        // shift multi goes back to Dec and shift div to Hex, 8 staying 8 in both.
        assertEquals("8", press("shift multi"));
        assertEquals("8", press("shift div"));
        assertEquals("Hex", text(R.id.digitSystemView));
        // Shifted keys type the hex letters A to F.
        assertEquals("ABCDEF", press("ac shift seven shift eight shift nine shift del shift ac shift four"));
        // 0xABCDEF = 11259375, shown in Dec as 1.1259375 with power 7.
        assertEquals("1.1259375", press("shift multi"));
        assertEquals("7", text(R.id.powerlabel));
        assertEquals("Dec", text(R.id.digitSystemView));
    }

    @Test
    public void hexLettersOnlyInHex() {
        // A hex letter outside Hex is refused with a message and the display stays 0.
        assertEquals("0", press("shift seven"));
        assertEquals("Only supported in HEX mode!", ShadowToast.getTextOfLatestToast());
        press("shift div point");
        assertEquals("Not supported in Hex mode!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void entryForms() {
        // abc builds mixed fractions: 2 3/4 = 2.75, 3/4 = 0.75.
        assertEquals("2.75", press("two abc three abc four equal"));
        assertEquals("0.75", press("ac three abc four equal"));
        // shift abc is the factorial, 5! = 120; shift five and shift six give 5C2 = 10 and 5P2 =
        // 20.
        assertEquals("120", press("ac five shift abc"));
        assertEquals("10", press("ac five shift five two equal"));
        assertEquals("20", press("ac five shift six two equal"));
        // shift exp is integer division: 7 by 2 is 3, with remainder 1 shown in restView.
        assertEquals("3", press("ac seven shift exp two equal"));
        assertEquals("R: 1.0", text(R.id.restView));
        // exp enters an exponent: 1.5 × 10^3 = 1500.
        assertEquals("1500", press("ac one point five exp three equal"));
        assertEquals("1502", press("ac two plus one point five exp three equal"));
        assertEquals("3.75", press("ac five minus two abc three abc four equal"));
        // fse leaves "0." untouched.
        assertEquals("0.", press("ac zero point fse"));
        // fse toggles to scientific form, 1234 as 1.234 with power 3, and back again as 1234.0
        // with the power cleared.
        assertEquals("1.234", press("ac one two three four fse"));
        assertEquals("3", text(R.id.powerlabel));
        assertEquals("1234.0", press("fse"));
        assertEquals("", text(R.id.powerlabel));
    }

    @Test
    public void factorialAndCombinationsAtTheirEdges() {
        // Edge cases: 0! = 1, 5C0 = 5C5 = 1, 5P5 = 120.
        assertEquals("1", press("zero shift abc"));
        assertEquals("1", press("ac five shift five zero equal"));
        assertEquals("1", press("ac five shift five five equal"));
        assertEquals("120", press("ac five shift six five equal"));
    }

    @Test
    public void equalWithNothingPendingKeepsTheValue() {
        assertEquals("5", press("five equal"));
        assertEquals("3", press("ac nine root equal"));
        // After a completed 6 ÷ 2, a new digit starts a fresh number, and equal does not repeat "÷
        // 2".
        assertEquals("5", press("ac six div two equal five equal"));
    }

    @Test
    public void digitsAfterExpEqualStartANewNumber() {
        assertEquals("1500", press("one point five exp three equal"));
        // After the exp result, new digits replace it instead of extending it.
        assertEquals("2", press("two"));
        assertEquals("3", press("plus one equal"));
        // root acts on the whole 1500: √1500 ≈ 38.7298.
        assertEquals("38.72983346207417", press("ac one point five exp three root equal"));
    }

    @Test
    public void productsKeepFullPrecision() {
        // Multiplying by 1 keeps all eight significant digits.
        assertEquals("1234.5678", press("one two three four point five six seven eight multi one equal"));
    }

    @Test
    public void integerDivisionByZeroIsInfinity() {
        // Integer division by zero gives Infinity, unlike the NaN with a message from div.
        assertEquals("Infinity", press("seven shift exp zero equal"));
    }

    @Test
    public void constantsAndLastAnswer() {
        // shift 1, 2, 3 enter π, e and the Euler–Mascheroni constant to 15 decimals; shift 0 gives
        // a random value in [0, 1).
        assertEquals("3.141592653589793", press("shift one"));
        assertEquals("2.718281828459045", press("shift two"));
        assertEquals("0.577215664901532", press("shift three"));
        double random = Double.parseDouble(press("shift zero"));
        assertTrue(random >= 0 && random < 1);
        // shift equal recalls the last answer, 42, even after ac.
        press("ac six multi seven equal ac");
        assertEquals("42", press("shift equal"));
        // shift plusminus opens the constants dialog; picking standard gravity enters 9.80665,
        // closes the dialog, and the value takes part in arithmetic.
        press("shift plusminus");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnConstGravity).performClick();
        assertEquals("9.80665", text(R.id.resultTextView));
        assertFalse(dialog.isShowing());
        assertEquals("19.80665", press("plus one zero equal"));
    }

    @Test
    public void settingsAreSavedAndApplied() {
        // Each checkbox click saves at once, so the values are checked while the dialog is still
        // open.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkBoxSettingsSleep).performClick();
        dialog.findViewById(R.id.checkBoxSettingsFullscreen).performClick();
        dialog.findViewById(R.id.checkBoxSettingsVibrate).performClick();
        dialog.findViewById(R.id.checkBoxSettingsCalcType).performClick();
        assertEquals("1", settings().getString(IConstants.SETTINGS_SLEEP, null));
        assertEquals("1", settings().getString(IConstants.SETTINGS_FULL_SCREEN, null));
        assertEquals("0", settings().getString(IConstants.SETTINGS_VIBRATION, null));
        assertEquals("1", settings().getString(IConstants.SETTINGS_CALC_TYPE, null));
        int flags = activity.getWindow().getAttributes().flags;
        // Sleep and full screen take effect at once as window flags.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The calc-type change does not alter the layout until the activity is recreated.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutLine01).getVisibility());
        dialog.findViewById(R.id.btnSettingsClose).performClick();
        assertFalse(dialog.isShowing());

        // After recreate the saved flags are reapplied and the calc type hides the rows and the
        // one label, while the remaining keys still compute.
        activity = controller.recreate().get();
        flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[] {R.id.layoutLine01, R.id.layoutLine02, R.id.layoutLine03, R.id.onelabel}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertEquals("3", press("one plus two equal"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        dialog = ShadowDialog.getLatestDialog();
        // Unticking sleep clears the keep-screen-on flag at once.
        dialog.findViewById(R.id.checkBoxSettingsSleep).performClick();
        assertEquals("0", settings().getString(IConstants.SETTINGS_SLEEP, null));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void faqOpensAndCloses() {
        shadowOf(activity).clickMenuItem(R.id.action_faq);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnFaqClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aboutRatesAppAndCloses() {
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnRateApp).performClick();
        // Rate opens a market URI built from the package id.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.ralrelio.calcplusfree", intent.getDataString());
        dialog.findViewById(R.id.btnAboutClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateAppWithoutStoreShowsMessage() {
        // With activity checking on, starting an intent nothing resolves throws, and the app
        // answers with a message.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_about);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRateApp).performClick();
        assertEquals("Couldn't launch Play Store", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceExits() {
        // The first back only warns; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysVibrateWhileVibrationIsOn() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        press("one");
        // Each key vibrates for 50 ms; after idling the main looper 100 ms the vibration has
        // stopped.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Unticking vibration stops keys from vibrating.
        ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxSettingsVibrate).performClick();
        press("two");
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}

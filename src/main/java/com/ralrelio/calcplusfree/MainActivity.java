/*
 * Runs a scientific calculator screen whose click handlers all read and change one shared set of
 * fields. The result view's text is the working operand: updateData(true) parses it in the current
 * number base into m_dispEDbl, and updateData(false) writes m_dispEDbl back, moving any exponent
 * into the power label. A binary operator stores operand A and an operation code. The next
 * operator goes through dynaEquals and '=' through handleOperations, which compute m_result
 * strictly left to right. '(' pushes operand A, the operation and four flags onto stacks, and ')'
 * evaluates the inner part before popping them; a Shift press turns the next key into its
 * secondary function until resetShift clears it.
 */
package com.ralrelio.calcplusfree;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Stack;

public class MainActivity extends Activity {

	/**
	 * Holds the loaded settings and is used for key vibration, the menu dialogs, the standard or
	 * scientific layout choice, and the rounding applied in setM_dispEDbl.
	 */
	private CalcHelper calcHelper = new CalcHelper();
	
	/**
	 * Saved outer operand A; parenthesClick pushes one entry per '(' and pops one per ')'.
	 */
	private Stack<Double> operandStack;
	/**
	 * Saved outer operation code, pushed and popped together with operandStack.
	 */
	private Stack<Integer> operatorStack;
	/**
	 * Takes four entries per '(' where the other two stacks take one, so its pops must match that
	 * count.
	 */
	private Stack<Boolean> stateStack;

	/**
	 * isEnteringNumber decides in addKeyVal whether a key appends or replaces; isOperationPending
	 * means operand A and m_operation are set; isAwaitingOperand means an operator was just
	 * pressed, which makes dynaEquals return at once; hasNewInput gates all work in
	 * handleOperations.
	 */
	private boolean isEnteringNumber, isOperationPending, isAwaitingOperand, hasNewInput;
	
	// first number
	private double m_operatorA;
	// second number
	private double m_operatorB;
	/**
	 * Last computed result; handleOperations leaves it unchanged when hasNewInput is false or when
	 * nCr and nPr get n < r, and equalClick then shows that older value.
	 */
	private double m_result;
	/**
	 * Whole part taken by the first a b/c press and added to the fraction by operation 10.
	 */
	private double m_tempFraction;
	/**
	 * Remainder of operation 11, shown in the rest label and cleared with it by resetRestLabel at
	 * the start of each operatorClick.
	 */
	private double m_rest;

	/**
	 * Display value after the last '=', recalled by Shift and '='.
	 */
	private double m_ansMemory;
	
	// values: 1=plus, 2=minus, 3=multi, 4=div, 6=yx, 7=yx(1/x), 8=nCr, 9=nPr,
	// 10=fraction, 11=integer division with rest, 12=exp
	private int m_operation;
	
	/**
	 * Set by the Shift key; every secondary function calls resetShift, so Shift applies to a
	 * single key press.
	 */
	private boolean isShiftActive = false;
	
	/**
	 * Set by Shift+MS; the next digit key from 1 to 9 picks the slot in m_valueStore.
	 */
	private boolean isStoreClicked = false;
	/**
	 * Set by Shift+MR; the next digit key from 1 to 9 picks the slot to recall.
	 */
	private boolean isRclClicked = false;
	/**
	 * Separates the two presses of a b/c: false before the whole part is taken, true while the
	 * numerator is being entered.
	 */
	private boolean isFractionClicked = false;
	/**
	 * Set when EXP is pressed with an operation pending, so onNumberClick sends digits to the
	 * power label.
	 */
	private boolean isExpClicked = false;
	
	/**
	 * Count of open '(' shown in the parenthesis label; ')' does nothing while it is 0.
	 */
	private int parenthesisCount = 0;
	
	/**
	 * Register used by MS, MR, M+ and Shift+M+ (M-).
	 */
	private double m_memorized;
	/**
	 * Integer value used in the Bin, Oct and Hex bases; a failed parse in updateData leaves it
	 * holding the last good value.
	 */
	private long m_convNum;
	/**
	 * Numeric form of the display; it is assigned only through setM_dispEDbl, so every value
	 * passes through calcHelper.round.
	 */
	private double m_dispEDbl;

	// values: DEG=0, RAD=1, GRA=2
	private int anglesystem;

	// values: Bin=2, Oct=8, Dec=10, Hex=16
	private int digitsystem;
	/**
	 * Base in effect before the last Shift base change; it is also written after each successful
	 * non-decimal parse.
	 */
	private int olddigitsystem;
	
	/**
	 * Nine storage slots; digit key n uses index n - 1, so key 1 is m_valueStore[0].
	 */
	private double[] m_valueStore = new double[9];

	/**
	 * Text for the memory status label, written on every updateData(false); MS sets "M" for a
	 * non-zero value and clears it for zero.
	 */
	private String m_InternalState = "";

	/**
	 * Armed by the hyp key (isArchyp by Shift+hyp) and consumed by the next sin, cos or tan;
	 * operatorClick and parenthesClick clear both at their start, while digit keys leave them set.
	 */
	private boolean isHyp;
	private boolean isArchyp;
	
	// UI (Layout)
	private LinearLayout layoutLine01  = null;
	private LinearLayout layoutLine02  = null;
	private LinearLayout layoutLine03  = null;
	
	private LinearLayout amazonAdLayout  = null;

	
	// UI (buttons)
	private Button btnZero  = null;
	/**
	 * The button fields are compared with == against the clicked View so that shared handlers can
	 * tell the keys apart.
	 */
	private Button btnOne  =  null;
	private Button btnTwo  =  null;
	private Button btnThree  =  null;
	private Button btnFour  =  null;
	private Button btnFive  =  null;
	private Button btnSix  =  null;
	private Button btnSeven  =  null;
	private Button btnEight  =  null;
	private Button btnNine  =  null;
	private Button btnPoint  =  null;
	private Button btnPlus  =  null;
	private Button btnMinus  =  null;
	private Button btnMulti  =  null;
	private Button btnDiv  =  null;
	private Button btnExp  =  null;
	private Button btnPlusminus  =  null;
	private Button btnDel  =  null;
	private Button btnClear  =  null;
	private Button btnDrg  =  null;
	private Button btnShift  =  null; 
	private Button btnCos  =  null;
	private Button btnSin  =  null;
	private Button btnTan  =  null;
	private Button btnHyp  =  null;
	private Button btnLn  =  null;
	private Button btnLog  =  null;
	private Button btnRoot  =  null;
	private Button btnMs  =  null;
	private Button btnMr  =  null;
	private Button btnMplus  =  null;
	private Button btnYx  =  null;
	private Button btnPercent  =  null;
	private Button btnFraction  =  null;
	private Button btnFse  =  null;
	private Button btnLeftparent  =  null;
	private Button btnRightparent  =  null;
	
	// UI (labels)
	private TextView txtPowerView  = null;
	/**
	 * The power label holds the exponent digits and this label shows "×10" beside them; an empty
	 * power label means the display holds a plain number.
	 */
	private TextView txtTenView  = null;
	private TextView txtResultView  = null;
	private TextView txtMemoryStatusView  = null;
	private TextView txtShiftStatusView  = null;
	private TextView txtAngleStatusView  = null;
	private TextView txtDigitStatusView  = null;
	private TextView txtRestStatusView  = null;
	private TextView txtOperationStatusView  = null;
	private TextView txtParenthesisStatusView  = null;
	
	/**
	 * Labels naming each key's Shift function, filled in by initButtonsAndLabels and hidden in
	 * standard mode.
	 */
	private TextView txtShift  = null;
	private TextView txtDrg  = null;
	private TextView txtFse  = null;
	private TextView txtMr  = null;
	private TextView txtMs  = null;
	private TextView txtMplus  = null;
	private TextView txtHyp  = null;
	private TextView txtSin  = null;
	private TextView txtCos  = null;
	private TextView txtTan  = null;
	private TextView txtLn  = null;
	private TextView txtLog  = null;
	private TextView txtRoot  = null;
	private TextView txtYx  = null;
	private TextView txtPercent  = null;
	private TextView txtFraction  = null;
	private TextView txtLeftparent  = null;
	private TextView txtRightparent  = null;
	
	private TextView txtZero  = null;
	private TextView txtOne  =  null;
	private TextView txtTwo  =  null;
	private TextView txtThree  =  null;
	private TextView txtFour  =  null;
	private TextView txtFive  =  null;
	private TextView txtSix  =  null;
	private TextView txtSeven  =  null;
	private TextView txtEight  =  null;
	private TextView txtNine  =  null;
	private TextView txtPoint  =  null;
	private TextView txtPlus  =  null;
	private TextView txtMinus  =  null;
	private TextView txtMulti  =  null;
	private TextView txtDiv  =  null;
	private TextView txtExp  =  null;
	private TextView txtPlusMinus  =  null;
	
	private TextView txtDel  =  null;
	private TextView txtAc  =  null;
	private TextView txtEqual  =  null;
	

	/**
	 * Time of the back press that showed the exit hint; it starts at 0, so the first press always
	 * shows the hint.
	 */
	private long lastPress;
	
	// Override back button function to press it twice to exit the app 
	@Override
	public void onBackPressed() {
	    // A second press within 5000 ms of the hint exits; a later press shows the hint again and
	    // starts a new window.
	    long currentTime = System.currentTimeMillis();
	    if (currentTime - lastPress > 5000) {
	        Toast.makeText(getBaseContext(), "Press back again to exit", Toast.LENGTH_LONG).show();
	        lastPress = currentTime;
	    } else {
	        super.onBackPressed();
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An exception anywhere in setup goes to the catch below, which resets the calculator
		// state and shows a toast.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			
		    // Create the adView.
			 AdView adView = (AdView) findViewById(R.id.adView);

		    // Initiate a generic request to load it with an ad.
		    AdRequest adRequest = new AdRequest.Builder().build();

		    // Start loading the ad.
		    adView.loadAd(adRequest);
			
			
			// Starts in the decimal base and degree mode with nothing pending.
			hasNewInput = false;
			isAwaitingOperand = false;
			isOperationPending = false;
			isEnteringNumber = false;
			
			m_operatorA = 0;
			m_operatorB = 0;
			m_result = 0;
			m_operation = 0;
			m_memorized = 0;
			anglesystem = 0;
			digitsystem = 10;
			isHyp = false;
			isArchyp = false;
			parenthesisCount = 0;
			
			setM_dispEDbl(0);
			// parenthesClick pushes onto and pops from these stacks, so they are created before
			// any key can be handled.
			operandStack = new Stack<Double>();
			operatorStack = new Stack<Integer>();
			stateStack = new Stack<Boolean>();
			
			layoutLine01  = (LinearLayout) findViewById(R.id.layoutLine01);
			layoutLine02  = (LinearLayout) findViewById(R.id.layoutLine02);
			layoutLine03  = (LinearLayout) findViewById(R.id.layoutLine03);
			
			amazonAdLayout  = (LinearLayout) findViewById(R.id.amazonAdLayout);
						
			btnZero = (Button) findViewById(R.id.zerobutton);
			btnOne = (Button) findViewById(R.id.onebutton);
			btnTwo = (Button) findViewById(R.id.twobutton);
			btnThree = (Button) findViewById(R.id.threebutton);
			btnFour = (Button) findViewById(R.id.fourbutton);
			btnFive = (Button) findViewById(R.id.fivebutton);
			btnSix = (Button) findViewById(R.id.sixbutton);
			btnSeven= (Button) findViewById(R.id.sevenbutton);
			btnEight = (Button) findViewById(R.id.eightbutton);
			btnNine = (Button) findViewById(R.id.ninebutton);
			btnPoint = (Button) findViewById(R.id.pointbutton);
			btnPlus = (Button) findViewById(R.id.plusbutton);
			btnMinus = (Button) findViewById(R.id.minusbutton);
			btnMulti = (Button) findViewById(R.id.multibutton);
			btnDiv = (Button) findViewById(R.id.divbutton);
			btnExp = (Button) findViewById(R.id.expbutton);
			btnPlusminus = (Button) findViewById(R.id.plusminusbutton);
			btnDel = (Button) findViewById(R.id.delbutton);
			
			btnHyp = (Button) findViewById(R.id.hypbutton);
			btnSin = (Button) findViewById(R.id.sinbutton);
			btnCos = (Button) findViewById(R.id.cosbutton);
			btnTan = (Button) findViewById(R.id.tanbutton);
			btnFse = (Button) findViewById(R.id.fsebutton);
			btnLn = (Button) findViewById(R.id.lnbutton);
			btnLog = (Button) findViewById(R.id.logbutton);
			btnRoot = (Button) findViewById(R.id.rootbutton);
			btnFraction = (Button) findViewById(R.id.abcbutton);
			
			btnMr = (Button) findViewById(R.id.mrbutton);
			btnMs = (Button) findViewById(R.id.msbutton);
			btnMplus = (Button) findViewById(R.id.mplusbutton);
			btnShift = (Button) findViewById(R.id.shiftbutton);
			btnDrg = (Button) findViewById(R.id.drgtbutton);
			btnClear = (Button) findViewById(R.id.acbutton);
			btnYx = (Button) findViewById(R.id.yxbutton);
			btnPercent = (Button) findViewById(R.id.probutton);
			
			btnLeftparent = (Button) findViewById(R.id.leftkalhobutton);
			btnRightparent= (Button) findViewById(R.id.rightkalhobutton);
			
			txtResultView = (TextView) findViewById(R.id.resultTextView);
			txtMemoryStatusView = (TextView) findViewById(R.id.memoryView);
			txtShiftStatusView = (TextView) findViewById(R.id.shiftView);
			txtAngleStatusView = (TextView) findViewById(R.id.drgView);
			txtDigitStatusView = (TextView) findViewById(R.id.digitSystemView);
			txtRestStatusView = (TextView) findViewById(R.id.restView);
			txtOperationStatusView = (TextView) findViewById(R.id.operationView);
			txtParenthesisStatusView = (TextView) findViewById(R.id.parenthesisView);
			
			txtPowerView = (TextView) findViewById(R.id.powerlabel);
			// Power and ten labels start empty, which marks the display as a plain number for
			// tryParseUserInput and onFseClick.
			txtPowerView.setText("");
			txtTenView = (TextView) findViewById(R.id.tenlabel);
			txtTenView.setText("");
	        
	        txtShift = (TextView) findViewById(R.id.shiftlabel);
	        txtDrg = (TextView) findViewById(R.id.drglabel);
	        txtFse = (TextView) findViewById(R.id.fselabel);
	        txtMr = (TextView) findViewById(R.id.mrlabel);
	        txtMs = (TextView) findViewById(R.id.mslabel);
	        txtMplus = (TextView) findViewById(R.id.mpluslabel);
	        txtHyp = (TextView) findViewById(R.id.hyplabel);
	        txtSin = (TextView) findViewById(R.id.sinlabel);
	        txtCos = (TextView) findViewById(R.id.coslabel);
	        txtTan = (TextView) findViewById(R.id.tanlabel);
	        txtLn = (TextView) findViewById(R.id.lnlabel);
	        txtLog = (TextView) findViewById(R.id.loglabel);
	        txtFraction = (TextView) findViewById(R.id.abclabel);
	        txtYx = (TextView) findViewById(R.id.yxlabel);
	        txtRoot = (TextView) findViewById(R.id.rootlabel);
	        txtPercent = (TextView) findViewById(R.id.prolabel);
	        txtLeftparent = (TextView) findViewById(R.id.leftkalholabel);
	        txtRightparent = (TextView) findViewById(R.id.rightkalholabel);
	        
	        txtOne = (TextView) findViewById(R.id.onelabel);
	        txtTwo = (TextView) findViewById(R.id.twolabel);
	        txtThree = (TextView) findViewById(R.id.threelabel);
	        txtFour = (TextView) findViewById(R.id.fourlabel);
	        txtFive = (TextView) findViewById(R.id.fivelabel);
	        txtSix = (TextView) findViewById(R.id.sixlabel);
	        txtSeven= (TextView) findViewById(R.id.sevenlabel);
	        txtEight = (TextView) findViewById(R.id.eightlabel);
	        txtNine = (TextView) findViewById(R.id.ninelabel);
	        txtZero = (TextView) findViewById(R.id.zerolabel);
	        txtPlusMinus = (TextView) findViewById(R.id.plusminuslabel);
	        txtPoint = (TextView) findViewById(R.id.pointlabel);
	        txtDel = (TextView) findViewById(R.id.dellabel);
	        txtAc = (TextView) findViewById(R.id.aclabel);
	        txtMulti = (TextView) findViewById(R.id.multilabel);
	        txtDiv = (TextView) findViewById(R.id.divlabel);
	        txtPlus = (TextView) findViewById(R.id.pluslabel);
	        txtMinus = (TextView) findViewById(R.id.minuslabel);
	        txtExp = (TextView) findViewById(R.id.explabel);
	        txtEqual = (TextView) findViewById(R.id.equallabel);
			
			// Show the initial value on load
			txtResultView.setText("0");
			
			Typeface tf = Typeface
					.createFromAsset(getAssets(), "fonts/digital-7.ttf");
			// The same digital font is applied to the display and to its exponent and remainder
			// labels.
			txtResultView.setTypeface(tf);
			txtPowerView.setTypeface(tf);
			txtTenView.setTypeface(tf);
			txtRestStatusView.setTypeface(tf);
			
			// Load saved prefs
			calcHelper.initSettings(this);
			
			// Set the calculator type
			setCalculatorType(calcHelper.isStandardCalc());
			
			// Init buttons with html
			initButtonsAndLabels();
			
		} catch (Exception ex) {
			// Restores the same defaults as the start of onCreate and shows 0.
			hasNewInput = false;
			isAwaitingOperand = false;
			isOperationPending = false;
			isEnteringNumber = false;
			
			m_operatorA = 0;
			m_operatorB = 0;
			m_result = 0;
			m_operation = 0;
			m_memorized = 0;
			anglesystem = 0;
			digitsystem = 10;
			isHyp = false;
			isArchyp = false;
			parenthesisCount = 0;
			txtPowerView.setText("");
			txtTenView.setText("");
			txtResultView.setText("0");
			Toast.makeText(this, "Operation not allowed!", Toast.LENGTH_SHORT).show();
		}

	}

	
	// Init buttons and labels
	private void initButtonsAndLabels() throws Exception {
		// Each key shows its primary function, and the label above it the function it gets after
		// Shift; Html.fromHtml renders the <sup>, <i> and entity markup.
		btnShift.setText(Html.fromHtml("SHIFT"));
		txtShift.setText(Html.fromHtml("SHIFT"));
		btnDrg.setText(Html.fromHtml("DRG"));
		txtDrg.setText(Html.fromHtml("DRG\u00bb"));
		btnFse.setText(Html.fromHtml("FSE"));
		txtFse.setText(Html.fromHtml(""));
		btnMr.setText(Html.fromHtml("MR"));
		txtMr.setText(Html.fromHtml("RCL"));
		btnMs.setText(Html.fromHtml("MS"));
		txtMs.setText(Html.fromHtml("STO"));
		btnMplus.setText(Html.fromHtml("M+"));
		txtMplus.setText(Html.fromHtml("M-"));
		btnHyp.setText(Html.fromHtml("hyp"));
		txtHyp.setText(Html.fromHtml("hyp<sup>-1</sup>"));
		btnSin.setText(Html.fromHtml("sin"));
		txtSin.setText(Html.fromHtml("sin<sup>-1</sup>"));
		btnCos.setText(Html.fromHtml("cos"));
		txtCos.setText(Html.fromHtml("cos<sup>-1</sup>"));
		btnTan.setText(Html.fromHtml("tan"));
		txtTan.setText(Html.fromHtml("tan<sup>-1</sup>"));
		btnLn.setText(Html.fromHtml("ln"));
		txtLn.setText(Html.fromHtml("e<sup>x</sup>"));
		btnLog.setText(Html.fromHtml("log"));
		txtLog.setText(Html.fromHtml("10<sup>x</sup>"));
		btnFraction.setText(Html.fromHtml("a b/c"));
		txtFraction.setText(Html.fromHtml("<i>n</i>!"));
		btnYx.setText(Html.fromHtml("y<sup>x</sup>"));
		txtYx.setText(Html.fromHtml("y<sup>(1/x)</sup>"));
		btnRoot.setText(Html.fromHtml("&radic;"));
		txtRoot.setText(Html.fromHtml("x<sup>2</sup>"));
		btnPercent.setText(Html.fromHtml("%"));
		txtPercent.setText(Html.fromHtml("1/x"));
		btnLeftparent.setText(Html.fromHtml("("));
		txtLeftparent.setText(Html.fromHtml("x<sup>3</sup>"));
		btnRightparent.setText(Html.fromHtml(")"));
		txtRightparent.setText(Html.fromHtml("x<sup>(1/3)</sup>"));
		
		// Labels for Shift with the digits 2, 3, 4, 5 and 6: e, γ, the hex digit F, nCr and nPr,
		// matching the branches in onNumberClick.
		txtTwo.setText(Html.fromHtml("<i>e</i>"));
		txtThree.setText(Html.fromHtml("&gamma;"));
		txtFour.setText(Html.fromHtml("F"));
		txtFive.setText(Html.fromHtml("<i>n</i>C<i>r</i>"));
		txtSix.setText(Html.fromHtml("<i>n</i>P<i>r</i>"));
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, FAQ and About open dialogs through calcHelper, whose return value is passed
        // on; other items go to the framework.
        boolean ret_val;
        
        switch (item.getItemId()) {
	        case R.id.action_settings: 
	    		ret_val = calcHelper.handleDialogSettings(this);
	            break;
	        case R.id.action_faq:  
	        	ret_val = calcHelper.handleDialogFaq(this);
	            break;
	        case R.id.action_about:  
	        	ret_val = calcHelper.handleDialogAbout(this);
	            break;
	        default:  
	        	ret_val = super.onOptionsItemSelected(item);
	            break;
        }
    return ret_val;
    }


	/**
	 * Toggles the display between plain and scientific notation, choosing the direction by whether
	 * the power label is empty.
	 */
	public void onFseClick(View key) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		String value = txtResultView.getText().toString();
		if (txtPowerView.getText() == "") {
			// Zero, a bare point, NaN and Infinity have no power of ten to show.
			double fseValue = tryParseUserInput();
			if (fseValue != 0 && !Double.isNaN(fseValue) && !Double.isInfinite(fseValue)) {
				int expo;
				// Appending a point lets indexOf(".") count the integer digits, so "12345" becomes
				// "12345." and gives exponent 4.
				if (!value.contains(".")) {
					value += ".";
				}
	
				// The sign is removed so it is not counted as a digit, and it is put back after
				// the mantissa is built.
				boolean isMinus = false;
				if (value.contains("-")) {
					isMinus = true;
					value = value.replace("-", "");
				}
				
				// For values below 1, leading zeros become a negative exponent, for example
				// "0.0045" becomes "0.45" with power -2. This assumes at least two characters and
				// at least one non-zero digit after the point.
				if (value.substring(0, 2).equals("0.")) {
					value = value.replace("0.", "");
					expo = 0;
					// Each leading zero after the point adds one to the exponent, which is negated
					// below.
					while (value.substring(0, 1).equals("0")) {
						value = value.substring(1, value.length());
						expo++;
					}
					value = "0." + value;
					
					if (isMinus) {
						value = "-" + value;
					}
					
					expo = 0 - expo;
				} else {
					// The number of digits before the point, minus one, gives the exponent, and
					// the point moves after the first digit: "123.45" becomes "1.2345" with power
					// 2.
					expo = value.indexOf(".") - 1;
					
					value = value.replace(".", "");
					value = value.substring(0, 1) + "." + value.substring(1, value.length());
				
					if (isMinus) {
						value = "-" + value;
					}
				}
				
				txtResultView.setText(value);
				txtPowerView.setText(Integer.toString(expo));
				txtTenView.setText("\u00D710");
				// Cleared so the next digit key replaces the scientific display instead of
				// appending to the mantissa.
				isEnteringNumber = false;
			}
		} else {
			// Folds mantissa and power back into one number in Double format, so "1.5" with power
			// 2 shows "150.0"; m_dispEDbl takes the new value on the next parse.
			double tmpValue = Double.valueOf((String) txtResultView.getText());
			int tmpPower = Integer.valueOf((String) txtPowerView.getText());
			
			txtResultView.setText("" + (tmpValue * (Math.pow(10, tmpPower))));
			txtPowerView.setText("");
			txtTenView.setText("");
		}
	}

	/**
	 * a b/c takes a whole part, a numerator and a denominator as three entries, and with Shift the
	 * key gives n! instead.
	 */
	public void onFractionClick(View key) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		setOperationLabel("");
		setParenthesisLabel("");
		
		if (isShiftActive) {
			resetShift();
			updateData(true);
			// The display value goes through factorial, so 5 gives 120.
			setM_dispEDbl(factorial(m_dispEDbl));
			updateData(false);
			isAwaitingOperand = false;
			isEnteringNumber = false;
		} else {
			updateData(true);
			
			if (!isFractionClicked) {
				// First press: the whole part becomes both operand A and m_tempFraction, and
				// operation 4 waits for the numerator.
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_tempFraction = m_dispEDbl;
					m_operation = 4;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					// With an operation pending, that operation is evaluated first and its result
					// becomes the whole part, so 1 + 1 a b/c starts from 2.
					dynaEquals();
					m_tempFraction = m_operatorA;
					m_operation = 4;		
				}
			
				isFractionClicked = true;
			} else {
				// Second press: the numerator becomes operand A and operation 10 waits for the
				// denominator, so 2 a b/c 3 a b/c 4 = gives 2 + 3/4 = 2.75.
				m_operatorA = m_dispEDbl;
				isAwaitingOperand = false;
				isEnteringNumber = false;
				isOperationPending = true;

				m_operation = 10;
				isFractionClicked = false;
			}			
		}

	}

	/**
	 * Routes a digit or point key by mode, checked in this order: store slot, recall slot, Shift
	 * function, exponent entry, then normal entry.
	 */
	public void onNumberClick(View key) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		if (isStoreClicked) {
			String btnNumStr = ((Button) key).getText().toString();
			String check = "0.";

			// Store mode ends on any key; the check string catches 0 and the point, which leave
			// every slot untouched.
			isStoreClicked = false;
			
			if (!check.contains(btnNumStr)) {
				int btnNum = Integer.parseInt(btnNumStr);
				// Stores m_dispEDbl, parsed when Shift+MS was pressed, because the display now
				// shows the slot prompt; key 3 writes m_valueStore[2].
				m_valueStore[btnNum - 1] = m_dispEDbl;
				isEnteringNumber = false;
				updateData(false);
			}			
		} else if (isRclClicked) {
			String btnNumStr = ((Button) key).getText().toString();
			String check = "0.";

			isRclClicked = false;
			
			if (!check.contains(btnNumStr)) {
				int btnNum = Integer.parseInt(btnNumStr);
				// The recalled value replaces the display and is not awaiting an operand, so it
				// can serve directly as the next operand.
				setM_dispEDbl(m_valueStore[btnNum - 1]);
				isAwaitingOperand = false;
				isEnteringNumber = false;
				updateData(false);
			}			
		} else if (isShiftActive) {
			// Shift digits: 1 gives π, 2 e, 3 IConstants.MATH_EULER_CONSTANT, 0 a random number in
			// [0, 1), 5 nCr and 6 nPr, and 4, 7, 8 and 9 type the hex digits F, A, B and C.
			resetShift();
			
			if (key == btnOne) {

				updateData(true);
				setM_dispEDbl(Math.PI);
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
				
			} else if (key == btnTwo) {

				updateData(true);
				setM_dispEDbl(Math.E);
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;

			} else if (key == btnFour) {
				if (digitsystem == 16) {
					addKeyVal("F");
				} else {
					onlySupportedInHexMode();
				}
			} else if (key == btnFive) {
				
				// nCr and nPr use the same chaining as the binary operators in operatorClick;
				// handleOperations computes them as cases 8 and 9.
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 8;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 8;
				}
			
				
			} else if (key == btnSix) {

				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 9;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 9;
				}
			
			} else if (key == btnSeven) {
				if (digitsystem == 16) {
					addKeyVal("A");
				} else {
					onlySupportedInHexMode();
				}
			} else if (key == btnEight) {
				if (digitsystem == 16) {
					addKeyVal("B");
				} else {
					onlySupportedInHexMode();
				}
			} else if (key == btnNine) {
				if (digitsystem == 16) {
					addKeyVal("C");
				} else {
					onlySupportedInHexMode();
				}
			} else if (key == btnThree) {

				updateData(true);
				setM_dispEDbl(IConstants.MATH_EULER_CONSTANT);
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;

			} else if (key == btnZero) {

				updateData(true);
				setM_dispEDbl(Math.random());
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;

			} 
			
		} else if ((key == btnPoint) && (txtResultView.getText().toString().contains("."))) {
			// nothing to do here!
		} else if (m_operation == 12 || isExpClicked) {
			// After EXP, digits go to the power label, up to three characters: a "0" there, as EXP
			// leaves it, is cleared first, so 1, 2, 3 give power 123 and a fourth digit is
			// dropped.
			if (txtPowerView.getText().length() < 3) {
				if ("0".equals(txtPowerView.getText())) {
					txtPowerView.setText("");
				}
				String tmp = txtPowerView.getText()
						+ ((Button) key).getText().toString();
				txtPowerView.setText(tmp);
			}
		} else {
			// Normal entry goes through addKeyVal, which rejects keys that are not valid in the
			// current base.
			addKeyVal(((Button) key).getText().toString());
		}
	}
	
	
	/**
	 * Shown when a Shift letter key is used outside the Hex base.
	 */
	private void onlySupportedInHexMode() throws Exception {
		Toast.makeText(this, "Only supported in HEX mode!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * AC clears operands, labels and entry modes, keeping memory, the stored slots and the angle
	 * and digit systems; with Shift the key types the hex digit E. operatorClick also calls it
	 * with a null View.
	 */
	public void onClear(View v) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		if (isShiftActive) {
			resetShift();
			if (digitsystem == 16) {
				addKeyVal("E");
			} else {
				onlySupportedInHexMode();
			}
		} else {
			m_operatorA = 0;
			m_operatorB = 0;
			m_result = 0;
			m_operation = 0;
			setM_dispEDbl(0);
			m_tempFraction = 0;
			m_rest = 0;
			parenthesisCount = 0;
			
			txtResultView.setText("0");
			txtPowerView.setText("");
			txtTenView.setText("");
			txtRestStatusView.setText("");
			setOperationLabel("");
			setParenthesisLabel("");

			isAwaitingOperand = false;
			isOperationPending = false;
			isEnteringNumber = false;
			hasNewInput = false;
			
			isStoreClicked = false;
			isRclClicked = false;
			isFractionClicked = false;
			isExpClicked = false;
		}
	}

	/**
	 * Handles sin, cos and tan, checking the modes in this order: hyp, inverse hyp, Shift inverse,
	 * then the plain function.
	 */
	public void triangleClick(View key) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		// The display is parsed first, and pending store, recall and a b/c modes are cancelled.
		updateData(true);
		isAwaitingOperand = false;
		isEnteringNumber = false;
		isStoreClicked = false;
		isRclClicked = false;
		isFractionClicked = false;

		if (key == btnSin) {
			if (isHyp) {
				isHyp = false;
				setM_dispEDbl(Math.sinh(m_dispEDbl));
				updateData(false);
			} else if (isArchyp) {
				isArchyp = false;
				// Inverse sinh computed as ln(x + √(x² + 1)).
				setM_dispEDbl(Math.log(m_dispEDbl
						+ Math.sqrt(Math.pow(m_dispEDbl, 2) + 1)));
				updateData(false);
			} else if (isShiftActive) {
				resetShift();
				// Inverse results come out in radians and are converted to the angle system:
				// asin(1) = π/2 becomes 90 in DEG or 100 in GRA.
				setM_dispEDbl(Math.asin(m_dispEDbl));
				
				if (anglesystem == 0) {
					setM_dispEDbl(m_dispEDbl * 180 / Math.PI);
				} else if (anglesystem == 2) {
					setM_dispEDbl(m_dispEDbl * 200 / Math.PI);
				}
			
				updateData(false);
			} else {
				// Plain input is first converted to radians (× π/180 in DEG, × π/200 in GRA,
				// unchanged in RAD), so sin 30 in DEG evaluates Math.sin(π/6), about 0.5.
				if (anglesystem == 0) {
					setM_dispEDbl(m_dispEDbl * Math.PI / 180);
				} else if (anglesystem == 2) {
					setM_dispEDbl(m_dispEDbl * Math.PI / 200);
				}
				
				setM_dispEDbl(Math.sin(m_dispEDbl));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			}
		} else if (key == btnCos) {
			if (isHyp) {
				isHyp = false;
				setM_dispEDbl(Math.cosh(m_dispEDbl));
				updateData(false);
			} else if (isArchyp) {
				isArchyp = false;
				// Inverse cosh computed as ln(x + √(x² − 1)); below 1 the square root is NaN.
				setM_dispEDbl(Math.log(m_dispEDbl
						+ Math.sqrt(Math.pow(m_dispEDbl, 2) - 1)));
				updateData(false);
			} else if (isShiftActive) {
				resetShift();
				setM_dispEDbl(Math.acos(m_dispEDbl));
				
				if (anglesystem == 0) {
					setM_dispEDbl(m_dispEDbl * 180 / Math.PI);
				} else if (anglesystem == 2) {
					setM_dispEDbl(m_dispEDbl * 200 / Math.PI);
				}
			
				updateData(false);
			} else {
				if (anglesystem == 0) {
					setM_dispEDbl(m_dispEDbl * Math.PI / 180);
				} else if (anglesystem == 2) {
					setM_dispEDbl(m_dispEDbl * Math.PI / 200);
				}
				setM_dispEDbl(Math.cos(m_dispEDbl));
				updateData(false);
			}

		} else if (key == btnTan) {
			if (isHyp) {
				isHyp = false;
				setM_dispEDbl(Math.tanh(m_dispEDbl));
				updateData(false);
			} else if (isArchyp) {
				isArchyp = false;
				// Inverse tanh computed as ln(√(1 − x²) / (1 − x)), which equals ½ ln((1 + x)/(1 −
				// x)); 0.5 gives about 0.549.
				setM_dispEDbl(Math.log(Math.sqrt(1 - Math.pow(m_dispEDbl, 2))
						/ (1 - m_dispEDbl)));
				updateData(false);
			} else if (isShiftActive) {
				resetShift();
				setM_dispEDbl(Math.atan(m_dispEDbl));
				
				if (anglesystem == 0) {
					setM_dispEDbl(m_dispEDbl * 180 / Math.PI);
				} else if (anglesystem == 2) {
					setM_dispEDbl(m_dispEDbl * 200 / Math.PI);
				}
			
				updateData(false);
			} else {
				if (anglesystem == 0) {
					setM_dispEDbl(m_dispEDbl * Math.PI / 180);
				} else if (anglesystem == 2) {
					setM_dispEDbl(m_dispEDbl * Math.PI / 200);
				}
				setM_dispEDbl(Math.tan(m_dispEDbl));
				updateData(false);
			}
		}
	}
	
	/**
	 * Handles every key except digits, trig, parentheses, a b/c, FSE, AC and '='; each branch
	 * checks isShiftActive to pick the key's secondary function.
	 */
	public void operatorClick(View key) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		// Any of these keys cancels pending store, recall and a b/c modes and clears the remainder
		// and operation labels.
		isStoreClicked = false;
		isRclClicked = false;
		isFractionClicked = false;
		
		resetRestLabel();
		setOperationLabel("");
		
		// A NaN or Infinity display is cleared and reported, and the key is then still handled on
		// the cleared state.
		if (txtResultView.getText().toString().equalsIgnoreCase("NAN") || txtResultView.getText().toString().equalsIgnoreCase("INFINITY")) {
			onClear(null);
			Toast.makeText(this, "Operation not allowed!", Toast.LENGTH_SHORT).show();
		}
		
		// The display is parsed before any branch runs, so every branch below sees the typed value
		// in m_dispEDbl.
		updateData(true);
		isHyp = false;
		isArchyp = false;

		if (key == btnPlus) {
			if (isShiftActive) {
				resetShift();
				// Shift + switches to Oct, Shift − to Bin, Shift × to Dec and Shift ÷ to Hex; the
				// value parsed above is redrawn in the new base, so 10 in Dec becomes "A" after
				// Shift ÷.
				olddigitsystem = digitsystem;
				digitsystem = 8;
				changeDigitSystemView(digitsystem);
			} else {
				setOperationLabel((String) btnPlus.getText());
				
				// First operator: the display becomes operand A and the code is set (1 +, 2 −, 3
				// ×, 4 ÷); with an operation pending, dynaEquals evaluates it first and only the
				// code changes.
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 1;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 1;
				}
			}
		} else if (key == btnMinus) {
			if (isShiftActive) {
				resetShift();
				olddigitsystem = digitsystem;
				digitsystem = 2;
				changeDigitSystemView(digitsystem);
			} else {
				setOperationLabel((String) btnMinus.getText());
				
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 2;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 2;
				}
			}
		} else if (key == btnMulti) {
			if (isShiftActive) {
				resetShift(); 
				olddigitsystem = digitsystem;
				digitsystem = 10;
				changeDigitSystemView(digitsystem);
			} else {
				setOperationLabel((String) btnMulti.getText());
				
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 3;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 3;
				}
			}
		} else if (key == btnDiv) {
			if (isShiftActive) {
				resetShift();
				olddigitsystem = digitsystem;
				digitsystem = 16;
				changeDigitSystemView(digitsystem);
			} else {
				setOperationLabel((String) btnDiv.getText());
				
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 4;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 4;
				}
			}
		} else if (key == btnExp) {
			if (isShiftActive) {
				// Shift+EXP starts operation 11, integer division with remainder, so 17 then 5
				// gives 3 with "R: 2.0".
				resetShift();
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 11;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 11;
				}
			} else {
				// EXP captures the current mantissa as operand A and shows power "0". Operation 12
				// routes the digits that follow to the power label. With an operation pending, its
				// operand A and operation stay and isExpClicked routes the digits; mantissa and
				// power are then read together as its operand B.
				setM_dispEDbl(tryParseUserInput());
				if (isOperationPending) {
					isExpClicked = true;
				} else {
					m_operatorA = m_dispEDbl;
					m_operation = 12;
				}
				txtTenView.setText("\u00D710");
				txtPowerView.setText("0");
				isAwaitingOperand = false;
				isEnteringNumber = false;
	
				// The display is rewritten in Double format, so 5 shows as "5.0" beside "×10" and
				// power "0".
				txtResultView.setText("" + m_dispEDbl);
			}
		} else if (key == btnPlusminus) {
			if (isShiftActive) {
				// Shift +/- opens the constants dialog, which changes only the display text.
				resetShift();
				isAwaitingOperand = false;
				handleDialogConst(this);				
			} else {
				isAwaitingOperand = false;
				String mainStr = txtResultView.getText().toString();
				// Toggles only the display text; m_dispEDbl picks up the change on the next
				// updateData(true).
				if (mainStr.substring(0, 1).equals("-")) {
					mainStr = mainStr.replace("-", "");
				} else {
					mainStr = "-" + mainStr;
				}
				txtResultView.setText(mainStr);
			}
		} else if (key == btnDel) {
			if (isShiftActive) { 
				resetShift();
				if (digitsystem == 16) {
					addKeyVal("D");
				} else {
					onlySupportedInHexMode();
				}
			} else {
				// Removes the last character of the display text, and an emptied display shows
				// "0", so deleting "7" gives "0"; m_dispEDbl follows on the next parse.
				isAwaitingOperand = false;
				String strEdit = txtResultView.getText().toString();
				int strEditLength = strEdit.length();
				if (strEditLength != 0) {
					strEdit = strEdit.substring(0, strEditLength - 1);
	
					if (strEdit.length() == 0) {
						strEdit = "0";
					}
				}
				txtResultView.setText(strEdit);
			}
		} else if (key == btnHyp) {
			if (isShiftActive) {
				resetShift();
				// Only one flag is set here, and triangleClick checks isHyp before isArchyp.
				isArchyp = true;
			} else {
				isHyp = true;
			}
		} else if (key == btnLn) {
			// Shift+ln gives e to the power of the display value; plain ln takes the natural
			// logarithm.
			if (isShiftActive) {
				resetShift();
				setM_dispEDbl(tryParseUserInput());
				setM_dispEDbl(Math.exp(m_dispEDbl));
				isAwaitingOperand = false;
				isEnteringNumber = false;
				updateData(false);
			} else {
				updateData(true);
				setM_dispEDbl(Math.log(m_dispEDbl));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			}
		} else if (key == btnLog) {
			// Shift+log gives 10 to the power of the value; plain log is base 10.
			if (isShiftActive) {
				resetShift();
				updateData(true);
				setM_dispEDbl(Math.pow(10, m_dispEDbl));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			} else {
				updateData(true);
				setM_dispEDbl(Math.log10(m_dispEDbl));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			}
		} else if (key == btnRoot) {
			// Shift+√ squares the value; plain √ uses Math.sqrt, which returns NaN for negative
			// input.
			if (isShiftActive) {
				resetShift();
				updateData(true);
				setM_dispEDbl(Math.pow(m_dispEDbl, 2));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			} else {
				updateData(true);
				setM_dispEDbl(Math.sqrt(m_dispEDbl));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			}
		} else if (key == btnMr) {
			if (isShiftActive) {
				resetShift();
				
				// The length limit is raised to 20 while the 19-character slot prompt is set, then
				// put back to 17.
				txtResultView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			    txtResultView.setText("(1 2 3 4 5 6 7 8 9)");
			    txtResultView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17) });
				
				isRclClicked = true;
			} else {
				// MR replaces the display with the memory value.
				setM_dispEDbl(m_memorized);
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			}
		} else if (key == btnMs) {
			// Parsed here before the Shift branch replaces the display with the prompt, so the
			// value to store stays in m_dispEDbl.
			updateData(true);
			if (isShiftActive) {
				resetShift();
				txtResultView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
			    txtResultView.setText("(1 2 3 4 5 6 7 8 9)");
			    txtResultView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(17) });
			    
				isStoreClicked = true;
			} else {
				m_memorized = m_dispEDbl;
				if (m_dispEDbl == 0) {
					m_InternalState = ""; 
				} else {
					m_InternalState = "M";
				}
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			}
		} else if (key == btnMplus) {
			// Shift+M+ subtracts from memory using the value parsed at the top of this method; M+
			// and M- both leave m_InternalState as MS last set it.
			if (isShiftActive) {
				resetShift();
				m_memorized -= m_dispEDbl;
				updateData(false);
				isEnteringNumber = false;
			} else {
				updateData(true);
				m_memorized += m_dispEDbl;
				updateData(false);
				isEnteringNumber = false;
			}
		} else if (key == btnYx) {
			// Shift yˣ starts operation 7, y to the power 1/x, so 8 Shift yˣ 3 = gives about 2;
			// plain yˣ starts operation 6.
			if (isShiftActive) {
				resetShift();
				updateData(true);
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 7;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 7;
					isEnteringNumber = false;
				}
			} else {
				updateData(true);
				hasNewInput = true;
				if (!isOperationPending) {
					m_operatorA = m_dispEDbl;
					m_operation = 6;
					isAwaitingOperand = true;
					isEnteringNumber = false;
					isOperationPending = true;
				} else {
					dynaEquals();
					m_operation = 6;
					isEnteringNumber = false;
				}
			}
		} else if (key == btnShift) {
			// A second Shift press cancels it.
			if (!isShiftActive) {
				isShiftActive = true;
				txtShiftStatusView.setText("Shift");
			} else {
				resetShift();
			}
		} else if (key == btnDrg) {
			if (isShiftActive) {
				resetShift();
				// Shift+DRG cycles through DEG, RAD and GRA and back to DEG; plain DRG always
				// returns to DEG.
				if (anglesystem == 2) {
				anglesystem = 0;
				changeAngleSystemView(anglesystem);
				} else { 
				anglesystem ++;
				changeAngleSystemView(anglesystem);
				}
			} else {
				anglesystem = 0;
				changeAngleSystemView(anglesystem);
			}
		} else if (key == btnPercent) {
			if (isShiftActive) {
				resetShift();
				
				updateData(true);
				// Shift % gives 1/x; for 0 it shows NaN, sets m_result to NaN and leaves
				// m_dispEDbl unchanged.
				if (m_dispEDbl == 0) {
					Toast.makeText(this, "Division by zero!", Toast.LENGTH_SHORT).show();
					m_result = Double.NaN;
					txtResultView.setText("" + m_result);
					isAwaitingOperand = false;
					isEnteringNumber = false;
				} else {
					setM_dispEDbl((1 / m_dispEDbl));
					updateData(false);
					isAwaitingOperand = false;
					isEnteringNumber = false;
				}
			} else {
				updateData(true);
				// % turns the display into that percentage of operand A and makes it operand B:
				// 200 + 10 % shows 20, and '=' then gives 220.
				setM_dispEDbl((m_operatorA * (m_dispEDbl) / 100));
				updateData(false);
				updateData(true);
				m_operatorB = m_dispEDbl;
				isEnteringNumber = false;
				isAwaitingOperand = false;
				updateData(false);
			}
		}
	}

	/**
	 * '=' evaluates the pending operation, and Shift '=' recalls the last answer; parenthesClick
	 * also calls it with a null View to close a sub-expression.
	 */
	public void equalClick(View v) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE),
				calcHelper.isVibrationOn());
		
		setOperationLabel("");
		
		if (isShiftActive) {
			resetShift();
			updateData(true);
			setM_dispEDbl(m_ansMemory);
			updateData(false);
			isAwaitingOperand = false;
			isEnteringNumber = false;
		} else {
			updateData(true);
			// Operand B is the parsed display; after handleOperations the result becomes operand
			// A, so a following operator chains onto it.
			m_operatorB = m_dispEDbl;

			handleOperations();
			setM_dispEDbl(m_result);
			// '=' ends the operation, so the next digit starts a new number and a following '='
			// keeps it instead of applying the finished operation to it.
			m_operation = 0;
			
			isEnteringNumber = false;
			isOperationPending = false;
			m_operatorA = m_result;
			isAwaitingOperand = false;
			hasNewInput = false;
			updateData(false);
			// The rounded result is kept for Shift '='.
			m_ansMemory = m_dispEDbl;
		}
	}

	/**
	 * Appends a typed key to the display or starts a new number with it, after checking the key
	 * against the current base.
	 */
	void addKeyVal(String nKey) throws Exception {
		String check;
		String mode;
		
		// Each check string lists the keys not valid in that base, so "2" in Bin shows "Not
		// supported in Bin mode!"; Hex rejects only the point.
		if (digitsystem == 2) {
			check = "23456789.abcdef";
			mode = "Bin";
		} else if (digitsystem == 8) {
			check = "89.abcdef";
			mode = "Oct";
		} else if (digitsystem == 10) {
			check = "abcdef";
			mode = "Dec";
		} else {
			check = ".";
			mode = "Hex";
		}
		
		if (check.contains(nKey)) {
			Toast.makeText(this, "Not supported in " +  mode + " mode!", Toast.LENGTH_SHORT).show();
		} else {
			String mainStr = txtResultView.getText().toString();
			// This uses reference comparison. In practice isEnteringNumber decides it: when it is
			// false (a result is shown or a new number is starting), the key replaces the text
			// instead of appending.
			if ((mainStr != "0") && (isEnteringNumber)) {
				mainStr += nKey;
			} else {
				mainStr = nKey;
				// A new number drops any exponent left on the display from a previous result.
				txtPowerView.setText("");
				txtTenView.setText("");
			}
			// isEnteringNumber marks that the user is typing into the current operand. hasNewInput
			// marks that there is something to evaluate.
			isEnteringNumber = true;
			isAwaitingOperand = false;
			hasNewInput = true;
	
			txtResultView.setText(mainStr);
		}
	}

	/**
	 * This evaluates the pending operation when a new binary operator is pressed, so 2 + 3 ×
	 * carries 5 into operand A for chaining. Evaluation runs strictly left to right with no
	 * precedence. isAwaitingOperand marks a binary operator with no operand entered after it: a
	 * second operator then only replaces the operation, so 2 + − 3 gives −1.
	 */
	void dynaEquals() throws Exception {
		if (isAwaitingOperand) {
			return;
		}
		updateData(true);
		m_operatorB = m_dispEDbl;
		handleOperations();

		setM_dispEDbl(m_result);
		isEnteringNumber = false;
		m_operatorA = m_result;
		isAwaitingOperand = true;
		// With hasNewInput false, '=' pressed right after a chained operator with no new digit
		// keeps m_result, so 2 + 3 × = shows 5.
		hasNewInput = false;
		updateData(false);

	}

	/**
	 * Parses the display and the power label together as one double.
	 */
	private double tryParseUserInput() throws Exception {
		String inputStr = txtResultView.getText().toString();
		// The power label is appended in E notation, so "1.5" and "3" become "1.5E3" = 1500; text
		// that already contains E, as the constants dialog writes it, is parsed unchanged.
		if ((txtPowerView.getText() != "") && (!inputStr.contains("E"))) { 
			inputStr += "E";
			inputStr += txtPowerView.getText();
		}
		
		// Text that is not a number, such as the slot prompt or hex letters, gives NaN.
		double result = Double.NaN;
		try {
			result = Double.parseDouble(inputStr);
		} catch (NumberFormatException nfe) { 
		}
		
		return result;
	}
	
	/**
	 * With true, parses the display into m_dispEDbl; with false, writes m_dispEDbl back to the
	 * display and refreshes the memory label.
	 */
	private void updateData(boolean bf) throws Exception {
		if (bf) {	
			if (digitsystem == 10) {
				setM_dispEDbl(tryParseUserInput());
			} else {
				String inputStr = txtResultView.getText().toString();

				try {
					// Non-decimal text is read as a long in the current base, so "101" in Bin
					// gives 5; when parsing fails the previous m_convNum is used.
					m_convNum = Long.parseLong(inputStr, digitsystem);
					olddigitsystem = digitsystem; 
				} catch (NumberFormatException nfe) { 
				}
				setM_dispEDbl(m_convNum);
			}
		} else {
			// Writing a value back clears the power label and so ends an exponent entry.
			isExpClicked = false;
			if (m_operation == 12) {
				m_operation = 0;
			}
			txtPowerView.setText("");
			txtTenView.setText("");
			if (digitsystem == 10) { 
				String tempStr = Double.toString(m_dispEDbl);
				// Whole numbers lose the ".0" that Double adds, so 42.0 shows "42".
				if (tempStr.substring(tempStr.length() - 2).equals(".0")) {
					tempStr = tempStr.replace(".0", "");
				}
				// Double.toString uses E notation for magnitudes of 10⁷ and above or below 10⁻³;
				// the mantissa stays in the display and the exponent goes to the power label, so
				// 1.5E10 shows "1.5" with power 10.
				if (tempStr.contains("E")) {
					String powerStr = tempStr.substring(tempStr.indexOf("E") + 1);
					txtPowerView.setText(powerStr);
					tempStr = tempStr.replace("E" + powerStr, "");
					txtTenView.setText("\u00D710");
				}
				txtResultView.setText(tempStr);
			} else {
				// The cast drops the fraction, so 5.7 shows "101" in Bin; negative values appear
				// in 64-bit two's complement form.
				m_convNum = (long) m_dispEDbl;
				
				if (digitsystem == 2) {
					txtResultView.setText(Long.toBinaryString(m_convNum));
				} else if (digitsystem == 8) {
					txtResultView.setText(Long.toOctalString(m_convNum));
				} else {
					String strTmp = Long.toHexString(m_convNum).toUpperCase(Locale.getDefault());
					txtResultView.setText(strTmp);
				}
			}			
		// Refreshes the memory indicator on every write-back.
		txtMemoryStatusView.setText(m_InternalState);
		}
	}

	/**
	 * This multiplies n, n-1, and so on, while the factor stays above 1, so factorial(5) = 5*4*3*2
	 * = 120, and 0 and 1 give 1. Fractional input multiplies non-integer steps, for example
	 * 2.5*1.5 = 3.75.
	 */
	private double factorial(double n) throws Exception {
		double x = 1, f = n;
		// Negative input, 0 and 1 skip the loop and give 1.
		while (f > 1) {
			x = x * f;
			f = f - 1;
		}
		return x;
	}
	
	/**
	 * Reads anglesystem: 0 shows "DRG", 1 shows "RAD" and any other value shows "GRA".
	 */
	private void changeAngleSystemView(int angleType) throws Exception {
		if (anglesystem == 0) {
			txtAngleStatusView.setText("DRG");
		} else {
			if (anglesystem == 1) { 
		txtAngleStatusView.setText("RAD");
			} else {
		txtAngleStatusView.setText("GRA");
			}
		}
	}

	/**
	 * Labels the base from digitsystem and redraws the current value in that base through
	 * updateData(false).
	 */
	private void changeDigitSystemView(int digitSystemType) throws Exception {				
		if (digitsystem == 2) {
			txtDigitStatusView.setText("Bin");
		} else if (digitsystem == 8) {
			txtDigitStatusView.setText("Oct");
		} else if (digitsystem == 10) {
			txtDigitStatusView.setText("Dec");
		} else {
			txtDigitStatusView.setText("Hex");
		} 
		updateData(false);
	}

	/**
	 * '(' and ')' open and close a sub-expression; with Shift they give x³ and the cube root
	 * instead.
	 */
	public void parenthesClick(View key) throws Exception {
		// Vibrate on numpad event
		calcHelper.vibrate(getSystemService(VIBRATOR_SERVICE), 
				calcHelper.isVibrationOn());
		
		isStoreClicked = false;
		isRclClicked = false;
		isFractionClicked = false;
		
		// The display is read before the branch, and '(' then resets it to 0 for the
		// sub-expression.
		setM_dispEDbl(tryParseUserInput());
		isHyp = false;
		isArchyp = false;
		if (key == btnLeftparent) {
			if (isShiftActive) {
				resetShift();
				updateData(true);
				setM_dispEDbl(Math.pow(m_dispEDbl, 3));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			} else {
				parenthesisCount++;
				// The label shows the depth, such as "2x(" with two open.
				setParenthesisLabel("" + parenthesisCount + "x(");
				// Each '(' saves the outer operand A, operator, and four state flags, then starts
				// a clean sub-expression. The flags are pushed in order isEnteringNumber to
				// hasNewInput, and ')' must pop them in reverse.
				operandStack.push(m_operatorA);
				operatorStack.push(m_operation);
				stateStack.push(isEnteringNumber);
				stateStack.push(isOperationPending);
				stateStack.push(isAwaitingOperand);
				stateStack.push(hasNewInput);
				hasNewInput = false;
				isAwaitingOperand = false;
				isOperationPending = false;
				isEnteringNumber = false;

				m_operatorA = 0;
				m_operatorB = 0;
				m_result = 0;
				m_operation = 0;
				isHyp = false;
				isArchyp = false;

				setM_dispEDbl(0);
				updateData(false);
				
			}
		} else {
			if (isShiftActive) {
				resetShift();
				updateData(true);
				// Math.pow gives NaN for a negative base with this fractional exponent, so the
				// cube root of a negative number is NaN.
				setM_dispEDbl(Math.pow(m_dispEDbl, (double) 1 / 3));
				updateData(false);
				isAwaitingOperand = false;
				isEnteringNumber = false;
			} else {
				// ')' with no open '(' is ignored.
				if (parenthesisCount > 0) {
					parenthesisCount --;
					if (parenthesisCount > 0) {
						setParenthesisLabel("" + parenthesisCount + "x(");
					} else {
						setParenthesisLabel("");
					}
					// The inner part is finished as with '=', so 2 × ( 3 + 4 ) leaves 7 on the
					// display, and after the pop '=' computes 2 × 7 = 14; equalClick also stores 7
					// as the last answer.
					equalClick(null);

					m_operatorA = operandStack.pop();
					m_operation = operatorStack.pop();
					hasNewInput = stateStack.pop();
					isAwaitingOperand = stateStack.pop();
					isOperationPending = stateStack.pop();
					isEnteringNumber = stateStack.pop();
					// The popped isEnteringNumber and isAwaitingOperand are overridden so that the
					// next digit starts a fresh number instead of appending to the inner result, and
					// the inner result is the operand of the restored operation.
					isEnteringNumber = false;
					isAwaitingOperand = false;
				}
			}
		}
	}
	
	/**
	 * Every secondary function calls this, so Shift covers one key press.
	 */
	private void resetShift() throws Exception {
		isShiftActive = false;
		txtShiftStatusView.setText("");
	}
	
	/**
	 * Called at the start of each operatorClick, so a remainder stays visible only until the next
	 * such key.
	 */
	public void resetRestLabel() throws Exception {
		m_rest = 0;
		txtRestStatusView.setText("");
	}
	
	/**
	 * Shows the symbol of the pending binary operator set in operatorClick, or clears it.
	 */
	public void setOperationLabel(String operation) throws Exception {
		txtOperationStatusView.setText(operation);
	}
	
	public void setParenthesisLabel(String operation) throws Exception {
		txtParenthesisStatusView.setText(operation);
	}
	
	/**
	 * This applies m_operation to m_operatorA and m_operatorB and stores the outcome in m_result.
	 * Nothing happens unless hasNewInput is set, which records that an operand was entered or an
	 * operator chosen.
	 */
	private void handleOperations() throws Exception {
		// Each operand is rebuilt from its decimal string, so + gives 0.1 + 0.2 = 0.3 rather than
		// the double sum 0.30000000000000004.
		BigDecimal bigOperatorA = new BigDecimal("0");
		BigDecimal bigOperatorB = new BigDecimal("0");
		BigDecimal bigResult = new BigDecimal("0");
		
		// String.valueOf gives "NaN" or "Infinity" for non-finite doubles, which the BigDecimal
		// constructor rejects with NumberFormatException.
		try {
			bigOperatorA = new BigDecimal(String.valueOf(m_operatorA));
			bigOperatorB = new BigDecimal(String.valueOf(m_operatorB));
			bigResult = new BigDecimal(String.valueOf(m_result));
		} catch (NumberFormatException nfe) {
			Toast.makeText(this, "Operation not allowed!", Toast.LENGTH_SHORT).show();
			// A NaN or infinite operand B, such as the root of a negative number, gives NaN.
			if (Double.isNaN(m_operatorB) || Double.isInfinite(m_operatorB)) {
				m_result = Double.NaN;
				return;
			}
		}
		
		if (hasNewInput) {
			switch (m_operation) {
				// With no operation pending, '=' keeps the entered value.
				case 0:	m_result = m_operatorB;
					break;
				case 1:	m_result = bigOperatorA.add(bigOperatorB).doubleValue();
					break;
				case 2:	m_result = bigOperatorA.subtract(bigOperatorB).doubleValue();
					break;
				case 3:	m_result = bigOperatorA.multiply(bigOperatorB).doubleValue();
					break;
				// Division keeps IConstants.PRECISION decimal places, rounding half up.
				case 4:	if (bigOperatorB.doubleValue() == 0)  {
					Toast.makeText(this, "Division by zero!", Toast.LENGTH_SHORT).show();
					m_result = Double.NaN;
				} else {
					m_result = bigOperatorA.divide(bigOperatorB, IConstants.PRECISION, RoundingMode.HALF_UP).doubleValue();
				}
					break;
				// Powers use the double operands directly, not the BigDecimals.
				case 6:	m_result = Math.pow(m_operatorA, m_operatorB);
					break;
				case 7:	m_result = Math.pow(m_operatorA, 1 / m_operatorB);
					break;
				// nCr = n!/(r!(n-r)!), for example 5C2 = 120/(2*6) = 10. When n < r, m_result is
				// left unchanged.
				case 8:	if (m_operatorA >= m_operatorB) {
						m_result = factorial(m_operatorA) / (factorial(m_operatorB) * factorial(m_operatorA - m_operatorB));
					}
					break;
				// nPr = n!/(n-r)!, for example 5P2 = 120/6 = 20. The same n >= r guard applies.
				case 9:	if (m_operatorA >= m_operatorB) {
						m_result = factorial(m_operatorA) / (factorial(m_operatorA - m_operatorB));
					}
					break;
				// Operation 10 adds the whole part from the first a b/c press to numerator ÷
				// denominator, as in 2 + 3/4 = 2.75.
				case 10:	m_result = m_tempFraction + m_operatorA / m_operatorB;	
					break;
				// The quotient uses both operands truncated to int, while the remainder uses the
				// doubles: 17.5 and 5 give 3 and "R: 2.5"; a divisor of 0.5 truncates to 0 and
				// yields positive infinity.
				case 11:	if ((int) m_operatorB != 0) { 
						m_result = (int) m_operatorA / (int) m_operatorB;
						m_rest = m_operatorA % m_operatorB;
						txtRestStatusView.setText("R: " + m_rest);
					} else {
						m_result = Double.POSITIVE_INFINITY;
					}
					break;
				// Operation 12 scales operand A by 10 to the power in the power label, so 1.5 with
				// power 3 gives 1500.
				case 12: String powerValue = (String) txtPowerView.getText();
						m_result = m_operatorA * Math.pow(10, Integer.valueOf(powerValue));
					break;
			}
		}
	}

	/**
	 * Builds the constants dialog; each constant button writes its value as display text and
	 * closes the dialog, and m_dispEDbl takes the value on the next parse.
	 */
	private boolean handleDialogConst(Activity act) throws Exception {
		// Declared final so the click listeners below can reach it.
		final Dialog dialogConst = new Dialog(act);
		dialogConst.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogConst.setContentView(R.layout.dialog_constants);
				
		Button btnDialogConstClose = (Button) dialogConst.findViewById(R.id.btnConstClose);
	    // if button is clicked, close the custom dialog
		btnDialogConstClose.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	dialogConst.dismiss();
	        }
	    });
		
		Button btnDialogConstPi = (Button) dialogConst.findViewById(R.id.btnConstPi);
	    // if button is clicked, show the constant and close the custom dialog
		btnDialogConstPi.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	txtResultView.setText("" + Math.PI);
	        	dialogConst.dismiss();
	        }
	    });
		
		Button btnDialogConstEuler = (Button) dialogConst.findViewById(R.id.btnConstEuler);
	    // if button is clicked, show the constant and close the custom dialog
		btnDialogConstEuler.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	txtResultView.setText("" + Math.E);
	        	dialogConst.dismiss();
	        }
	    });
		
		Button btnDialogConstEulerConst = (Button) dialogConst.findViewById(R.id.btnConstEulerConst);
	    // if button is clicked, show the constant and close the custom dialog
		btnDialogConstEulerConst.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	txtResultView.setText("0.577215664901532");
	        	dialogConst.dismiss();
	        }
	    });
		
		Button btnDialogConstGravity = (Button) dialogConst.findViewById(R.id.btnConstGravity);
	    // if button is clicked, show the constant and close the custom dialog
		btnDialogConstGravity.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	txtResultView.setText("9.80665");
	        	dialogConst.dismiss();
	        }
	    });
		
		Button btnDialogConstLightSpeed = (Button) dialogConst.findViewById(R.id.btnConstLightSpeed);
	    // if button is clicked, show the constant and close the custom dialog
		btnDialogConstLightSpeed.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	txtResultView.setText("2.99792458E8");
	        	dialogConst.dismiss();
	        }
	    });
		
		dialogConst.show();
		
		return true;
	}
	
	/**
	 * Every assignment to m_dispEDbl goes through calcHelper.round here.
	 */
	private void setM_dispEDbl(double value) throws Exception {
		m_dispEDbl = calcHelper.round(value); 
	}
	
	/**
	 * true hides the three scientific rows and the Shift labels above the main keys, and false
	 * shows them again; onCreate calls it after calcHelper.initSettings.
	 */
	private void setCalculatorType(boolean type) throws Exception {
		if (type) {
			layoutLine01.setVisibility(View.GONE);
			layoutLine02.setVisibility(View.GONE);
			layoutLine03.setVisibility(View.GONE);
			txtOne.setVisibility(View.GONE);
	        txtTwo.setVisibility(View.GONE);
	        txtThree.setVisibility(View.GONE);
	        txtFour.setVisibility(View.GONE);
	        txtFive.setVisibility(View.GONE);
	        txtSix.setVisibility(View.GONE);
	        txtSeven.setVisibility(View.GONE);
	        txtEight.setVisibility(View.GONE);
	        txtNine.setVisibility(View.GONE);
	        txtZero.setVisibility(View.GONE);
	        txtPlusMinus.setVisibility(View.GONE);
	        txtPoint.setVisibility(View.GONE);
	        txtDel.setVisibility(View.GONE);
	        txtAc.setVisibility(View.GONE);
	        txtMulti.setVisibility(View.GONE);
	        txtDiv.setVisibility(View.GONE);
	        txtPlus.setVisibility(View.GONE);
	        txtMinus.setVisibility(View.GONE);
	        txtExp.setVisibility(View.GONE);
	        txtEqual.setVisibility(View.GONE);
		} else {
			layoutLine01.setVisibility(View.VISIBLE);
			layoutLine02.setVisibility(View.VISIBLE);
			layoutLine03.setVisibility(View.VISIBLE);
			txtOne.setVisibility(View.VISIBLE);
	        txtTwo.setVisibility(View.VISIBLE);
	        txtThree.setVisibility(View.VISIBLE);
	        txtFour.setVisibility(View.VISIBLE);
	        txtFive.setVisibility(View.VISIBLE);
	        txtSix.setVisibility(View.VISIBLE);
	        txtSeven.setVisibility(View.VISIBLE);
	        txtEight.setVisibility(View.VISIBLE);
	        txtNine.setVisibility(View.VISIBLE);
	        txtZero.setVisibility(View.VISIBLE);
	        txtPlusMinus.setVisibility(View.VISIBLE);
	        txtPoint.setVisibility(View.VISIBLE);
	        txtDel.setVisibility(View.VISIBLE);
	        txtAc.setVisibility(View.VISIBLE);
	        txtMulti.setVisibility(View.VISIBLE);
	        txtDiv.setVisibility(View.VISIBLE);
	        txtPlus.setVisibility(View.VISIBLE);
	        txtMinus.setVisibility(View.VISIBLE);
	        txtExp.setVisibility(View.VISIBLE);
	        txtEqual.setVisibility(View.VISIBLE);
		}
	}
}

/*
 * Shared constants: the preferences file name and its keys, message texts, and integer codes for
 * angle modes, number bases and operations, which classes compare against by value. The four
 * setting keys all live in the file named by SETTINGS.
 */
package com.ralrelio.calcplusfree;

/**
 * Constants class
 */

public interface IConstants {

    // setting types
    static final String SETTINGS = "CalcPlusSettings";
    /**
     * Each of these keys stores "0" or "1" as a string, as written by CalcHelper.
     */
    static final String SETTINGS_CALC_TYPE = "CalcType";
    static final String SETTINGS_VIBRATION = "VibrationStatus";
    static final String SETTINGS_SLEEP = "SleepStatus";
    static final String SETTINGS_FULL_SCREEN = "FullScreenMode";

    // calculation values: informations and errors
    static final String DIVISION_BY_ZERO = "Division by zero!";
    /**
     * Shown as text to the user rather than thrown as exceptions.
     */
    static final String OPERATION_NOT_ALLOWED = "Operation not allowed!";

    // trigonometric functions (angle system)
    static final int ANGLE_SYSTEM_DRG = 0;
    /**
     * Angle modes are distinguished only by these three distinct codes, 0 to 2.
     */
    static final int ANGLE_SYSTEM_RAD = 1;
    static final int ANGLE_SYSTEM_GRA = 2;

    // digit system
    static final int DIGIT_SYSTEM_BIN = 2;
    /**
     * Each digit-system value equals its radix, so it can be passed directly where a base is
     * needed.
     */
    static final int DIGIT_SYSTEM_OCT = 8;
    static final int DIGIT_SYSTEM_DEC = 10;
    static final int DIGIT_SYSTEM_HEX = 16;

    // calculation precision
    static final int PRECISION = 30;

    // enhanced operations
    static final int OPERATION_CLEAR = 0;
    /**
     * Operation codes 0 to 12 are all distinct; they are compared by value, so each new operation
     * needs an unused number.
     */
    static final int OPERATION_PLUS = 1;
    static final int OPERATION_MINUS = 2;
    static final int OPERATION_MULTI = 3;
    static final int OPERATION_DIV = 4;
    static final int OPERATION_PERCENT = 5;
    static final int OPERATION_POW = 6;
    static final int OPERATION_POW_1_X = 7;

    // fractions
    static final int OPERATION_FRACTION_1 = 8;
    static final int OPERATION_FRACTION_2 = 9;
    static final int OPERATION_FRACTION_3 = 10;

    // little helpers
    static final int OPERATION_EXP = 12;
    /**
     * Declared after 12 but numbered 11, continuing the sequence after the fraction codes.
     */
    static final int OPERATION_MOD_DIV = 11;

    // some mathematical values
    static final double MATH_EULER_CONSTANT = 0.577215664901532;
    /**
     * Standard gravity in m/s² and the speed of light in m/s, both exact defined values.
     */
    static final double MATH_STANDARD_GRAVITY = 9.80665;
    static final double MATH_STANDARD_LIGHTSPEED = 299792458.0;

}

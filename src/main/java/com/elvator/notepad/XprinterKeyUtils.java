/*
 * Holds key names for printer settings: the preferences file, the printer address and three print
 * options.
 */
package com.elvator.notepad;

public class XprinterKeyUtils {
    /** 所有的配置数据都基于此SharedPreferenceDeom的名字 */
    public static final String XPRINTER_SHAREDPREFERENCE = "xprint_sharedkey";
    public static final String XPRINTER_ADDR = "xprint_addr";
    public static String PRINT_TITLE = "print_title";
    public static String PRINT_DATE = "print_date";
    public static String PRINT_CATEGORY = "print_category";
}

package com.elvator.financial;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.SelectorWidget;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;

import java.util.Calendar;

public class FinancialDialogs {
    public static void showInputDialog(Activity activity, String prompt, String defaultInput, InputDialog.IInputHandler handler) {
        showValidatedInput(activity, prompt, defaultInput, false, handler);
    }

    /**
     * Single selector for a day of the month, 1 to 31, starting at today's day of the month.
     * The chosen value comes back through onActivityResult with requestCode.
     */
    public static void showDayPicker(Activity activity, int requestCode) {
        Calendar calendar = Calendar.getInstance();
        Intent intent = new Intent(activity, SelectorWidget.class);
        intent.putExtra("SpecialForDate", true);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 1);
        intent.putExtra("EndValue1", 31);
        intent.putExtra("CurrentValue1", calendar.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("CounterPrompt1", activity.getString(R.string.please_set_the_day));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void showValidatedInput(final Activity activity, String prompt, String defaultInput, final boolean nonNegative, InputDialog.IInputHandler handler) {
        boolean zeroDefault;
        // An initial value that parses to zero, such as "0" or "0.0", is dropped so the field
        // opens empty. defaultInput must be empty or numeric, because other text makes Float.valueOf
        // throw NumberFormatException.
        if (TextUtils.isEmpty(defaultInput) || Float.valueOf(defaultInput).floatValue() != 0.0f) {
            zeroDefault = false;
        } else {
            zeroDefault = true;
        }
        if (zeroDefault) {
            defaultInput = null;
        }
        InputDialog.openInput(activity, prompt, null, defaultInput, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, true, new InputValidator() {
            public String getLimitString() {
                return activity.getString(R.string.input_cannot_be_emp);
            }

            // Returning null accepts the input. Any string returned is the error shown to the
            // user. Negative amounts are rejected only when nonNegative is true.
            public String isValid(String input) {
                if (Fusion.isEmpty(input)) {
                    return activity.getString(R.string.input_cannot_be_emp);
                }
                try {
                    float value = Float.valueOf(input).floatValue();
                    if (nonNegative && value < 0.0f) {
                        return activity.getString(R.string.input_amount_cannot);
                    }
                    return null;
                } catch (Exception unused) {
                    return activity.getString(R.string.please_enter_a_vali);
                }
            }
        }, handler);
    }

    /**
     * Year 2000 to 2050, month 1 to 12 and day 1 to 31, preset to today. Days are not limited by
     * month, so an impossible date such as 31 April can be picked.
     */
    public static void showDatePicker(Activity activity, int requestCode) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Intent intent = new Intent(activity, SelectorWidget.class);
        intent.putExtra("SpecialForDate", true);
        intent.putExtra("Selectors", 3);
        intent.putExtra("StartValue1", 2000);
        intent.putExtra("EndValue1", 2050);
        intent.putExtra("CurrentValue1", calendar.get(Calendar.YEAR));
        intent.putExtra("CounterPrompt1", activity.getString(R.string.please_set_the_year));
        intent.putExtra("StartValue2", 1);
        intent.putExtra("EndValue2", 12);
        // Calendar.MONTH is zero-based, so 1 is added to show January as 1.
        intent.putExtra("CurrentValue2", calendar.get(Calendar.MONTH) + 1);
        intent.putExtra("CounterPrompt2", activity.getString(R.string.please_set_the_mont));
        intent.putExtra("StartValue3", 1);
        intent.putExtra("EndValue3", 31);
        intent.putExtra("CurrentValue3", calendar.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("CounterPrompt3", activity.getString(R.string.please_set_the_day));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Drops the decimals when the fraction rounds to a whole number of hundredths, and otherwise
     * prints one decimal. Examples: 12.0 gives "12", 12.996 gives "13", 12.4 gives "12.4". amount
     * must not be null.
     */
    public static String formatAmount(Float amount) {
        if (Math.round((amount.floatValue() - ((float) amount.intValue())) * 100.0f) % 100 == 0) {
            return String.format("%.0f", amount);
        }
        return String.format("%.1f", amount);
    }
}

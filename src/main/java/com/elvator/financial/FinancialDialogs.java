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
    public static void showInputDialog(Activity activity, String str, String str2, InputDialog.IInputHandler iInputHandler) {
        showValidatedInput(activity, str, str2, false, iInputHandler);
    }

    /**
     * Single selector for a day of the month, 1 to 31, starting at today's day of the month.
     * The chosen value comes back through onActivityResult with request code i.
     */
    public static void showDayPicker(Activity activity, int i) {
        Calendar instance = Calendar.getInstance();
        Intent intent = new Intent(activity, SelectorWidget.class);
        intent.putExtra("SpecialForDate", true);
        intent.putExtra("Selectors", 1);
        intent.putExtra("StartValue1", 1);
        intent.putExtra("EndValue1", 31);
        intent.putExtra("CurrentValue1", instance.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("CounterPrompt1", activity.getString(R.string.please_set_the_day));
        activity.startActivityForResult(intent, i);
    }

    public static void showValidatedInput(final Activity activity, String str, String str2, final boolean z, InputDialog.IInputHandler iInputHandler) {
        boolean z2;
        // An initial value that parses to zero, such as "0" or "0.0", is dropped so the field
        // opens empty. str2 must be empty or numeric, because other text makes Float.valueOf throw
        // NumberFormatException.
        if (TextUtils.isEmpty(str2) || Float.valueOf(str2).floatValue() != 0.0f) {
            z2 = false;
        } else {
            z2 = true;
        }
        if (z2) {
            str2 = null;
        }
        InputDialog.openInput(activity, str, (String) null, str2, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED, true, (InputValidator) new InputValidator() {
            public String getLimitString() {
                return activity.getString(R.string.input_cannot_be_emp);
            }

            // Returning null accepts the input. Any string returned is the error shown to the
            // user. Negative amounts are rejected only when z is true.
            public String isValid(String str) {
                if (Fusion.isEmpty(str)) {
                    return activity.getString(R.string.input_cannot_be_emp);
                }
                try {
                    float value = Float.valueOf(str).floatValue();
                    if (z && value < 0.0f) {
                        return activity.getString(R.string.input_amount_cannot);
                    }
                    return null;
                } catch (Exception unused) {
                    return activity.getString(R.string.please_enter_a_vali);
                }
            }
        }, iInputHandler);
    }

    /**
     * Year 2000 to 2050, month 1 to 12 and day 1 to 31, preset to today. Days are not limited by
     * month, so an impossible date such as 31 April can be picked.
     */
    public static void showDatePicker(Activity activity, int i) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(System.currentTimeMillis());
        Intent intent = new Intent(activity, SelectorWidget.class);
        intent.putExtra("SpecialForDate", true);
        intent.putExtra("Selectors", 3);
        intent.putExtra("StartValue1", 2000);
        intent.putExtra("EndValue1", 2050);
        intent.putExtra("CurrentValue1", instance.get(Calendar.YEAR));
        intent.putExtra("CounterPrompt1", activity.getString(R.string.please_set_the_year));
        intent.putExtra("StartValue2", 1);
        intent.putExtra("EndValue2", 12);
        // Calendar.MONTH is zero-based, so 1 is added to show January as 1.
        intent.putExtra("CurrentValue2", instance.get(Calendar.MONTH) + 1);
        intent.putExtra("CounterPrompt2", activity.getString(R.string.please_set_the_mont));
        intent.putExtra("StartValue3", 1);
        intent.putExtra("EndValue3", 31);
        intent.putExtra("CurrentValue3", instance.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("CounterPrompt3", activity.getString(R.string.please_set_the_day));
        activity.startActivityForResult(intent, i);
    }

    /**
     * Drops the decimals when the fraction rounds to a whole number of hundredths, and otherwise
     * prints one decimal. Examples: 12.0 gives "12", 12.996 gives "13", 12.4 gives "12.4". f must
     * not be null.
     */
    public static String formatAmount(Float f) {
        if (Math.round((f.floatValue() - ((float) f.intValue())) * 100.0f) % 100 == 0) {
            return String.format("%.0f", new Object[]{f});
        }
        return String.format("%.1f", new Object[]{f});
    }
}

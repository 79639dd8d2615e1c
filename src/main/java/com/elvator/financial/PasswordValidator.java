/*
 * Checks a password typed into an input dialog and returns an error message, or null when the
 * value is acceptable.
 */
package com.elvator.financial;

import com.elvator.support.Fusion;
import com.elvator.support.app.Validator;

class PasswordValidator implements Validator {
    final SettingsFragment fragment;

    PasswordValidator(SettingsFragment accountSwitch) {
        this.fragment = accountSwitch;
    }

    @Override
    public String getLimitString() {
        return fragment.mActivity.getString(R.string.password_must_be_at);
    }

    @Override
    public int getMaxLength() {
        return -1;
    }

    @Override
    public String isValid(String value) {
        // Empty input gets its own message first; otherwise a five-character value fails and a
        // six-character value passes.
        if (Fusion.isEmpty(value)) {
            return fragment.mActivity.getString(R.string.input_cannot_be_emp);
        } else if (value.length() < 6) {
            return fragment.mActivity.getString(R.string.password_is_at_leas);
        }
        return null;
    }

    @Override
    public boolean isMultiLine() {
        return false;
    }
}

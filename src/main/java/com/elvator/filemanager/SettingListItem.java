/*
 * A menu row that shows and cycles a setting stored in Config under a key, holding either a
 * boolean or one of a fixed list of integers. The constructor computes the current label with
 * buildDescription. toggleValue advances the stored value, saves Config, updates the label, speaks
 * the result and refreshes the owning fragment. Each entry of labelResIds labels the value at the
 * same index.
 */
package com.elvator.filemanager;

import android.content.Context;

import com.elvator.common.Config;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.ui.CommonListFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingListItem extends MenuItem {
    private final Context context;
    private final String configKey;
    private final Type type;
    private int[] intValues;
    private int[] labelResIds;
    private boolean defaultBoolValue;
    private int defaultIntValue;
    private final String switchToPrefix;
    private String[] texts;
    public SettingListItem(final Context context, final String cmdStr, final String configKey, final int defaultValue, final int[] intValues,
                           final int[] labelResIds) {
        this.context = context;
        this.cmdStr = cmdStr;
        this.configKey = configKey;
        this.defaultIntValue = defaultValue;
        this.type = Type.INTERGER;
        this.intValues = intValues;
        this.labelResIds = labelResIds;
        this.switchToPrefix = context.getString(R.string.switch_to);
        // Only an integer setting with exactly two values is marked switchable.
        setSwitchable(intValues != null && intValues.length == 2);
        cmdDes = buildDescription();
    }

    public SettingListItem(final Context context, final String cmdStr, final String configKey, final boolean defaultValue) {
        this.context = context;
        this.cmdStr = cmdStr;
        this.configKey = configKey;
        this.type = Type.BOOLEAN;
        this.defaultBoolValue = defaultValue;
        this.labelResIds = new int[]{R.string.switch_on, R.string.close};
        this.switchToPrefix = null;
        setSwitchOnOff(true);
        cmdDes = buildDescription();
    }

    public SettingListItem(final Context context, final String cmdStr, final String configKey, final boolean defaultValue,
                           final int[] labelResIds) {
        this.context = context;
        this.cmdStr = cmdStr;
        this.configKey = configKey;
        this.type = Type.BOOLEAN;
        this.defaultBoolValue = defaultValue;
        this.labelResIds = labelResIds;
        this.switchToPrefix = context.getString(R.string.switch_to);
        setSwitchable(true);
        cmdDes = buildDescription();
    }

    private String buildDescription() {
        // If the stored integer matches none of intValues, index stays 0 and the first label is
        // shown.
        int index = 0;
        if (type != Type.BOOLEAN) {
            int value = Config.getInstance().valueOr(configKey, defaultIntValue);
            for (int i = 0; i < intValues.length; i++) {
                if (intValues[i] == value) {
                    index = i;
                    break;
                }
            }
        } else {
            // Index 0 means on and 1 means off, matching the order of the default labels switch_on
            // then close.
            index = !Config.getInstance().valueOr(configKey, defaultBoolValue) ? 1 : 0;
            // cmdStr 格式为：名称：开启时的说明；关闭时的说明
            String pattern = "^(.+)\uFF1A(.+)\uFF1B(.+)$";
            Pattern r = Pattern.compile(pattern);
            // When cmdStr splits into a name and two descriptions around the full-width
            // separators, the name replaces cmdStr and the description for the current state
            // becomes the detailed intro. A cmdStr that does not match is left unchanged.
            Matcher m = r.matcher(cmdStr);
            if (m.find()) {
                cmdStr = m.group(1);
                texts = new String[] { m.group(2), m.group(3) };
                detailedIntro = texts[index];
            }
        }
        return context.getString(labelResIds[index]);
    }

    public void toggleValue(CommonListFragment fragment) {
        int index;
        if (type != Type.BOOLEAN) {
            int value = Config.getInstance().valueOr(configKey, defaultIntValue);
            int i = 0;
            for (; i < intValues.length; i++) {
                if (intValues[i] == value) {
                    break;
                }
            }
            // Advances to the next index with wrap-around. With values {0, 1} and 1 stored, i goes
            // from 1 to 2 and wraps to 0. A stored value not in the list leaves i at the length,
            // so the next index is 1 for any list of two or more.
            i++;
            i = i % intValues.length;
            index = i;
            Config.getInstance().putIfChanged(configKey, intValues[i]);
        } else {
            // index is the new state. When the setting is currently true, index 1 is chosen and
            // false is stored, so the off label and off description follow.
            index = Config.getInstance().valueOr(configKey, defaultBoolValue) ? 1 : 0;
            Config.getInstance().putIfChanged(configKey, index == 0);
            if (texts != null) detailedIntro = texts[index];
        }
        Config.getInstance().save();
        cmdDes = context.getString(labelResIds[index]);
        if (labelResIds[index] == R.string.switch_on) {
            SpeakServiceClient.getInstance().speak(context.getString(R.string.value_switch_on));
        } else if (labelResIds[index] == R.string.close) {
            SpeakServiceClient.getInstance().speak(context.getString(R.string.value_switch_off));
        } else {
            SpeakServiceClient.getInstance().speak(switchToPrefix + cmdDes);
        }
        fragment.refreshModel();
        // Runs after the save, so the settings FileUtils reloads include the new value.
        FileUtils.loadSettings();
    }

    public enum Type {
        BOOLEAN, INTERGER
    }
}

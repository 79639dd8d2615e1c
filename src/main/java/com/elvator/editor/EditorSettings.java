/*
 * Holds the editor's reading aids: the split modes and the current one, the skip-empty-line flag,
 * the edit text size and the teleprompter delay. All of these are loaded once through
 * SpeakServiceClient remote settings in the constructor, and each setter updates its field and
 * writes it back at once. The range methods take a DMEditText and a caret and compare characters
 * against a separator string to find the segment under, before or after the caret, cutting
 * segments at about 500 characters. splitItems and buildItems turn a whole text into MenuItems,
 * and loadItemsAsync moves that work off the caller's thread for long texts.
 */
package com.elvator.editor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.common.MenuItem;
import com.elvator.common.SpeakServiceClient;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文章阅读辅助参数
 */
public class EditorSettings {
    private final Context context;

    public static String enSpeedKey = "teleprompter_en_speed";// 英文语速
    public static String enVolumeKey = "teleprompter_en_volume";// 英文音量
    public static String enPitchKey = "teleprompter_en_pitch";// 英文音调
    public static String enNumberKey = "teleprompter_en_number";
    public static String enWordKey = "teleprompter_en_word";
    public static String enStyleKey = "teleprompter_en_style";
    public static String enEffectKey = "teleprompter_en_effect";

    public static String nvEngineRoleKey = "teleprompter_nv_engine_role";
    public static String nvEngineSpeedKey = "teleprompter_nv_engine_speed";
    public static String nvEngineVolumeKey = "teleprompter_nv_engine_volume";
    public static String nvEnginePitchKey = "teleprompter_nv_engine_pitch";
    public static String nvEngineEmotionKey = "teleprompter_nv_engine_emotion";
    public static String nvEngineEmotionStrengthKey = "teleprompter_nv_engine_emotionstrength";

    public static String invoiceOrdinalKey = "teleprompter_InVoice_Ordinal";
    public static String ttsEnginePackageKey = "teleprompter_tts_engine_package";

    public static String roleKey = "teleprompter_role";
    public static String speedKey = "teleprompter_speed";
    public static String volumeKey = "teleprompter_volume";
    public static String pitchKey = "teleprompter_pitch";
    public static String numberKey = "teleprompter_number";
    public static String wordKey = "teleprompter_word";
    public static String styleKey = "teleprompter_style";
    public static String effectKey = "teleprompter_effect";

    public static String cnRoleKey = "teleprompter_cn_role";
    public static String cnSpeedKey = "teleprompter_cn_speed";
    public static String cnVolumeKey = "teleprompter_cn_volume";
    public static String cnPitchKey = "teleprompter_cn_pitch";
    public static String cnNumberKey = "teleprompter_cn_number";
    public static String cnWordKey = "teleprompter_cn_word";
    public static String cnStyleKey = "teleprompter_cn_style";
    public static String cnEffectKey = "teleprompter_cn_effect";

    public static String enRoleKey = "teleprompter_en_role";

    /**
     * Shared voice preference built without a SharedPreferences instance; the static block below
     * only tells it which key names to use.
     */
    public final static InVoicePreference preference = new InVoicePreference((SharedPreferences) null);
    static {
        // Keys are registered per group: one set for single-voice reading, separate Chinese and
        // English sets for two-voice reading, and a six-key set (role, speed, volume, pitch,
        // emotion, emotion strength) for the engine the last setter names.
        preference.setPRE_INVOICE_ORDINAL(invoiceOrdinalKey);
        preference.setPRE_PACKAGE(ttsEnginePackageKey);
        preference.setSingleVoiceKeys(roleKey, speedKey, volumeKey, pitchKey, numberKey, wordKey, styleKey, effectKey);
        preference.setDoubleCNVoiceKeys(cnRoleKey, cnSpeedKey, cnVolumeKey, cnPitchKey, cnNumberKey, cnWordKey, cnStyleKey, cnEffectKey);
        preference.setDoubleENVoiceKeys(enRoleKey, enSpeedKey, enVolumeKey, enPitchKey, enNumberKey, enWordKey, enStyleKey, enEffectKey);
        preference.setNaverClovaVoiceKeys(nvEngineRoleKey, nvEngineSpeedKey, nvEngineVolumeKey, nvEnginePitchKey, nvEngineEmotionKey, nvEngineEmotionStrengthKey);

    }

    /**
     * 支持的文本分割方式
     */
    private List<SplitMode> splitModes;
    /**
     * 当前文本分割方式
     */
    private int currentSplitMode = 0;

    /**
     * 为true时不添加按句和按行两种默认分割方式
     */
    private final boolean includeDefaultModes;

    /**
     * 是否跳过空行
     */
    private boolean skipEmptyLine;
    /**
     * 文本编辑的字体尺寸
     */
    private int textSize;
    /**
     * 讲稿语音播放时间间隔
     */
    private int teleprompterDelay;

    /**
     * 加载上次保存的文本分割方式和文本字体尺寸等设置
     */
    private void initSettings() {
        // Custom modes are stored as a JSON array; null or empty means nothing was saved, and the
        // built-in scenarios below are used.
        final String json = SpeakServiceClient.getInstance().getRemoteString("supperedit_all_custom_split_modes", null);
        // Separator strings pass through removePunctuation, so outside a Chinese locale the
        // full-width marks in its list are dropped from them.
        SplitMode splitBySentence = new SplitMode(context.getString(R.string.by_sentence), EditorUtils.removePunctuation(context, "。.！!？?；;\n…"), true);
        SplitMode splitByLine = new SplitMode(context.getString(R.string.by_flight),"\n", true);
        SplitMode scenario1 = new SplitMode(context.getString(R.string.scenario_1), EditorUtils.removePunctuation(context, "，,、。.！!？?；;：:—\n…"), false);
        SplitMode scenario2 = new SplitMode(context.getString(R.string.scenario_2), EditorUtils.removePunctuation(context, "，,、。.！!？?；;：:—“”\"《》<>\n…"), false);
        SplitMode scenario3 = new SplitMode(context.getString(R.string.scenario_3), EditorUtils.removePunctuation(context, "，,、。.！!？?；;：:—“”\"《》<>·`（）()【】[]{}\n…"), false);
        SplitMode scenario4 = new SplitMode(context.getString(R.string.option_4), EditorUtils.removePunctuation(context, "，,、。.！!？?；;：:—“”\"《》<>·`（）()【】[]{}~@#$￥%^&*/\\_=\n 　+-©…"), false);
        if (TextUtils.isEmpty(json)) {
            splitModes = new ArrayList<>();
            // The two default modes are added only when includeDefaultModes is false.
            if(!includeDefaultModes)
            {
                splitModes.add(splitBySentence);
                splitModes.add(splitByLine);
            }
            splitModes.add(scenario1);
            splitModes.add(scenario2);
            splitModes.add(scenario3);
            splitModes.add(scenario4);
        } else {
            // The parsed list replaces the four scenarios; the defaults are then inserted ahead of
            // it, shifting saved modes to start at index 2.
            splitModes = JSON.parseArray(json, SplitMode.class);
            if(!includeDefaultModes)
            {
                splitModes.add(0, splitBySentence);
                splitModes.add(1, splitByLine);
            }
        }
        // Defaults when nothing is stored: skip empty lines on, text size 28, delay 10.
        skipEmptyLine = SpeakServiceClient.getInstance().getRemoteBool("supperedit_skip_empty_line", true);
        textSize = SpeakServiceClient.getInstance().getRemoteInt("supperedit_text_size", 28);
        // A stored index outside the list falls back to mode 0.
        currentSplitMode = SpeakServiceClient.getInstance().getRemoteInt("supperedit_current_split_mode", 0);
        if (currentSplitMode < 0 || currentSplitMode >= splitModes.size()) {
            currentSplitMode = 0;
        }
        teleprompterDelay = SpeakServiceClient.getInstance().getRemoteInt("supperedit_teleprompter_delay", 10);
    }

    /**
     * context is assigned before initSettings runs, because loading the split modes reads string
     * resources through it.
     */
    public EditorSettings(Context context, boolean includeDefaultModes) {
        this.context = context;
        this.includeDefaultModes = includeDefaultModes;
        initSettings();
    }

    /**
     * Returns the live list, so edits by callers change this object's modes; saveSplitModes
     * persists them.
     */
    public List<SplitMode> getSplitModes() {
        return splitModes;
    }

    /**
     * 查找敏感词汇，如网址邮箱身份证号码等，找不到返回[-1, -1]
     * @param dmEditText 输入文本
     * @param caretPosition 光标位置
     */
    public int[] findSensitiveRange(final DMEditText dmEditText, int caretPosition) {
        int[] ret = new int[] {-1, -1};
        // 首先找到当前行内容
        int[] range = getParagraphRange(dmEditText, caretPosition, "\n");
        if(range[0] == -1) {
            return ret;
        }
        CharSequence line = dmEditText.getText().subSequence(range[0], range[1]);
        // 匹配当前行的链接，邮箱，证件号码，电话号码
        StringBuilder builer = new StringBuilder();
        builer.append("((((http://|https://|www\\.)([\\w-]+\\.)+[\\w-]+(/[\\w-./?%#&=+_]*)?)|(([A-Za-z0-9_]+\\.)+(com|cn)(/[\\w-./?%#&=+_]*)?))");// 网址
        builer.append("|([a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)*@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+)");// 邮箱
        builer.append("|(\\d{6}-?\\d{7})");// 6位-7位数字号码
        builer.append("|(([1-9]{1})(\\d{18}|\\d{15}))");// 16位或19位数字号码
        builer.append("|((\\+82|0)\\s*-?\\s*(\\d{1,2}|10)\\s*-?\\s*(\\d{3,4})\\s*-?\\s*(\\d{4}))");// 韩国电话号码格式
        builer.append(")");
        // Patterns run on the caret's line only, so match offsets are shifted by range[0].
        // Example: a line starting at 10 with a match at 3..15 gives 13..25, and a caret at 20
        // returns [13, 25].
        final Matcher matcher = Pattern.compile(builer.toString()).matcher(line);
        while (matcher.find()){
            int start = range[0] + matcher.start();
            int end = range[0] + matcher.end();
            // The first match containing the caret wins; a caret right at a match's end is outside
            // it.
            if(caretPosition >= start && caretPosition < end){
                ret[0] = start;
                ret[1] = end;
                break;
            }
        }
        return ret;
    }

    /**
     * 设置对话框讲稿字体尺寸
     */
    public void setTextSize(int size) {
        textSize = size;
        SpeakServiceClient.getInstance().setRemoteIntParam("supperedit_text_size", size);
    }

    public int getTextSize() {
        return textSize;
    }

    public boolean isSkipEmptyLine() {
        return skipEmptyLine;
    }

    /**
     * 保存所有文本分割方式
     */
    public void saveSplitModes() {
        // Serializes the whole current list through SplitMode.PROPERTY_FILTER under the key
        // initSettings reads.
        String json = JSON.toJSONString(splitModes, SplitMode.PROPERTY_FILTER);
        SpeakServiceClient.getInstance().setRemoteString("supperedit_all_custom_split_modes", json);
    }

    /**
     * 切换是否跳过空行模式
     * @return 切换成功后的模式
     */
    public boolean toggleSkipEmptyLine() {
        skipEmptyLine = !skipEmptyLine;
        SpeakServiceClient.getInstance().setRemoteBool("supperedit_skip_empty_line", skipEmptyLine);
        return skipEmptyLine;
    }

    /**
     * The index is stored unchecked; it must lie within getSplitModes(), since getCurrentSplitMode
     * reads it with List.get.
     */
    public void setCurrentSplitMode(int currentSplitMode) {
        this.currentSplitMode = currentSplitMode;
        SpeakServiceClient.getInstance().setRemoteIntParam("supperedit_current_split_mode", currentSplitMode);
    }

    /**
     * 选择上一个或下一个有效的分割方式
     * @param direction 1表示下一个，-1表示上一个
     */
    public void switchSplitMode(int direction) {
        // Steps by direction with wrap-around, skipping modes whose isValid() is false. Example
        // with 4 modes at index 3 and direction 1: 4 wraps to 0, and if mode 0 is invalid it moves
        // on to 1.
        SplitMode splitMode;
        do {
            currentSplitMode += direction;
            if (currentSplitMode >= splitModes.size()) {
                currentSplitMode = 0;
            } else if (currentSplitMode < 0) {
                currentSplitMode = splitModes.size() - 1;
            }
            splitMode = splitModes.get(currentSplitMode);
        } while (!splitMode.isValid());
        // Persists the new index and passes the chosen mode's name to Fusion.syncTTS.
        SpeakServiceClient.getInstance().setRemoteIntParam("supperedit_current_split_mode", currentSplitMode);
        Fusion.syncTTS(splitMode.getName());
    }

    public SplitMode getCurrentSplitMode() {
        SplitMode splitMode = splitModes.get(currentSplitMode);
        // An invalid current mode falls back to mode 0, and that index is persisted too.
        if (!splitMode.isValid()) {
            splitMode = splitModes.get(0);
            setCurrentSplitMode(0);
        }
        return splitMode;
    }

    public int getTeleprompterDelay() {
        return teleprompterDelay;
    }

    /**
     * 按当前分割方式返回光标所在段落的起始和结束下标，找不到返回[-1, -1]
     * @param dmEditText 输入文本
     * @param caretPosition 光标位置
     */
    public int[] getSeparatorRange(final DMEditText dmEditText, final int caretPosition) {
        return getParagraphRange(dmEditText, caretPosition, getCurrentSplitMode().getSeperator());
    }

    public CharSequence getCurrentSegment(final DMEditText dmEditText, final int selectionStart) {
        int[] range = getSeparatorRange(dmEditText, selectionStart);
        if(range[0] == -1) {
            return "";
        }
        return dmEditText.getText().subSequence(range[0], range[1]);
    }

    /**
     * 查看一个分隔符在不在某下标位置
     */
    private boolean isSeparatorAt(CharSequence charSequence, String seporator, int position) {
        // separator is a set of single characters; the position matches when its char is any one
        // of them.
        return seporator.indexOf(charSequence.charAt(position)) != -1;
    }

    /**
     * 讲稿朗读时间间隔
     * @return 朗读时间间隔
     */
    public int getTeleprompterInterval() {
        // Scales the stored delay: the default 10 gives 3 * 10 * 100 = 3000.
        return 3 * teleprompterDelay * 100;
    }

    /**
     * 查找和输入文本光标位置相关的段落
     * @param caretPosition 输入文本光标位置
     * @param separator 段落分割字符
     * @return 返回找到的段落下标，[-1, -1]找不到相关段落
     */
    public int[] getParagraphRange(final DMEditText dmEditText, int caretPosition, final String separator) {
        int[] ret = new int[] {-1, -1};
        Editable text = dmEditText.getText();
        if (text.length() == 0) {
            return ret;
        }
        // A caret sitting on a separator belongs to the segment that separator ends, so step back
        // one. Example with "." and text "ab.cd.": caret 2 moves to 1 and yields [0, 3], "ab.";
        // caret 3 yields [3, 6], "cd.".
        if(caretPosition > 0 && caretPosition < text.length() && isSeparatorAt(text, separator, caretPosition)) {
            caretPosition--;
        }
        // name is the caret clamped into 0..length-1, so a caret at the very end scans from the
        // last character.
        int start = 0, name = Math.max(0, Math.min(caretPosition, text.length() - 1));
        // Start goes just past the nearest separator behind, stays 0 if there is none, or becomes
        // the caret itself after 500 characters without one.
        for(int i = name; i >= 0; i--) {
            if(isSeparatorAt(text, separator, i)) {
                // When the caret is at the end and the last character is a separator, start
                // becomes length-1 and the range is that separator alone.
                start = Math.min(text.length() - 1, i + 1);
                break;
            }
            if(name - i >= 500) {
                start = name;
                break;
            }
        }
        // end includes the next separator; with none it is the text length, and after 500
        // characters it stops short at i.
        int end = text.length();
        for(int i = name + 1; i < text.length(); i++)
        {
            if(isSeparatorAt(text, separator, i)) {
                end = i + 1;
                break;
            }
            if(i - name >= 500) {
                end = i;
                break;
            }
        }
        ret[0] = start;
        ret[1] = end;
        return ret;
    }

    /**
     * 设置每句讲稿之间的播放时间间隔
     */
    public void setTeleprompterDelay(int teleprompterDelay) {
        this.teleprompterDelay = teleprompterDelay;
        SpeakServiceClient.getInstance().setRemoteIntParam("supperedit_teleprompter_delay", teleprompterDelay);
    }

    /**
     * 获取光标前一段或后一段的范围，单段最长约500个字符，找不到返回[-1, -1]
     * @param scrollType 小于0表示向前，否则向后
     */
    public int[] getSegmentRange(final DMEditText dmEditText, int caretPosition, int scrollType) {
        int[] ret = new int[] {-1, -1};
        Editable text = dmEditText.getText();
        if(text.length() == 0) {
            return ret;
        }
        String separator = getCurrentSplitMode().getSeperator();
        int position = Math.max(0, Math.min(caretPosition, text.length() - 1));

        // up
        if(scrollType < 0) {
            // end为向前找到的第一个分隔符，start为再往前的分隔符
            int start = position - 1, anchor = start, end = -1;
            // Scans back from just before the caret: the first separator becomes end and the new
            // 500-character anchor, the second stops the scan, and the segment between them is
            // returned with its trailing separator. Example with "ab.cd.ef": caret 7 gives [3, 6],
            // caret 4 reaches the start and gives [0, 3].
            while (true) {
                if (start < 0) {
                    start = -1;
                    break;
                }
                // 500 characters without a separator cut the segment: it becomes the 500
                // characters ending at anchor.
                if (anchor - start >= 500) {
                    start = anchor - 500;
                    end = anchor;
                    break;
                }
                if (isSeparatorAt(text, separator, start)) {
                    if (end != -1) {
                        break;
                    }
                    anchor = start;
                    end = anchor;
                }
                start--;
            }
            if(end != -1) {
                if(start == -1) {
                    ret[0] = 0;
                    ret[1] = end + 1;
                } else {
                    ret[0] = start + 1;
                    ret[1] = end + 1;
                }
            }
            return ret;
        }
        // down
        // mid为0时跳过光标所在段落，为1时查找下一段落
        int mid = 0, anchor = position, start = -1, i = position;
        // Two phases: with mid 0 it skips the caret's own segment up to its separator or 500
        // characters, then with mid 1 it records where the next segment starts and stops at its
        // separator or cap. Example with "ab.cd.ef": caret 1 switches at the '.' at 2, starts at 3
        // and stops at 5, giving [3, 6]; caret 6 runs off the end with no start, giving [-1, -1].
        while (true) {
            if (i < text.length()) {
                boolean isSeparator = isSeparatorAt(text, separator, i);
                if (!isSeparator && i - anchor < 500) {
                    if (mid != 0 && start == -1) {
                        start = i;
                    }
                    i++;
                    continue;
                }
                if (mid == 0) {
                    // A cap hit rather than a separator means the next segment begins right at i.
                    if (!isSeparator) {
                        start = i;
                    }
                    anchor = i;
                    mid = 1;
                    i++;
                    continue;
                }
                // A separator right after the boundary becomes a one-character segment.
                if (start == -1) {
                    start = i;
                }
            } else {
                i = -1;
            }
            if (start != -1) {
                if (i == -1 && start < text.length()) {
                    ret[0] = start;
                    ret[1] = text.length();
                } else if (i != -1) {
                    ret[0] = start;
                    ret[1] = i + 1;
                }
            }
            break;
        }
        return ret;
    }

    /**
     * 听力等级按钮名枚举
     */
    public String getLevelName(int level) {
        // Level 0 has its own label; any other level appends its number to the level label, so
        // level 3 gives that label followed by 3.
        return level == 0 ? context.getString(R.string.listen_and_read_int) : context.getString(R.string.level) + level;
    }

    // 文本分割成句
    private List<MenuItem> splitItems(CharSequence text, String splitPattern) {
        List<MenuItem> ret = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return ret;
        }

        // Each match end closes a chunk begun at the previous end, so a separator stays with the
        // text before it.
        Matcher matcher = Pattern.compile(splitPattern).matcher(text);
        int pre = 0;
        while (matcher.find()) {
            int start = pre;
            int end = matcher.end();
            // Chunks shorter than two characters, such as a lone separator right after another,
            // are dropped.
            if(end - pre > 1) {
                ret.addAll(buildItems(text.subSequence(pre, end), start));
            }
            pre = end;
        }
        // Text after the last match becomes a final chunk even without a separator.
        if(pre < text.length()) {
            ret.addAll(buildItems(text.subSequence(pre, text.length()), pre));
        }
        return ret;
    }

    /**
     * Cuts a chunk into pieces of at most 500 characters, with cmdStrId holding each piece's
     * offset in the full text. Example: a 1100-character chunk at 1200 gives pieces at 1200, 1700
     * and 2200 of lengths 500, 500 and 100.
     */
    private List<MenuItem> buildItems(CharSequence charSequence, int startID) {
        List<MenuItem> ret = new ArrayList<>();
        for(int i = 0; i < charSequence.length();)
        {
            int end = Math.min(charSequence.length(), i + 500);
            CharSequence sub = charSequence.subSequence(i, end);
            // Blank pieces are left out only while skipEmptyLine is on.
            if(!isBlankText(sub)) {
                MenuItem item = new MenuItem() {
                    @Override
                    protected String getItem() {
                        // In multi-select mode the shown and spoken text carries a selected or
                        // not-selected label.
                        if(isMultiSelectable()) {
                            return cmdStr + " [" + EditorSettings.this.context.getString(isMultiSelected() ? R.string.selected : R.string.not_selected) +"]";
                        }
                        return super.getItem();
                    }

                    @Override
                    protected String getSpeakString() {
                        return getItem();
                    }
                };
                item.cmdStrId = i + startID;
                item.cmdStr = sub.toString();
                ret.add(item);
            }
            i = end;
        }
        return ret;
    }

    // 纯空白文本不显示在文章导航中
    public boolean isBlankText(CharSequence line) {
        // Blank means only punctuation, the listed symbols, ASCII or full-width spaces and line
        // breaks; an empty sequence matches too.
        return isSkipEmptyLine() && Pattern.matches("^[\\p{P}<>`~\\$￥\\^= 　\\r\\n]*$", line);
    }

    // 分割文本后回调，文本较长时异步分割
    public void loadItemsAsync(Activity activity, final CharSequence text, final String patternString, final CommonListFragment.RefreshRequestHandler handler) {
        // Texts under 20,000 characters are split on the caller's thread and handed over at once.
        if(text.length() < 20 * 1000) {
            handler.onRefreshRequest(splitItems(text, patternString));
            return;
        }
        // The handler receives the list only from onSuccess; onCanceled and onFail do not call it.
        AsyncTaskDialog.open(activity, null, context.getString(R.string.split),
                    new IAsyncTask() {
                        private List<MenuItem> ret;

                        @Override
                        public Integer doInBackground(AsyncTaskDialog aThis) {
                            ret = splitItems(text, patternString);
                            return 200;
                        }

                        @Override
                        public boolean onSuccess() {
                            handler.onRefreshRequest(ret);
                            return true;
                        }

                        @Override
                        public void onCanceled() {

                        }

                        @Override
                        public boolean onFail(int result) {
                            return false;
                        }
                    });
    }

    /**
     * 取首个以字母、数字或汉字开头的行作为默认文件名，去除文件名非法字符，最长70个字符
     */
    public String getTitleFromText(final DMEditText dmEditText) {
        Editable text = dmEditText.getText();
        // The first run starting with a letter, digit or CJK character, up to the end of its line,
        // is the title, and it may start mid-line. Example: "  # My notes\n" yields "My notes",
        // which the space removal below turns into "Mynotes".
        Matcher matcher = Pattern.compile("([0-9a-zA-Z\u4e00-\u9fa5].*)[\r\n]?").matcher(text);
        // Without such a character the first 500 characters are used; then spaces, characters not
        // allowed in file names, line breaks and tabs are stripped.
        String name = (matcher.find() ? matcher.group(1) : text.subSequence(0, Math.min(500, text.length())).toString())
                .replaceAll("[ \\\\\\/\\:\\*\\?\\\"\\<\\>\\|]", "").replaceAll("[\n\r\t]", "");
        return name.length() > 70 ? name.substring(0, 70) : name;
    }
}

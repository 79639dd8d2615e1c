/*
 * Holds the text, icon and callbacks for one menu entry and supplies them to the CommonItem
 * getters used for display and speech. Each constructor takes a numeric command id and a label. A
 * label with exactly one full-width colon is split into the label and a detailed introduction. A
 * null label or description leaves the field as it was.
 */
package com.elvator.common;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.view.CommonListItem;

// 可被菜单使用的数据结构
public class MenuItem extends CommonItem {
	
	public interface SpeechProvider {
		public String getSpeakText();
	}
	
	public interface ItemUpdateListener {
		void update(MenuItem item);
	}
	
	public int cmdStrId;
	
	public String detailedIntro;
	
	/**
	 * Getters marked serialize=false are left out of fastjson output, while the public fields
	 * carry the same data.
	 */
	@JSONField(serialize = false)
	@Override
	protected String getDescription() {
		return cmdDes;
	}
	
	@JSONField(serialize = false)
	@Override
	protected String getDescription2() {
		return cmdDes2;
	}
	
	@JSONField(serialize = false)
	@Override
	public String getDetailedIntro() {
		return detailedIntro;
	}

	@Override
	protected int getIconResourceId() {
		return iconResourceId;
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return cmdStr;
	}

	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
		// A SpeechProvider, when set, replaces the built text entirely, so cmdStr and the
		// descriptions are not spoken. Otherwise, for cmdStr "Save", cmdDes "file" and a null
		// cmdDes2, the result is "[n0]Save,[n2]file"; empty parts are skipped.
		if (iInstantUpdate != null)
			return iInstantUpdate.getSpeakText();
		StringBuilder speakStringBuilder = new StringBuilder();
		
		// 增加语调
		speakStringBuilder.append("[n0]").append(cmdStr);
		
		if (!TextUtils.isEmpty(cmdDes)) {
			speakStringBuilder.append(",[n2]").append(cmdDes);
		}
		if (!TextUtils.isEmpty(cmdDes2)) {
			speakStringBuilder.append(",[n2]").append(cmdDes2);
		}
		return speakStringBuilder.toString();
	}
	
	public String cmdStr;
	
	public int iconResourceId = CommonListItem.ICON_ID_DEFAULT;
	
	/**
	 * Starts empty rather than null, and initCmdDes never sets it to null.
	 */
	public String cmdDes = "";
	
	public String cmdDes2;
	
	// 即时更新菜单，刷新菜单内文本含义
	public SpeechProvider iInstantUpdate = null;
	
	public ItemUpdateListener iTouchAction = null;
	
	public MenuItem() {
		actionDirectly = false;
		iTouchAction = null;
	}
	
	private void initCmdDes(String tCmdDes) {
		if (tCmdDes == null) {
			return;
		}
		cmdDes = tCmdDes;
	}
	
	private void initCmdStr(String tCmdStr) {
		if (tCmdStr == null) {
			return;
		}
		// Example: "Open：Opens a file" gives cmdStr "Open" and detailedIntro "Opens a file". Two
		// colons give three parts, and a trailing colon gives one because split drops trailing
		// empty strings. In both cases the whole string becomes cmdStr.
		String[] strs = tCmdStr.split("：");
		if (strs.length == 2) {
			cmdStr = strs[0];
			detailedIntro = strs[1];
		} else {
			cmdStr = tCmdStr;
		}
	}
	
	
	public MenuItem(int tCmdStrId, String tCmdStr, String tCmdDes) {
		this();
		cmdStrId = tCmdStrId;
		initCmdStr(tCmdStr);
		initCmdDes(tCmdDes);
	}

	public MenuItem(int tCmdStrId, String tCmdStr) {
		this();
		cmdStrId = tCmdStrId;
		initCmdStr(tCmdStr);
	}
	
	public MenuItem(int tCmdStrId, String tCmdStr, String tCmdDes, int tIconResourceId) {
		this();
		cmdStrId = tCmdStrId;
		initCmdStr(tCmdStr);
		initCmdDes(tCmdDes);
		iconResourceId = tIconResourceId;
	}
	
	public MenuItem(int tCmdStrId, String tCmdStr, boolean tActionDirectly) {
		this();
		cmdStrId = tCmdStrId;
		initCmdStr(tCmdStr);
		actionDirectly = tActionDirectly;
	}
	
	public MenuItem(int tCmdStrId, String tCmdStr, boolean tActionDirectly, boolean tNotToReportSerialNum) {
		this();
		cmdStrId = tCmdStrId;
		initCmdStr(tCmdStr);
		actionDirectly = tActionDirectly;
		setNotToReportSerialNum(tNotToReportSerialNum);
	}
	
	public MenuItem(int tCmdStrId, String tCmdStr, String tCmdDes, String tCmdDes2) {
		this();
		cmdStrId = tCmdStrId;
		initCmdStr(tCmdStr);
		initCmdDes(tCmdDes);
		cmdDes2 = tCmdDes2;
	}
}

/*
 * Describes a named set of separator characters used to split text, shown as a list row and
 * serialized with fastjson. PROPERTY_FILTER keeps only name, seperator and valid, so domain is not
 * written. getReg turns the separator characters into a regular-expression character class.
 */
package com.elvator.editor;

import android.content.Context;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.CommonItem;
import com.elvator.common.CommonUtils;

import java.util.regex.Pattern;

public class SplitMode extends CommonItem  {
	
	public static final PropertyFilter PROPERTY_FILTER = new PropertyFilter() {
		@Override
		public boolean apply(Object object, String name, Object value) {
			// The anchors mean only these three exact property names pass the filter.
			return Pattern.matches("^(name|seperator|valid)$", name);
		}
	};

	private boolean domain;
	
	private String name;
	
	private String seperator;
	
	/**
	 * New modes start enabled unless setValid changes them.
	 */
	private boolean valid = true;
	
	public SplitMode() {
	}
	
	@Override
	protected String getDescription() {
		Context ctx = CommonUtils.appContext;
		return new StringBuilder().append(ctx.getString(valid ? R.string.enabled : R.string.not_enabled)).append("  ").append(seperator).toString();
	}

	@Override
	protected String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getReg() {
		// A line break is always added to the class if absent; the backslash is escaped first, so
		// the backslashes added for later characters are not doubled, e.g. ".," becomes
		// "[\\.,\n]".
		String sep = seperator.contains("\n")? seperator : seperator + "\n";
		
		for(String s : new String[]{"\\", "$", "(", ")", "*", "+", "-", ".", "[", "]", "?", "^", "{", "}", "|"}) {
			if(sep.contains(s)) {
				sep = sep.replace(s, "\\" + s);
			}
		}
		
		return new StringBuilder().append('[').append(sep).append(']').toString();
	}

	public String getSeperator() {
		return seperator;
	}

	@Override
	protected String getSpeakString() {
		Context ctx = CommonUtils.appContext;
		StringBuilder builder = new StringBuilder();
		builder.append(name).append(",").append(ctx.getString(valid ? R.string.enabled : R.string.disabled)).append(",");
		for (int j = 0; j < seperator.length(); j++) {
			char c = seperator.charAt(j);
			String sep = CommonUtils.getSymbolText(CommonUtils.appContext, c);
			builder.append(sep);
		}
		return builder.toString();
	}

	public boolean isDomain() {
		return domain;
	}

	public boolean isValid() {
		return valid;
	}

	public void setDomain(boolean domain) {
		this.domain = domain;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public SplitMode(String name, String seperator, boolean domain) {
		this.name = name;
		this.seperator = seperator;
		this.domain = domain;
	}
}

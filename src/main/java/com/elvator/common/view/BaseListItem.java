package com.elvator.common.view;

import android.content.Context;

import com.elvator.common.label.Labeled;

/**
 * base item type for ListView's item, with common speak interfaces.
 * 
 * 
 */
public abstract class BaseListItem {

	/**
	 * customize speaker
	 */
	private Labeled custSpeaker = null;

	/**
	 * not to report serial number
	 */
	private boolean notToReportSerialNum = false;

	/**
	 * Without a custom speaker, getDfCommonSpeakString supplies the text.
	 */
	public BaseListItem() {
		this(null);
	}

	public BaseListItem(Labeled custSpeaker) {
		setCustSpeaker(custSpeaker);
	}

	/**
	 * get common speak string, from the customized speaker if set
	 * 
	 * @return String
	 */
	public final String getCommonSpeakString(Context context) {
		// A custom speaker replaces the default text entirely; the subclass string is not built.
		return custSpeaker != null ? custSpeaker.getLabel()
				: getDfCommonSpeakString(context);
	}

	/**
	 * get default common speak string
	 * 
	 * @param context
	 * @return
	 */
	protected abstract String getDfCommonSpeakString(Context context);

	/**
	 * get customized speaker
	 * 
	 * @return
	 */
	public Labeled getCustSpeaker() {
		return custSpeaker;
	}

	/**
	 * check to report serial number or not
	 * 
	 * @return
	 */
	public boolean notToReportSerialNum() {
		return notToReportSerialNum;
	}

	/**
	 * set customized speaker
	 * 
	 * @param custSpeaker
	 */
	public void setCustSpeaker(Labeled custSpeaker) {
		this.custSpeaker = custSpeaker;
	}

	/**
	 * set not to report serial number
	 * 
	 * @param not
	 */
	public void setNotToReportSerialNum(boolean not) {
		this.notToReportSerialNum = not;
	}
}

/*
 * A titled marker at an integer position. Marks sort by position, their title serves as both the
 * item text and the spoken text, and jsonFilter limits fastjson output to the title and pos
 * properties.
 */
package com.elvator.recorder.bean;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.CommonItem;

public class Mark extends CommonItem {

	/**
	 * When handed to fastjson serialization, this keeps only properties named "title" or "pos" and
	 * drops every other property, inherited ones included.
	 */
	public static PropertyFilter jsonFilter = new PropertyFilter() {

		@Override
		public boolean apply(Object object, String name, Object value) {
			return "title".equals(name) || "pos".equals(name);
		}

	};
	private String title;
	private int pos;

	public Mark() {
		super();
	}

	@Override
	public int compareTo(Object another) {
		if (another instanceof Mark) {
			Mark mark = (Mark) another;
			// Orders by ascending position, for example pos 5 against pos 3 gives 2. A non-Mark
			// argument compares as equal (0).
			return this.pos - mark.pos;
		}
		return 0;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public int getPos() {
		return pos;
	}

	@Override
	protected String getSpeakString() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Mark(String title, int pos) {
		super();
		this.title = title;
		this.pos = pos;
	}

}

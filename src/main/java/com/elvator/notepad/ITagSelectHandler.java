package com.elvator.notepad;

/**
 * Told the category chosen in TagSelectFragment.
 */
public interface ITagSelectHandler {
	void onSelect(String tag);
}

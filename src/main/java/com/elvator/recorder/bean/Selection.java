/*
 * A selected range kept as two coordinate pairs: startPos/endPos and a separate audio start and
 * end. The duration comes from the first pair only. Sorting uses the audio start, and toString
 * renders the bean as JSON through fastjson.
 */
package com.elvator.recorder.bean;

import com.alibaba.fastjson.JSON;

public class Selection implements Comparable<Selection> {

	private int startPos;
	private int endPos;
	private int audioStartPos;
	private int audioEndPos;

	public Selection(int startPos, int endPos, int audioStartPos, int audioEndPos) {
		this.startPos = startPos;
		this.endPos = endPos;
		this.audioStartPos = audioStartPos;
		this.audioEndPos = audioEndPos;
	}

	public int getAudioEndPos() {
		return audioEndPos;
	}

	public int getAudioStartPos() {
		return audioStartPos;
	}

	public int getEndPos() {
		return endPos;
	}

	/**
	 * Uses startPos and endPos, not the audio pair. For example, start 10 and end 25 give 15. The
	 * result is negative if end precedes start.
	 */
	public int getSelectDuration() {
		return this.endPos - this.startPos;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setAudioEndPos(int audioEndPos) {
		this.audioEndPos = audioEndPos;
	}

	public void setAudioStartPos(int audioStartPos) {
		this.audioStartPos = audioStartPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

	@Override
	public int compareTo(Selection another) {
		// Only audioStartPos is compared, so two selections with the same audio start count as
		// equal whatever their other positions are.
		return this.audioStartPos - another.audioStartPos;
	}

}

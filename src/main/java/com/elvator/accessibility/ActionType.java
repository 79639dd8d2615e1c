package com.elvator.accessibility;

/**
 * What a CmdAction does.
 */
public enum ActionType {
	clickAction
}

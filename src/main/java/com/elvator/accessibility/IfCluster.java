package com.elvator.accessibility;

/**
 * A condition of a CmdIfThen rule; its parameter is kept beside it.
 */
public enum IfCluster {
	textContains
}

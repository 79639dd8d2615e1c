/*
 * Holds one action as its type plus string arguments; parameter is what the two-argument
 * constructor fills, while parameters is reached only through its own getter and setter.
 */
package com.elvator.accessibility;

public class CmdAction {
	public ActionType getType() {
		return type;
	}

	public String getParameter() {
		return parameter;
	}

	public String getParameters() {
		return parameters;
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void setParameters(String value) {
		parameters = value;
	}

	public CmdAction() {
	}

	public CmdAction(ActionType type) {
		this.type = type;
	}

	public CmdAction(ActionType type, String parameter) {
		this.type = type;
		this.parameter = parameter;
	}

	private ActionType type;

	@Deprecated
	private String parameter;

	private String parameters;
}

/*
 * Builds a tree of node patterns, each with a class name, expected child count, index, text,
 * description, view id and an optional CmdIfThen rule. Constructors and chained setters assemble
 * the tree, and keyNode and scrollNode walk it depth-first, first child first. A childCount of
 * Integer.MAX_VALUE marks the node those walks treat as the scrolling one.
 */
package com.elvator.accessibility;

import java.util.ArrayList;
import java.util.List;

public class CmdNode {

	public CmdNode addChildren(CmdNode[] cmdNodes) {
		// The children list is created only on the first add, so a node given no children keeps it
		// null, which the walkers below treat as a leaf.
		if (null == children) {
			children = new ArrayList<CmdNode>();
		}
		for (CmdNode c : cmdNodes) {
			children.add(c);
		}
		return this;
    }

	public CmdNode AddChild(CmdNode cmdNode) {
		if (null == children) {
			children = new ArrayList<CmdNode>();
		}
		children.add(cmdNode);
		return this;
	}

	public CmdNode children(CmdNode... cmdNodes) {
		if (null == children) {
			children = new ArrayList<CmdNode>();
		}
		for (CmdNode c : cmdNodes) {
			children.add(c);
		}
		return this;
	}

	/**
	 * Replaces any rule already set with a new one holding a single clickAction.
	 */
	public CmdNode click(final String textIds) {
		CmdIfThen cmdIfThen = new CmdIfThen().AddThenAction(new CmdAction(
				ActionType.clickAction, textIds));
		setCmdIfThen(cmdIfThen);
		return this;
	}

	public boolean containsScrollNode() {
		// A node without children is never counted, even when its own childCount is
		// Integer.MAX_VALUE; otherwise the search recurses through children in order.
		if (children == null)
			return false;
		if (childCount == Integer.MAX_VALUE)
			return true;
		for (CmdNode c : children) {
			if (c.containsScrollNode())
				return true;
		}
		return false;
	}

	public CmdNode getChild(int i) {
		// Missing children or an index at or past the end give null instead of throwing.
		if (children == null || i >= children.size())
			return null;
		return children.get(i);
	}

	public int getChildCount() {
		return childCount;
	}

	public List<CmdNode> getChildren() {
		return children;
	}

	public String getClassName() {
		return className;
	}

	public CmdIfThen getCmdIfThen() {
		return cmdIfThen;
	}

	public String getDesc() {
		return desc;
	}

	public String getDesc1() {
		return desc1;
	}

	public int getIndex() {
		return index;
	}

	public long getMsTimeout() {
		return msTimeout;
	}

	public String getText() {
		return text;
	}

	public String getText1() {
		return text1;
	}

	public String getViewId() {
		return viewId;
	}

	public boolean isMatcheWithEquals() {
		return matcheWithEquals;
	}

	public boolean isNeedTryScroll() {
		return needTryScroll;
	}

	public boolean isVisibleToUser() {
		return visibleToUser;
	}

	public CmdNode keyNode() {
		// Follows first children down to a leaf, so a chain A, B, C returns C, and a node with no
		// children or an empty list returns itself.
		if (children != null && children.size() > 0)
			return children.get(0).keyNode();
		return this;
	}

	/**
	 * 查找第一个有子节点且childCount为Integer.MAX_VALUE的节点（包括自身）。
	 *
	 * @return 找到的节点，如果没有则返回null。
	 */
	public CmdNode scrollNode() {
		// A node whose children list is empty but not null still qualifies, since only null is
		// tested.
		if (children == null)
			return null;
		if (childCount == Integer.MAX_VALUE)
			return this;
		for (CmdNode c : children) {
			CmdNode f = c.scrollNode();
			if (f != null)
				return f;
		}
		return null;
	}

	public void setMatcheWithEquals(boolean matcheWithEquals) {
		this.matcheWithEquals = matcheWithEquals;
	}

	public void setVisibleToUser(boolean visibleToUser) {
		this.visibleToUser = visibleToUser;
	}

	public CmdNode setChildCount(int childCount) {
		this.childCount = childCount;
		return this;
	}

	public CmdNode setChildren(List<CmdNode> children) {
		this.children = children;
		return this;
	}

	public CmdNode setClassName(String className) {
		this.className = className;
		return this;
	}

	public CmdNode setCmdIfThen(CmdIfThen cmdIfThen) {
		this.cmdIfThen = cmdIfThen;
		return this;
	}

	public CmdNode setDesc(String desc) {
		this.desc = desc;
		return this;
	}

	public void setDesc1(String desc) {
		this.desc1 = desc;
	}

	public CmdNode setIndex(int index) {
		this.index = index;
		return this;
	}

	public void setMsTimeout(long msTimeout) {
		this.msTimeout = msTimeout;
	}

	public CmdNode setNeedTryScroll(boolean needTryScroll) {
		this.needTryScroll = needTryScroll;
		return this;
	}

	public CmdNode setText(String text) {
		this.text = text;
		return this;
	}

	public void setText1(String text) {
		this.text1 = text;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public CmdNode() {
		// Every other constructor chains here, so each node starts with index -1 and childCount -1
		// unless given.
		index = -1;
	}

	/*
	 * 以下为参数相同是快速建立
	 */
	public CmdNode(String className, int childCount) {
		this();
		this.className = className;
		this.childCount = childCount;
	}

	/**
	 * Children are added in argument order; with no varargs the list stays null.
	 */
	public CmdNode(String className, int childCount, CmdNode... cmdNodes) {
		this();
		this.className = className;
		this.childCount = childCount;
		for (CmdNode c : cmdNodes) {
			if (null == children) {
				children = new ArrayList<CmdNode>();
			}
			children.add(c);
		}
	}

	public CmdNode(String className, int childCount, int index) {
		this(className, childCount);
		this.index = index;
	}

	public CmdNode(String className, int childCount, int index, CmdNode... cmdNodes) {
		this(className, childCount);
		this.index = index;
		for (CmdNode c : cmdNodes) {
			if (null == children) {
				children = new ArrayList<CmdNode>();
			}
			children.add(c);
		}
	}

	public CmdNode(String className, int childCount, int index, String text) {
		this(className, childCount, index);
		this.text = text;
	}

	public CmdNode(String className, int childCount, int index, String text, String desc) {
		this(className, childCount, index, text);
		this.desc = desc;
	}

	/**
	 * Chains only to the three-argument constructor and sets text and desc itself, ending with the
	 * same fields as the five-argument form plus children.
	 */
	public CmdNode(String className, int childCount, int index, String text, String desc, CmdNode... cmdNodes) {
		this(className, childCount, index);
		this.text = text;
		this.desc = desc;
		for (CmdNode c : cmdNodes) {
			if (null == children) {
				children = new ArrayList<CmdNode>();
			}
			children.add(c);
		}
	}

	private int index = -1;// 默认不取值。

	private CmdIfThen cmdIfThen;

	/**
	 * -1 is the default; Integer.MAX_VALUE marks the scroll node.
	 */
	private int childCount = -1;

	private List<CmdNode> children;

	private String className;

	private String text;

	private String text1;

	private String desc;

	private String desc1;

	private long msTimeout; // 该节点超时时间

	private String viewId;  //要寻找的目标节点id

	private boolean needTryScroll;  //失败情况下能否滑动寻找

	private boolean matcheWithEquals = false;

	private boolean visibleToUser = false;
}

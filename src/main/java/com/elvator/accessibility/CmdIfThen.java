/*
 * Describes a conditional rule: a map of conditions with their parameters, the actions for when
 * they hold, the actions otherwise, and an index path. The adding methods and most setters return
 * this, so a rule can be built in one chained expression.
 */
package com.elvator.accessibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CmdIfThen {
    public List<CmdAction> getElseActions() {
        return elseActions;
    }

    public Map<IfCluster, String> getIfClusters() {
        return ifClusters;
    }

    public int[] getIndexPath() {
        return indexPath;
    }

    public List<CmdAction> getThenActions() {
        return thenActions;
    }

    /**
     * The rule keeps the caller's list itself, so later Add calls write into that list.
     */
    public CmdIfThen setElseActions(List<CmdAction> elseActions) {
        this.elseActions = elseActions;
        return this;
    }

    public CmdIfThen setIfClusters(Map<IfCluster, String> ifClusters) {
        this.ifClusters = ifClusters;
        return this;
    }

    public void setIndexPath(int[] indexPath) {
        this.indexPath = indexPath;
    }

    public CmdIfThen setThenActions(List<CmdAction> thenActions) {
        this.thenActions = thenActions;
        return this;
    }

    public CmdIfThen() {
    }

    /**
     * Called with no arguments, the index path is an empty array rather than the null left by the
     * no-argument constructor.
     */
    public CmdIfThen(final int... indexPath) {
        this.indexPath = indexPath;
    }

    public CmdIfThen AddElseAction(CmdAction t) {
        elseActions.add(t);
        return this;
    }

    /**
     * 设置满足的条件。
     *
     * @param ifCluster
     *            条件名称。
     * @param parameter
     *            条件参数。
     */
    public CmdIfThen AddIfCluster(IfCluster ifCluster, final String parameter) {
        // Conditions are keyed by IfCluster in a HashMap, so adding the same cluster again
        // replaces its parameter and the order of conditions is not kept.
        this.ifClusters.put(ifCluster, parameter);
        return this;
    }

    public CmdIfThen AddThenAction(CmdAction t) {
        thenActions.add(t);
        return this;
    }

    /**
     * 方便代码书写
     */

    public CmdIfThen Else(CmdAction t) {
        return AddElseAction(t);
    }

    public CmdIfThen If(IfCluster ifCluster, final String parameter) {
        return AddIfCluster(ifCluster, parameter);
    }

    public CmdIfThen IfTextContains(final String parameter) {
        return If(IfCluster.textContains, parameter);
    }

    public CmdIfThen Then(CmdAction t) {
        return AddThenAction(t);
    }
    /**
     * Shorthand for one then-action of type clickAction carrying the given parameter;
     * ThenClick("OK") adds an action whose parameter is "OK".
     */
    public CmdIfThen ThenClick(final String parameter) {
        return Then(new CmdAction(ActionType.clickAction, parameter));
    }

    private Map<IfCluster, String> ifClusters = new HashMap<IfCluster, String>();

    private int[] indexPath;

    /*
     * 当为ture时，执行下面的动作
     */
    private List<CmdAction> thenActions = new ArrayList<CmdAction>();

    private List<CmdAction> elseActions = new ArrayList<CmdAction>();

}

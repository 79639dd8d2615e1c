/*
 * Builds a small tree of CmdNode objects and checks which descendant each lookup returns. It also
 * checks that CmdIfThen rules, set through the fluent builder or through click on a node, read
 * back unchanged.
 */
package com.elvator.accessibility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CmdNodeTest {

	@Test
	public void commandTreeFindsItsScrollAndKeyNodesAndCarriesItsRules() {
		CmdNode item = new CmdNode("android.widget.TextView", 0, 2, "Wi-Fi").click("Wi-Fi");
		CmdNode list = new CmdNode("android.widget.ListView", Integer.MAX_VALUE, item);
		CmdNode root = new CmdNode("android.widget.FrameLayout", 1, new CmdNode("android.widget.LinearLayout", 2, list));
		root.setCmdIfThen(new CmdIfThen(0, 0).IfTextContains("Off").ThenClick("Wi-Fi").Else(new CmdAction(ActionType.clickAction, "Back")));

		// The scroll node is found two levels below root and the key node one level below that;
		// item has no children, so it has no scroll node.
		assertSame(list, root.scrollNode());
		assertTrue(root.containsScrollNode());
		assertSame(item, root.keyNode());
		assertNull(item.scrollNode());
		// A ListView node on its own, with no children, reports containsScrollNode as false.
		assertFalse(new CmdNode("android.widget.ListView", Integer.MAX_VALUE).containsScrollNode());

		CmdIfThen rule = root.getCmdIfThen();
		assertArrayEquals(new int[] {0, 0}, rule.getIndexPath());
		assertEquals("Off", rule.getIfClusters().get(IfCluster.textContains));
		assertEquals("Wi-Fi", rule.getThenActions().get(0).getParameter());
		assertEquals("Back", rule.getElseActions().get(0).getParameter());
		// click on item stored a rule on that node whose first then-action is a click.
		assertEquals(ActionType.clickAction, item.getCmdIfThen().getThenActions().get(0).getType());
	}
}

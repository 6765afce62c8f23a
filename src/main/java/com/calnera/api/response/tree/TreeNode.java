/*
 * One parsed XML element, as TreeParser builds it: its name, trimmed text, attribute maps, parent,
 * children and nesting level.
 */
package com.calnera.api.response.tree;

import java.util.ArrayList;
import java.util.HashMap;

public class TreeNode {
	public String name;
	public String text;
	public ArrayList attributes = new ArrayList();
	public TreeNode parent;
	public ArrayList children = new ArrayList();
	public int depth;

	/**
	 * Scans the attribute maps in order and returns the value from the first map that holds the
	 * name, or null when none does.
	 */
	public String getAttribute(String name) {
		String ret = null;
		for (int i = 0; i < this.attributes.size(); i++) {
			if (((HashMap) this.attributes.get(i)).containsKey(name)) {
				ret = (String) ((HashMap) this.attributes.get(i)).get(name);
				break;
			}
		}
		return ret;
	}

	public boolean hasChildren() {
		return this.children.size() != 0;
	}
}

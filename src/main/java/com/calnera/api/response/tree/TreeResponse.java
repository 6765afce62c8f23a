/*
 * Result of a TreeParser run: nodes holds the root's direct children, and flatten builds a
 * depth-first list of all nodes that the name lookups search.
 */
package com.calnera.api.response.tree;

import com.calnera.api.response.BaseResponse;

import java.util.ArrayList;

public class TreeResponse extends BaseResponse {
	private static final long serialVersionUID = 1644379649503191465L;
	public ArrayList nodes = new ArrayList();
	private ArrayList flatNodes = new ArrayList();

	public TreeResponse(long expires, boolean background) {
		super(expires, background);
	}

	/**
	 * Each top node is followed by its whole subtree, so A with child B (whose child is C), then
	 * D, gives A, B, C, D.
	 */
	public ArrayList flatten() {
		for (int i = 0; i < this.nodes.size(); i++) {
			this.flatNodes.add(this.nodes.get(i));
			collect((TreeNode) this.nodes.get(i));
		}
		return this.flatNodes;
	}

	public ArrayList findNodesByName(String name) {
		// The flat list is built only while it is empty and is reused afterwards.
		if (this.flatNodes.size() == 0) {
			flatten();
		}
		ArrayList matches = new ArrayList();
		for (int i = 0; i < this.flatNodes.size(); i++) {
			// Name matching is case-sensitive.
			if (((TreeNode) this.flatNodes.get(i)).name.equals(name)) {
				matches.add(this.flatNodes.get(i));
			}
		}
		return matches;
	}

	public void collect(TreeNode parent) {
		ArrayList children = parent.children;
		for (int i = 0; i < children.size(); i++) {
			TreeNode node = (TreeNode) children.get(i);

			this.flatNodes.add(node);
			if (node.hasChildren()) {
				collect(node);
			}
		}
	}

	public boolean containsAllNames(String[] names) {
		// An empty name list is always satisfied; otherwise each name must match at least one
		// node.
		if (names.length == 0) {
			return true;
		}
		if (this.flatNodes.size() == 0) {
			flatten();
		}
		int count = 0;
		for (int i = 0; i < names.length; i++) {
			for (int k = 0; k < this.flatNodes.size(); k++) {
				if (names[i].equals(((TreeNode) this.flatNodes.get(k)).name)) {
					count++;
					break;
				}
			}
		}
		return count == names.length;
	}
}

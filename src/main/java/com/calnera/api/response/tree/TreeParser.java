/*
 * Builds a TreeNode tree from the elements inside a successful result. Each start creates a node
 * and links it under the open node one level up, and each end fills in its text and parent and,
 * for direct children of the root, appends it to the TreeResponse made by parseResult.
 */
package com.calnera.api.response.tree;

import com.calnera.api.response.ResponseHandler;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TreeParser extends ResponseHandler {
	// currently open nodes, keyed by their nesting level
	private HashMap nodesByDepth = new HashMap();
	/**
	 * Own counter of open levels below the root, which moves in step with the base handler's
	 * depth.
	 */
	private int depth = 0;

	private void copyAttributes(TreeNode node, Attributes attr) {
		int len = attr.getLength();
		HashMap tmp = new HashMap();

		for (int i = 0; i < len; i++) {
			tmp.put(attr.getLocalName(i), attr.getValue(i));
			node.attributes.add(tmp);
		}
	}

	@Override
	protected void onElementEnd(String localName) {
		TreeNode node = (TreeNode) this.nodesByDepth.remove(Integer
				.valueOf(this.depth));
		node.text = getText();
		node.parent = ((TreeNode) this.nodesByDepth.get(Integer.valueOf(this.depth - 1)));
		this.depth -= 1;
		// getDepth still gives the ending element's level here, so only the root's children go
		// into nodes; deeper nodes are reached through children.
		if (getDepth() == 1) {
			((TreeResponse) this.result).nodes.add(node);
		}
	}

	@Override
	protected void onElementStart(String localName, Attributes attrs) {
		TreeNode parent = (TreeNode) this.nodesByDepth.get(Integer.valueOf(this.depth));
		this.depth += 1;
		TreeNode node = new TreeNode();
		node.name = localName;
		node.depth = getDepth();
		copyAttributes(node, attrs);
		this.nodesByDepth.put(Integer.valueOf(this.depth), node);
		if (parent != null) {
			parent.children.add(node);
		}
	}

	@Override
	protected TreeResponse parseResult(String expires, String background) {
		long expireTime;
		try {
			// Same defaults as BaseResponse: an unparseable expires gives 0, and background is
			// false only for "false".
			expireTime = Long.parseLong(expires);
		} catch (Exception e) {
			expireTime = 0;
		}
		boolean isBackground = !"false".equalsIgnoreCase(background);
		return new TreeResponse(expireTime, isBackground);
	}

	@Override
	public final void endDocument() throws SAXException {
		super.endDocument();
	}
}

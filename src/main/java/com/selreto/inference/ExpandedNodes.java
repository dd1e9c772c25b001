/*
 * Collects the nodes produced by expanding one noisy node: added nodes go into an ordered list,
 * and named ones go into a map where a repeated name replaces the earlier entry.
 */
package com.selreto.inference;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ExpandedNodes {
	private List<Node> nodes = new ArrayList<Node>();
	private Map<String, Node> nodesByName = new HashMap<String, Node>();

	final void putNamed(String name, Node node) {
		nodesByName.put(name, node);
	}

	final void addNode(Node node) {
		nodes.add(node);
	}
}

/*
 * Answers reachability questions over an adjacency map that is held by reference, using
 * breadth-first search.
 */
package com.dorrerio.autoRca.utility;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Directed graph given as node -> next nodes.
 */
public class Graph {

	private HashMap<String, HashSet<String>> adjacency;

	public Graph(HashMap<String, HashSet<String>> adjacency) {
		this.adjacency = adjacency;
	}

	/**
	 * The nodes reached from key along the edges, key included.
	 */
	public HashSet<String> getconnectedComponent(String key) {
		HashSet<String> visited = new HashSet<String>();
		ArrayDeque<String> queue = new ArrayDeque<String>();
		visited.add(key);
		queue.add(key);
		while (!queue.isEmpty()) {
			// A node with no entry, key included, simply has no out-edges, and a false return from
			// visited.add prevents revisits, so cycles terminate. Example: a->b, b->a, b->c gives
			// {a,b,c} from a and {c} from c.
			HashSet<String> next = adjacency.get(queue.poll());
			if (next == null)
				continue;
			for (String node : next) {
				if (visited.add(node))
					queue.add(node);
			}
		}
		return visited;
	}

}

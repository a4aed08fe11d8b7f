/*
 * A node-to-details map whose insertion order LinkedHashMap keeps; adding a node that is already
 * present replaces its details but keeps its first position.
 */
package com.dorrerio.autoRca.utility;

import java.util.LinkedHashMap;

/**
 * Nodes of an incident graph as stored in probableRootCause: Gson writes it as one flat JSON
 * object of string values, {"node":"details",...}, in the order the nodes were added.
 */
public class DbRca extends LinkedHashMap<String, String> {

	public DbRca() {
		super();
	}

	public void addNode(String node, String details) {
		put(node, details);
	}

}

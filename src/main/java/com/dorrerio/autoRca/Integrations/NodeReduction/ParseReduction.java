/*
 * Builds the reduced graph in three passes. First it picks one node to keep for each merge key
 * among the nodes present in the graph. Then it maps every such node's hashKey to the kept node's
 * hashKey. Finally it rewrites both the adjacency keys and the causer lists through that map,
 * dropping duplicates and self-references. Nodes without a merge key or outside the graph keep
 * their own hashKey.
 */
package com.dorrerio.autoRca.Integrations.NodeReduction;

import com.dorrerio.autoRca.core.GraphRCA;
import com.dorrerio.autoRca.core.rca.ServerRca.Referencer;
import com.dorrerio.autoRca.utility.RcaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reduced node engine: the graph of GraphRCA.getGraphAdj with the instances of a multi-instance
 * node merged. Nodes of the same metId whose vectors differ only in the instance level (the third,
 * e.g. "T>S>I1" and "T>S>I2") become one node, kept under the hashKey of its earliest instance.
 */
public class ParseReduction
{
  public static HashMap<String, ArrayList<String>> ParseNodeMapper(Referencer referencer)
  {
    // Only nodes that appear in this adjacency take part in merging, so nodes that are not
    // reachable from the root are ignored.
    HashMap<String, ArrayList<String>> adjList = new GraphRCA().getGraphAdj(referencer.getRcaNodeMapper());

    // merge key ("metId#T>S>*[>...]") -> node kept for the group, among the nodes of the graph
    HashMap<String, RcaNode> groups = new HashMap<String, RcaNode>();
    for(RcaNode node : referencer.getRcaNodeMapper().values())
    {
      String mergeKey = getMergeKey(node);
      if(mergeKey == null || !adjList.containsKey(node.getHashKey()))
        continue;
      RcaNode kept = groups.get(mergeKey);
      // The earliest sample time wins, and equal times fall to the lexicographically smaller key,
      // so the choice does not depend on the map's iteration order.
      if(kept == null || node.getData().getTimeStampMillis() < kept.getData().getTimeStampMillis()
          || (node.getData().getTimeStampMillis() == kept.getData().getTimeStampMillis() && node.getKey().compareTo(kept.getKey()) < 0))
        groups.put(mergeKey, node);
    }

    // hashKey of every node -> hashKey of the node that stands for it
    HashMap<String, String> reducedKey = new HashMap<String, String>();
    for(RcaNode node : referencer.getRcaNodeMapper().values())
    {
      String mergeKey = getMergeKey(node);
      if(mergeKey != null && adjList.containsKey(node.getHashKey()))
        reducedKey.put(node.getHashKey(), groups.get(mergeKey).getHashKey());
    }

    HashMap<String, ArrayList<String>> reducedAdj = new HashMap<String, ArrayList<String>>();
    for(Map.Entry<String, ArrayList<String>> entry : adjList.entrySet())
    {
      // Merged instances share one key, so their causer lists are accumulated into a single list.
      String key = reducedKey.getOrDefault(entry.getKey(), entry.getKey());
      if(!reducedAdj.containsKey(key))
        reducedAdj.put(key, new ArrayList<String>());
      ArrayList<String> causers = reducedAdj.get(key);
      for(String causer : entry.getValue())
      {
        String reducedCauser = reducedKey.getOrDefault(causer, causer);
        // the instances of one node no longer cause each other
        if(!reducedCauser.equals(key) && !causers.contains(reducedCauser))
          causers.add(reducedCauser);
      }
    }
    return reducedAdj;
  }

  // null for a node without an instance level (e.g. the root, "T>S")
  private static String getMergeKey(RcaNode node)
  {
    // Data is required because the kept node is chosen by its sample time.
    if(node.getVector() == null || node.getData() == null)
      return null;
    String[] levels = node.getVector().split(">");
    if(levels.length < 3)
      return null;
    // The instance level is replaced, e.g. "T>S>I1>Q" becomes "metId#T>S>*>Q", so deeper levels
    // must still agree for two nodes to merge.
    levels[2] = "*";
    return node.getMetId() + "#" + String.join(">", levels);
  }
}

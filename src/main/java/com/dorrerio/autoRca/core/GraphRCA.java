/*
 * walk does the core work. It goes breadth-first from every node named "root" through each node's
 * causers, resolving each node to the version held in the map under its key, and records hashKey
 * to causers in visiting order. getGraphAdj turns that into deduplicated hashKey lists, and
 * getGraphNodes lists node details in the same order. getRoot runs on the finished adjacency and
 * needs no map.
 */
package com.dorrerio.autoRca.core;

import com.dorrerio.autoRca.utility.DbRca;
import com.dorrerio.autoRca.utility.RcaNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The incident graph of a server RCA, read from the Referencer's node map ("name#vector" ->
 * RcaNode). Nodes are named by hashKey; each points to the nodes that caused it.
 */
public class GraphRCA
{
  /**
   * hashKey -> hashKeys of the node's causers, for the nodes reachable from the root node, so that
   * nodes created but never kept as causers stay out.
   */
  public HashMap<String, ArrayList<String>> getGraphAdj(ConcurrentHashMap<String, RcaNode> rcaNodeMapper)
  {
    HashMap<String, ArrayList<String>> adj = new HashMap<String, ArrayList<String>>();
    for (Map.Entry<String, ArrayList<RcaNode>> entry : walk(rcaNodeMapper).entrySet())
    {
      ArrayList<String> causers = new ArrayList<String>();
      for (RcaNode causer : entry.getValue())
      {
        // Two causer objects with the same hashKey are listed once.
        if (!causers.contains(causer.getHashKey()))
          causers.add(causer.getHashKey());
      }
      adj.put(entry.getKey(), causers);
    }
    return adj;
  }

  /**
   * The nodes without causers: the probable root causes.
   */
  public static ArrayList<String> getRoot(HashMap<String, ArrayList<String>> adj)
  {
    // Any node with an empty causer list counts, including the root node itself when nothing
    // caused it; the order follows the HashMap's iteration.
    ArrayList<String> roots = new ArrayList<String>();
    for (Map.Entry<String, ArrayList<String>> entry : adj.entrySet())
    {
      if (entry.getValue().isEmpty())
        roots.add(entry.getKey());
    }
    return roots;
  }

  /**
   * The graph's nodes, root first: hashKey -> "name#vector$metId$time$value".
   */
  public DbRca getGraphNodes(ConcurrentHashMap<String, RcaNode> rcaNodeMapper)
  {
    DbRca dbRca = new DbRca();
    // If two nodes share a hashKey, the one iterated last stands for it.
    HashMap<String, RcaNode> nodes = getRcaNodeMapperHashasKey(rcaNodeMapper);
    for (String hashKey : walk(rcaNodeMapper).keySet())
    {
      RcaNode node = nodes.get(hashKey);
      // A causer that is not in the map keeps its own object in walk and appears in the adjacency,
      // but it is left out here when its hashKey has no node in the map.
      if (node == null)
        continue;
      // e.g. "name#vector$metId$time$value"; a node without data contributes only
      // "name#vector$metId".
      String details = node.getKey() + "$" + node.getMetId();
      if (node.getData() != null)
        details += "$" + node.getData().getTimeStampStr() + "$" + node.getData().getGraphVal();
      dbRca.addNode(hashKey, details);
    }
    return dbRca;
  }

  public HashMap<String, RcaNode> getRcaNodeMapperHashasKey(ConcurrentHashMap<String, RcaNode> rcaNodeMapper)
  {
    HashMap<String, RcaNode> nodes = new HashMap<String, RcaNode>();
    for (RcaNode node : rcaNodeMapper.values())
    {
      nodes.put(node.getHashKey(), node);
    }
    return nodes;
  }

  /**
   * Breadth-first from the root node (name "root"): hashKey -> causers, in visiting order. A
   * causer is taken as the map holds it under its key, since the Referencer may have rebuilt it; a
   * node listing itself is not its own causer.
   */
  private LinkedHashMap<String, ArrayList<RcaNode>> walk(ConcurrentHashMap<String, RcaNode> rcaNodeMapper)
  {
    LinkedHashMap<String, ArrayList<RcaNode>> visited = new LinkedHashMap<String, ArrayList<RcaNode>>();
    LinkedList<RcaNode> queue = new LinkedList<RcaNode>();
    for (RcaNode node : rcaNodeMapper.values())
    {
      // Every node named "root" seeds the queue, so several roots give one merged traversal.
      if ("root".equals(node.getMetName()))
        queue.add(node);
    }

    while (!queue.isEmpty())
    {
      RcaNode node = current(rcaNodeMapper, queue.poll());
      // Duplicates are checked when a node is taken from the queue, so a node reached by two paths
      // is expanded once and cycles end.
      if (visited.containsKey(node.getHashKey()))
        continue;
      ArrayList<RcaNode> causers = new ArrayList<RcaNode>();
      if (node.getCausers() != null)
      {
        for (RcaNode causer : node.getCausers())
        {
          RcaNode currentCauser = current(rcaNodeMapper, causer);
          // The comparison is on the resolved node's hashKey, so a node listed as its own causer
          // through a rebuilt copy is still dropped.
          if (currentCauser.getHashKey().equals(node.getHashKey()))
            continue;
          causers.add(currentCauser);
          // Causers already visited are queued again but skipped when they are taken from the
          // queue.
          queue.add(currentCauser);
        }
      }
      visited.put(node.getHashKey(), causers);
    }
    return visited;
  }

  private RcaNode current(ConcurrentHashMap<String, RcaNode> rcaNodeMapper, RcaNode node)
  {
    // The lookup is by getKey ("name#vector"), not by hashKey, which is why a rebuilt node
    // replaces the stale reference.
    RcaNode mapped = rcaNodeMapper.get(node.getKey());
    return mapped != null ? mapped : node;
  }
}

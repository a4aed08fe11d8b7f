/*
 * Holds one metric series as a node of a cause graph: metric, vector, sample data, the nodes
 * recorded as its causers and an explored flag. Its key, of the form 'metric#vector', gives an MD5
 * hash key and a multi-instance key that keeps only the first three vector levels, with its own
 * hash.
 */
package com.dorrerio.autoRca.utility;

import Cav.ML.Utility.Utils;
import Cav.ML.Utility.fetch.resJson.SampleData;

import java.util.ArrayList;
import java.util.HashSet;

public class RcaNode{

	public String key;

	public String metId;
	public String metName;
	public String vector;
	public SampleData data;
	public boolean explored;
        public ArrayList<RcaNode> causers;
	public String hashKey;
        public String multiinstancehashKey;
	public HashSet<String> multiinstKeys = new HashSet<String>();
        public String multiinstanceKey = "NA";
        
	
	public RcaNode() {
	}

	/**
	 * Takes both hash keys as given; metId and multiinstanceKey become 'NA', data stays null and
	 * explored false.
	 */
	public RcaNode(String key, String metName, String vector, ArrayList<RcaNode> causers,HashSet<String> multiinstKeys, String hashKey,String multiinstancehashKey) {
		super();
		this.key = key;
		this.metName = metName;
		this.vector = vector;
		this.multiinstKeys = multiinstKeys;
                this.hashKey = hashKey;
                this.metId = "NA" ;
                this.causers = causers;
                this.hashKey = hashKey;
                this.multiinstancehashKey = multiinstancehashKey;
                this.multiinstanceKey = "NA" ;
	}
	
	// Reduces "metric#a>b>c>d..." to the metric plus the first three vector levels
	private String toMultiInstanceKey(String key)
	{
	   String keyParts[] = key.split("#");	  
	   // A key without '#' throws here and the constructor falls back to the full key.
	   // 'cpu#T>S>I>P' becomes 'cpu#T>S>I'; 'cpu#T>S>I' is returned unchanged.
	   String vecs[] = keyParts[1].split(">");
	            if(vecs.length >= 4)
		   {
	               return keyParts[0]+"#"+vecs[0]+">"+vecs[1]+">"+vecs[2];
		   }
	    return key;
	}

	public RcaNode(String metId, String metName, String vector, SampleData data, String key) {
		super();
		this.metId = metId;
		this.metName = metName;
		this.vector = vector;
		this.data = data;
		this.explored = false;
                this.causers = new ArrayList<RcaNode>();
		this.key = key;
		
		try{
		  // If hashing fails, the raw key serves as the hash key.
		  this.hashKey = Utils.generateMD5Hash(this.key);
		}catch(Exception e){
		  this.key = key;
		  this.hashKey = key;
		  e.printStackTrace();
		}
		
		try{
		  String mKey = toMultiInstanceKey(this.key);
		  this.multiinstancehashKey = Utils.generateMD5Hash(mKey);
		  this.multiinstanceKey = mKey;
		}catch(Exception e){
		  this.multiinstancehashKey = key;
		  this.multiinstanceKey = key;
		  e.printStackTrace();
		}
	}

	/**
	 * The causers list is shared, not copied, so adding a causer through either node changes both;
	 * the multi-instance fields keep their defaults ('NA', an empty set, null).
	 */
	public RcaNode(RcaNode rcaNode) {
		this.metId = rcaNode.getMetId();
		this.metName = rcaNode.getMetName();
		this.vector = rcaNode.getVector();
		this.data = rcaNode.getData();
		this.explored = rcaNode.isExplored();
                this.causers = rcaNode.getCausers();
		this.key = rcaNode.getKey();
		this.hashKey = rcaNode.getHashKey();
	}



	public boolean isExplored() {
		return explored;
	}

	public void setExplored(boolean explored) {
		this.explored = explored;
	}

	public String getMetId() {
		return metId;
	}

	public void setMetId(String metId) {
		this.metId = metId;
	}

	public String getMetName() {
		return metName;
	}

	public void setMetName(String metName) {
		this.metName = metName;
	}

	public String getVector() {
		return vector;
	}

	public void setVector(String vector) {
		this.vector = vector;
	}

	public SampleData getData() {
		return data;
	}

	public void setData(SampleData data) {
		this.data = data;
	}

	public ArrayList<RcaNode> getCausers() {
		return causers;
	}

	public void setCausers(ArrayList<RcaNode> causers) {
		// Appends rather than replaces, so causers must be non-null; the no-argument constructor
		// leaves it null.
		this.causers.addAll(causers);
	}
	
	public String getKey(){
		return key;
	}
	
	public String getHashKey(){
		return hashKey;
	}
	public String getMultiKey(){
	  return multiinstanceKey;
	}
	
	
	 /**
	  * Identity equality is kept, so two nodes with the same key stay distinct in sets and maps.
	  */
	 @Override
  public int hashCode() {
  return super.hashCode();

  }
  
  @Override
  public boolean equals(Object obj) {
      return super.equals(obj);
  }

  public String getMultiinstancehashKey() {
    return multiinstancehashKey;
  }
  
  public HashSet<String> getMultiinstKeys() {
    return multiinstKeys;
  }

  public void setMultiinstKeys(HashSet<String> multiinstKeys) {
    this.multiinstKeys = multiinstKeys;
  }
  
}

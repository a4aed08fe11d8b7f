/*
 * Holds one alert as plain fields, set by one of three constructors that differ only in which
 * optional fields they fill. compareTo orders alerts by Alert_time, and AlertHistoryFile relies on
 * that when it sorts each cached list. equals matches on group id, graph id, time, vector, alert
 * id and status. getId and getGrpGraphName split groId and graId on "_": getId builds the key that
 * AlertHistoryFile compares with responseTimeMetricId, and getGrpGraphName builds a name pair.
 */
package com.dorrerio.autoRca.utility;

public class Alert_Data implements Comparable<Alert_Data>{
    public String aId;
 public String Alert_Type;
 public Integer Severity;
 public String Status;
 public Long Alert_time;
 public String Alert_Message;
 public String Tier;
 public String vName;
 public String rName;
 public String Server;
 public String Alert_Value;
 public String Threshold;
 public String Derived_vector;
 public String Graph_Type;
 public String Instance;
 /**
  * groId and graId are private, unlike most fields, and getId, getGrpGraphName and equals all read
  * them, so both must be non-null for those methods to work.
  */
 private String groId;
 private String graId;
 public Integer pSev;
 public String anomalous;
 public String incidentId;
 public String tierIncidentId;
 public String Ip;
 /**
  * Starts at -3 and changes only through setRcaFlag.
  */
 public Integer rcaFlag=-3;
 /**
  * Both default to empty strings, and only the second constructor or the setters replace them, so
  * alerts built with the other constructors return "" rather than null.
  */
 public String groname="";
 public String grpname="";
 
 /**
  * Leaves incidentId, tierIncidentId and anomalous null and the group and graph names empty.
  * AlertHistoryFile builds every alert with this form, passing the ip either bare or with "##" and
  * the test run appended.
  */
 public Alert_Data(String aId, String Alert_Type, Integer Severity,   String Status, Long Alert_time,  String Alert_Message,
		  String Tier, String vName,  String Server,
		  String Alert_Value, String Threshold,  String Derived_vector,  String Graph_Type,String Instance,String groId,String graId,Integer pSev,
		  String rName,  String ip) {
     super();
     this.aId = aId;
  this.Alert_Type = Alert_Type;
  this.Severity = Severity;
  this.Status = Status;
  this.Alert_time = Alert_time;
  this.Alert_Message = Alert_Message;
  this.Tier = Tier;
  this.vName = vName;
  this.Server = Server;
  this.Alert_Value = Alert_Value;
  this.Threshold = Threshold;
  this.Derived_vector = Derived_vector;
  this.Graph_Type = Graph_Type;
  this.Instance = Instance;
  this.groId=groId;
  this.graId=graId;
  this.pSev=pSev;
  this.rName=rName;
  Ip=ip;
 }

/**
 * Same as the first constructor plus the two display names; gropname is stored in groname.
 */
public Alert_Data(String aId, String Alert_Type, Integer Severity,   String Status, Long Alert_time,  String Alert_Message,
		  String Tier, String vName,  String Server,
		  String Alert_Value, String Threshold,  String Derived_vector,  String Graph_Type,String Instance,String groId,String graId,Integer pSev,
		  String rName,  String ip,String gropname,String grpname) {
     super();
     this.aId = aId;
  this.Alert_Type = Alert_Type;
  this.Severity = Severity;
  this.Status = Status;
  this.Alert_time = Alert_time;
  this.Alert_Message = Alert_Message;
  this.Tier = Tier;
  this.vName = vName;
  this.Server = Server;
  this.Alert_Value = Alert_Value;
  this.Threshold = Threshold;
  this.Derived_vector = Derived_vector;
  this.Graph_Type = Graph_Type;
  this.Instance = Instance;
  this.groId=groId;
  this.graId=graId;
  this.pSev=pSev;
  this.rName=rName;
  Ip=ip;
  this.groname=gropname;
  this.grpname=grpname;
 }

 /**
  * Sets the incident ids and anomalous but not the group and graph names; ip comes last here,
  * after anomalous, so the argument order differs from the other two forms.
  */
 public Alert_Data(String aId, String Alert_Type, Integer Severity,   String Status, Long Alert_time,  String Alert_Message,
		  String Tier, String vName,  String Server,
		  String Alert_Value, String Threshold,  String Derived_vector,  String Graph_Type,String Instance,String groId,String graId,Integer pSev,
		  String rName, String incidentId,String tierIncidentId,String anomalous,  String ip) {
     super();
     this.aId = aId;
  this.Alert_Type = Alert_Type;
  this.Severity = Severity;
  this.Status = Status;
  this.Alert_time = Alert_time;
  this.Alert_Message = Alert_Message;
  this.Tier = Tier;
  this.vName = vName;
  this.Server = Server;
  this.Alert_Value = Alert_Value;
  this.Threshold = Threshold;
  this.Derived_vector = Derived_vector;
  this.Graph_Type = Graph_Type;
  this.Instance = Instance;
  this.groId=groId;
  this.graId=graId;
  this.pSev=pSev;
  this.rName=rName;
  this.incidentId = incidentId;
  this.anomalous=anomalous;
  Ip=ip;
  this.tierIncidentId = tierIncidentId;
 }
 
 
 
 
 @Override
 public boolean equals(Object object){
      boolean sameSame = false;
      
      // All six fields must match, while Severity, pSev and Ip are ignored, so two rows that
      // differ only in severity are equal. A null in any of the six fields of this object throws
      // NullPointerException.
      if (object != null && object instanceof Alert_Data) {
          sameSame = this.groId.equals(((Alert_Data) object).groId) && this.graId.equals(((Alert_Data) object).graId) && this.Alert_time.equals(((Alert_Data) object).Alert_time) && this.vName.equals(((Alert_Data) object).vName) && this.aId.equals(((Alert_Data) object).aId) && this.Status.equals(((Alert_Data) object).Status);
      }

      return sameSame;
 }
  
  public long getTime() {
        return Alert_time;
  }


  public String getMessage() {
          return Alert_Message;
  }

  public String getStatus() {
	 return Status.replace("\"", "");
  }
  // will return groupId_graphId
  public String getId() {
	  // Takes the second "_" part of each id when there is one, else the whole id: groId "Grp_10"
	  // with graId "Gr_5" gives "10_5", and "10" with "5" also gives "10_5"; any part after the
	  // second is dropped.
	  String[] groIdParts = groId.split("_");
	  String groupId;
	  if(groIdParts.length > 1 ) {
		  groupId = groIdParts[1]; 
	  } else {
		 groupId =  groIdParts[0];
	  }
	  

	  String[] graIdParts = graId.split("_");
	  String graphId;
	  if(graIdParts.length > 1 ) {
		  graphId = graIdParts[1]; 
	  } else {
		  graphId =  graIdParts[0];
	  }
	  
	  return groupId + "_" + graphId;
  }
  
  // will return groupName:graphName, taken from the parts before the first "_"
  public String getGrpGraphName() {
	  // For groId "Grp_10" and graId "Gr_5" this yields "Grp:Gr"; an id with no "_" is used whole.
	  String[] groIdParts = groId.split("_");
	  String groupName = groIdParts[0];
	  

	  String[] graIdParts = graId.split("_");
	  String graphName = graIdParts[0];
	  

	  
	  return groupName + ":" + graphName;
  }

  /**
   * Unlike the raw vName field, the quotes are stripped here.
   */
  public String getVector() {
	  return this.vName.replace("\"", "");
  }
  
  @Override
  public String toString() {
	  return this.aId+" "+this.Alert_Type+" "+this.Severity+" "+this.Status+" "+this.Alert_Message+" "+this.Tier+" "+this.vName+" "+this.Server+" "+
   this.Alert_Value+" "+this.Threshold+" "+this.Derived_vector+" "+this.Graph_Type+" "+this.Instance+" "+this.groId+" "+this.graId+" "+this.pSev;
          
  }


@Override
public int compareTo(Alert_Data o) {
	// Orders by Alert_time in ascending order; a null time on either side throws
	// NullPointerException.
	return this.Alert_time.compareTo(o.Alert_time);
}

public String getAnomalous() {
	return anomalous;
}

public void setAnomalous(String anomalous) {
	this.anomalous = anomalous;
}

public String getIncidentId() {
	return incidentId;
}

public Integer getRcaFlag() {
	return rcaFlag;
}

public void setRcaFlag(Integer rcaFlag) {
	this.rcaFlag = rcaFlag;
}

public String getGroId() {
	return groId;
}

public String getGraId() {
	return graId;
}

public String getIp() {
	return Ip;
}

public String getGroname() {
	return groname;
}

public String getGrpname() {
	return grpname;
}

public void setGroname(String groname) {
	this.groname = groname;
}

public void setGrpname(String grpname) {
	this.grpname = grpname;
}

/**
 * Changing groId or graId also changes what getId, getGrpGraphName and equals return for this
 * alert.
 */
public void setGroId(String groId) {
	this.groId = groId;
}

public void setGraId(String graId) {
	this.graId = graId;
}

public String getAlert_Value() {
	return Alert_Value;
}

public void setAlert_Value(String alert_Value) {
	Alert_Value = alert_Value;
}

}

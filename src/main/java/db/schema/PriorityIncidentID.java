/*
 * Immutable wrapper around one incident id, set once by the constructor.
 */
package db.schema;

/** Row of the priority_incidents table: an incident to re-analyse first. */
public class PriorityIncidentID {

  private String incidentId;

  public PriorityIncidentID(String incidentId) {
    this.incidentId = incidentId;
  }

  public String getIncidentId() {
    return incidentId;
  }
}

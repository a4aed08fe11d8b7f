// Stand-in for the platform's data-transfer classes (outside library, not served by Maven Central): severity filter of an event query.
package com.dorrerio.web.dto.alert.event;

public class SeverityFilter {
}

/*
 * Immutable value for one filter_rules row, set entirely by the constructor.
 */
package db.schema;

/**
 * Row of the filter_rules table: a regular expression for the alerts of a module, positive or
 * negative.
 */
public class FilterRules {

  private String module;
  private boolean positive;
  private String pattern;

  /**
   * The tests insert rules with positive false that name a tier>server>jvm>transaction vector.
   */
  public FilterRules(String module, boolean positive, String pattern) {
    this.module = module;
    this.positive = positive;
    this.pattern = pattern;
  }

  public String getPattern() {
    return pattern;
  }
}

package com.dalvinia.trainer.model;

import com.aldelix.util.TextFactory;

import java.util.Arrays;
import java.util.Collection;

/**
 * Each testcase may be a different type.
 */
public final class TestcaseType {

  /**
   * Builds a new array on each call, so changing it leaves the shared defaults untouched.
   */
  public static TestcaseType [] getDefaultTypes() {
    return new TestcaseType[] {
      HTTP, REAL_BROWSER
    };
  }
  
  /**
   * The id also serves as the text key for looking up the label.
   */
  public TestcaseType(String id)
  {
    this(id, TextFactory.getText(id));
  }

  public TestcaseType(String id, String label)
  {
    _id = id;
    _label = label;
  }
  
  /**
   * @return unique identifier
   */
  public String getId() { return _id; }
  
  /**
   * @return descriptive (UI) label
   */
  public String getLabel() { return _label; }
  
  /**
   * @return {@link #getId()}
   */
  @Override
  public String toString() { return _id; }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (!(obj instanceof TestcaseType))
      return false;
    TestcaseType that = (TestcaseType) obj;
    // Only the id decides equality; two types with different labels but the same id are equal.
    return this._id.equals(that._id);
  }

  @Override
  public int hashCode() { return this.getClass().hashCode() + _id.hashCode(); }
  
  /**
   * Looks only among HTTP and REAL_BROWSER, and throws for any other id.
   */
  public static TestcaseType getTypeById(String id) {
    Collection<TestcaseType> types = Arrays.asList(getDefaultTypes());
    return getTypeById(id, types);
  }
  
  /**
   * The identifier must exist in the input list. Only case-sensitive comparisons are allowed.
   * 
   * @param id the case-sensitive identifier
   * @param types the types to search
   * @return the first instance having the ID
   */
  public static TestcaseType getTypeById(String id, Collection<TestcaseType> types) {
      // A null id throws NullPointerException; with no match the method throws rather than
      // returning null.
      for (TestcaseType tt : types) {
        if (id.equals(tt.getId()))
          return tt;
      }
    throw new IllegalArgumentException(id);
  }
  
  private final String _id;
  private final String _label;
  
  /**** Default values ****/
  
  /**
   * Test case type for plain HTTP traffic.
   */
  static public final TestcaseType HTTP = new TestcaseType("HTTP");

  /**
   * Test case type that uses a real browser.
   */
  static public final TestcaseType REAL_BROWSER = new TestcaseType("Real_Browser");

}

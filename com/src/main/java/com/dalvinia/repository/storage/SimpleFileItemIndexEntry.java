/*
 * Records one stored item for the index: its id, whether it holds raw bytes or a serialized
 * object, an optional type detail, and the referrers that hold it, keyed by referrer id. The
 * referrer count decides deletion, and toString produces the lines of the text index.
 */
package com.dalvinia.repository.storage;

import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReferrer;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleFileItemIndexEntry implements Serializable {
  public SimpleFileItemIndexEntry(RepositoryItemID id,
      ItemStorageType type, String type_detail) {
    _id = id;
    _type = type;
    _type_detail = type_detail;
  }

  public ItemStorageType getType() {
    return _type;
  }

  public void addReferrer(RepositoryItemReferrer referrer) {
    // Keyed by referrer id, so adding the same referrer twice keeps one entry and only refreshes
    // its label.
    _referrers.put(referrer.getId(),
        referrer.getClass().getSimpleName() + ": " + referrer.getName());
  }

  public void removeReferrer(RepositoryItemID referrer_id) {
    _referrers.remove(referrer_id);
  }

  public int getNumberReferrers() {
    return _referrers.size();
  }

  public RepositoryItemID getId() {
    return _id;
  }

  public Map<RepositoryItemID, String> getReferrerListCopy() {
    // A read-only view of the live map, so later adds and removes show through it.
    return Collections.unmodifiableMap(_referrers);
  }

  public String getTypeDetail() {
    return _type_detail;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(getId());
    sb.append(": ");
    sb.append(getType().toString());

    if (getTypeDetail() != null) {
      sb.append("(");
      sb.append(getTypeDetail());
      sb.append(")");
    }

    // Each referrer gets its own indented line, e.g. "<id>: OBJECT(String)" then "  <referrer id>:
    // <label>"; BYTES items have no detail and so no parentheses.
    for (RepositoryItemID referrer_id : _referrers.keySet()) {
      sb.append("\n  ");
      sb.append(referrer_id.asString());
      sb.append(": ");
      sb.append(_referrers.get(referrer_id));
    }

    return sb.toString();
  }

  //
  // Data members
  //

  private RepositoryItemID _id;
  private ItemStorageType _type;
  private String _type_detail;

  private Map<RepositoryItemID, String> _referrers = new HashMap<RepositoryItemID, String>();
  private static final long serialVersionUID = -2509926136148498942L;
}

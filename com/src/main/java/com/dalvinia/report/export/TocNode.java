/*
 * Holds one table-of-contents entry and renders it as a single script call to the client-side tree
 * object. The selected flag picks the call name, the expansion picks the first argument, and the
 * name and tip are escaped as script string literals.
 */
package com.dalvinia.report.export;

import freemarker.template.utility.StringUtil;

public class TocNode {

  public TocNode(String name, String id, String tip) {
    _name = name;
    _id = id;
    _tip = tip;
    _selected = false;
    _expansion = COLLAPSED;
  }
  
  public void setSelected(boolean selected) {
    _selected = selected;
  }
  
  public void setExpansion(int expansion) {
    _expansion = expansion;
  }
  
  /**
   * Selected nodes are emitted as tree.put, all others as tree.add.
   */
  public String getSelection() {
    if(_selected) {
      return "put";
    } else {
      return "add";
    }
  }
  
  public String getExpansion() {
    // Only EXPANDED maps to "1"; COLLAPSED and any other value give "0".
    if(_expansion == EXPANDED) {
      return "1";
    } else {
      return "0";
    }
  }
  
  public String getName() {
    return _name;
  }

  public String getId() {
    return _id;
  }

  public String getTip() {
    if (_tip == null) {
      return "";
    } else {
      return _tip;
    }
  }

  /**
   * Example: a selected, expanded node named "Intro" with id "intro" and a null tip yields
   * tree.put(1,'Intro','content','intro','','','');.
   */
  public String toJavascriptString() {
    return "tree." + getSelection() +
        "(" +
        getExpansion() +
        ",'" + StringUtil.javaScriptStringEnc(getName()) +
        "','content'," +
        "'" + getId() + "'," +
        "'" + StringUtil.javaScriptStringEnc(getTip()) + "'," +
        "'','');";
  }
  
  boolean _selected;
  int _expansion;
  String _name;
  String _id;
  String _tip;
  public static final int EXPANDED = 3;
  public static final int COLLAPSED = 4;
}

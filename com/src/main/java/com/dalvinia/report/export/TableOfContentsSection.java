/*
 * Builds the tree-menu table of contents from the report's section hierarchy. The constructor
 * registers the menu's script, stylesheet and images with the report's resource manager. getNodes
 * walks the tree from the root section once and caches the flattened list. registerData hands the
 * node list to the template as "nodes", and initializeDataProvider passes each node as a script
 * call under "TocNodeList". The selected flag is fixed when the list is first built, so it only
 * marks the default section if registerData ran before the first getNodes call.
 */
package com.dalvinia.report.export;

import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableOfContentsSection extends ReportSection {
  public TableOfContentsSection(ReportSection parent_section) {
    super(parent_section, ID);
    // Registers sixteen files: the menu script, its stylesheet and the gif images it draws with.
    // Each one is registered as the section is built.
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu.js"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu.css"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-close.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-empty.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-endline.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-endminus.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-endplus.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-item.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-minicon.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-open.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-passline.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-rectminus.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-rectplus.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-tieline.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-tieminus.gif"));
    getReport().getResourceManager().registerResource(
        new FileResource(getReport(), "export/treemenu-tieplus.gif"));
  }
  
  protected String getTemplateName() {
    return "export/toc.html";
  }

  public boolean isNavigable() {
    return false;
  }

  public boolean isShownInParent() {
    return false;
  }
  
  protected void registerData(HashMap properties) {
    super.registerData(properties);
    // This must be set before the first getNodes call, because addNodes compares each section
    // against it and the cached list is never rebuilt.
    _selected_section = getReport().getDefaultSection();
    properties.put("nodes", getNodes());
  }
  
  /**
   * The list is built lazily on first call and reused afterwards, so both registerData and
   * initializeDataProvider see the same node objects.
   */
  private List<TocNode> getNodes() {
    if (_nodes == null) {
      _nodes = new ArrayList<TocNode>();
      addNodes(getRootSection(), 0);
    }
    return _nodes;
  }
  
  /**
   * Depth-first, pre-order walk, so a parent always comes before its children in the list. A
   * non-navigable section is skipped together with its whole subtree; this is how the index and
   * table-of-contents sections leave themselves out.
   */
  private void addNodes(ReportSection section, int level) {
    if (!section.isNavigable()) {
      return;
    }
    
    // Create prefix spacing based on section depth.
    StringBuffer name = new StringBuffer(section.getTitle());
    // One leading space per depth level; for example, a section titled "Summary" at level 2
    // becomes "  Summary", and the root at level 0 is unpadded.
    for (int i = 0; i < level; ++i) {
      name.insert(0, " ");
    }

    TocNode node = new TocNode(
        name.toString(), section.getId(), section.getDescription());
    
    if(section.isExpandedByDefault()) {
      node.setExpansion(TocNode.EXPANDED);
    }
        
    // The comparison is by identity, so only the exact default section object is marked; while
    // _selected_section is still null, no node is marked.
    if(section == _selected_section) {
      node.setSelected(true);
    }
    _nodes.add(node);
    
    // Children are one level deeper than this section. Only CompoundSection instances have
    // children to descend into.
    level++;
    if (section instanceof CompoundSection) {
      for (ReportSection child : ((CompoundSection)section).getSectionList()) {
        addNodes(child, level);
      }
    }
  }

  protected void initializeDataProvider(ReportSectionDataProvider provider) {
    super.initializeDataProvider(provider);
    provider.setHeaderFooterRenderingEnabled(false);
    // Each node becomes one script statement, in the same order as the walk.
    List<String> node_list = new ArrayList<String>();
    for (TocNode node : getNodes()) {
      node_list.add(node.toJavascriptString());
    }
    provider.addStringList("TocNodeList", node_list);
  }
  
  private ArrayList<TocNode> _nodes;
  private ReportSection _selected_section;
  private static final String ID = "toc";
}

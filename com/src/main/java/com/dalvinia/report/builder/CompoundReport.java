/*
 * Base for reports built as a tree of sections under one RootSection, sharing a resource manager,
 * index, metric rendering context and a report-wide data provider. The constructor registers the
 * report with ReportManager, creates the root, and adds an index section and a table-of-contents
 * section before any subclass sections, so those two come first in the tree. Resources are looked
 * up by name or section id through the resource manager; file and logo lookups register a
 * FileResource on first use. initializeSharedDataProvider fills the shared provider with file
 * resources, strings and links, then hands it down the section tree.
 */
package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.export.IndexSection;
import com.dalvinia.report.export.TableOfContentsSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.report.provider.NullDataProvider;
import com.dalvinia.util.PropertyMap;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class CompoundReport implements Report2 {

 protected CompoundReport(String name) {
  // Registration happens before any field is assigned, so the manager holds the report while its
  // name and sections are still unset.
  ReportManager.getInstance().register(this);
  
  _name = name;
  _root_section = new RootSection(this);
  _context = new ReportContext(this);
  _index = new ReportIndex();
  
  // Report-level data resolves against the resource manager; the NullDataProvider parent ends the
  // lookup chain.
  _report_data_provider
   = new EntireReportDataProvider(this,_resource_manager);
  _report_data_provider.setParent(new NullDataProvider());
  
  // Initialize the section list
  addSection(new IndexSection(getRootSection()));
  addSection(new TableOfContentsSection(getRootSection()));
  
  _chart_size = LoadtestAnalysisSettings.getDefaultSettings().
    getChartSize();
  
  _logo_path = SystemProperties.getInstance().getReportCustomLogoPath();
 }

 public abstract ReportSection getDefaultSection();

 public abstract String getReportKey();
 
 public RootSection getRootSection() {
  return _root_section;
 }
 
 protected void addSection(ReportSection section) {
  _root_section.addSection(section);
 }
 
 /**
  * Besides placing the header in the root, passes its template name to the shared provider so the
  * header template can be configured.
  */
 protected void setHeaderSection(ReportSection header) {
  _root_section.setHeader(header);
  
  // allow the report to configure the Header.ftl template
  _report_data_provider.setHeaderTemplate(header.getTemplateName());
 }
 
 protected void setFooterSection(ReportSection footer) {
  _root_section.setFooter(footer);

  // allow the report to configure the Footer.ftl template
  _report_data_provider.setFooterTemplate(footer.getTemplateName());
 }

 private ReportResourceManager _resource_manager
  = new ReportResourceManager();
 
 public int getId() {
  return _id;
 }
 
 public void setId(int id) {
  _id = id;
 }

 public String getName() {
  return _name;
 }
 
 /**
  * Resolves to the full URL of the resource named "Summary"; fails with an exception if no such
  * resource is registered.
  */
 public String getURL() {
  return getResourceManager().getResourceByName(
    "Summary").getFullUrl();
 }
 
 public String getUrl(ReportSection section) {
  return getResourceManager().getResource(section.getId()).getUrl();
 }
 
 public String getFullUrl(ReportSection section) {
  return getResourceManager().getResource(section.getId()).getFullUrl();
 }
 
 public ReportGuiEventListener getGuiEventListener() {
  return _gui_event_listener;
 }
 
 public void setGuiEventListener(ReportGuiEventListener l) {
  _gui_event_listener = l;
 }
 
 public ReportResourceManager getResourceManager() {
  return _resource_manager;
 }
 
 /**
  * Returns false without touching any section when the list is null; otherwise reports whether any
  * section's visibility changed.
  */
 public boolean setSectionsVisible(ArrayList<Object> included_section_ids) {
  
  if (included_section_ids == null) {
   return false;
  }
  
  return setSectionsVisible(getRootSection(),included_section_ids);
 }
 
 public void saveState(PropertyMap props) {
  _root_section.saveState(props);
 }
 
 public void restoreState(PropertyMap props) {
  _root_section.restoreState(props);
 }
 
 /**
  * Walks the tree depth-first: a section is shown exactly when its id is in the list, and the
  * result is true if this section or any descendant changed. For example, with ids [a] and
  * sections a hidden and b shown, a becomes shown, b hidden, and true is returned.
  */
 private boolean setSectionsVisible(ReportSection section,
   ArrayList<Object> included_section_ids) {
  
  boolean has_changes = false;
  
  if (included_section_ids.contains(section.getId())) {
   
   if (!section.isShownInParent()) {
    section.setShowInParent(true);
    has_changes = true;
   }
   
  } else {
   
   if (section.isShownInParent()) {
    section.setShowInParent(false);
    has_changes = true;
   }
  }
  
  if (section instanceof CompoundSection) {
   
   Iterator<ReportSection> it =
    ((CompoundSection)section).getSectionList().iterator();
   
   while (it.hasNext()) {
    if (setSectionsVisible(it.next(),included_section_ids)) {
     has_changes = true;
    }
   }
  }
  
  return has_changes;
 }
 
 public ReportIndex getIndex() {
  return _index;
 }
 
 /**
  * Unknown names that exist as config files are registered on the fly and logged; names with no
  * file are logged and returned unchanged as the link.
  */
 public String getFileLink(String filename) {
  ReportResource resource =
   getResourceManager().getResource(filename);

  if (resource == null) {
   if (FileResource.fileExists(filename)) {
    resource = new FileResource(this,filename);
    getResourceManager().registerResource(resource);
    Debug.log.out("ReportSection.getFileLink() - unregistered "
      +"file encountered : " + filename
      +" (automatically registering, but the "
      +"file should be added to the report file list)");
   } else {
    Debug.log.out("ReportSection.getFileLink() - unkown "
      +"file resource requested: " + filename);
    return filename;
   }
  }
  return resource.getUrl();
 }
 
 /**
  * A custom logo path switches the resource id from "logo.png" to "custom-logo"; the resource is
  * created and registered only on the first call for that id.
  */
 public String getLogoLink() {
  String id = "logo.png";
  if (_logo_path != null) {
   id = "custom-logo";
  }
  ReportResource resource =
   getResourceManager().getResource(id);
  if (resource == null) {
   if (_logo_path == null) {
    resource = new FileResource(this,id);
   } else {
    resource = new FileResource(this,id,new File(_logo_path));
   }
   getResourceManager().registerResource(resource);
  }
  return resource.getUrl();
 }
 
 /**
  * Paths that are null or point to no existing file clear the custom logo instead of storing a
  * dangling path.
  */
 public void setCustomLogo(String path) {
  if (path != null && new File(path).exists()) {
   _logo_path = path;
  } else {
   _logo_path = null;
  }
 }
 
 public String getFooterText() {
  return TextFactory.getText("Report.footer_message",
    new Object[] { SystemProperties.getInstance().getWebsiteURL(),
    SystemProperties.getInstance().getSoftwareVersion().toString() } );
 }
 
 public ReportContext getMetricRenderingContext() {
  return _context;
 }
 
 public Dimension getDefaultChartSize() {
  return _chart_size;
 }
 
 public void setDefaultChartSize(Dimension size) {
  _chart_size = size;
 }
 
 /**
  * Built once from the chart size at first call and cached, so a later setDefaultChartSize does
  * not change it. With a 600x400 size it yields '<img height="400" width="600" src="'.
  */
 public String getChartTagStart() {
  if (_chart_tag_start == null) {
   _chart_tag_start = "<img height=\""
    + (int)_chart_size.getHeight()
    + "\" width=\""
    + (int)_chart_size.getWidth()
    + "\" src=\"";
  }
  return _chart_tag_start;
 }
 
 public String getChartTagEnd() {
  return "\"/>";
 }
 
 public EntireReportDataProvider getReportDataProvider() {
  return _report_data_provider;
 }
 
 /**
  * Registers the shared images, templates and stylesheets, adds the footer message and version
  * strings, links each screencast id to its root permlink and the logo link, then lets the section
  * tree add its own shared data.
  */
 public void initializeSharedDataProvider(){
  _report_data_provider.registerFileResource("screencast-link-left.png");
  _report_data_provider.registerFileResource("screencast-link-right.png");
  _report_data_provider.registerFileResource("macros.ftl");
  _report_data_provider.registerFileResource("Header.ftl");
  _report_data_provider.registerFileResource("Footer.ftl");
  _report_data_provider.registerFileResource("report.css");
  _report_data_provider.registerFileResource("print.css");

  _report_data_provider.registerFileResource("export.gif");
  _report_data_provider.registerFileResource("help.gif");
  _report_data_provider.registerFileResource("goalfail.gif");
  _report_data_provider.registerFileResource("pass.gif");
  _report_data_provider.registerFileResource("fail.gif");
  _report_data_provider.registerFileResource("question.png");
  
  _report_data_provider.addString("footer.message",
    TextFactory.getText("Report.footer_message",
      new Object[] { SystemProperties.getInstance().getWebsiteURL(),
      SystemProperties.getInstance().getSoftwareVersion().toString() } ));
  _report_data_provider.addString("software-version",
    SystemProperties.getInstance().getSoftwareVersion().toString());
  
  _report_data_provider.addLink("perfgoals-vid",
    _root_section.getPermlink("perfgoals-vid"));
  _report_data_provider.addLink("userlevel-vid",
    _root_section.getPermlink("userlevel-vid"));
  _report_data_provider.addLink("waitingusers-vid",
    _root_section.getPermlink("waitingusers-vid"));
  _report_data_provider.addLink("usercap-vid",
    _root_section.getPermlink("usercap-vid"));
  _report_data_provider.addLink("bandwidth-vid",
    _root_section.getPermlink("bandwidth-vid"));
  
  _report_data_provider.addLink("report-logo",getRootSection().getLogoLink());
  
  _root_section.initializeSharedDataProvider(_report_data_provider);
 }

 private String _name;
 private int _id;
 private RootSection _root_section;
 private ReportGuiEventListener _gui_event_listener;
 
 private ReportIndex _index;
 private ReportContext _context;
 private Dimension _chart_size;
 
 private String _logo_path;
 
 private String _chart_tag_start = null;

 private EntireReportDataProvider _report_data_provider;
}

package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.util.PropertyMap;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * A section of the report. This class implements naive persistence
 * of the state of the section The state consists of whether or not
 * the section is visible.
 */
public abstract class ReportSection
{
  /**
   * Has a reference to a parent section.  Top-level section are provided
   * with the RootSection object.
   */
  public ReportSection(ReportSection parent, String name)
  {
    _parent = parent;
    _name = name;
    
    Report2 report = getReport();
    if (report != null)
    {
      ReportResourceManager resource_manager = report.getResourceManager();
      ReportContentResource resource = new ReportContentResource(report, this, name);
      // The ID can differ from the name, for example with a numeric suffix, when a different
      // resource already uses that name.
      _id = resource_manager.registerResource(resource);
    }
    else
    {
      // Only the root reaches this branch, because its report is not yet set while the superclass
      // constructor runs.
      _id = name;
    }
  }

  /**
   * Register a resource, remembering its ID if it differs from its name.
   */
  protected String registerResource(ReportResource resource)
  {
    String resource_id = getResourceManager().registerResource(resource);
    if (!resource_id.equals(resource.getName()))
    {
      // Only IDs that differ from the name are stored, since getResourceId falls back to the name
      // itself.
      _name_to_id_map.put(resource.getName(), resource_id);
    }
    
    return resource_id;
  }
  
  public boolean hasResource(String name)
  {
    if (getResource(name) == null)
      return false;
    
    return true;
  }
  
  /**
   * Look up a resource by ID, then by name.
   */
  public ReportResource getResource(String name)
  {
    ReportResource resource = getResourceManager().getResource(name);
    if (resource == null)
      resource = getResourceManager().getResourceByName(name);

    return resource;
  }
  
  public String getResourceId(String name)
  {
    String id = _name_to_id_map.get(name);
    if (id != null)
      return id;
    
    return name;
  }
  
  public ReportSection getParent()
  {
    return _parent;
  }
  
  public RootSection getRootSection()
  {
    // Walks up the parent chain. RootSection overrides this to end the recursion.
    return getParent().getRootSection();
  }
  
  protected CompoundReport getReport()
  {
    return getRootSection().getReport();
  }
  
  private ReportResourceManager getResourceManager()
  {
    return getRootSection().getReport().getResourceManager();
  }

  /**
   * Get a user-visible title for the report section.
   */
  public String getTitle()
  {
    return null;
  }
  
  /**
   * Heading = title by default.
   */
  public String getHeading()
  {
    return getTitle();
  }
  
  /**
   * Get the internal name for this section
   */
  public String getName()
  {
    return _name;
  }
  
  /**
   * Get the unique ID for this section
   */
  public String getId()
  {
    return _id;
  }
  
  public String getDescription()
  {
    return null;
  }
  
  protected abstract String getTemplateName();
  
  public boolean hasContent()
  {
    if (getTemplateName() == null) return false;
    return true;
  }
  
  /**
   * Can this section be navigated to?
   */
  public boolean isNavigable()
  {
    return _navigable;
  }
  
  public void setNavigable(boolean navigable)
  {
    _navigable = navigable;
  }
  
  public boolean isShownInParent()
  {
    return _show_in_parent;
  }
  
  public void setShowInParent(boolean show_in_parent)
  {
    _show_in_parent = show_in_parent;
  }
  
  public boolean isExpandedByDefault()
  {
    return false;
  }
  
  public void saveState(PropertyMap map)
  {
    map.setBoolean(getFullPropertyName(PROP_SHOW_IN_PARENT), isShownInParent());
  }

  protected String getFullPropertyName(String local_name)
  {
    // Computed lazily and cached, so the report key and ID used the first time stay fixed for this
    // section. Example: "<reportKey>.<id>.show".
    if (_base_property_name == null)
      _base_property_name = getReport().getReportKey() + "." +
        getId() + ".";
    return _base_property_name + local_name;    
  }
  
  public void restoreState(PropertyMap map)
  {
    boolean show;
    try
    {
      // A missing property leaves the current visibility unchanged.
      show = map.getBoolean(getFullPropertyName(PROP_SHOW_IN_PARENT));
    }
    catch (NoSuchElementException nsee)
    {
      return;
    }
    setShowInParent(show);
  }
  
///////////////////////////////////////////////////////////////////////////////
//////////////////////// Data Provider/Templating Stuff ////////////////////////  
  /**
   * Get the translated text for a key.
   * @param key The text key to get text for
   * @return The translated string
   */
  public String getText(String key)
  {
    return TextFactory.getText(key);
  }

  /**
   * Non-breaking space text
   */
  public String getNBText(String key)
  {
    // Spaces become &nbsp; so the text does not wrap in HTML.
    return TextFactory.getText(key).replace(" ", "&nbsp;");
  }

  /**
   * Get the location of a file
   */
  public String getFileLink(String id)
  {
    return getReport().getFileLink(getResourceId(id));
  }
  
  /**
   * Get the location of a logo
   */
  public String getLogoLink()
  {
    return getReport().getLogoLink();
  }
  
  /**
   * Get the footer text of the report
   */
  public String getFooterText()
  {
    return getReport().getFooterText();
  }

  /**
   * Delegate to the system properties object
   */
  public String getPermlink(String site_loc)
  {
    return SystemProperties.getInstance().getPermlink(site_loc);
  }
  
  public String getChartTag(String id)
  {
    ReportResourceManager resource_manager = getResourceManager();
    ReportResource resource = resource_manager.getResource(getResourceId(id));
    if (resource != null)
      return getReport().getChartTagStart() + resource.getUrl() + "\"/>";
    
    Debug.log.out("ReportSection.getChartLink() - unknown chart link requested: " + id);
    // An unknown ID is logged and returned as it is, so the page still renders.
    return id;    
  }
  
  public String getExportLink(String id)
  {
    ReportResourceManager resource_manager = getResourceManager();
    ReportResource resource = resource_manager.getResource(getResourceId(id));
    if (resource != null)
      return resource.getUrl();
    
    Debug.log.out("ReportSection.getExportLink() - unknown export link requested: " + id);
    return id;    
  }
  
  public String getHelpLink(String url)
  {
    return SystemProperties.getInstance().getOnlineManualLinkPrefix() + url;
  }
  
  /**
   * @return A reportsection link with the appropriate title
   */
  public String getSectionLink(Object section_key)
  {
    return ReportSectionLinkRenderer.INSTANCE.render(new ReportSectionLinkMetric(section_key),
        new ReportContext(getReport()));
  }
  
  /**
   * Override this to customize the name of the link rendered in 
   * <code>getSectionLink()</code>
   */
  public String getSectionLinkText()
  {
    return getTitle();
  }
  
  /**
   * Default render code
   */
  public void render(ReportSectionDataProvider dp, Writer writer,
      Paginator paginator, boolean checkDP) throws IOException,
      TemplateException
  {
    // Header and footer are rendered with checkDP false, so they cannot in turn render a header
    // and footer themselves.
    if (dp == null) dp = getDataProvider();
    if (checkDP && dp.isHeaderFooterRenderingEnabled())
    {
      getRootSection().getHeader().render(null, writer, paginator, false);
    }
    Template template = ReportManager.getInstance().getReportTemplate(getTemplateName());
    
    HashMap map = new HashMap();
    map.put("dp", dp);
    map.put("section", this);
    map.put("paginator", paginator);
    // Subclasses add extra template variables after the standard "dp", "section" and "paginator",
    // and may overwrite them.
    registerData(map);
    template.process(map, writer);
    
    if (checkDP && dp.isHeaderFooterRenderingEnabled())
    {
      getRootSection().getFooter().render(null, writer, paginator, false);
    }
  }
  
  public void initializeSharedDataProvider(ReportDataProvider shared_dp)
  {
    
  }

  /**
   * Get the data provider for the section. Caches a reference for the
   * caller as well.
   * @return The section data provider
   */
  public ReportSectionDataProvider getDataProvider()
  {
    // Created once on first use. Changes to the title or template made later do not reach the
    // cached provider.
    if (_provider == null)
    {
      ReportSectionDataProvider provider = new ReportSectionDataProvider();
      // The parent is the report-wide provider.
      provider.setParent(getReport().getReportDataProvider());
      initializeDataProvider(provider);
      _provider = provider;
    }
    return _provider;
  }
  
  /**
   * By default all of the sections set up the data provider's template
   * using TemplateName
   */  
  protected void initializeDataProvider(ReportSectionDataProvider provider)
  {
    provider.setTemplateName(getTemplateName());
    if (getTitle() != null)
      provider.addString("title", getTitle());
    if (getHeading() != null)
      provider.addString("heading", getHeading());
    if (getDescription() != null)
      provider.addString("description", getDescription());
    
    provider.setHeaderFooterRenderingEnabled(true);
  }
  
  protected void registerData(HashMap map)
  {
    
  }

  private String _base_property_name = null;
  
  private boolean _navigable = true;
  private boolean _show_in_parent = true;

  protected ReportSection _parent = null;
  
  private String _name;
  protected String _id;
  private HashMap<String, String> _name_to_id_map = new HashMap<String, String>();

  /**
   * Cached data provider for this section
   */
  private ReportSectionDataProvider _provider = null;
  
  public static final String PROP_SHOW_IN_PARENT = "show";
}

/*
 * Report section that holds an ordered list of child sections and forwards rendering, state
 * saving, state restoring and shared data setup down the tree. Lookups search depth-first,
 * returning the first match in list order. Rendering writes an optional root header, this
 * section's own content when it has any, each visible child, then an optional root footer.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.util.PropertyMap;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public abstract class CompoundSection extends ReportSection {

  public CompoundSection(ReportSection parent, String id) {
    super(parent, id);
  }

  public void addSection(ReportSection section) {
    _sections.add(section);
  }

  /**
   * Has no template of its own; its content comes from its children.
   */
  @Override
  protected String getTemplateName() {
    return null;
  }

  public List<ReportSection> getSectionList() {
    return _sections;
  }

  /**
   * Checks this section's own id first, then each child's id before descending into that child, so
   * a shallower match earlier in the list wins.
   */
  public ReportSection getSection(String id) {

    if (id.equals(_id)) {
      return this;
    }

    for (ReportSection section : _sections) {

      if (section.getId().equals(id)) {
        return section;
      }

      if (section instanceof CompoundSection) {

        ReportSection found_child = ((CompoundSection) section).getSection(id);
        if (found_child != null) {

          return found_child;
        }
      }
    }

    return null;
  }

  /**
   * Unlike getSection, never matches this section's own name, only descendants.
   */
  public ReportSection getSectionByName(String name) {

    for (ReportSection section : _sections) {

      if (section.getName().equals(name)) {
        return section;
      }

      if (section instanceof CompoundSection) {

        ReportSection found_child = ((CompoundSection) section).
                getSectionByName(name);
        if (found_child != null) {

          return found_child;
        }
      }
    }

    return null;
  }

  public void render(ReportSectionDataProvider data_provider, Writer out,
          Paginator paginator, boolean render_html_headerfooter) throws IOException, TemplateException {

    //Render Header
    if (render_html_headerfooter) {

      // Header and footer render with a null provider and never repeat their own header or footer;
      // children likewise get false, so only the outermost call adds them.
      getRootSection().getHeader().render(null, out, paginator, false);
    }

    // Render the summary content, if any of it needs to be rendered.
    if (hasContent()) {
      // Passes false so the base rendering does not add a second header and footer around the
      // summary.
      super.render(data_provider, out, paginator, false);
    }

    // Render all of the child sections.
    for (ReportSection section : _sections) {
      if (section.isShownInParent()) {
        section.render(null, out, paginator, false);
      }
    }

    //Render Footer
    if (render_html_headerfooter) {

      getRootSection().getFooter().render(null, out, paginator, false);
    }
  }

  public void saveState(PropertyMap props) {

    super.saveState(props);

    for (ReportSection section : _sections) {

      section.saveState(props);
    }
  }

  public void restoreState(PropertyMap props) {

    super.restoreState(props);

    for (ReportSection section : _sections) {

      section.restoreState(props);
    }
  }

  public void initializeSharedDataProvider(ReportDataProvider provider) {

    super.initializeSharedDataProvider(provider);

    for (ReportSection section : _sections) {
      section.initializeSharedDataProvider(provider);
    }
  }

  /**
   * Marks the provider as compound and lists only visible children, so hidden sections are absent
   * from the summary's sub-section list.
   */
  protected void initializeDataProvider(ReportSectionDataProvider provider) {

    super.initializeDataProvider(provider);

    provider.setCompound(true);

    for (ReportSection section : _sections) {

      if (section.isShownInParent()) {
        provider.addSubSection(section.getId());
      }
    }
  }

  private ArrayList<ReportSection> _sections
          = new ArrayList<ReportSection>();
}

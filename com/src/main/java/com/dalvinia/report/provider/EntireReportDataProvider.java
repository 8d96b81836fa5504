/*
 * Extends the section data provider with header and footer template strings, which are saved and
 * loaded with the rest of its properties. It also registers files as report resources and links
 * them under their file names.
 */
package com.dalvinia.report.provider;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportResourceManager;
import com.dalvinia.util.PropertyMap;

import java.io.IOException;

public class EntireReportDataProvider extends ReportSectionDataProvider
{
    /**
     * Only the two-argument constructor sets these; registerFileResource uses both, so the
     * no-argument constructor leaves it unusable.
     */
    private CompoundReport _report;
    private ReportResourceManager _resource_manager;
    private String _header_template;
    private String _footer_template;

    private static final String HEADER_TEMPLATE = "HEADER";
    private static final String FOOTER_TEMPLATE = "FOOTER";

    public EntireReportDataProvider()
    {
    }

    public EntireReportDataProvider(CompoundReport report, ReportResourceManager resource_manager)
    {
        _report = report;
        _resource_manager = resource_manager;
    }

    public void registerFileResource(String file_name)
    {
        // The link is stored under the file name itself as key, so a template looks up a file's
        // link by that name.
        String t_resource_id = _resource_manager.registerResource(
            new FileResource(_report, file_name));
        addLink(file_name, _report.getFileLink(t_resource_id));
    }

    protected void saveProperties(PropertyMap t_properties)
    {
        super.saveProperties(t_properties);

        // These use fixed unprefixed keys, HEADER and FOOTER, next to the prefixed keys the
        // superclass writes; loadProperties reads the same keys back.
        t_properties.setString(HEADER_TEMPLATE, _header_template);
        t_properties.setString(FOOTER_TEMPLATE, _footer_template);
    }

    protected void loadProperties(PropertyMap t_properties) throws IOException
    {
        super.loadProperties(t_properties);

        _header_template = t_properties.getString(HEADER_TEMPLATE);
        _footer_template = t_properties.getString(FOOTER_TEMPLATE);
    }

    public String getHeaderTemplate()
    {
        return _header_template;
    }

    public void setHeaderTemplate(String t_template)
    {
        _header_template = t_template;
    }

    public String getFooterTemplate()
    {
        return _footer_template;
    }

    public void setFooterTemplate(String t_template)
    {
        _footer_template = t_template;
    }

}

package com.dalvinia.report;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportAction;
import com.dalvinia.report.builder.ReportResource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import freemarker.template.Configuration;
import freemarker.template.Template;

/**
 * Registry of the reports of this session and the server side of their URLs (ReportHandler):
 * <ul>
 * <li>BASE_URL?REPORT_ID_PARAM=n: the report's main page</li>
 * <li>BASE_URL/resource/ID?REPORT_ID_PARAM=n: one of its resources (page, chart, file, export)</li>
 * <li>BASE_URL/action?REPORT_ID_PARAM=n&command=c&param=p: an action for the application
 * (GuiPassthroughAction), handed to the report's ReportGuiEventListener</li>
 * </ul>
 * The report templates and files (FreeMarker templates, style sheets, images) are in the report
 * folder of the config folder.
 */
public class ReportManager
{
    private ReportManager()
    {
    }

    /**
     * Created lazily; synchronized so threads calling first at the same time get one instance.
     */
    public static synchronized ReportManager getInstance()
    {
        if (_instance == null)
            _instance = new ReportManager();
        return _instance;
    }

    /**
     * The URL reports are served under: the web service's port on this machine, ending with '/'.
     */
    public static String getBaseURL()
    {
        return "http://localhost:" + SystemProperties.getInstance().getWebControllerUiPort() + "/" + ROOT_PATH + "/";
    }

    /**
     * Gives the report its id and keeps it, so its URLs can be served.
     */
    public synchronized void register(Report2 report)
    {
        // Ids start at 1 and are never reused. Reports are never removed, so the map holds every
        // report of the session.
        int id = _next_id++;
        report.setId(id);
        _reports.put(Integer.valueOf(id), report);
    }

    /** @return the report with the id, null if none */
    public synchronized Report2 getReport(int id)
    {
        return _reports.get(Integer.valueOf(id));
    }

    /**
     * @return the path of a report template or file in the report folder
     */
    public String getConfigFileLocation(String filename)
    {
        return SystemProperties.getConfigFilePathName(REPORT_FOLDER, filename);
    }

    /**
     * @throws IOException if the template can not be read or parsed
     */
    public Template getReportTemplate(String name) throws IOException
    {
        return getTemplateConfiguration().getTemplate(name);
    }

    private synchronized Configuration getTemplateConfiguration() throws IOException
    {
        // An empty file name gives the report folder itself.
        File folder = new File(getConfigFileLocation(""));
        // Rebuilt when the config folder changes, otherwise reused. Synchronized so only one
        // configuration is built at a time.
        if (_template_config == null || !folder.equals(_template_folder))
        {
            // The version sets FreeMarker's incompatible-improvements level; changing it can
            // change how templates render.
            Configuration config = new Configuration(Configuration.VERSION_2_3_32);
            config.setDirectoryForTemplateLoading(folder);
            config.setDefaultEncoding("UTF-8");
            _template_config = config;
            _template_folder = folder;
        }
        return _template_config;
    }

    /**
     * Answers a request for a report URL.
     *
     * @param path the segments of the URL's path (a leading ROOT_PATH segment is skipped)
     * @param params the URL's parameters
     * @return what to send, null if the URL names no report, resource or action
     */
    public ReportDispatchResult service(String[] path, Properties params)
    {
        int i = 0;
        // The leading segment is optional: ["report", "resource", "7"] and ["resource", "7"] both
        // name resource 7.
        if (path.length > 0 && ROOT_PATH.equals(path[0]))
            i++;
        Report2 report = ReportAction.getReport(params);

        // Actions are handled before the null-report check, so an action for an unknown report is
        // logged and answered with null.
        if (path.length > i && GuiPassthroughAction.ACTION_PATH.equals(path[i]))
        {
            GuiPassthroughAction action = GuiPassthroughAction.createAction(report, params);
            ReportGuiEventListener listener = report == null ? null : report.getGuiEventListener();
            if (listener == null)
            {
                Debug.log.out("ReportManager.service() - no one to perform the action " + action.getCommand());
                return null;
            }
            listener.actionRequested(action);
            // Non-null, so the caller does not treat the action URL as naming nothing.
            return new EmptyResult();
        }

        if (report == null)
            return null;
        if (path.length <= i)
            return report.getResourceManager().getResource();
        // A resource URL needs the resource id segment. "resource" alone answers null, and
        // segments after the id are ignored.
        if (ReportResource.RESOURCE_PATH.equals(path[i]) && path.length > i + 1)
            return report.getResourceManager().getResource(path[i + 1]);
        return null;
    }

    /**
     * Reports a failure to answer a request.
     */
    public void handleGenerationError(Properties params, Throwable error)
    {
        Debug.log.out("ReportManager - unable to generate the report content for " + params, error);
    }

    /** The answer to an action: nothing to show. */
    private static class EmptyResult extends ReportDispatchResult
    {
        public String getName()
        {
            return "";
        }

        public String getMimeType()
        {
            return "text/html";
        }

        public void writeContent(OutputStream os)
        {
        }
    }

    /** Parameter that names the report (its id) in report URLs. */
    public static final String REPORT_ID_PARAM = "reportId";

    /** First segment of report URLs. */
    public static final String ROOT_PATH = "report";

    /** Sub-folder of the config folder that holds the report templates and files. */
    public static final String REPORT_FOLDER = "report";

    private final Map<Integer, Report2> _reports = new HashMap<Integer, Report2>();
    private int _next_id = 1;
    /**
     * Guarded by the lock of getTemplateConfiguration; the folder tells whether the configuration
     * is still current.
     */
    private Configuration _template_config = null;
    private File _template_folder = null;

    private static ReportManager _instance = null;
}

/*
 * Fills the template's data provider with a three-level checklist: server, then checklist group,
 * then individual check. Every item gets a numbered key prefix starting at 1, and each level's
 * prefixes are stored as a string list under its parent, so a template can walk the tree by key.
 * Names, values, comments and alert flags are copied as strings and booleans. The section is
 * expanded by default.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceCheck;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PerformanceChecklistGroup;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Report section used to present a server checklist.
 */
public class ServerChecklistSection extends ReportSection {
    private LoadtestAnalysisFacade _analysis;
    
    public static final String REPORT_ID = "server-checklist";
    
    public ServerChecklistSection(ReportSection parent, LoadtestAnalysisFacade analysis) {
        super(parent, REPORT_ID);
        _analysis = analysis;
    }

    protected String getTemplateName() { return "loadtest/ServerChecklist.html"; }
    public String getTitle() { return TextFactory.getText("Checklist"); }
    public String getDescription() { return TextFactory.getText("ServerChecklistSection.description"); }
    
    public boolean isExpandedByDefault() { return true; }
    
    /**
     * The superclass call runs first, then the help link is added, then the server tree.
     */
    protected void initializeDataProvider(ReportSectionDataProvider rdp) {
        super.initializeDataProvider(rdp);
        
      /*
       * Help system
       */
        rdp.addLink("checklist_help", getHelpLink("report_server_checklist.html"));
        
        List<ServerAnalysisFacade> servers = _analysis.getServers();
        List<String> server_keys = new ArrayList<String>();
        int count = 1;
        for(ServerAnalysisFacade server : servers) {
            // The prefixes nest. For example, the third check in the second group of the first
            // server uses server1.group2.check3, and its name is stored under
            // server1.group2.check3.name.
            String server_prefix = "server" + count;
            server_keys.add(server_prefix);
            rdp.addString(server_prefix + ".name", server.getName());
            
            List<String> group_keys = new ArrayList<String>();
            int group_count = 1;
            for(PerformanceChecklistGroup group : server.getChecklist().getChecklistGroups()) {
                String group_prefix = server_prefix + ".group" + group_count;
                group_keys.add(group_prefix);
                rdp.addString(group_prefix + ".name", group.getName());
                // Each group has its own alert flag, stored separately from the alert flag of each
                // check within it.
                rdp.addBoolean(group_prefix + ".alert", group.isAlert());
                
                List<String> check_keys = new ArrayList<String>();
                int check_count = 1;
                for(PerformanceCheck check : group.getChecks()) {
                    String check_prefix = group_prefix + ".check" + check_count;
                    check_keys.add(check_prefix);
                    rdp.addString(check_prefix + ".name", check.getName());
                    rdp.addString(check_prefix + ".value", check.getValue());
                    rdp.addString(check_prefix + ".comment", check.getComment());
                    rdp.addBoolean(check_prefix + ".alert", check.isAlert());
                    check_count ++;
                }
                // The checks list, like the groups and servers lists below it, is added even when
                // it is empty, so the key is always present for each group that is reached.
                rdp.addStringList(group_prefix + ".checks", check_keys);
                
                group_count ++;
            }
            rdp.addStringList(server_prefix + ".groups", group_keys);
            
            count ++;
        }
        // Lists the top-level server prefixes in order; the list is empty when the analysis has no
        // servers.
        rdp.addStringList("servers", server_keys);
    }
}

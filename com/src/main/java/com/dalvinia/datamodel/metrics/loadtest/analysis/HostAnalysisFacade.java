/*
 * Builds per-host summary rows for a load test. analyzeHosts gathers every host named in the load
 * profile's transactions plus every monitored server, then builds one facade per host. Each facade
 * walks the whole load profile again with a HostCounter to count the testcases, pages and URLs
 * aimed at that host, and takes the monitor type from the server of the same name. The counts are
 * kept as formatted strings ready for display.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;

import java.util.ArrayList;
import java.util.HashMap;

public class HostAnalysisFacade 
{
   private String _name;
   private String _testcases;
   private String _pages;
   private String _urls;
   private String _monitor_type;
    
   public HostAnalysisFacade(String name, 
                             LoadtestAnalysisFacade facade)
   {
       _name = name;

       HostCounter counter = new HostCounter(name);
       new LoadProfileEnumerator(facade.getResult().getLoadProfile(),
                                 counter).enumerate();
       _testcases = NumberUtil.formatInteger(counter._testcases);
       _pages = NumberUtil.formatInteger(counter._pages);
       _urls = NumberUtil.formatInteger(counter._urls);
       // Stays the localized "none" unless a server name matches below.
       _monitor_type = TextFactory.getText("none");
        
       for( ServerAnalysisFacade server_facade : facade.getServers())
       {
           // Exact, case-sensitive match, unlike the lowercased keys used in analyzeHosts.
           if (_name.equals(server_facade.getName()))
           {
               _monitor_type = server_facade.getServerDefinition().serverMonitorType().toString();
               break;
           }
       }
   }

   public String getName()
   {
       return _name;
   }

   public String getNumberTestcases()
   {
       return _testcases;
   }

   public String getNumberPages()
   {
       return _pages;
   }
    
   public String getNumberUrls()
   {
       return _urls;
   }
   
   public String getMonitorType()
   {
       return _monitor_type;
   }
   
   public static ArrayList<HostAnalysisFacade> analyzeHosts(LoadtestAnalysisFacade facade)
   {
         ArrayList<HostAnalysisFacade> hosts = new ArrayList<HostAnalysisFacade>();
         HostListAnalyzer lister = new HostListAnalyzer();

         new LoadProfileEnumerator(facade.getResult().getLoadProfile(), lister).enumerate();

         // Keys are lowercased, so names that differ only in case collapse into one entry; server
         // names are put last, so their spelling wins for a shared key.
         HashMap<String,String> hosts_map = lister._hosts;
         for(ServerAnalysisFacade facade_entry: facade.getServers())
         {
             hosts_map.put(facade_entry.getName().toLowerCase(), facade_entry.getName());
         }

         // Iterates the same map as hosts_map, so server names are included; HashMap gives no
         // fixed order for the resulting list.
         for(String host: lister._hosts.values())
         {
             HostAnalysisFacade entry = new HostAnalysisFacade(host, facade);
             hosts.add(entry);
         }
         return hosts;
   }

   public static String getHost(HttpTransaction download)
   {
       // A constant Host header filter on the transaction takes precedence over the Host header
       // recorded in the request.
       HeaderValueConstantFilter filter = download.getFilters().findHeaderValueConstantFilter(HeaderID.HOST);
       String host =  (filter==null) ? download.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST)
                                     : new String(filter.getValue());
       return host;
   }
}

package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Determines how many times each type of server is used.
 */
public class ServerStatsCalculator implements SessionLogCalculator
{

  // Public methods

  @Override
public void processLog(SessionLog log)
  {
    // LIST_NAME index 1 is the list read here; index 0 is what BrowserStatsCalculator reads.
    String[] servers = log.getList(SessionLog.LIST_NAME[1]);
    if (servers == null)
      return;  // The values being counted didn't get computed -> don't try to count them

    for (String server : servers) {
    	if (server != null)
    		countServer(server);
    }
  }


  private void countServer(String server)
  {
	  // The catch keeps one bad entry from stopping the count of the rest; the problem is only
	  // printed.
	  try {
		  // We map all unknown servers to "other", but keep a count for how many of each type of
		  // them are visiting.
		  for (int i=0; i<MATCH_STRINGS.length; i++) {
			  if (server.contains(MATCH_STRINGS[i])) {
				  _count[MATCH_RESULT[i]]++;
				  return;
			  }
		  }
		  _count[SERVER_OTHER]++;
		  Object count = _other_servers.get(server);
		  if (count == null)
			  _other_servers.put(server, 1);
		  else
			  _other_servers.put(server, ((Integer)count).intValue()+1);
	  } catch (Exception x) {
		  System.out.println(x);
	  }
  }


  // Public methods

  public int getServerCount(int server) { return _count[server]; }

  public Iterator getOtherServers() { return _other_servers.keySet().iterator(); }
  public int getOtherServerCount(String server) { return ((Integer)_other_servers.get(server)).intValue(); }


  // Static variables
  
  public static final int
  SERVER_APACHE = 0,
  SERVER_IIS = 1,
  SERVER_ORACLE = 2,
  SERVER_WEBLOGIC = 3,
  SERVER_WEBSPHERE = 4,
  SERVER_SUNONE = 5,
  SERVER_RESIN = 6,
  SERVER_ORION = 7,
  SERVER_LOTUS = 8,
  SERVER_NETSCAPE = 9,
  SERVER_AOL = 10,
  SERVER_GOOGLE = 11,
  SERVER_OTHER = 12;


  public static final String[] 
    SERVER_NAME = new String[] { 
    	"Apache", 
    	"IIS", 
    	"Oracle",
    	"WebLogic",
    	"WebSphere",
    	"Sun ONE",
    	"Resin",
    	"Orion",
    	"Lotus Domino",
    	"Netscape",
    	"AOL",
    	"Google Web Server (Apache)",
    	"other"
    };

  // Attributes

  private static final String[] MATCH_STRINGS = new String[] { 
	"Apache", "IIS", "Oracle", "WebLogic", "WebSphere", 
	"Sun-ONE", "Resin", "Orion", "Lotus-Domino", 
	"Netscape-Enterprise", "AOLserver",	"GWS/"
  };
  
  private static final int[] MATCH_RESULT = new int[] { 
    SERVER_APACHE, SERVER_IIS, SERVER_ORACLE, 
    SERVER_WEBLOGIC, SERVER_WEBSPHERE, SERVER_SUNONE, 
    SERVER_RESIN, SERVER_ORION, SERVER_LOTUS, 
    SERVER_NETSCAPE, SERVER_AOL, SERVER_GOOGLE
  };

  /**
   * The array is sized from SERVER_NAME, so SERVER_OTHER must stay the last index.
   */
  private int[] _count = new int[SERVER_NAME.length];

  private HashMap _other_servers = new HashMap();
}

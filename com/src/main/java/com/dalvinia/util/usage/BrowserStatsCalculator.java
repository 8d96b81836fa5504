package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Determines how many times each type of browser is used.
 */
public class BrowserStatsCalculator implements SessionLogCalculator
{
  // Static variables

	public static final int 
		BROWSER_MOZILLA = 0,
		BROWSER_IE = 1,
		BROWSER_FIREFOX=2,
		BROWSER_OPERA=3, 
		BROWSER_OTHER=4;

  public static final String[] 
    BROWSER_NAME = new String[] { 
      "Mozilla/Netscape", 
      "Internet Explorer", 
      "Firefox",
      "Opera",
      "other"
    };

  /**
   * Order matters: "MSIE" and "Firefox" are tested before "Mozilla" because those agent strings
   * usually contain "Mozilla" too. MATCH_RESULT must stay parallel to this array.
   */
  private static final String[] MATCH_STRINGS = new String[] { "MSIE", "Firefox", "Mozilla", "Opera" };
  private static final int[] MATCH_RESULT = new int[] { BROWSER_IE, BROWSER_FIREFOX, BROWSER_MOZILLA, BROWSER_OPERA };


  // Public methods

  @Override
public void processLog(SessionLog log)
  {
    String[] user_agents = log.getList(SessionLog.LIST_NAME[0]);
    if (user_agents == null)
      return;  // The values being counted didn't get computed -> don't try to count them

    for (String user_agent : user_agents)
      countBrowser(user_agent);
  }


  private void countBrowser(String user_agent)
  {
    // We map all unknown browsers to "other", but keep a count for how many of each type of
    // them are visiting.
    for (int i=0; i<MATCH_STRINGS.length; i++) {
      // A null user agent in the list would throw NullPointerException here.
      if (user_agent.contains(MATCH_STRINGS[i])) {
        _count[MATCH_RESULT[i]]++;
        return;
      }
    }
    // Unmatched agents go into the "other" total and are also counted one by one under their full
    // string.
    _count[BROWSER_OTHER]++;
    Object count = _other_browsers.get(user_agent);
    if (count == null)
      _other_browsers.put(user_agent, 1);
    else
      _other_browsers.put(user_agent, ((Integer)count).intValue()+1);
  }


  /**
   * The browser argument must be one of the BROWSER_ constants; any other value throws
   * ArrayIndexOutOfBoundsException.
   */
  public int getBrowserCount(int browser) { return _count[browser]; }

  public Iterator getOtherBrowsers() { return _other_browsers.keySet().iterator(); }
  /**
   * Only names returned by getOtherBrowsers are valid; an unknown name throws
   * NullPointerException.
   */
  public int getOtherBrowserCount(String browser) { return ((Integer)_other_browsers.get(browser)).intValue(); }


  // Attributes

  private int[] _count = new int[BROWSER_NAME.length];

  private HashMap _other_browsers = new HashMap();
}

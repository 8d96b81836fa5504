/*
 * Holds the statistics for one run of a load profile, with business case tests as its children. It
 * keeps its profiles, the monitored server and engine names, an error time series and named report
 * settings. The position of a host in its name array is the index that ProfileTestStatistic turns
 * into a statistic id.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.TimeSeries;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.PropertyMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

@Deprecated
public class ProfileTest extends TimedDataSource implements Serializable {
    public ProfileTest(LoadProfile profile, Repository lr) {
        super("ProfileTestStatistic");
        _parentProfile = profile;
    }
    
    /**
     * Returns the name. If the name equals the name of the load profile,
     * it is prefixed with the start date and time.
     * @return the name
     */
    public String getName() {
        String seriesName = super.getName();
        // When the series name equals the profile name, the start time is prefixed and stored with
        // setName, so the rename happens only once. The recursive getName then returns the new
        // name unchanged, because it no longer equals the profile name; for example, "Nightly"
        // becomes "<date time> Nightly".
        if (_profile != null && seriesName.equals(_profile.getName())) {
            seriesName = DateUtil.toDateTimeString(new Date(getStartTime()))+ " " + seriesName;
            this.setName(seriesName);
            return getName();
        }
        return seriesName;
    }

    public LoadProfile getLoadProfile() {
        return _profile;
    }

    public LoadProfile getParentProfile() {
        // Falls back to _profile when the constructor was given no parent profile.
        if (_parentProfile == null) {
            return _profile;
        } else {
            return _parentProfile;
        }
    }

    /**
     * Returns the child at the given index as a business case test.
     * @param index the index of the child that you want. 
     * @return the business case test at that index
     */
    public BusinessCaseTest getBusinessCaseTest(int index) {
        // An index at or past the child count returns null instead of failing; any other child is
        // cast to BusinessCaseTest.
        if (index >= this.getCompositeSize()) {
            return null;
        }
        return (BusinessCaseTest)(this.childAt(index));
    }
    
    @Override
    public void merge(TimedDataSource newTimedDataSource) {
        //no op
    }

    /**
     * @return the error time series
     */
    public TimeSeries getErrors() {
        return _seriesErrors;
    }
    
    public List<String> getMonitoredServers() {
        return toList(_monitored_servers);
    }
    
    /**
     * A null array yields an empty list; otherwise the list is an unmodifiable view of the same
     * array, so later changes to the array show through.
     */
    private static List<String> toList(String [] names) {
        if (names == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(Arrays.asList(names));
    }
    
    public List<String> getMonitoredEngines() {
        return toList(_monitored_engines);
    }
    
    /**
     * The array is stored as given, without a copy.
     */
    public void setMonitoredEngines(String engines[]) {
        _monitored_engines = engines;
    }
    
    public int getServerStatisticId(String host, int stat) {
        int index = ArrayUtils.findInStringArray(_monitored_servers, host);
        // A host missing from the monitored list raises IllegalArgumentException instead of
        // producing an id.
        if (index < 0) {
            throw new IllegalArgumentException("Illegal server name: " + host + " not found in list.");
        }
        return ProfileTestStatistic.getServerStatisticId(index, stat);
    }
    
    public int getEngineStatisticId(String host, int stat) {
        int index = ArrayUtils.findInStringArray(_monitored_engines, host);
        if (index < 0) {
            throw new IllegalArgumentException("Illegal engine name: " + host + " not found in list.");
        }
        return ProfileTestStatistic.getEngineStatisticId(index, stat);
    }
    
    public Set<String> getReportSettingsList() {
        // The map is created lazily, so the returned key set is never null and stays a live view
        // of the map's keys.
        if (_report_settings == null) {
            _report_settings = new HashMap<String, PropertyMap>();
        }
        return _report_settings.keySet();
    }
    
    private String _monitored_servers[] = null;
    private String _monitored_engines[] = null;
    static long DEFAULT_INTERVAL = 10000; //10 seconds
    private TimeSeries _tsUsers;
    private LoadProfile _profile;
    private static final long serialVersionUID = 1670392049355381509L;
    private TimeSeries _seriesErrors = new TimeSeries(); 
    private HashMap<String, PropertyMap> _report_settings;
    private LoadProfile _parentProfile;
}

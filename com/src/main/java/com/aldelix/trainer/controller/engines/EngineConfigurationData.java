package com.aldelix.trainer.controller.engines;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.NetworkHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.util.Duration;
import com.dalvinia.vm.SecurityProperties;
import com.dalvinia.vm.VmProperties;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Utility class that makes it possible to configure a Load Engine in the
 * same way that the Load Controller is configured.
 */
public class EngineConfigurationData
implements Serializable {

  /**
   * Creates a new configuration data bundle 
   */
  public EngineConfigurationData(
          LoadtestResult test_definition,
          EngineMetricSetDefinition engine_def, 
          ParameterSetProvider param_set, 
          int[] max_repeats, 
          Map<String, String> system_properties, 
          ProxySelectionStrategy proxy_strategy, 
          boolean re_proxify_profile, 
          TransferableResolverFactory external_resolver,
          Duration conn_metric_diag_period)
  {
    _vu_config = new VUConfigurationData(test_definition, engine_def, external_resolver);
    _test_start_time = test_definition.getStartTime();
    _parameter_provider = param_set;
    _max_repeats = max_repeats;
    // A map that is not Serializable is copied into a HashMap so the whole bundle can be
    // serialized to a remote engine; null values survive the copy and later mean "remove this
    // property".
    _system_props = system_properties instanceof Serializable ? system_properties : new HashMap<String, String>(system_properties);
    // Captured on the controller when the bundle is built, so an engine deserializing it sees the
    // controller's zone rather than its own default.
    _timezone = TimeZone.getDefault();
    _proxy_strategy = proxy_strategy;
    _reproxify_profile = re_proxify_profile;
    // VM and security custom properties are snapshotted here and replayed on the engine by
    // applySystemProperties.
    _vm_properties = VmProperties.getInstance().peekCustomProperties();
    _security_properties = SecurityProperties.getInstance().peekCustomProperties();
    _connection_metric_diagnostic_period = conn_metric_diag_period;
  }


  /**
   * @return The name of the virtual user configuration on this engine 
   */
  public String getName() {
    return _vu_config.getName();
  }


  /**
   * @return A provider which can be used to retrieve iteration-specific
   *         parameter sets
   */
  public ParameterSetProvider getParameterProvider() {
    return _parameter_provider;
  }


  /**
   * @return The maximum number of repeat events to perform before aborting playback
   */
  public int[] getMaxRepeats() {
    return _max_repeats;
  }


  /**
   * @return The configuration data object for the base profile which
   *         should be run
   */
  public VUConfigurationData getVuConfigurationData() {
    return _vu_config;
  }


  /**
   * @return The timezone which the controller is set to;
   *         used for consistent timestamp generation and parsing
   */
  public TimeZone getControllerTimeZone() {
    return _timezone;
  }


  /**
   * @return the time which this test run started execution
   */
  public long getTestStartTime() {
    return _test_start_time;
  }


  /**
   * Initializes the profile which will be used for load testing purposes with
   * all runtime configuration information
   */
  public void initializeLoadProfile() {
    LoadProfile profile = _vu_config.getLoadProfile();
    // An idle configuration has no load profile, so proxy setup is skipped rather than failing.
    if (profile != null) {
      profile.configureProxies(_proxy_strategy, _reproxify_profile, _parameter_provider);
    }
  }


  /**
   * @return The network context which can be used to validate requests submitted to
   *         the servers under test
   * @deprecated No longer used; for backward compatibility only
   */
  @Deprecated
  public NetworkContext getDomainValidationContext() {
    // Requires a non-null proxy strategy; the idle factory passes NO_PROXY so this holds for it
    // too.
    return new NetworkContext(_proxy_strategy.getProxyCalculator(), null, _vu_config.getHostnameResolver());
  }


  /**
   * @return The period at which the local engine should perform connection metric
   *         diagnostics; may be null.
   */
  public Duration getConnectionDiagnosticPeriod() {
    return _connection_metric_diagnostic_period;
  }


  /**
   * Attempt to reconstruct the appropriate system properties on the VM which will
   * be running this configuration
   */
  public void applySystemProperties() {
    SystemProperties sysprops = SystemProperties.getInstance();
    // A null value stands for a property that was unset on the controller, so it is removed here
    // instead of being put.
    for (Map.Entry<String, String> prop_entry : _system_props.entrySet()) {
      String key = prop_entry.getKey();
      String value = prop_entry.getValue();
      if (value != null) {
        sysprops.put(key, value);
      }
      else {
        sysprops.remove(key);
      }
    }
    // Applied after the plain system properties, so these snapshots take effect last.
    VmProperties.getInstance().setCustomProperties(_vm_properties);
    SecurityProperties.getInstance().setCustomProperties(_security_properties);
  }


  /**
   * @return A static collection of system property values which should
   *         be remotely assigned upon a playback engine remote Java VM
   *         before executing playback jobs.
   *         <br>Note that this only works for simple system properties set
   *         by the controller interface at runtime; environmental controls
   *         can not be reconstructed
   */
  public static Map<String, String> mapSystemProperties(String... props) {
    // The capacity is sized so the map holds every name without rehashing at the default 0.75 load
    // factor; for example 6 names give 8. Zero names give an empty map.
    Map<String, String> prop_map = new HashMap<String, String>(props.length * 4/3);
    SystemProperties sysprops = SystemProperties.getInstance();
    for (String prop : props) {
      // Unset properties are stored with a null value so the engine later removes them.
      prop_map.put(prop, sysprops.getProperty(prop));
    }
    return prop_map;
  }


  /* PRIVATE DATA */

  private final VUConfigurationData _vu_config;
  private final ParameterSetProvider _parameter_provider;
  private final int[] _max_repeats;
  private final Map<String, String> _system_props;
  private final long _test_start_time;
  private final TimeZone _timezone; 
  private final ProxySelectionStrategy _proxy_strategy;
  private final boolean _reproxify_profile;
  private final Properties _vm_properties;
  private final Properties _security_properties;
  private final Duration _connection_metric_diagnostic_period;

  /**
   * Keep this unchanged while the serialized form stays compatible, or controllers and engines
   * will fail to exchange bundles.
   */
  private static final long serialVersionUID = -4179166291603408500L;


  /**
   * @return Bundle specifying how to configure a test run with no load profile
   */
  public static EngineConfigurationData createIdleTestConfigurationData(
                                          LoadtestResult tresult,
                                          EngineMetricSetDefinition edef)
  {
    // No parameters, repeats, system properties, proxying or diagnostic period; the resolver is
    // still non-null because VUConfigurationData receives it.
    return new EngineConfigurationData(
            tresult,
            edef, 
            (ParameterSetProvider)null, 
            (int[])null, 
            Collections.<String, String>emptyMap(), 
            ProxySelectionStrategies.NO_PROXY, 
            false, 
            new NetworkHostnameResolverFactory(),
            null
    );
  }

}

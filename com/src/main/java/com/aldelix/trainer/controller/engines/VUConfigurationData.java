/*
 * Serializable bundle of virtual user settings built from a load test result. It holds the load
 * profile, a test configuration description, a hostname resolver factory, and HTTP, SSL and
 * connection options read from the system properties when the object is constructed. Every field
 * is final, so later property changes do not reach an existing instance.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;

import java.io.Serializable;

public class VUConfigurationData implements Serializable
{
   /**
    * Local variant: the description is built from the metrics alone, and the local hostname
    * resolver factory instance is used as is.
    */
   public VUConfigurationData(final LoadtestResult metrics)
   {
      this(new TestConfigurationDescription(metrics), metrics, LocalHostnameResolverFactory.INSTANCE);
   }

   /**
    * Engine variant: the description also carries the engine definition. The resolver factory is
    * passed through prepareForLoadEngine(), so what is stored is that method's result and not the
    * factory given here.
    */
   public VUConfigurationData(final LoadtestResult metrics, final EngineMetricSetDefinition engine_definition, TransferableResolverFactory hostname_factory)
   {
      this(new TestConfigurationDescription(metrics, engine_definition), metrics, hostname_factory.prepareForLoadEngine());
   }

   /********************************************************************************************************
   Shared by the public constructors: the hostname resolver factory travels with the configuration, the
   remaining settings are taken from the system properties.
   ********************************************************************************************************/
   private VUConfigurationData(final TestConfigurationDescription desc, final LoadtestResult metrics, final HostnameResolverFactory hf)
   {
      _description = desc;
      // The load profile is read from the metrics once, and getLoadProfile() returns this stored
      // reference.
      _profile = metrics.getLoadProfile();

      SystemProperties props = SystemProperties.getInstance();
      // The property's duration is converted to milliseconds here, which is the unit
      // getVuHttpTimeout() returns.
      _network_timeout_ms = props.getVuHttpTimeout().toMilliSeconds();
      _preserve_raw_content = props.isPlaybackCaptureRawContent();
      _strict_ssl_security_checks = props.willUseStrictSslSecurityChecks();
      _hostname_factory = hf;
      _max_ip_connection_attempts = props.getMaxIpConnectionAttemptsPerHostname();
      _dynamic_redirect_support = props.getDynamicRedirectSupport();
   }

   public String getName() { return(_description.getName()); }
   public LoadProfile getLoadProfile() { return(_profile); }
   public TestConfigurationDescription getTestDescription() { return(_description); }
   public long getVuHttpTimeout() { return(_network_timeout_ms); }
   public boolean getVuPreserveRawContent() { return(_preserve_raw_content); }
   public boolean getUseStrictSslSecurityChecks() { return(_strict_ssl_security_checks); }
   public int getMaxIPConnectionAttemptsPerHostname() { return(_max_ip_connection_attempts); }
   public HostnameResolverFactory getHostnameResolver() { return(_hostname_factory); }
   public boolean getDynamicRedirectSupport() { return(_dynamic_redirect_support); }

   /********************************************************************************************************/
   //  Attributes
   /********************************************************************************************************/

   private final LoadProfile _profile;
   private final TestConfigurationDescription _description;
   private final long _network_timeout_ms;
   private final boolean _preserve_raw_content;
   private final boolean _strict_ssl_security_checks;
   private final HostnameResolverFactory _hostname_factory;
   private final int _max_ip_connection_attempts;
   private final boolean _dynamic_redirect_support;

   /**
    * Changing this value makes streams written with the old value fail to deserialize into this
    * class.
    */
   private static final long serialVersionUID = 2960623085124458589L;
}

package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.RecordedTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.hostname.HostnameResolverFactory;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.PerVuCachingResolverFactory;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.net.http.auth.IdentitySupplier;
import com.dalvinia.net.http.auth.UncachedAuthenticationStateRegistry;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Contains the information of a single entry in a load profile.
 */
public class LoadProfileEntry implements Cloneable, Serializable
{

  /**
   * Fixed so previously serialized load profiles still deserialize; changing fields without
   * keeping this value breaks reading saved entries.
   */
  private static final long serialVersionUID = 8952188578739929557L;

  /**
   * Every entry must wrap a testcase; getName, getSpeed and createUserContext all dereference it
   * without checking.
   */
  public LoadProfileEntry(ITestcase testcase)
  {
    if (testcase == null)
      throw new IllegalArgumentException("Testcase must be defined");
    _testcase = testcase;
  }

  /**
   * Shallow copy: the clone shares the same testcase, think time generator, proxy calculator and
   * browser specification instances.
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }

  public String getName()
  {
    return _testcase.getName();
  }


  /**
   * Get the relative weight of this user case in an
   * overall mix of user classes
   *
   * @return a value greater than 0. Default returns 100
   */
  public int getWeight()
  {
    return _user_distribution_weight;
  }

  /**
   * Set the relative weight of this load test entry in
   * the overall page mix.
   *
   * @param i new integer weight. should be greater than zero
   */
  public void setWeight(int i)
  {
    if (i <= 0)
      throw new IllegalArgumentException("Weight must be > 0");
    _user_distribution_weight = i;
  }

  /**
   * Get the incoming bandwidth throttling to be assigned to a virtual user
   * executing this scenario.
   *
   * @return the speed setting; unlimited for browser testcases
   */
  public NetworkSpeedSetting getSpeed()
  {
    // Browser testcases are never throttled, whatever bandwidth was stored for this entry.
    if (_testcase instanceof BrowserTestcase)
    {
      return NetworkSpeedSettingManager.UNLIMITED;
    }
    else
    {
      return NetworkSpeedSettingManager.getInstance().getSettingForValue(_bandwidth_BpS);
    }
  }

  /**
   * Set the incoming bandwidth throttling to be assigned to a virtual user
   * executing this scenario.
   *
   * @param i the speed setting to apply
   */
  public void setSpeed(NetworkSpeedSetting i)
  {
    // Only the download speed is kept; other parts of the setting are lost, and getSpeed rebuilds
    // a setting from this value alone.
    setSpeedBitsPerSecond(i.getOldDownloadSpeedBitsPerSec());
  }

  /**
   * Set the incoming bandwidth limit in bits per second
   */
  void setSpeedBitsPerSecond(int i)
  {
    _bandwidth_BpS = i;
  }

  /**
   * Get simulated user thinking that occurs before each step of a scenario
   *
   * @return an object that generates think times
   */
  public ThinkTimeGenerator getThinkTimeGenerator()
  {
    return _think_time_generator;
  }

  /**
   * Set simulated user thinking that occurs before each step of a scenario
   *
   * @param generator an object that generates think times
   */
  public void setThinkTimeGenerator(ThinkTimeGenerator generator)
  {
    _think_time_generator = generator;
  }

  /**
   * Get the mode in which threads for this
   * LoadProfileEntry are started
   *
   * @return a constant from LoadProfileEntry.StartMode
   */
  public StartMode getStartMode()
  {
    return _startmode;
  }

  /**
   * Set the mode in which threads for this
   * LoadProfileEntry are started
   *
   * @param i a constant from LoadProfileEntry.StartMode
   */
  public void setStartMode(StartMode i)
  {
    if (i == null)
      throw new IllegalArgumentException("Start mode must be defined");
    _startmode = i;
  }

  /**
   * Get the number of milliseconds for this user
   * class between repeats of the basecase
   */
  public int getIterationDelayMs()
  {
    return _iteration_delay_ms;
  }

  /**
   * Set the number of milliseconds for this user
   * class between repeats of the basecase
   */
  public void setDelayMs(int i)
  {
    _iteration_delay_ms = i;
  }

  /**
   * Get the host redirect to be applied prior to this request
   *
   * @return null if no redirect is required
   */
  @Deprecated
  public String getRedirectHost()
  {
    return _redirect_host;
  }

  public int getMaximumRepeats()
  {
    // Any stored value below 1, such as zero or negative from setMaximumRepeats, is replaced with
    // the default of 100 and written back on read.
    if(_max_repeats < 1)
      _max_repeats = DEFAULT_MAX_REPEATS;
    return _max_repeats;
  }

  public void setMaximumRepeats(int maximumRepeats)
  {
    _max_repeats = maximumRepeats;
  }

  /**
   * Set the host redirect to be applied prior to this request
   *
   * @param s null if no redirect is required
   */
  @Deprecated
  public void setRedirectHost(String s)
  {
    Debug.log.out("Warning: called deprecated setRedirectHost(" + s + ")");
    _redirect_host = s;
  }

  public String getBrowser()
  {
    return _browser_user_agent;
  }

  public void setBrowser(String browser_user_agent)
  {
    _browser_user_agent = browser_user_agent;
  }


  public void setProxyCalculator(iProxyAddressFactory proxyCalculator)
  {
    _proxy_calculator = proxyCalculator;
  }

  /**
   * Check to see whether another load entry contains the same information, even if
   * the two entries are not the same instance. For example, the same testcase added
   * twice to a load test would be equivalent according to this method.
   *
   * @param e The load profile entry to compare
   * @return true if both entries contain the same settings
   */
  public boolean contentsEqual(LoadProfileEntry e)
  {
    // Testcases are compared by identity, so two entries for equal but distinct testcase objects
    // are not equivalent.
    if (_testcase != e.getITestcase())
      return false;
    if (_bandwidth_BpS != e._bandwidth_BpS)
      return false;
    // Throws if this entry's generator is null; readObject fills it in for deserialized entries
    // but setThinkTimeGenerator accepts null.
    if (!_think_time_generator.equals(e.getThinkTimeGenerator()))
      return false;
    if (!_startmode.equals(e.getStartMode()))
      return false;
    // Redirect hosts match when both are null or both are equal strings.
    if ((e._redirect_host != null) && (_redirect_host == null))
      return false;
    if ((_redirect_host != null) && (e._redirect_host == null))
      return false;
    if ((_redirect_host != null) && (!_redirect_host.equals(e._redirect_host)))
      return false;
    if (getIterationDelayMs() != e.getIterationDelayMs())
      return false;
    // Browser user agent, proxy calculator, maximum repeats and browser specification are not part
    // of this comparison.
    return getWeight() == e.getWeight();
  }

  /**
   * Must run before createUserContext, since that copies the parallel mode captured here into each
   * user context.
   */
  public void prepareForTest()
  {
    this._testcase.prepareForTest();
    _parallel_mode = SystemProperties.getInstance().getVUParallelMode();
  }

  /**
   * Deprecated Enum for think time pacing
   */
  @SuppressWarnings("DeprecatedIsStillUsed")
  @Deprecated
  public enum Pacing
  {
    CONSECUTIVE, RECORDED
  }

  public enum StartMode
  {
    CONCURRENT, RANDOM;

    @Override
    public String toString()
    {
      return TextFactory.getText(LoadProfileEntry.class.getSimpleName() + "." + name());
    }
  }

  public final static int DEFAULT_MAX_REPEATS = 100;

  private StartMode _startmode = StartMode.RANDOM;

  /**
   * Deprecated variable to handle version updates
   */
  @SuppressWarnings("all")
  private Pacing _pacing = Pacing.RECORDED;
  private String _redirect_host = null;
  private String _browser_user_agent = null;
  private iProxyAddressFactory _proxy_calculator;
  private int _iteration_delay_ms = 1000;
  /**
   * Read from the speed manager each time an entry is constructed, not fixed at compile time.
   */
  private int _bandwidth_BpS = NetworkSpeedSettingManager.getInstance().getDefaultLoadTestSpeed();
  private int _user_distribution_weight = 100;
  private int _max_repeats = DEFAULT_MAX_REPEATS;
  private int _parallel_mode;
  private ITestcase _testcase;
  private ThinkTimeGenerator _think_time_generator = ThinkTimeGenerator.getDefaultGenerator();
  private BrowserSpecification _browser_spec;


  /**
   * Builds the per virtual user network and user state from this entry's settings; vuc may be
   * null, in which case local hostname resolution and the network context defaults are used.
   */
  public UserContext createUserContext(VUConfigurationData vuc, ReplayMode replayMode)
  {
    HostnameResolverFactory res_fact = LocalHostnameResolverFactory.INSTANCE;
    if(vuc != null)
      res_fact = vuc.getHostnameResolver();
    // Each call takes the next address from the factory, so every user context gets its own local
    // address.
    NetworkContext context =
        new NetworkContext(null, NetworkAddressFactory.getNextAddress(), res_fact);

    if (_testcase instanceof HTTPTestCase)
    {
      UncachedAuthenticationStateRegistry cachedAuthenticationStateRegistry = null;

      final HTTPTestCase httptc = (HTTPTestCase) _testcase;
      // Testcase identities take priority; proxy credentials are only used when no identity
      // registry was built.
      if (httptc.useIdentitiesForProxies())
      {
        Map<String, Identity> identities = httptc.getIdentities();
        if (!identities.isEmpty())
          cachedAuthenticationStateRegistry =
              new UncachedAuthenticationStateRegistry(new IdentitySupplier<Identity>(identities));
      }

      // Assumes a proxy calculator was set for HTTP testcases; a null calculator throws here when
      // no identities were used.
      if(cachedAuthenticationStateRegistry == null && _proxy_calculator.useProxy())
      {
        FixedIdentity proxyCredentials = _proxy_calculator.getProxyCredentials();
        if(proxyCredentials != null)
            cachedAuthenticationStateRegistry = new UncachedAuthenticationStateRegistry(
                new IdentitySupplier<FixedIdentity>(proxyCredentials));
      }
      // The registry may still be null, meaning no proxy authentication is supplied.
      context.setProxyCalculator(_proxy_calculator, cachedAuthenticationStateRegistry);
    }
    context.getIncomingBandwidthThrottle().setBandwidthLimitbpS(_bandwidth_BpS);
    context.setHostRedirect(_redirect_host);
    if(_testcase instanceof HTTPTestCase)
    {
      final HTTPTestCase httptc = (HTTPTestCase) _testcase;
      context.setMaxConnectionsPerHost(httptc.getNumberConnectionsPerHost());
      context.setDisableSNI(!httptc.getUseSNI());
      context.setSslConnectionPreferences(httptc.getSslConnectionPreferences());
      context.setSocketReceiveBufferSize(httptc.getSocketReceiveBufferSize());
    }
    if(vuc != null)
    {
      context.setPreserveRawContent(vuc.getVuPreserveRawContent());
      context.setSocketTimeout(vuc.getVuHttpTimeout());
      context.setUseStrictSSLSecurityChecks(vuc.getUseStrictSslSecurityChecks());
      context.setMaxIPConnectionAttemptsPerHostname(vuc.getMaxIPConnectionAttemptsPerHostname());
    }
    UserContext user_context = new UserContext(context, replayMode);
    user_context.setBcRepeatDelay(_iteration_delay_ms);
    user_context.setParallelMode(_parallel_mode);
    user_context.setThinkTimeGenerator(_think_time_generator);
    // A per-user caching resolver is reset on each basecase repeat so cached lookups do not carry
    // over between iterations.
    user_context.setResetHostnameCacheOnBcRepeat(res_fact instanceof PerVuCachingResolverFactory);
    if(vuc != null)
      user_context.setDynamicRedirectSupport(vuc.getDynamicRedirectSupport());

    return user_context;
  }

  /**
   * Restores a think time generator for entries saved before that field existed: RECORDED or
   * missing pacing gives recorded think times, CONSECUTIVE gives none.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
  {
    s.defaultReadObject();

    if (_think_time_generator == null)
    {
      if (_pacing == null || _pacing == Pacing.RECORDED)
      {
        _think_time_generator = new RecordedTTG();
      }
      else
      {
        _think_time_generator = new NoTTG();
      }
    }
  }

  public BrowserSpecification getBrowserSpecification()
  {
    return _browser_spec;
  }

  public void setBrowserSpecification(BrowserSpecification browserspec)
  {
    _browser_spec = browserspec;
  }

  public ITestcase getITestcase()
  {
    return _testcase;
  }
}

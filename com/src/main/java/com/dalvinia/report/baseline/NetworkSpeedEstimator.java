/*
 * Estimates the highest network speed seen in a profile's recorded transactions and maps it to a
 * predefined NetworkSpeedSetting. The constructor runs LoadProfileEnumerator with this object as
 * the callback adapter. transaction keeps the maximum speed of responses larger than a size
 * threshold, and the threshold is lowered between passes until some speed is found.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.aldelix.trainer.model.LoadProfileEnumerator;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;

public class NetworkSpeedEstimator extends LoadProfileEnumerationAdapter
{
    public NetworkSpeedEstimator(LoadProfile profile)
    {
        // halve the size threshold until some transaction yields a speed
        while (_max_network_speed == 0)
        {
            LoadProfileEnumerator enumerator =  new LoadProfileEnumerator(profile, this);
            enumerator.enumerate();
            
            // Field initializers have already set the threshold to 2000, so passes run at 2000,
            // 1000, 500, 250, 125, 62, 31 and 15. Once halving reaches 7, the constructor returns
            // with the speed still 0 and skips the debug log.
            _size_threshold /= 2;
            
            if (_size_threshold < 10) return;
        }
        
        if (_debug_progress)  Debug.log.out("NetworkSpeedEstimator.NetworkSpeedEstimator() - max network speed is " + _max_network_speed);  
    }
    
    public int getMaxNetworkSpeed() { return _max_network_speed; }
    
    public NetworkSpeedSetting getEstimatedNetworkSpeed()
    {
        return NetworkSpeedSettingManager.getInstance().getSettingForValue(_max_network_speed);
    }
    
    public void transaction(HttpTransaction tran, int index)
    {
        long size = tran.getMetrics().getResponseSize();
        int network_speed = -1; 
        
        if (size > _size_threshold)
        {
            // Eight times 1000 times size over duration: a size of 50000 with duration 400 gives
            // 1000000. A zero duration yields float infinity, which the int cast turns into
            // Integer.MAX_VALUE.
            network_speed = (int)((1000.0f * 8.0f * (float)size) / (float)tran.getMetrics().getResponseDuration());
        }
        
        if (network_speed > _max_network_speed) _max_network_speed = network_speed;
    }
    
    private int _max_network_speed = 0;
    private int _size_threshold = 2000;
    
    public static boolean _debug_progress = DebugProperties.getDebugState("NetworkSpeedEstimator.progress");
}

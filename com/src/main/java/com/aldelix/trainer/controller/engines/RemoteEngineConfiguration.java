/*
 * Engine configuration for an engine reached at a network address, named by that address's host
 * name.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.net.hostname.HostPort;

    /**
     * Describes an engine located over the network
     */

public class RemoteEngineConfiguration extends BaseRemoteEngineConfiguration
    {
    /**
     * Constructor with address specified
     * @param address
     */
    public RemoteEngineConfiguration(HostPort address, boolean auto_created)
        {
        _address = address;
        _auto_create = auto_created;
        setAutoEnable(true);
        }

    @Override
    public HostPort getAddress()
		{ return _address;
		}

    @Override
    public String getEngineName()
        { return _address.getHostName().toString();
        }
    
    public boolean wasAutomaticallyDetected()
        {   return _auto_create;    }

	@Override
	public void setAutoEnable(boolean enable)
		{
		// Auto-enable can be turned on only for automatically detected engines; for a manually
		// added one, the constructor's setAutoEnable(true) stores false.
		boolean effective_change= enable & _auto_create;
		super.setAutoEnable(effective_change);
		}
    
    public final HostPort _address;
    private final boolean _auto_create;
    }

/*
 * Lists the EC2 regions offered as datacenters, each pairing a localized display name, the SDK
 * region constant and a short id. The short id is the key that getRegion searches for. The SDK
 * constant yields both the EC2 endpoint host and the region object that clients are configured
 * with.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.util.TextFactory;

public enum AmazonRegion implements CloudDatacenter {

	AZ_REGION_US (TextFactory.getText("USA_East"),           Regions.US_EAST_1,      "us-east"),
	AZ_REGION_EU (TextFactory.getText("EU_West"),            Regions.EU_WEST_1,      "eu-west"),
	AZ_REGION_US_WEST (TextFactory.getText("USA_West"),      Regions.US_WEST_1,      "us-west"),
	
	AZ_REGION_US_NORTHWEST (TextFactory.getText("USA_Northwest"),       Regions.US_WEST_2, "us-northwest"),
	AZ_REGION_AP_SE (TextFactory.getText("Asia_Pacific_Southeast"),  Regions.AP_SOUTHEAST_1, "ap-se"),
	AZ_REGION_AP_TOKYO (TextFactory.getText("Asia_Pacific_Tokyo"),    Regions.AP_NORTHEAST_1, "ap-tokyo"),
	AZ_REGION_SA (TextFactory.getText("South_America"),           Regions.SA_EAST_1,      "sa-saopaulo"),
    AZ_REGION_AUS (TextFactory.getText("Australia"),           Regions.AP_SOUTHEAST_2,      "ap-australia") ;
	
	AmazonRegion(String name, Regions region, String id) {
		_name = name;
		_region = region;
		_id = id;
	}
	
	public String getName() { 
		return _name; 
	}

	public String getHostname() {
		// Asks the SDK's region metadata for the ec2 service endpoint on every call.
		return Region.getRegion(_region).getServiceEndpoint("ec2"); 
	}

	public String getId() { 
		return _id; 
	}
	
	public Regions getAWSRegionIdentifier() { 
		return _region; 
	}
	
	public Region getAWSRegion() { 
		return Region.getRegion(_region); 
	}
	
	@Override
	public String getCloudProvider() {
		return TextFactory.getText("Cloud_Provider.Amazon"); 
	}

	@Override
	public String getRegionName() {
		return getName();
	}	
	
	/**
	 * Linear search over every constant by short id. Example: "eu-west" returns AZ_REGION_EU. An
	 * unknown id throws IllegalArgumentException, and a null id throws NullPointerException from
	 * id.equals.
	 */
	public static AmazonRegion getRegion(String id) {
		for (AmazonRegion state : AmazonRegion.values()) {
			if (id.equals(state.getId())) return state;
		}
		throw new IllegalArgumentException("AmazonRegion does not exist for code: " + id);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// The display name comes from the localized text, prefixed with the provider and service.
		return "AWS EC2 " + _name;
	}
	
	private final String _name;
	private final Regions _region;
	private final String _id;
}

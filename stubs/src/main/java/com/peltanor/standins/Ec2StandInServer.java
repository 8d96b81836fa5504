/*
 * Stand-in for Amazon EC2, where a controller launches, follows and terminates its cloud load
 * engines; EC2 commands machines that can't be had here, so this only keeps the records of the
 * instances it was asked for. It answers the Query API calls of the controller's Amazon engine code
 * (form-encoded POSTs naming an Action, answered in XML): DescribeSecurityGroups,
 * CreateSecurityGroup, AuthorizeSecurityGroupIngress, DescribeImages (any image asked for by id is
 * an available one; none are listed otherwise), RunInstances (also its dry run), CreateTags,
 * DescribeInstances and TerminateInstances. An instance is pending for PENDING_MILLIS after its
 * launch and running afterwards, shutting-down when asked to terminate and terminated afterwards.
 * Every instance has the public address 127.0.0.1, this machine, so its public DNS name is
 * ec2-127-0-0-1.compute-1.amazonaws.com (ec2-127-0-0-1.REGION.compute.amazonaws.com outside
 * us-east-1): with that name mapped to 127.0.0.1, a RemotePlaybackEngine started on this machine is
 * the engine of every instance. The region is taken from the host name (ec2.REGION.amazonaws.com).
 * Requests are not authenticated.
 *
 * As EC2 and S3 are both reached on port 443, all other hosts are served by the S3 stand-in this
 * extends (objects in FOLDER); its key and certificate, for the EC2 hosts of every region as well,
 * are made once in FOLDER/ec2-standin.p12 (password "changeit").
 *
 * Usage: java -cp CP com.peltanor.standins.Ec2StandInServer FOLDER [PORT]   (PORT 443 by default)
 */
package com.peltanor.standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class Ec2StandInServer extends S3StandInServer
{
	public static final String KEYSTORE_NAME = "ec2-standin.p12";
	public static final long PENDING_MILLIS = 2000;
	private static final String[] REGIONS = { "us-east-1", "eu-west-1", "us-west-1", "us-west-2", "ap-southeast-1", "ap-northeast-1", "sa-east-1", "ap-southeast-2" };
	private static final String NAMESPACE = "http://ec2.amazonaws.com/doc/2016-11-15/";

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: Ec2StandInServer FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		Ec2StandInServer server = new Ec2StandInServer(new File(args[0]), port);
		System.out.println("EC2 stand-in (and S3 stand-in) on https://127.0.0.1:" + server.getPort() + " storing into " + server.getFolder().getAbsolutePath());
	}

	/**
	 * starts serving at once; port 0 lets the system choose (see getPort()).
	 */
	public Ec2StandInServer(File folder, int port) throws Exception
	{
		super(folder, port, KEYSTORE_NAME, "ec2.amazonaws.com", alternativeNames());
	}

	private static String alternativeNames()
	{
		StringBuilder names = new StringBuilder("dns:s3.amazonaws.com,dns:*.s3.amazonaws.com");
		for (String region : REGIONS)
		{
			names.append(",dns:ec2.").append(region).append(".amazonaws.com");
		}
		return names.toString();
	}

	/**
	 * the instances launched so far (terminated ones too), each with the name of its state now.
	 */
	public synchronized Map<String, String> getInstanceStates()
	{
		Map<String, String> states = new LinkedHashMap<String, String>();
		for (Instance instance : _instances.values())
		{
			states.put(instance._id, instance.state()[1]);
		}
		return states;
	}

	@Override
	protected void handle(HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null || !host.startsWith("ec2."))
		{
			super.handle(exchange);
			return;
		}
		try
		{
			String region = host.replaceFirst(":.*", "").replaceFirst("^ec2\\.", "").replaceFirst("\\.amazonaws\\.com$", "");
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (exchange.getRequestURI().getRawQuery() != null)
			{
				form += "&" + exchange.getRequestURI().getRawQuery();
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			for (String pair : form.split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
				{
					params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
			String action = params.get("Action");
			System.out.println("EC2 stand-in: " + region + " " + action + " " + params.keySet());
			String body;
			synchronized (this)
			{
				body = answer(region, action, params);
			}
			send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + action + "Response xmlns=\"" + NAMESPACE + "\"><requestId>" + requestId() + "</requestId>" + body + "</" + action + "Response>\n");
		}
		catch (Ec2Error e)
		{
			System.out.println("EC2 stand-in: " + e._code + " " + e.getMessage());
			sendError(exchange, e._status, e._code, e.getMessage());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			sendError(exchange, 500, "InternalError", String.valueOf(e));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException
	{
		send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + code + "</Code><Message>" + escape(message)
			+ "</Message></Error></Errors><RequestID>" + requestId() + "</RequestID></Response>\n");
	}

	private String answer(String region, String action, Map<String, String> params) throws Ec2Error
	{
		if ("DescribeSecurityGroups".equals(action))
		{
			List<String> names = list(params, "GroupName");
			List<String> ids = list(params, "GroupId");
			StringBuilder xml = new StringBuilder("<securityGroupInfo>");
			for (String name : names)
			{
				group(region, name, null);
			}
			for (String id : ids)
			{
				group(region, null, id);
			}
			// Only groups made with CreateSecurityGroup exist here; EC2 also has a default
			// security group in each VPC, which this stub never lists or finds by name or id.
			for (Group group : _groups.values())
			{
				if (group._region.equals(region) && (names.isEmpty() || names.contains(group._name)) && (ids.isEmpty() || ids.contains(group._id)))
				{
					xml.append(group.toXml());
				}
			}
			return xml.append("</securityGroupInfo>").toString();
		}
		if ("CreateSecurityGroup".equals(action))
		{
			String name = required(params, "GroupName");
			for (Group group : _groups.values())
			{
				if (group._region.equals(region) && group._name.equals(name))
				{
					throw new Ec2Error("InvalidGroup.Duplicate", "The security group '" + name + "' already exists");
				}
			}
			Group group = new Group(region, "sg-" + nextId(), name, required(params, "GroupDescription"));
			_groups.put(group._id, group);
			return "<return>true</return><groupId>" + group._id + "</groupId>";
		}
		if ("AuthorizeSecurityGroupIngress".equals(action))
		{
			Group group = group(region, params.get("GroupName"), params.get("GroupId"));
			List<String> added = new ArrayList<String>();
			for (int n = 1; params.containsKey("IpPermissions." + n + ".IpProtocol"); n++)
			{
				String prefix = "IpPermissions." + n + ".";
				// Only the CidrIp ranges of each permission are read; source security groups given
				// in the same request, which EC2 accepts, are ignored here, and a permission with
				// no range adds nothing.
				for (String range : list(params, prefix + "IpRanges", ".CidrIp"))
				{
					String permission = params.get(prefix + "IpProtocol") + " " + params.get(prefix + "FromPort") + " " + params.get(prefix + "ToPort") + " " + range;
					if (group._permissions.contains(permission) || added.contains(permission))
					{
						throw new Ec2Error("InvalidPermission.Duplicate", "the specified rule \"" + permission + "\" already exists");
					}
					added.add(permission);
				}
			}
			group._permissions.addAll(added);
			return "<return>true</return>";
		}
		if ("DescribeImages".equals(action))
		{
			StringBuilder xml = new StringBuilder("<imagesSet>");
			for (String id : list(params, "ImageId"))
			{
				xml.append("<item><imageId>").append(escape(id)).append("</imageId><imageLocation>standin/").append(escape(id)).append("</imageLocation><imageState>available</imageState>")
					.append("<isPublic>false</isPublic><architecture>x86_64</architecture><imageType>machine</imageType></item>");
			}
			return xml.append("</imagesSet>").toString();
		}
		if ("RunInstances".equals(action))
		{
			// Any ImageId and KeyName are accepted without a check, unlike EC2, which rejects an
			// image or key pair that does not exist.
			String image = required(params, "ImageId");
			String type = required(params, "InstanceType");
			int count = Integer.parseInt(required(params, "MaxCount"));
			if (Integer.parseInt(required(params, "MinCount")) > count || count < 1)
			{
				throw new Ec2Error("InvalidParameterValue", "MinCount and MaxCount");
			}
			List<Group> groups = new ArrayList<Group>();
			for (String id : list(params, "SecurityGroupId"))
			{
				groups.add(group(region, null, id));
			}
			for (String name : list(params, "SecurityGroup"))
			{
				groups.add(group(region, name, null));
			}
			if ("true".equals(params.get("DryRun")))
			{
				throw new Ec2Error(412, "DryRunOperation", "Request would have succeeded, but DryRun flag is set.");
			}
			String reservation = "r-" + nextId();
			StringBuilder xml = new StringBuilder("<reservationId>" + reservation + "</reservationId><ownerId>000000000000</ownerId><groupSet/><instancesSet>");
			for (int i = 0; i < count; i++)
			{
				Instance instance = new Instance(region, "i-" + nextId(), image, type, params.get("KeyName"), groups, i);
				_instances.put(instance._id, instance);
				xml.append(instance.toXml());
				System.out.println("EC2 stand-in: launched " + instance._id + " (" + image + ", " + type + ") in " + region);
			}
			return xml.append("</instancesSet>").toString();
		}
		if ("CreateTags".equals(action))
		{
			List<String> resources = list(params, "ResourceId");
			for (String id : resources)
			{
				// Only instances can be tagged in this stub; EC2 also tags other resources such as
				// security groups, which here fail as unknown instance IDs.
				instance(region, id);
			}
			for (String id : resources)
			{
				for (int n = 1; params.containsKey("Tag." + n + ".Key"); n++)
				{
					String value = params.get("Tag." + n + ".Value");
					instance(region, id)._tags.put(params.get("Tag." + n + ".Key"), value == null ? "" : value);
				}
			}
			return "<return>true</return>";
		}
		if ("DescribeInstances".equals(action))
		{
			List<String> ids = list(params, "InstanceId");
			for (String id : ids)
			{
				instance(region, id);
			}
			Map<String, List<String>> filters = new LinkedHashMap<String, List<String>>();
			for (int n = 1; params.containsKey("Filter." + n + ".Name"); n++)
			{
				filters.put(params.get("Filter." + n + ".Name"), list(params, "Filter." + n + ".Value"));
			}
			StringBuilder xml = new StringBuilder("<reservationSet>");
			for (Instance instance : _instances.values())
			{
				if (instance._region.equals(region) && (ids.isEmpty() || ids.contains(instance._id)) && instance.matches(filters))
				{
					// Each instance is listed in a reservation of its own, named after its
					// instance id, unlike EC2, which lists instances launched together under the
					// one reservation that RunInstances returned.
					xml.append("<item><reservationId>r-").append(instance._id.substring(2)).append("</reservationId><ownerId>000000000000</ownerId><groupSet/><instancesSet>")
						.append(instance.toXml()).append("</instancesSet></item>");
				}
			}
			return xml.append("</reservationSet>").toString();
		}
		if ("TerminateInstances".equals(action))
		{
			StringBuilder xml = new StringBuilder("<instancesSet>");
			for (String id : list(params, "InstanceId"))
			{
				Instance instance = instance(region, id);
				String[] previous = instance.state();
				if (instance._terminated == 0)
				{
					instance._terminated = System.currentTimeMillis();
					System.out.println("EC2 stand-in: terminating " + id);
				}
				xml.append("<item><instanceId>").append(id).append("</instanceId><currentState>").append(stateXml(instance.state())).append("</currentState><previousState>")
					.append(stateXml(previous)).append("</previousState></item>");
			}
			return xml.append("</instancesSet>").toString();
		}
		throw new Ec2Error("InvalidAction", "The action " + action + " is not valid for this web service.");
	}

	private Group group(String region, String name, String id) throws Ec2Error
	{
		for (Group group : _groups.values())
		{
			if (group._region.equals(region) && (group._name.equals(name) || group._id.equals(id)))
			{
				return group;
			}
		}
		throw new Ec2Error("InvalidGroup.NotFound", "The security group '" + (name != null ? name : id) + "' does not exist");
	}

	private Instance instance(String region, String id) throws Ec2Error
	{
		Instance instance = _instances.get(id);
		if (instance == null || !instance._region.equals(region))
		{
			throw new Ec2Error("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist");
		}
		return instance;
	}

	private static String required(Map<String, String> params, String name) throws Ec2Error
	{
		String value = params.get(name);
		if (value == null)
		{
			throw new Ec2Error("MissingParameter", "The request must contain the parameter " + name);
		}
		return value;
	}

	/**
	 * the values of a list parameter: PREFIX.1SUFFIX, PREFIX.2SUFFIX, ...
	 */
	private static List<String> list(Map<String, String> params, String prefix, String suffix)
	{
		List<String> values = new ArrayList<String>();
		for (int n = 1; params.containsKey(prefix + "." + n + suffix); n++)
		{
			values.add(params.get(prefix + "." + n + suffix));
		}
		return values;
	}

	private static List<String> list(Map<String, String> params, String prefix)
	{
		return list(params, prefix, "");
	}

	private static String stateXml(String[] state)
	{
		return "<code>" + state[0] + "</code><name>" + state[1] + "</name>";
	}

	private String nextId()
	{
		return String.format("%017x", ++_last_id);
	}

	private static String requestId()
	{
		return UUID.randomUUID().toString();
	}

	private static class Group
	{
		Group(String region, String id, String name, String description)
		{
			_region = region;
			_id = id;
			_name = name;
			_description = description;
		}

		String toXml()
		{
			StringBuilder xml = new StringBuilder("<item><ownerId>000000000000</ownerId><groupId>" + _id + "</groupId><groupName>" + escape(_name) + "</groupName><groupDescription>"
				+ escape(_description) + "</groupDescription><ipPermissions>");
			for (String permission : _permissions)
			{
				String[] parts = permission.split(" ");
				xml.append("<item><ipProtocol>").append(escape(parts[0])).append("</ipProtocol><fromPort>").append(parts[1]).append("</fromPort><toPort>").append(parts[2])
					.append("</toPort><groups/><ipRanges><item><cidrIp>").append(escape(parts[3])).append("</cidrIp></item></ipRanges></item>");
			}
			return xml.append("</ipPermissions></item>").toString();
		}

		final String _region;
		final String _id;
		final String _name;
		final String _description;
		final List<String> _permissions = new ArrayList<String>();
	}

	private static class Instance
	{
		Instance(String region, String id, String image, String type, String key, List<Group> groups, int index)
		{
			_region = region;
			_id = id;
			_image = image;
			_type = type;
			_key = key;
			_groups = groups;
			_index = index;
		}

		/**
		 * code and name of the state now.
		 */
		String[] state()
		{
			long now = System.currentTimeMillis();
			if (_terminated != 0)
			{
				// Shutting-down lasts only until the clock passes the millisecond of the terminate
				// call, so a later request nearly always sees terminated, while EC2 keeps an
				// instance shutting down for a while; terminated instances also stay listed for
				// the life of this server, where EC2 drops them after a time.
				return now > _terminated ? new String[] { "48", "terminated" } : new String[] { "32", "shutting-down" };
			}
			return now < _launched + PENDING_MILLIS ? new String[] { "0", "pending" } : new String[] { "16", "running" };
		}

		boolean matches(Map<String, List<String>> filters) throws Ec2Error
		{
			for (Map.Entry<String, List<String>> filter : filters.entrySet())
			{
				String value;
				if (filter.getKey().equals("instance-state-code"))
				{
					value = state()[0];
				}
				else if (filter.getKey().equals("instance-state-name"))
				{
					value = state()[1];
				}
				else if (filter.getKey().equals("key-name"))
				{
					value = _key;
				}
				else
				{
					// Only these three filter names are known here; EC2 accepts many more, such as
					// tag:KEY or instance-type, which this stub rejects as invalid.
					throw new Ec2Error("InvalidParameterValue", "The filter '" + filter.getKey() + "' is invalid");
				}
				if (!filter.getValue().contains(value))
				{
					return false;
				}
			}
			return true;
		}

		String toXml()
		{
			String[] state = state();
			boolean running = state[1].equals("running");
			String dns = _region.equals("us-east-1") ? "ec2-127-0-0-1.compute-1.amazonaws.com" : "ec2-127-0-0-1." + _region + ".compute.amazonaws.com";
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// privateDnsName is always empty and no private address is sent, while EC2 reports
			// both for a launched instance.
			StringBuilder xml = new StringBuilder("<item><instanceId>" + _id + "</instanceId><imageId>" + escape(_image) + "</imageId><instanceState>" + stateXml(state)
				+ "</instanceState><privateDnsName/><dnsName>" + (running ? dns : "") + "</dnsName>" + (_key == null ? "" : "<keyName>" + escape(_key) + "</keyName>")
				+ "<amiLaunchIndex>" + _index + "</amiLaunchIndex><instanceType>" + escape(_type) + "</instanceType><launchTime>" + format.format(new Date(_launched))
				+ "</launchTime><placement><availabilityZone>" + _region + "a</availabilityZone></placement>" + (running ? "<ipAddress>127.0.0.1</ipAddress>" : "") + "<groupSet>");
			for (Group group : _groups)
			{
				xml.append("<item><groupId>").append(group._id).append("</groupId><groupName>").append(escape(group._name)).append("</groupName></item>");
			}
			xml.append("</groupSet><tagSet>");
			for (Map.Entry<String, String> tag : _tags.entrySet())
			{
				xml.append("<item><key>").append(escape(tag.getKey())).append("</key><value>").append(escape(tag.getValue())).append("</value></item>");
			}
			return xml.append("</tagSet></item>").toString();
		}

		final String _region;
		final String _id;
		final String _image;
		final String _type;
		final String _key;
		final List<Group> _groups;
		final int _index;
		final long _launched = System.currentTimeMillis();
		long _terminated;
		final Map<String, String> _tags = new LinkedHashMap<String, String>();
	}

	private static class Ec2Error extends Exception
	{
		Ec2Error(String code, String message)
		{
			this(400, code, message);
		}

		Ec2Error(int status, String code, String message)
		{
			super(message);
			_status = status;
			_code = code;
		}

		final int _status;
		final String _code;
	}

	private final Map<String, Instance> _instances = new LinkedHashMap<String, Instance>();
	private final Map<String, Group> _groups = new LinkedHashMap<String, Group>();
	private long _last_id;
}

/*
 * Stand-in for jtools.net.MulticastMessage from the maker's licence library, which is not served by
 * any registry. A short text sent to a multicast group on this machine's loopback interface only
 * (so the programs it announces are found at 127.0.0.1), where the licence
 * monitors (jtools.license.LicenseMonitor) of controllers, engines and server agents listen. The
 * text is "Kind:memento"; the sender's instance id is put in front so a monitor can skip its own
 * messages.
 */
package jtools.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MulticastMessage
{
   public MulticastMessage(String text)
   {
      if (text == null)
         throw new NullPointerException();
      _text = text;
   }

   public String getText()
   {
      return _text;
   }

   /** Sends the message once to the multicast group. */
   public void send() throws IOException
   {
      byte[] data = (INSTANCE_ID + ' ' + _text).getBytes(StandardCharsets.UTF_8);
      if (data.length > MAX_LENGTH)
         throw new IOException("multicast message too long: " + data.length + " bytes");
      try (MulticastSocket socket = new MulticastSocket())
      {
         socket.setTimeToLive(TIME_TO_LIVE);
         socket.setNetworkInterface(getInterface());
         socket.send(new DatagramPacket(data, data.length, getGroup(), PORT));
      }
   }

   /**
    * Parses a received packet; returns null for a packet that is not a message (no instance id).
    */
   public static MulticastMessage parse(DatagramPacket packet)
   {
      String s = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
      int space = s.indexOf(' ');
      if (space <= 0)
         return null;
      MulticastMessage msg = new MulticastMessage(s.substring(space + 1));
      msg._sender = s.substring(0, space);
      return msg;
   }

   /** True if this message was received from this virtual machine. */
   public boolean isOwn()
   {
      return INSTANCE_ID.equals(_sender);
   }

   public static InetAddress getGroup() throws IOException
   {
      return InetAddress.getByName(GROUP);
   }

   /** The loopback interface, where the messages are sent and received. */
   public static NetworkInterface getInterface() throws IOException
   {
      return NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
   }

   public String toString()
   {
      return _text;
   }

   private final String _text;
   private String _sender = INSTANCE_ID;

   /** Administratively scoped group; with TIME_TO_LIVE 0 no message leaves this machine. */
   public static final String GROUP = "239.255.83.71";
   public static final int PORT = 48571;
   public static final int MAX_LENGTH = 1400;
   /** Zero: the messages reach only the programs on this machine. */
   private static final int TIME_TO_LIVE = 0;
   private static final String INSTANCE_ID = UUID.randomUUID().toString();
}

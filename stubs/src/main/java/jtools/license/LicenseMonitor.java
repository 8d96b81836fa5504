/*
 * Stand-in for jtools.license.LicenseMonitor from the maker's licence library, which is not served
 * by any registry. A monitor announces its mementos (the programs and licences of this machine) to
 * the multicast group on this machine's loopback interface and reports what other programs send to
 * its listeners:
 * announcements of engines and server agents (so a controller can find them), the start of tests
 * and demo conflicts, and another controller using one of its licences that may not be shared.
 * Messages are "Kind:memento" (see jtools.net.MulticastMessage); the monitor starts listening with
 * its first announcement.
 */
package jtools.license;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import jtools.net.MulticastMessage;

public class LicenseMonitor
{
   protected LicenseMonitor()
   {
   }

   public void addLicenseEventListener(LicenseEventListener listener)
   {
      if (listener == null)
         throw new NullPointerException();
      _listeners.addIfAbsent(listener);
   }

   /** Adds mementos to those the monitor announces. */
   public void addMementos(Collection<LicenseMonitorMemento> mementos)
   {
      _mementos.addAll(mementos);
   }

   /**
    * Starts listening to the network (once) and announces every memento of the monitor.
    *
    * @throws IOException if the multicast group can not be joined or a message not be sent
    */
   public void sendAnnouncement() throws IOException
   {
      startListening();
      for (LicenseMonitorMemento memento : _mementos)
         new MulticastMessage(ANNOUNCE + ':' + memento).send();
   }

   private synchronized void startListening() throws IOException
   {
      if (_socket != null)
         return;
      MulticastSocket socket = new MulticastSocket(MulticastMessage.PORT);
      try
      {
         socket.joinGroup(new InetSocketAddress(MulticastMessage.getGroup(), 0), MulticastMessage.getInterface());
      }
      catch (IOException e)
      {
         socket.close();
         throw e;
      }
      _socket = socket;
      Thread listener = new Thread(new Runnable()
      {
         public void run()
         {
            receive(socket);
         }
      }, "Licence Monitor Listener");
      listener.setDaemon(true);
      listener.start();
   }

   private void receive(MulticastSocket socket)
   {
      byte[] buffer = new byte[MulticastMessage.MAX_LENGTH];
      while (!socket.isClosed())
      {
         DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
         try
         {
            socket.receive(packet);
         }
         catch (IOException e)
         {
            return;
         }
         try
         {
            MulticastMessage msg = MulticastMessage.parse(packet);
            if (msg != null && !msg.isOwn())
               messageReceived(msg.getText(), packet.getAddress().getHostAddress());
         }
         catch (RuntimeException e)
         {
            // a malformed message or a failing listener must not end the monitor
            e.printStackTrace();
         }
      }
   }

   /** Dispatches one message from another program; the memento's address is the sender's. */
   void messageReceived(String text, String sender_address) throws RuntimeException
   {
      int colon = text.indexOf(':');
      if (colon <= 0)
         return;
      String kind = text.substring(0, colon);
      LicenseMonitorMemento memento = LicenseMonitorMemento.parse(text.substring(colon + 1));
      if (memento == null)
         return;
      memento = memento.withAddress(sender_address);
      LicenseEvent event = new LicenseEvent(this, memento);

      if (ANNOUNCE.equals(kind))
      {
         LicenseMonitorMemento own = findUnsharedLicense(memento);
         if (own != null)
         {
            // tell the other controller as well; it then reports the conflict on its side
            sendQuietly(CONFLICT + ':' + own);
            for (LicenseEventListener l : _listeners)
               l.conflictDiscovered(event);
         }
         for (LicenseEventListener l : _listeners)
            l.announceReceived(event);
         // a controller that starts after this program announced itself learns of it this way
         if (memento.isController())
            for (LicenseMonitorMemento m : _mementos)
               if (!m.isController())
                  sendQuietly(ANNOUNCE + ':' + m);
      }
      else if (CONFLICT.equals(kind))
      {
         if (findUnsharedLicense(memento) != null)
            for (LicenseEventListener l : _listeners)
               l.conflictDiscovered(event);
      }
      else if (TERMINATE.equals(kind))
      {
         for (LicenseMonitorMemento m : _mementos)
            if (m.getLicense().equals(memento.getLicense()))
            {
               for (LicenseEventListener l : _listeners)
                  l.terminateReceived(event);
               break;
            }
      }
      else if (TEST_START.equals(kind))
      {
         for (LicenseEventListener l : _listeners)
            l.demoStarted(event);
      }
      else if (DEMO_TEST_CONFLICT.equals(kind))
      {
         for (LicenseEventListener l : _listeners)
            l.demoConflictDiscovered(event);
      }
   }

   /** This monitor's memento for the same controller licence, when neither may be shared. */
   private LicenseMonitorMemento findUnsharedLicense(LicenseMonitorMemento other)
   {
      if (!other.isController() || other.isShared())
         return null;
      for (LicenseMonitorMemento m : _mementos)
         if (m.isController() && !m.isShared() && m.getLicense().equals(other.getLicense()))
            return m;
      return null;
   }

   private static void sendQuietly(String text)
   {
      try
      {
         new MulticastMessage(text).send();
      }
      catch (IOException e)
      {
         // the other side announces again on its next start
      }
   }

   public static final String ANNOUNCE = "Announce";
   public static final String CONFLICT = "Conflict";
   public static final String TERMINATE = "Terminate";
   public static final String TEST_START = "TestStart";
   public static final String DEMO_TEST_CONFLICT = "DemoTestConflict";

   private final CopyOnWriteArrayList<LicenseEventListener> _listeners = new CopyOnWriteArrayList<LicenseEventListener>();
   private final CopyOnWriteArrayList<LicenseMonitorMemento> _mementos = new CopyOnWriteArrayList<LicenseMonitorMemento>();
   private MulticastSocket _socket = null;
}

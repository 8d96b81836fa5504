package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpResponse;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.IdentityHashMap;

/************************************************************************
Object stream used for transferring test configurations to engines. Its
replaceObject() method leaves selected parts of the object graph out of
the serialized data.
************************************************************************/
public class TestConfigurationTransferStream extends ObjectOutputStream
{
   /**
    * A new stream is needed for each transfer, because the set of skipped objects is never cleared
    * and only grows.
    */
   public TestConfigurationTransferStream(OutputStream stream) throws IOException
   {
      super(stream);
      // Without this call the stream never invokes replaceObject(), so the parent profile, replay
      // list and response body would all be serialized in full.
      enableReplaceObject(true);
   }

   @Override
   protected Object replaceObject(Object object) throws IOException
   {
      /************************************************************************
      Large objects that engines do not need are written as null: the parent
      profile of a LoadtestResult, the replay list of an HTTPTestCase and the
      body of an HttpResponse are remembered when their owner is written, and
      are replaced with null when they are reached afterwards.
      ************************************************************************/
      if ( _ignored_objects.containsKey(object) )
            return(null);
      // An owner is passed through here before its fields are written, so its large member is
      // recorded first and becomes null when the stream reaches it.
      if ( object instanceof LoadtestResult )
            _ignored_objects.put(((LoadtestResult)object).getParentProfile(), null);
      else if ( object instanceof HTTPTestCase )
         _ignored_objects.put(((HTTPTestCase)object).peekReplayList(), null);
      else if ( object instanceof HttpResponse )
         _ignored_objects.put( ((HttpResponse)object).getBody(), null ); /* only the key matters */

      // Objects that are not skipped go through the default replacement, which leaves them as they
      // are.
      return(super.replaceObject(object));
   }

   @Override
   protected void writeObjectOverride(Object obj) throws IOException
   {
      super.writeObjectOverride(obj);
   }

   @Override
   public void writeUnshared(Object obj) throws IOException
   {
      super.writeUnshared(obj);
   }

   /********************************************************************************************************/
   //  Attributes
   /********************************************************************************************************/

   private final IdentityHashMap<Object,Object> _ignored_objects = new IdentityHashMap<Object,Object>(500);
}

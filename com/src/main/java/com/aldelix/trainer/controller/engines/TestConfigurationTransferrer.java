/*
 * Serializes an EngineConfigurationData through the prepared-object serializer base, but writes it
 * with TestConfigurationTransferStream so that parent profiles, replay lists and response bodies
 * are written as null.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.filing.PreparedObjectSerializer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class TestConfigurationTransferrer extends PreparedObjectSerializer<EngineConfigurationData>
{
   private static final long serialVersionUID = 1058520893110170207L;

   public TestConfigurationTransferrer() {}

   public TestConfigurationTransferrer(final EngineConfigurationData test_config)
   {
         super(test_config);
   }

   @Override
   protected ObjectOutputStream getObjectSerializer(final OutputStream file_output_stream) throws IOException
   {
      // A new stream is built on every call, so its set of omitted objects starts empty each time.
      return(new TestConfigurationTransferStream(file_output_stream));
   }
}

package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * Deprecated.  This check still fails out the assembly process, so if it 
 * was actually stumbled upon, the exception would better indicate the 
 * problem.
 */
@Deprecated
public class NtlmState1DataSource extends AbstractCompoundDataSource<Http>
{
   /**
    * Held only so replacements and references still reach the domain source; write() never reads
    * it.
    */
   private final DataSource<Http> _domain_source;
   private static final long serialVersionUID = 5751304987391181685L;

   public NtlmState1DataSource(DataSourceInitializer context, DataSource domainSource)
   {
      super(context);
      _domain_source = domainSource;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.DataSource#write(IDataSourceAssembler)
    */
   public void write( Http assembler ) throws OutOfDataError
   {
      //fail out!   The credentials must come from the User Identity configuration
      throw new OutOfDataError("NTLM requires CAN configuration from User Identity wizard");
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#wrapChildReplacements(DataSourceReplacementContext)
    */
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      DataSource modified_domain = _domain_source.replaceReferences(replacements);
      // Identity comparison. A new instance is built only when a replacement actually changed the
      // child, and the copy context carries this instance's metadata over.
      if (modified_domain != _domain_source)
         return new NtlmState1DataSource(DataSourceInitializer.createCopyContext(this), modified_domain);

      return this;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.DataSource#getReferences()
    */
   public Collection<DataSource<Http>> getReferences()
   {
      return Collections.singleton(_domain_source);
   }
}

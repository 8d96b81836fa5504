package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.util.Collection;
import java.util.Collections;

/**
 * Pointer to another {@link DataSource}, almost as if it was an 
 * independent request.  These {@link DataSource}s can be used to serve 
 * as proxies for dependencies that are found later in the proxy stack.  
 * In fact, this {@link DataSource} is intended to be used to refer to 
 * dependent content that has yet to go through the proxy stack.  These 
 * {@link DataSource}s should <i>never</i> be reorganized externally.
 */
public class ReferenceDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation>
{
   private final DataSource<Implementation> _source;
   private final String _name;
   private static final long serialVersionUID = -1576443944321653118L;

   public ReferenceDataSource(DataSourceInitializer context, DataSource<Implementation> source, String name)
   {
      super(context);
      if (source == null)
         throw new NullPointerException("source");
      _source = source;
      _name = name;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.DataSource#write(IDataSourceAssembler)
    */
   public void write( Implementation assembler ) throws OutOfDataError
   {
      // Delegates to the assembler rather than writing the target directly, so the target is
      // assembled like an independent request.
      DataSourceAssembler.write(assembler, _source);
   }

   /** 
    * @return {@link DataSource} that this instance points to
    */
   public DataSource<Implementation> getSource()
   {
      return _source;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#wrapChildReplacements(DataSourceReplacementContext)
    */
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      DataSource<Implementation> replaced = _source.replaceReferences(replacements);
      // The wrapper is rebuilt only when the target was replaced, keeping the name. Otherwise it
      // is shared.
      if (replaced != _source)
         return new ReferenceDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), replaced, _name);
      return this;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.DataSource#getReferences()
    */
   public Collection<DataSource<Implementation>> getReferences()
   {
      return Collections.<DataSource<Implementation>>singleton(_source);
   }
   
   /** 
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#toString()
    */
   public String toString()
   {
      // With no name given, the simple class name is shown instead.
      if (_name == null)
         return getClass().getSimpleName();
      return TextFactory.getText("Reference:") + " " + _name;
   }
}

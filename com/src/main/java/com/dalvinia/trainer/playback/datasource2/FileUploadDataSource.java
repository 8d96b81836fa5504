/*
 * Writes the bytes of an uploaded file whose name comes from another data source. The name is
 * resolved to a string first, then looked up in the file content provider of the backing user
 * state. A missing provider or a missing file raises OutOfDataError. Replacement rebuilds this
 * source only when the name source changes.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.FileContentProvider;

import java.util.Collection;
import java.util.Collections;

public class FileUploadDataSource extends AbstractCompoundDataSource<Http> implements DataSource<Http> {

  public FileUploadDataSource(final DataSourceInitializer initializer, final DataSource name_source) {
    super(initializer);
    _name_source = name_source;
  }

  @Override
  public void write(final Http assembler) throws OutOfDataError {
    final String file_name = DataSourceAssembler.getValueAsString(assembler, _name_source);

    // Read from the backing user state rather than the contextual one; when none is set, writing
    // fails before any lookup.
    final FileContentProvider file_upload_cache = assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState().getFileContentProvider();
    if (null == file_upload_cache) {
      throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file_content_provider"));
    }

    final byte[] file_content = file_upload_cache.getContent(file_name);
    if (null == file_content) {
      // The file name is passed into the message so the failure identifies which upload was
      // absent.
      throw new OutOfDataError(TextFactory.getText("OutOfDataError.missing_file", new Object[]{file_name}));
    }

    /**
     * Write the 8-bit content.
     */
    assembler.getAssembler().write(file_content);
  }

  @Override
  protected DataSource wrapChildReplacements(final DataSourceReplacementContext replacement_context) {
    final DataSource new_name_source = _name_source.replaceReferences(replacement_context);
    // Identity check: an unchanged name source keeps this instance, so unchanged parts of the tree
    // share nodes.
    if (new_name_source == _name_source) {
      return this;
    }

    return new FileUploadDataSource(DataSourceInitializer.createCopyContext(this), new_name_source);
  }

  @Override
  public Collection<DataSource<Http>> getReferences() {
    return Collections.<DataSource<Http>>singleton(_name_source);
  }

  public DataSource getNameSource() {
    return _name_source;
  }

  @Override
  public String toString() {
    return TextFactory.getText("File_upload") + " " + _name_source.toString();
  }

  private final DataSource<Http> _name_source;
  private static final long serialVersionUID = 3984874991173219966L;
}

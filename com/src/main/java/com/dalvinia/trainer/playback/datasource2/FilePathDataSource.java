/*
 * Writes the absolute path of the upload base directory, encoded with the platform default
 * charset, into the real-browser assembler; it holds no child sources.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.UploadFileManager;

public class FilePathDataSource extends AbstractDataSource<RealBrowser> {

  public FilePathDataSource(final DataSourceInitializer initializer) {
    super(initializer);
  }

  @Override
  public void write(final RealBrowser assembler) throws OutOfDataError {
    assembler.getAssembler().write(UploadFileManager.UPLOAD_BASE.getFile().getAbsolutePath().getBytes());
  }

  @Override
  public String toString() {
    return TextFactory.getText("FilePathDataSource.description");
  }

  private static final long serialVersionUID = -6342797690658570912L;
}

/*
 * Wraps another data source so that, on write, an extractor first runs against the current
 * transaction's request and response, and only then is the wrapped source written. Writing needs
 * the backing user state to be transaction-local, because the response is taken from it. The
 * extractor's user variables are cleared afterwards whatever the outcome. Replacement rebuilds the
 * extractor and the wrapped source together, and equality and hashing depend on both plus the
 * exact class.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.TransactionLocalUserState;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an extractor against the current transaction, then writes
 * the content of the wrapped source.
 *
 */
public class EmbeddedExtractorDataSource extends AbstractCompoundDataSource<Http> {

  public EmbeddedExtractorDataSource(final DataSourceInitializer initializer, final HttpExtractor extractor, final DataSource source) {
    super(initializer);

    _extractor = extractor;
    _source = source;
  }

  /**
   * Copy constructor for wrapChildReplacements; it starts with the original's extractor and
   * source, which the caller then overwrites.
   */
  private EmbeddedExtractorDataSource(final EmbeddedExtractorDataSource original) {
    super(DataSourceInitializer.createCopyContext(original));

    _extractor = original._extractor;
    _source = original._source;
  }

  @Override
  public void write(final Http assembler) throws OutOfDataError {
    final TransactionLocalUserState transient_state;
    try {
      /**
       * Validate that we're playing in a good context.
       */
      if (assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState() instanceof TransactionLocalUserState) {
        transient_state = (TransactionLocalUserState) assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState();
      } else {
        // Any other user state offers no response to extract from, so the write fails as out of
        // data before the extractor runs.
        throw new OutOfDataError(TextFactory.getText("EmbeddedExtractorDataSource.out_of_context"));
      }

      /**
       * Now do the extracting.
       */
      _extractor.extractData(assembler.getAssembler().getTransaction().getRequest(), transient_state.getResponse(), assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState(), assembler.getAssembler());

      /**
       * Now recurse.
       */
      _source.write(assembler.getAssembler());
    } catch (final ExtractorSourceNotFoundException ex) {
      // A missing extraction source is reported as out of data; the message is kept but the
      // exception is not attached as cause.
      throw new OutOfDataError(ex.getLocalizedMessage());
    } finally {
      // Runs on success and failure alike, so the variables named by the extractor are cleared
      // after every write attempt.
      for (final String name : _extractor.getUserVariableNames()) {
        assembler.getAssembler().getContextualUserState().dubiousGetBackingUserState().clearVariable(name);
      }
    }
  }

  @Override
  protected DataSource wrapChildReplacements(final DataSourceReplacementContext replacement_context) {
    // The copy is built up front and is discarded when neither child changed.
    final EmbeddedExtractorDataSource copy = new EmbeddedExtractorDataSource(this);
    // The extractor and the wrapped source are both replaced. When nothing changes, the same
    // instance is returned; a removed wrapped source removes this source too.
    copy._extractor = (HttpExtractor) _extractor.replaceReferences(replacement_context);
    // If the extractor's replacement is not an HttpExtractor, the cast on the line above throws
    // ClassCastException.
    copy._source = _source.replaceReferences(replacement_context);
    if (copy._source == null) {
      return null;
    }
    if (copy._extractor == _extractor && copy._source == _source) {
      return this;
    }

    return copy;

  }

  @Override
  public List<DataSource<Http>> getReferences() {
    // A fresh list on each call, filled from the extractor's dependencies.
    return new ArrayList<DataSource<Http>>(_extractor.getDependencies());
  }

  @Override
  public boolean equals(final Object obj) {
    if (null == obj) {
      return false;
    }

    // Exact class match, so a subclass instance is never equal to an instance of this class.
    if (!getClass().equals(obj.getClass())) {
      return false;
    }

    final EmbeddedExtractorDataSource other = (EmbeddedExtractorDataSource) obj;

    if (!_extractor.equals(other._extractor)) {
      return false;
    }

    if (!_source.equals(other._source)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields that equals compares, so equal objects hash alike.
    return _extractor.hashCode() ^ _source.hashCode() ^ this.getClass().hashCode();
  }

  @Override
  public String toString() {
    return _extractor.getDescription().toString();
  }

  public HttpExtractor getExtractor() {
    return _extractor;
  }

  public DataSource<DataSourceAssembler> getSource() {
    return _source;
  }
  private HttpExtractor _extractor;
  /**
   * The source written after the extractor has run.
   */
  private DataSource<DataSourceAssembler> _source;
  private static final long serialVersionUID = -6849231574184257790L;
}

/*
 * Reads a millisecond timestamp from a parameter source and writes it in a chosen format. The
 * parameter's bytes are decoded as a decimal long and passed to a TimestampFormat, and the
 * resulting string is written as bytes. FormattedTime applies a SimpleDateFormat pattern and
 * locale. UnixTime emits whole seconds or raw milliseconds.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

public class FormattedDateDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> implements Serializable {

  public FormattedDateDataSource(final DataSourceInitializer initializer, final DataSource parameter, final TimestampFormat format) {
    super(initializer);
    _parameter = parameter;
    _format = format;
  }

  @Override
  public void write(final Implementation assembler) throws OutOfDataError {
    final byte[] millis_raw = DataSourceAssembler.getValueAsByteArray(assembler, _parameter);
    // Decoded with the platform default charset; a non-numeric value makes Long.parseLong throw
    // NumberFormatException rather than OutOfDataError.
    final long time = Long.parseLong(new String(millis_raw));
    assembler.getAssembler().write(_format.emit(time).getBytes());
  }

  @Override
  public Collection<DataSource<Implementation>> getReferences() {
    return Collections.<DataSource<Implementation>>singleton(_parameter);
  }

  @Override
  protected DataSource wrapChildReplacements(final DataSourceReplacementContext replacement_context) {
    final DataSource new_parameter = _parameter.replaceReferences(replacement_context);
    // A removed parameter removes this source; an unchanged one keeps this instance, and the
    // format is reused in any copy.
    if (new_parameter == null) {
      return null;
    }
    if (new_parameter == _parameter) {
      return this;
    }

    return new FormattedDateDataSource(DataSourceInitializer.createCopyContext(this), new_parameter, _format);
  }

  public interface TimestampFormat extends Serializable {

    public String emit(final long timestamp);
  }

  public static class FormattedTime implements TimestampFormat {

    public FormattedTime(final String format, final Locale locale) {
      _format = format;
      _locale = locale;
      // Formatting once here makes an invalid pattern fail in the constructor, because
      // SimpleDateFormat rejects it with IllegalArgumentException.
      emit(0L);
    }

    @Override
    public String emit(final long timestamp) {
      // A new formatter is built per call; DateFormat.format accepts a Number and reads it as
      // epoch milliseconds.
      return new SimpleDateFormat(_format, _locale).format(new Long(timestamp));
    }

    @Override
    public String toString() {
      return _format;
    }
    public final String _format;
    public final Locale _locale;
    private static final long serialVersionUID = 5452010956239470860L;
  }

  public enum UnixTime implements TimestampFormat {
    SECONDS,
    MILLISECONDS;

    @Override
    public String emit(final long timestamp) {
      if (this == SECONDS) {
        // Integer division truncates toward zero, so 1500 ms gives "1" and -1500 ms gives "-1".
        return Long.toString(timestamp / 1000L);
      } else {
        return Long.toString(timestamp);
      }
    }

    @Override
    public String toString() {
      if (this == SECONDS) {
        return TextFactory.getText("FormattedDateDataSourceEditor.unix_timestamp");
      } else {
        return TextFactory.getText("FormattedDateDataSourceEditor.unix_milliseconds");
      }
    }
  }

  public DataSource getParameter() {
    return _parameter;
  }

  public TimestampFormat getFormat() {
    return _format;
  }

  public long getMultiplier() {
    return _multiplier;
  }

  @Override
  public String toString() {
    return TextFactory.getText("FormattedDateDataSource.X_formatted_as_X", new Object[]{_parameter.toString(), _format.toString()});
  }
  private DataSource<Implementation> _parameter;
  private TimestampFormat _format;
  private long _multiplier;
  private static final long serialVersionUID = 8666899838718728603L;

}

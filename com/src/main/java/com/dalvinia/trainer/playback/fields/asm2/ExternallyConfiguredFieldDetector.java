package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;

import java.util.EnumSet;
import java.util.Set;

/**
* Configuration detector that looks for fields with a data source author
* other than automated.
*/
public class ExternallyConfiguredFieldDetector implements FieldConfigurationDetector {

  /** {@inheritDoc}
   * @see com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentFactory#getMaximumConfidence() */
  @Override
  public AssignmentConfidence getMaximumConfidence() {
    return AssignmentConfidence.ExternallyConfigured;
  }

  /** {@inheritDoc}
   * @see com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector#findAssignments(com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness, com.dalvinia.trainer.playback.fields.asm2.FieldSource, com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector) */
  @Override
  public void findAssignments(FieldAssignmentHarness home, FieldSource src,
      AssignmentCollector collector) {
    // Only fields that already have a source can be externally configured.
    DataSource source = src.getField().getCurrentSource(true);
    if (source == null) {
      return;
    }
    DataSourceAuthor source_author = DataSourceAnalyzer.getAuthor(source);
    if (IGNORABLE_AUTHORS.contains(source_author)) {
      return;
    }

    // nothing to do, just prevent the field from being configured elsewhere with a lower ranking
    collector.addAssignment(IgnoredAssignment.INSTANCE, AssignmentConfidence.ExternallyConfigured);
  }

  /**
   * These authors come from automatic configuration, so their sources may be re-detected.
   */
  private static final Set<? extends DataSourceAuthor> IGNORABLE_AUTHORS =
      EnumSet.of(
          AutomatedDataSourceAuthor.Automatic,
          AutomatedDataSourceAuthor.ASM,
          AutomatedDataSourceAuthor.Recorded);
}

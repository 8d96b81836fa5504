package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.repository.RepositoryItemReference;

import java.io.IOException;
import java.io.ObjectInputStream;

public class BrowserTestcaseStepScreenshotEvent extends BrowserTestcaseStepEvent {
  public BrowserTestcaseStepScreenshotEvent(Step step, ScreenShot screenshot, long duration) {
    super(BrowserTestcaseStepEventType.Screenshot, step);
    // The image is kept through a repository reference; deleteResources() removes it from there.
    _screenshot_ref = new RepositoryItemReference<ScreenShot>(screenshot);
    _duration = duration;
  }

  public ScreenShot getScreenshot() {
    return _screenshot_ref.getItem();
  }

  public void deleteResources() {
    _screenshot_ref.delete();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getBaseMessage() {
    // Shows how long the capture took, as a duration string with 2 as the precision argument.
    return TextFactory.getText("BrowserTestcaseStepEvent." + BrowserTestcaseStepEventType.Screenshot.name(), new Object[]{DateUtil.toDurationString(_duration, 2)});
  }

  /**
   * Ensure that we set the repository item reference after we read in the screenshot
   * from a serialized object written in the older format, which stored the screenshot object directly.
   *
   * @param in
   *
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    // read serialized fields
    in.defaultReadObject();

    // if we read in an older format, the serialized object had a screenshot reference, rather than a repository item reference to store the screenshot
    if (_screenshot != null) {
      // Moves an image from the old direct field into a repository reference and clears the old
      // field, so only the reference holds it afterwards.
      _screenshot_ref = new RepositoryItemReference<ScreenShot>(_screenshot);
      _screenshot = null;
    }
  }

  @Deprecated
  private ScreenShot _screenshot;
  private RepositoryItemReference<ScreenShot> _screenshot_ref;
  private long _duration;
  private static final long serialVersionUID = -4230277266816859511L;
}

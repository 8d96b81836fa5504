/*
 * Holds a browser viewport screenshot, kept through a RepositoryItemReference, together with the
 * optional rectangle of the relevant element. Thumbnails are held only through weak references and
 * are transient. They can disappear after garbage collection or serialization, so callers must
 * rebuild a thumbnail whenever its getter returns null.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.repository.RepositoryItemReference;

import java.awt.Rectangle;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * <p>Stores both a full screenshot of the browser's current viewport and the location of the most relevant element from the action
 * relative to the upper-left corner of that viewport.
 * 
 */
public class ScreenShot implements Serializable {
  public ScreenShot (byte[] fullScreenshot) {
    _screenshot = new RepositoryItemReference<byte[]>(fullScreenshot);
    // The one-argument form leaves the element location null.
    _element_location = null;
  }

  public ScreenShot (byte[] fullScreenshot, Rectangle element_location) {
    _screenshot = new RepositoryItemReference<byte[]>(fullScreenshot);
    _element_location = element_location;
  }

  public Rectangle getElementLocation () {
    return _element_location;
  }

  public byte[] getFullScreenshot () {
    // Returns null when no reference is held; otherwise the bytes come from the reference's
    // getItem.
    if (_screenshot == null)
      return null;

    return _screenshot.getItem();
  }

  public Object getThumbnail () {
    if (_thumbnail == null)
      return null;

    return _thumbnail.get();
  }

  public void setThumbnail (Object value) {
    _thumbnail = new WeakReference<Object>(value);
  }

  public Object getLightThumbnail () {
    if (_light_thumbnail == null)
      return null;

    return _light_thumbnail.get();
  }

  public void setLightThumbnail (Object value) {
    _light_thumbnail = new WeakReference<Object>(value);
  }

  public void delete () {
    // Delegates to the reference, so _screenshot must not be null here.
    _screenshot.delete();
  }

  private RepositoryItemReference<byte[]> _screenshot;
  private Rectangle _element_location;

  private transient WeakReference<Object> _thumbnail;
  private transient WeakReference<Object> _light_thumbnail;

  private static final long serialVersionUID = 9005241869263065922L;
}

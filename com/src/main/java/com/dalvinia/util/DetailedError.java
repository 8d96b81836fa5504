package com.dalvinia.util;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error with a lot more information like more description, a human solution, and links to open for help.
 * @see #setHelpFile(String)
 */
public class DetailedError extends com.aldelix.util.Error {
   private String _title;
   private String _detailed_description;
   private String[] _solutions;

   /**
    * Static image name.
    */
   private String _image_name;

   /**
    * Unrelated to {@link #_image_name}, this image is referenced by URL.
    */
   private String _image_url;
   /**
    * Caption to show on an image
    */
   private String _image_tip;

   /**
    * Help file to accompany this error
    */
   private String _help_file;

   private List<ExternalAction> _actions;
   
   private static final long serialVersionUID = 5989906339645323813L;

   /**
    * A described link to an external {@link #getDestination() destination}.
    */
   public static class ExternalAction implements Serializable {
      private final String _description;
      private final URL _destination;

      private static final long serialVersionUID = 1L;

      /**
       * @param description the end-user visible text describing this action
       * @param destination the location (not necessarily browser) to open when <var>description</var> is activated
       */
      public ExternalAction(String description, URL destination) {
         if (description == null)
            throw new NullPointerException("description");
         _description = description;

         if (destination == null)
            throw new NullPointerException("destination");
         _destination = destination;
      }

      /**
       * The end-user visible text describing this action.
       */
      public String getDescription() {
         return _description;
      }

      /**
       * The location (not necessarily browser) to open when <var>description</var> is activated.
       */
      public URL getDestination() {
         return _destination;
      }
   }

   /**
    * @param message short local error message
    */
   public DetailedError(String message) {
      super(message);
   }

   /**
    * @param title Error's "title" to return to the end-user.
    * @param shortDescription MUST be pre-localized 
    * @param longDescription useful explanation, or <code>null</code> to omit it
    * @param detailed detailed description
    * @param solutions how to fix
    */
   public DetailedError(String title, String shortDescription, String longDescription, String detailed, String[] solutions) {
      // This constructor passes shortDescription to the superclass as its message.
      super(shortDescription);
      setLongDescription(longDescription);
      _title = title;
      _detailed_description = detailed;
      _solutions = solutions;
   }

   /**
    * The "title" to return to the end-user.
    */
   public String getTitle() {
      return _title;
   }

   /**
    * Sets the concise tile of this error.
    */
   public void setTitle(String v) {
      _title = v;
   }

   /**
    * Get the detailed description, or <code>null</code> if omitted
    */
   public String getDetailedDescription() {
      return _detailed_description;
   }

   /**
    * Sets the detailed description.
    * @see #getDetailedDescription()
    */
   public void setDetailedDescription(String v) {
      _detailed_description = v;
   }

   /**
    * A user-readable description of how to fix this
    */
   public String[] getSolutions() {
      // Returns the stored array itself, which may be null when none was set.
      return _solutions;
   }

   /**
    * A user-readable description of how to fix this
    * @see #getSolutions()
    */
   public void setSolution(String v) {
      // Wraps the one string as a one-element array through varargs.
      setSolutions(v);
   }

   /**
    * A user-readable description of how to fix this
    * @see #getSolutions()
    */
   public void setSolutions(String... v) {
      // The array is stored as given, not copied, so later changes by the caller show through
      // getSolutions().
      _solutions = v;
   }

   /**
    * Returns the name (not URL) to an image (can be raster or vector graphic).  To test whether this achieves
    * the user's expectation, remember to {@link #setImageTip(String) set the tooltip} to the end-user
    */
   public String getImageName() {
      return _image_name;
   }

   /**
    * Sets the name (not URL) to an image (can be raster or vector graphic).  To test whether this achieves
    * the user's expectation, remember to {@link #setImageTip(String) set the tooltip} to the end-user
    */
   public void setImageName(String v) {
      _image_name = v;
   }

   /**
    * A URL to an image describing this error's solution
    */
   public String getImageUrl() {
      return _image_url;
   }

   /**
    * A URL to an image describing this error's solution.
    */
   public void setImageUrl(String v) {
      _image_url = v;
   }

   /**
    * Describes the {@link #getImageUrl() external image}
    */
   public String getImageTip() {
      return _image_tip;
   }

   /**
    * Describes the {@link #getImageUrl() external image}
    */
   public void setImageTip(String v) {
      _image_tip = v;
   }

   /**
    * Help file to show the user who wants to debug this.
    */
   public String getHelpFile() {
      return _help_file;
   }

   /**
    * Help file to show the user who wants to debug this.
    */
   public void setHelpFile(String v) {
      _help_file = v;
   }

   /**
    * Returns an immutable list of actions to help the end-used diagnose this error or route around it (e.g., from
    * an external vendor's website).
    * @return a possibly-empty immutable List.  This value is a read-only view, not a copy.
    */
   public List<ExternalAction> getActions() {
      // Built lazily; returns a shared empty list until the first addAction.
      if (_actions == null)
         return Collections.emptyList();
      // The view reflects later addAction calls.
      return Collections.unmodifiableList(_actions);
   }

   /**
    * Appends an {@link ExternalAction}.
    */
   public void addAction(DetailedError.ExternalAction action) {
      if (action == null)
         throw new NullPointerException("action");
      if (_actions == null)
         _actions = new ArrayList<DetailedError.ExternalAction>(5);
      _actions.add(action);
   }
}

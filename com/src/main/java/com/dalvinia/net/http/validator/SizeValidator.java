package com.dalvinia.net.http.validator;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;

import java.io.Serializable;

/**
 * Class that validates response content size against a minimum, a maximum
 * and/or an exact size.
 */
public class SizeValidator extends TaggableValidator implements HttpValidator,Serializable
{
  /**
   * Constructor, provide min or max sizes or both.  Values <= 0 mean no check for respective figure
   * @param min int minimum size, inclusive, <= 0 means don't bother
   * @param max int maximum size, inclusive, <= 0 means don't bother
   */
  public SizeValidator(int min,int max)
  {
    _min_size = min;
    _max_size = max;
  }
  
  /**
   * Validate one response
   * @param requested HttpTransaction full info, may be ignored
   * @param state UserState current client state, may be ignored
   * @param actual HttpResponse actual data received
   */
  public String validate(HttpTransaction requested,UserState state,HttpResponse actual)
  {
    String err = null;
    int content_length = actual.getContentLength();
    // Checks run in order max, min, exact, and only the first failure is reported, so the exact
    // check matters only when both bounds pass.
    if (_max_size > 0 && content_length > _max_size) {
      StringBuffer buf = new StringBuffer();
      buf.append(VALIDATION_MESSAGE_BASE);
      buf.append(content_length);
      // The over-maximum branch appends the MIN label, and the under-minimum branch appends MAX;
      // changing one of these means changing the matching message text.
      buf.append(VALIDATION_MESSAGE_MIN);
      buf.append(_max_size);
      err = buf.toString();
    } else if (_min_size > 0 && content_length < _min_size) {
      StringBuffer buf = new StringBuffer();
      buf.append(VALIDATION_MESSAGE_BASE);
      buf.append(content_length);
      buf.append(VALIDATION_MESSAGE_MAX);
      buf.append(_min_size);
      err = buf.toString();
    } else if (_equal_size > 0 && content_length != _equal_size) {
      StringBuffer buf = new StringBuffer();
      buf.append(VALIDATION_MESSAGE_BASE);
      buf.append(content_length);
      buf.append(VALIDATION_MESSAGE_EQUAL);
      buf.append(_equal_size);
      err = buf.toString();
    }
    
    if (_debug_result && err != null)
    {
      Debug.log.out("SizeValidator.validate(): " + err);
    }
    return err;
  }

  /**
   * Gets a description of this Actor, useful in display
   * @return String description
   */
  public CharSequence getDescription()
  {
    String cons = null;
    // When an exact size is set it alone is described, although validation still applies the
    // bounds first.
    if (_equal_size > 0) {
      cons = TextFactory.getText("SizeValidator.desc_0_eq",new Object[]{Integer.valueOf(_equal_size)});
    } else {
      if (_min_size > 0) {
        cons = TextFactory.getText("SizeValidator.desc_0_gt",new Object[]{Integer.valueOf(_min_size)});
      }
      if (_max_size > 0) {
        String c2 = TextFactory.getText("SizeValidator.desc_0_lt",new Object[]{Integer.valueOf(_max_size)});
        if (cons != null) {
          cons = TextFactory.getText("SizeValidator.two_args",new Object[]{cons,c2});
        } else {
          cons = c2;
        }
      }
    }
    return TextFactory.getText("SizeValidator.description",new Object[]{cons});
  }
  
  /*
   * Gets the lower size bound.  -1 indicates that no validaingn of the lover side of the size will take place.
   * @return int the lower bound 
   */
  public int getMinSize()
  {
    return _min_size;
  }
  
  /*
   * Sets the lower size bound.  -1 indicates that no validating of the lower side of the size will take place.
   * @param  int the lower bound 
   */
  public void setMinSize(int min)
  {
    _min_size = min;
  }
  
  /*
   * Gets the upper size bound.  -1 indicates that no validaingn of the upper side of the size will take place.
   * @return int the upper bound 
   */
  public int getMaxSize()
  {
    return _max_size;
  }
  
  /*
   * Sets the upper size bound.  -1 indicates that no validating of the upper side of the size will take place.
   * @param  int the upper bound 
   */
  public void setMaxSize(int max)
  {
    _max_size = max;
  }
  
  /*
   * Gets the exact size.  -1 indicates that no validaingn of the exact size will take place.
   * It is only checked when the min and max checks pass.
   * @return int the exact size 
   */
  public int getEqualSize()
  {
    return _equal_size;
  }
  
  /*
   * Sets the exact size.  -1 indicates that no validating of the exact size will take place.
   * @param  int the exact size 
   */
  public void setEqualSize(int e)
  {
    _equal_size = e;
  }

  /**
   * Lets caller examine whether we must have content to run ... but no content, just sizes of things.
   * @return boolean false
   */
  public boolean requiresContent()
  {
    return false;
  }
  
  /** 
   * {@inheritDoc}
   */
  public Object clone()
  {
    return super.clone();
  }

  /** 
   * {@inheritDoc}
   * 
   * Sizes hold no references, so this validator is returned unchanged.
   */
  public Actor replaceReferences(DataSourceReplacementContext replacementCtxt)
  {
    return this;
  }
  
  // ============== Data members

  private int _min_size = -1;
  private int _max_size = -1;
  private int _equal_size = -1;
  
  // ============== Translated text
  
  private static final String VALIDATION_MESSAGE_BASE = TextFactory.getText("SizeValidator.message.base");
  private static final String VALIDATION_MESSAGE_MIN = TextFactory.getText("SizeValidator.message.min") + " ";
  private static final String VALIDATION_MESSAGE_MAX = TextFactory.getText("SizeValidator.message.max") + " ";
  private static final String VALIDATION_MESSAGE_EQUAL = TextFactory.getText("SizeValidator.message.equal") + " ";
  
  // ================ Debugging options
  
  /**
   * If set, we'll print results at appropriate opportunity; shown only for failures tho...
   */
  public static boolean _debug_result = DebugProperties.getDebugState("HttpValidator.showResult");
  
  // ============== Serialization
  
  static final long serialVersionUID = -6899464216642843640L;
}

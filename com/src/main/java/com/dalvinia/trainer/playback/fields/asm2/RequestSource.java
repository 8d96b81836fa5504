/*
 * A transaction source that also exposes the HTTP request as a field.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

public interface RequestSource
    extends TransactionSource
{
    HttpRequestFieldFacade getRequest();
}

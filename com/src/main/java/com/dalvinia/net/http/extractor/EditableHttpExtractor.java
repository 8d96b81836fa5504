package com.dalvinia.net.http.extractor;

/**
 * Internal interface for auto-extractors to provide access to information for
 * manipulation.
 */
public interface EditableHttpExtractor extends HttpExtractor
{
   /**
    * Gives access to the message filter so that an extractor can be edited.
    */
   public HttpMessageFilter getHttpMessageFilter();
}

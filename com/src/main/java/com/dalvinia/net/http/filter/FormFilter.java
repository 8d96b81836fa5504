package com.dalvinia.net.http.filter;

/**
 * Adds possible methods which can be implemented by filters for application in
 * forms.
 *
 */
public interface FormFilter extends HttpFilter
	{
	/**
	 * Gets the index of the field to which the filter is applied.
	 * @return
	 */
	public int getFieldIndex();

	/**
	 * Sets the field (by index) to which the filter should be applied.
	 * @param field_idx
	 */
	public void setFieldIndex(int field_idx);

	/**
	 * Tells whether the result of the filter should be URL-encoded for usage in
	 * the message body.
	 * @return
	 */
	public boolean isResultUrlEncoded();
	}

/*
 * A parsed binary field made of typed binary children, which also reports the transform applied to
 * its whole content.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

public interface ParsedCompositeFieldData<F extends  ParsedBinaryFieldData> 
		extends ParsedBinaryFieldData, CompositeFieldData<F> {

	/**
	 * Returns the transform for the whole field, not for each child.
	 */
	SanitizingTransform getWholeFieldEncoding();
}

package com.dalvinia.trainer.playback.fields;

/**
 * Marker interface indicating components are stored as string field data.
 */
public interface ComponentStringFieldData <F extends StringValueFieldData>
	extends ComponentFieldData<F>, StringValueFieldData
{
}

/*
 * Facade for a file upload field that adds a localized filename component on top of the name/value
 * facade.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

public class FileUploadFieldFacade extends NameValueBinaryFieldFacade
{
	public FileUploadFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID child_id, String local_display_name, FileUploadFieldData<?> field)
	{
		super(parent, child_id, local_display_name, field);
	}

	@Override
	protected String translateComponentId(String component_id)
	{
		if (FileUploadFieldData.COMPONENT_FILENAME.equals(component_id))
			return TextFactory.getText("File_name");

		return super.translateComponentId(component_id);
	}

	public BaseBinaryFieldFacade getFilename()
	{
		// The filename child uses the component name as its relative UID and is shown under the
		// translated File_name text.
		return wrapChild(new FieldFacadeRelativeUID(FileUploadFieldData.COMPONENT_FILENAME), translateComponentId(FileUploadFieldData.COMPONENT_FILENAME), getFileUploadField().getFilenameField());
	}

	private FileUploadFieldData<?> getFileUploadField()
	{
		return (FileUploadFieldData<?>)getField();
	}
}

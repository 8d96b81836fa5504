package com.dalvinia.realbrowsers.recording;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.actions.SelectDefaultFrameAction;
import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * Inserts frame-switch steps so replay enters and leaves iframes in step with the recorded events.
 */
public class IframeDetector
{
	public IframeDetector( RealBrowserTestcaseBuilder builder_ )
	{
		_builder = builder_;
	}
	
	public void handleEvent( RecordedBrowserEvent event_ )
	{
		if (event_.iframe )
		{
			if( event_.frame_element == null )
			{
				// This is an iframe with a SRC attribute. Open it by this link.
				// Will not handle multiple frames with the same URL correctly.
				if( ! event_.document_id.equals(_last_frame_id) )
				{
					// Frames are matched by exact src, so if two iframes share a URL the first
					// match is selected.
					String xpath = "//iframe[@src=\""+event_.url +"\"]";
					_builder.addStep( new SingleActionStep( new SelectFrameAction( 
							new ElementXPathLocator( new FixedValueSource<>( DataSourceInitializer.createAutomaticContext(),xpath)) ) ));
					_last_frame_id = event_.document_id;
				}
			}
			else
			{
				// This is an iframe without a SRC attribute. Open it by this xpath.
				if( _last_frame_id == null )
				{
					// No frame yet selected
					_builder.addStep( new SingleActionStep( new SelectFrameAction( _builder.buildLocator(event_.frame_element))));
					_last_frame_id = event_.document_id;
				}
				else if( ! _last_frame_id.equals(event_.document_id) )
				{
					// TODO - need to switch to a DIFFERENT frame here
					Debug.log.out("RealBrowserTestcaseBuilder.makeFrameAdjustments() - UNIMPLEMENTED: need to switch to a DIFFERENT frame");
				}
			}
		}
		else
		{
			if( _last_frame_id != null )
			{
				// Returning to the top document needs an explicit switch back only if a frame was
				// selected.
				_builder.addStep( new SingleActionStep( new SelectDefaultFrameAction()));
			}
			_last_frame_id = null;
		}
	}
	
	private RealBrowserTestcaseBuilder _builder;
	
	private Long _last_frame_id = null;

}

/*
 * Identifies a recorded element by its document id, page URL and raw XPath, so it can serve as a
 * hash key. Two ids are equal only when all three match, and hashCode XORs the same three hashes,
 * which keeps it consistent with equals.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.model.locators.xpath.RawXPathBuilder;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

public class RecordedElementId
{
    public RecordedElementId(RecordedBrowserEvent event, Element target_element)
    {
        _document_id = event.document_id;
        _url = event.url;
        // The XPath is computed once from the element's position, so the id does not hold a
        // reference to the element.
        _xpath = new RawXPathBuilder().getXPath(target_element).getXPath();
    }

    @Override
    public boolean equals(Object object)
    {
        if(!(object instanceof RecordedElementId))
        {
            return false;
        }
        RecordedElementId other = (RecordedElementId)object;
        return _document_id.equals(other._document_id) && _url.equals(other._url) && _xpath.equals(other._xpath);
    }

    @Override
    public int hashCode()
    {
        return _document_id.hashCode() ^ _url.hashCode() ^ _xpath.hashCode();
    }

    private Long _document_id;
    private String _url;
    private String _xpath;
}

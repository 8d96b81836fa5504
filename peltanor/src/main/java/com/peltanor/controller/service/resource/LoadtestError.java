/*
 * JSON-friendly view of one playback error as five strings. They are filled from a PlaybackError
 * plus the load test result it belongs to, or copied from another instance. Paired getters and
 * setters expose the fields, and equals and hashCode both use all five.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.trainer.model.PlaybackError;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.Date;

public class LoadtestError {

    public LoadtestError() {
    }

    public LoadtestError(PlaybackError error, LoadtestResult testResult) {
        _message = error.getLongDescription();
        _summary = error.getDescription();
        // The error time is read as milliseconds since the epoch and rendered with Date.toString
        // in the JVM's default time zone, so the text depends on the controller host's settings.
        _timestamp = (new java.util.Date(error.getTime())).toString();
        _url_text = error.getURL(testResult);
        _page_title = error.getTxnTitle(testResult);
    }

    /**
     * Strings are immutable, so copying the references gives an independent copy.
     */
    public LoadtestError(LoadtestError rhs) {
        _message = rhs._message;
        _url_text = rhs._url_text;
        _summary = rhs._summary;
        _timestamp = rhs._timestamp;
        _page_title = rhs._page_title;
    }

    public String getTimestampText() {
        return _timestamp;
    }

    public void setTimeStampText(String text) {
        _timestamp = text;
    }

    public String getSummary() {
        return _summary;
    }

    public void setSummary(String summary) {
        _summary = summary;
    }

    public String getMessage() {
        return _message;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public String getURLText() {
        return _url_text;
    }

    public void setURLText(String text) {
        _url_text = text;
    }

    public String getPageTitle() {
        return _page_title;
    }

    public void setPageTitle(String text) {
        _page_title = text;
    }

    @Override
    public boolean equals(Object rhs_generic) {
        if (!(rhs_generic instanceof LoadtestError)) {
            return false;
        }

        LoadtestError rhs_error = (LoadtestError) rhs_generic;

        return _timestamp.equals(rhs_error._timestamp)
                && _summary.equals(rhs_error._summary)
                && _message.equals(rhs_error._message)
                && _url_text.equals(rhs_error._url_text)
                && _page_title.equals(rhs_error._page_title);
    }

    @Override
    public int hashCode() {
        // XOR of the same five field hashes that equals compares, so equal objects hash alike.
        return (_timestamp.hashCode() ^ _summary.hashCode() ^ _message.hashCode() ^ _url_text.hashCode() ^ _page_title.hashCode());
    }

    /**
     * Fields start as empty strings, and equals and hashCode call methods on each field, so the
     * setters must not be given null.
     */
    private String _timestamp = "";
    private String _summary = "";
    private String _message = "";
    private String _url_text = "";
    private String _page_title = "";
}

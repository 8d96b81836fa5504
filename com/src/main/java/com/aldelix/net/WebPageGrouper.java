/*
 * Sorts recorded HTTP transactions into WebPage groups as they arrive, with analyze as the entry
 * point for each one. A transaction either opens a new page through createWebPage or joins an
 * existing one through storeInPage. The page map keyed by URL, the last page, the redirect manager
 * and the force flag are shared between those paths. When a new page becomes current, the previous
 * page receives the think time between the two. Static helpers decide, from status, content type,
 * body markers and URL endings, whether a transaction is a web page, image or XML. Call init to
 * clear page state; forceNewPage makes the next analyzed transaction open a page.
 */
package com.aldelix.net;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timeable;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.server.proxy.GlobalBlockList;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Static classifiers need no instance, but the grouping methods read and update the instance's
 * page map, last page and mode flags, so calls on one instance depend on the order transactions
 * are analyzed.
 */
public class WebPageGrouper 
{
    /**
     * Recording flags start from the SystemProperties singleton; the setters below can override
     * them afterwards.
     */
    public WebPageGrouper()
    {
        SystemProperties sys_props = SystemProperties.getInstance();
        _record_images = sys_props.getRecordImages();
        _record_web_pages = sys_props.getRecordPages();
    }
    
    /**
     * Returns the page that has just become the current page, or null when the transaction joined
     * an existing page or was dropped by the block list.
     */
    public WebPage analyze(TransactionTimingInfo transaction_info)
    {
        WebPage parent_page;

        HttpTransaction transaction = transaction_info.getTransaction();
        GlobalBlockList block_list = GlobalBlockList.getInstance();
        // Dropped URLs are neither grouped nor culled, and _pageLast stays unchanged.
        if (block_list.dropURLs().recognize(transaction.getRequest().getFullURL(transaction.isSecure())))  
        {
            parent_page = null;
        }
        else
        {
            // Runs before grouping so the transaction carries its status text as an error
            // whichever page receives it.
            checkError(transaction);

            // A pending force wins over classification; with page analysis mode off, only
            // storeInPage runs, and it creates a page only when no target page exists.
            if (_force_new_page == true || (_page_analysis_mode && isWebPage(transaction)))
            {
                parent_page = createWebPage(transaction_info);
            }
            else
            {
                parent_page = storeInPage(transaction_info);
            }
            
            // if either image or web page recording is disabled, cull the content at this point.
            if ((isWebPage(transaction) && !_record_web_pages) || (isImage(transaction) && !_record_images))
            {
                MessageBody transaction_body = transaction.getResponse().getBody();
                if (transaction_body != null)
                {
                    // Passes the existing length along with null bytes, so only the content is
                    // discarded while the transaction stays in its page.
                    transaction_body.setBytes(null, transaction_body.getLength());
                }
            }
        }
        return parent_page;
    }
    
    /**
     * The next analyze call then goes through createWebPage whatever the transaction is, and
     * redirect tracking starts over.
     */
    public void forceNewPage()
    {
        if (_debug_recording_actions) Debug.log.out("WebPageGrouper.forceNewPage()");
        _force_new_page = true;
        _redirect_manager.reset();
    }
        
    /**
     * True only when a last page exists and none of its transactions classifies as a web page, for
     * example a page opened by a forced image request; such a page absorbs the next web page.
     */
    private boolean isCurrentPageLackingWP()
    {
        if (_pageLast == null) return false;

        for (int i = _pageLast.getCompositeSize() - 1; i >= 0; i--)
        {
            if (isWebPage(_pageLast.getTransaction(i)))
            {
                return false;
            }
        }
        return true;
    }
        
    /**
     * Sets an error only for responses the classifier calls errors and only if none is set yet,
     * built as code plus reason, e.g. "404 Not Found".
     */
    private void checkError(HttpTransaction transaction)
    {
        HttpResponse response = transaction.getResponse();
        if (response != null && HttpTypeClassifier.isHttpError(transaction))
        {
            if (transaction.getError() == null)
            {
                StatusLine status_line = response.getStatusLine();
                transaction.setError(new com.aldelix.util.Error(status_line.getStatusCode() + " "  + status_line.getReasonPhrase()));
            }
        }
    }   

    public static boolean isRedirection(HttpResponse response)
    {
        // Any 3xx except 304, which reports cached content rather than sending the client
        // elsewhere.
        return HttpTypeClassifier.getResponseType(response) == 300 && response.getStatusLine().getStatusCode() != 304;
    }

    public static boolean isAuthorization(HttpResponse response)
    {
        return response.getStatusLine().getStatusCode() == 401;
    }
    
    /**
     * Gathers every held 401 transaction whose full URL equals this one's into one page, removing
     * each from the held collection; returns null if none match.
     */
    private WebPage createPageWithAuthorization(TransactionTimingInfo transaction_info)
    {
        if (_held_authorizations.isEmpty()) return null;
        
        HttpTransaction transaction = transaction_info.getTransaction();
        String full_url = transaction.getRequest().getFullURL(transaction.isSecure());
        
        WebPage parent_page = null;
        
        // Removal goes through the iterator, which ArrayList permits during iteration.
        Iterator<TransactionTimingInfo> auths = _held_authorizations.iterator();
        while (auths.hasNext())
        {
            TransactionTimingInfo auth_transaction_info = auths.next();
            HttpTransaction auth_transaction = auth_transaction_info.getTransaction();
            
            String auth_full_url = auth_transaction.getRequest().getFullURL(auth_transaction.isSecure());
            if (auth_full_url.equals(full_url))
            {
                parent_page = addTransactionTo(auth_transaction_info, parent_page);
                auths.remove();
            }
        }
        
        // The current transaction is appended after the held ones, so the first matching held
        // transaction is the page's root.
        if (parent_page != null)
        {
            parent_page.add(new CompositeWrapper(transaction));
            suggestStopTime(parent_page, transaction_info);
        }
        return parent_page;
    }
    
    /**
     * Only ever extends the stop time, so adding an earlier-finishing transaction cannot shrink a
     * page.
     */
    static void suggestStopTime(Timeable timed_parent, TransactionTimingInfo transaction_info)
    {
        long response_completed_time = transaction_info.getResponseCompletedTime();
        if (timed_parent.getStopTime() < response_completed_time)
        {
            timed_parent.setStopTime(response_completed_time);
        }
    }
    
    /**
     * Only ever moves the start time earlier, e.g. start 1200 and request at 1000 gives 1000.
     */
    static void suggestStartTime(Timeable timed_parent, TransactionTimingInfo transaction_info)
    {
        long request_initiated_time = transaction_info.getRequestInitiatedTime();
        if (request_initiated_time < timed_parent.getStartTime())
        {
            timed_parent.setStartTime(request_initiated_time);
        }
    }
    
    /**
     * With no page yet, the transaction becomes a new page's root and sets both times; otherwise
     * it is added and the times are widened.
     */
    private static WebPage addTransactionTo(TransactionTimingInfo auth_transaction_info, WebPage parent_page)
    {
        if (parent_page == null)
        {
            parent_page = new WebPage(auth_transaction_info.getTransaction());
            parent_page.setStartTime(auth_transaction_info.getRequestInitiatedTime());
            parent_page.setStopTime(auth_transaction_info.getResponseCompletedTime());
        }
        else 
        {
            parent_page.add(new CompositeWrapper(auth_transaction_info.getTransaction()));
            suggestStartTime(parent_page, auth_transaction_info);
            suggestStopTime(parent_page, auth_transaction_info);
        }
        return parent_page;
    }
    
    /**
     * Returns a page only when none existed to hold the transaction and createWebPage reported a
     * new current page; otherwise null.
     */
    private WebPage storeInPage(TransactionTimingInfo transaction_info)
    {
        // only set when a new page had to be created
        WebPage created_page = null;
        WebPage parent_page;
        
        HttpTransaction transaction = transaction_info.getTransaction();
        String referrer = getReferrer(transaction);
        
        // No referrer, or activity monitor mode, means the transaction belongs to the most recent
        // page.
        if (referrer == null)
        {
            parent_page = _pageLast;
            if (_debug_recording_actions && parent_page != null)
            {
                Debug.log.out("WebPageGrouper.storeInPage() - no referrer...using last page.");
            }
        }
        else
        {
            // Lookup works because both the referrer and the map keys have one trailing slash
            // removed; an unknown referrer falls back to the last page.
            parent_page = _pages.get(referrer);
            if (parent_page == null) 
            {
                parent_page = _pageLast;
            }
            else if (_debug_recording_actions)
            {
                Debug.log.out("WebPageGrouper.storeInPage() - placing into referrer page: " + parent_page.getURL());
            }
        }
        
        if (parent_page == null)
        {
            // Reached only when there is no last page yet, e.g. the first transaction of a
            // recording that is not a web page.
            created_page = createWebPage(transaction_info);
        }
        else
        {
            parent_page.add(new CompositeWrapper(transaction));
            if (_debug_recording_actions)
            {
                Debug.log.out("WebPageGrouper.storeInPage() - transaction " + transaction.getRequest().getFullURL(transaction.isSecure()) + " to " + parent_page.getURL());
            }

            // The redirect manager is told about each placement so it can track redirect chains
            // within the page.
            _redirect_manager.transactionAdded(transaction_info, parent_page);
        
            suggestStopTime(parent_page, transaction_info);
        }
        
        return created_page;
    }
    
    /**
     * Either folds the transaction into a last page that lacks a web page, or opens a new page,
     * then registers the page by URL and updates think time and _pageLast.
     */
    public WebPage createWebPage(TransactionTimingInfo transaction_info)
    {        
        WebPage parent_page;
        
        WebPage pageReadyToBeSaved = null;
        boolean isLastPageLackingWP = isCurrentPageLackingWP();
        HttpTransaction transaction = transaction_info.getTransaction();

        // A forced new page skips the merge even when the last page has no web page.
        if (isLastPageLackingWP && !_force_new_page)
        {
            _pageLast.add(new CompositeWrapper(transaction));            
            parent_page = _pageLast;

            _redirect_manager.transactionAdded(transaction_info, parent_page);
            
            suggestStopTime(parent_page, transaction_info);            
        }
        else
        {
            // A page built from held authorization responses for the same URL takes precedence
            // over a fresh page.
            parent_page = createPageWithAuthorization(transaction_info);
            
            if (parent_page == null)
            {
                parent_page = new WebPage(transaction);

                parent_page.setStartTime(transaction_info.getRequestInitiatedTime());
                parent_page.setStopTime(transaction_info.getResponseCompletedTime());
            }
            else
            {
                suggestStopTime(parent_page, transaction_info);
            }

            // The force flag is one-shot: it is cleared as soon as a new page is opened.
            _force_new_page = false;

            _redirect_manager.transactionAdded(transaction_info, parent_page);
        }
        
        if (_debug_recording_actions) Debug.log.out("WebPageGrouper.createWebPage() - creating new page for " + transaction_info.getFullURL());

        String url = parent_page.getURL();
        
        if (url.endsWith("/"))
        {
            url = url.substring(0, url.length()-1);
        }
        _pages.put(url, parent_page);

        // Needed in the merge case, where the page's start may be later than this transaction's
        // request.
        suggestStartTime(parent_page, transaction_info);
        
        // False in the merge case, so merging returns null and leaves think time alone.
        if (_pageLast != parent_page)
        {
            if (_pageLast != null) 
            {
                // Think time is measured from the old page's stop to the new page's start, e.g.
                // stop 1000 and start 1500 give 500; a negative value is logged but still stored.
                long delay = parent_page.getStartTime() - _pageLast.getStopTime();
                if (delay < 0) Debug.log.out("WebPageGrouper.createWebPage() - negative think time detected", new IllegalArgumentException("Think time cannot be negative."));
                _pageLast.setTimeDelay(delay);
            }
            _pageLast = parent_page;
            pageReadyToBeSaved = parent_page;
        }
        
        return pageReadyToBeSaved;
    }
    
    /**
     * Returns the Referer header with one trailing slash removed, or null when absent or in
     * activity monitor mode.
     */
    private String getReferrer(HttpTransaction transaction)
    {
        if (_activity_monitor_mode) return null;
        
        String referrer = transaction.getRequest().getHeaders().getHeaderValueByID(HeaderID.REFERER);
        if (referrer != null && referrer.endsWith("/"))
        {
            referrer = referrer.substring(0, referrer.length()-1);
        }
        return referrer;
    }
    
    public WebPage getLastPage()
    {
        return _pageLast;
    }
    
    /**
     * Resets the page map, redirect tracking and last page.
     */
    public void init()
    {
        _pages.clear();
        _redirect_manager.reset();
        _pageLast = null;
    }
    
    public static boolean isImage(HttpTransaction transaction)
    {
        return isImage(transaction.getRequest(), transaction.getResponse());
    }
    
    /**
     * A null response counts as a bare request and is never an image.
     */
    public static boolean isImage(HttpRequest request, HttpResponse response)
    {
        // if response is null, then this must be a request.
        if (response == null)
        {
            return false;
        }
        
        // check the content type
        String content_type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        // Content type wins; only when it does not start with "image" is the request path checked
        // by name.
        if (content_type != null && content_type.startsWith("image"))
        {
            return true;
        }
        else
        {
            // otherwise check the path ending
            String path = new HttpUrl(request.getFullURL(false)).getPath();
            if (isImageByName(path))
            {
                return true;
            }
        }
       return false;
    }

    public static boolean isXML(HttpTransaction transaction)
    {
        return isXML(transaction.getRequest(), transaction.getResponse());
    }
    
    /**
     * Matches a content type such as "application/xml" or a URL containing ".xml"; a null response
     * is never XML.
     */
    public static boolean isXML(HttpRequest request, HttpResponse response)
    {
        // if response is null, then this must be a request.
        if (response == null)
        {
            return false;
        }
        
        // check the content type
        String content_type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        if (content_type != null && (content_type.indexOf("xml") > 0))
        {
            return true;
        }
        else if ((request.getFullURL(false).indexOf(".xml")) > 0)
        {
            return true;
        }
       
        return false;
    }
    
    /**
     * Guards the null response so the two-argument form can read status and headers.
     */
    public static boolean isWebPage(HttpTransaction transaction)
    {
        HttpResponse response = transaction.getResponse();
        
        // assume that this is a request only.
        if (response == null)
        {
            return false;
        }
        return isWebPage(transaction.getRequest(), response);
    }
    
    /**
     * Error responses count as pages unless they are images or their URL ends in "css" or "js";
     * e.g. a 404 for "/a.css" returns false.
     */
    public static boolean isErrorWebPage(HttpRequest request, HttpResponse response)
    {
        if (isImage(request, response))
        {
            return false;
        }
        else
        {
            String full_url = request.getFullURL(false);
            if (checkKnownWebPagePathEndings(full_url))
            {
                return true;
            }
            else if (checkKnownNonWebPagePathEndings(full_url))
            {
                return true;
            }
            
            return false;
        }
    }
    
    /**
     * Requires a non-null response. Checks run in order: error status, redirect or 401, empty 200
     * body, non-200 URL checks, content type with body markers, then image and URL-ending
     * fallbacks.
     */
    public static boolean isWebPage(HttpRequest request, HttpResponse response)
    {
       if (HttpTypeClassifier.isHttpError(response))
       {
           return isErrorWebPage(request, response);
       }
       
       if (isRedirection(response) || isAuthorization(response))
       {
           return false;
       }
       
       String full_url = request.getFullURL(false);
       
       MessageBody body = response.getBody();
       int response_code = response.getStatusLine().getStatusCode();
       // An empty 200 is not a page; an empty body with another code goes on to the URL checks.
       if (body == null || body.getLength() == 0)
       {
           if (response_code == 200)
           {
               return false;
           }
       }
       
        // For non-200 codes such as 206, a page ending is enough, and a URL ending in "css" or
        // "js" rules it out before content type is read.
        if (response_code != 200)
        {
            if (isImage(request, response))
            {
                return false;
            }
            
            if (checkKnownWebPagePathEndings(full_url))
            {
                return true;
            }

            if (!checkKnownNonWebPagePathEndings(full_url))
            {
                return false;
            }
        }
    
        String content_type = response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
        if (content_type != null)
        {
            if (_debug_content_interpretation)
            {
                Debug.log.out("WebPageGrouper:isWebPage(): " + request.getFullURL(false) + " has content type: " + content_type);
            }
            
            // An HTML content type alone is not enough: the body must contain "<html" or "<HTML",
            // so fragments with that type are rejected.
            if (content_type.indexOf("html") > -1)
            {
                ByteArrayBuffer buffer = response.getContent();
                if (buffer != null)
                {
                
                    byte[] content = buffer.peekByteArray();
                    if (ByteArrayUtils.findSubarray(content, 0, buffer.getDataLength(), "<html".getBytes()) >= 0 ||
                        ByteArrayUtils.findSubarray(content, 0, buffer.getDataLength(), "<HTML".getBytes()) >= 0)
                    {
                        if (_debug_content_interpretation)
                        {
                            Debug.log.out("WebPageGrouper:isWebPage(): " + request.getFullURL(false) + " is a web page because it contains <html or <HTML");
                        }
                        return true;
                    }
                }
                
                return false;
            }
            else if (content_type.indexOf("xml") > -1)
            {
                
                ByteArrayBuffer buffer = response.getContent();
                if (buffer != null)
                {
                
                    byte[] content = buffer.peekByteArray();
                    // XML counts as a page only when it has both an XML declaration and a
                    // stylesheet instruction, i.e. it is rendered for display.
                    if (ByteArrayUtils.findSubarray(content, 0, buffer.getDataLength(), "<?xml ".getBytes()) >= 0 &&
                        ByteArrayUtils.findSubarray(content, 0, buffer.getDataLength(), "<?xml-stylesheet".getBytes()) >= 0)
                    {
                        if (_debug_content_interpretation)
                        {
                            Debug.log.out("WebPageGrouper:isWebPage(): " + request.getFullURL(false) + " is a web page because it contains <?xml and <?xml-stylesheet");
                        }
                        return true;
                    }
                }
                
                return false;
                
            }
            else if (content_type.indexOf("text/css") > -1)
            {
                return false;
            }
            else if (content_type.indexOf("text/javascript") > -1)
            {
                return false;
            }
        }
        
        // Reached when the content type is missing or not one of those handled above.
        if (isImage(request, response))
        {
            return false;
        }

        if (checkKnownWebPagePathEndings(full_url))
        {
            return true;
        }

        // Any other URL not ending in "css" or "js" is a page only if it was sent with POST or
        // PUT, e.g. a form submission.
        if (checkKnownNonWebPagePathEndings(full_url))
        {
            HttpRequestMethod method = request.getRequestLine().getMethod();
            if (method.equals(HttpRequestMethod.POST) || method.equals(HttpRequestMethod.PUT))
            {
                if (_debug_content_interpretation)
                {
                    Debug.log.out("WebPageGrouper:isWebPage(): " + full_url + " is a POST or PUT, therefore a web page");
                }
                return true;
            }
        }
        
        return false;
    }
    
    public static boolean checkKnownWebPagePathEndings(String full_url)
    {
        // Case-sensitive suffix test on the whole URL; a URL ending in "/" counts as a directory
        // page.
        if (full_url.endsWith("html") || full_url.endsWith("htm") || full_url.endsWith("asp") || full_url.endsWith("jsp") || full_url.endsWith("cfm") || full_url.endsWith("php") || full_url.endsWith("/"))
        {                    
            if (_debug_content_interpretation)
            {
                Debug.log.out("WebPageGrouper:checkKnownWebPagePathEndings(): " + full_url + " is a web page");
            }
            return true;
        }
        return false;
    }
    /**
     * Returns false for URLs ending in "css" or "js" and true for all others, whatever the name
     * suggests.
     */
    public static boolean checkKnownNonWebPagePathEndings(String full_url)
    {                    
        if (full_url.endsWith("css") || full_url.endsWith("js"))
        {
            if (_debug_content_interpretation)
            {
                Debug.log.out("WebPageGrouper:checkKnownNonWebPagePathEndings(): " + full_url + " is not a web page");
            }
            
            return false;
        }
        return true;
    }

    /**
     * Suffix test accepting all-lower or all-upper extensions only, so "a.Jpg" is not matched.
     */
    public static boolean isImageByName(String path)
    {
        if (path == null) return false;
        
        // if all else fails, check the path ending.
        if (path.endsWith("gif") || path.endsWith("GIF") || 
            path.endsWith("jpg") || path.endsWith("JPG") || 
            path.endsWith("png") || path.endsWith("PNG") ||
            path.endsWith("bmp") || path.endsWith("BMP") ||
            path.endsWith("ico") || path.endsWith("ICO") ||
            path.endsWith("jpeg")|| path.endsWith("JPEG"))
        {
            if (_debug_content_interpretation)
            {
                Debug.log.out("WebPageGrouper:checkKnownImagePathEndings(): " + path + " is an image");
            }
            return true;
        }
       
        return false;
    }
    
    /**
     * When set, getReferrer returns null, so storeInPage always uses the last page.
     */
    public void setActivityMonitorMode(boolean activity_monitor_mode)
    {
        _activity_monitor_mode = activity_monitor_mode;
    }
    
    /**
     * When cleared, analyze no longer opens pages on web page detection.
     */
    public void setPageAnalysisMode(boolean page_analysis_mode)
    {
        _page_analysis_mode = page_analysis_mode;
    }
    
    public boolean isRecordImages()
    {
        return _record_images;
    }

    public void setRecordImages(boolean rec_i)
    {
        _record_images = rec_i;
    }
    
    public boolean isRecordWebPpages()
    {
        return _record_web_pages;
    }

    public void setRecordWebPages(boolean rec_wp)
    {
        _record_web_pages = rec_wp;
    }
    
    /**
     * Static debug switches read once at class load from DebugProperties.
     */
    public static boolean _debug_content_interpretation = DebugProperties.getDebugState("WebPageGrouper.content_interpretation");
    public static boolean _debug_recording_actions = DebugProperties.getDebugState("Recorder.actions");

    /**
     * Consulted after grouping to decide whether response bodies are discarded.
     */
    private boolean _record_images;
    private boolean _record_web_pages;
    
    /**
     * Pages keyed by URL without a trailing slash, used to resolve referrers.
     */
    private HashMap<String, WebPage> _pages = new HashMap<>();
    private final RedirectManager _redirect_manager = new RedirectManager();
    /**
     * The current page; new transactions fall back to it and think time is set on it when it is
     * replaced.
     */
    private WebPage _pageLast = null;
    /**
     * Held 401 transactions; createPageWithAuthorization consumes matching entries when their URL
     * is requested again.
     */
    private Collection<TransactionTimingInfo> _held_authorizations = new ArrayList<>();
    private boolean _force_new_page = false;
    private boolean _activity_monitor_mode = false;
    /**
     * On by default, so web page detection opens new pages unless switched off.
     */
    private boolean _page_analysis_mode = true;
}

/*
 * Combines several ProxyIntercept objects into one that answers with the first response any of
 * them gives. Intercepts are asked in registration order, and ones that report themselves invalid
 * are dropped from the list as the scan passes them.
 */
package com.aldelix.trainer.recorder;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of http intercepts that can be queried for a response.
 * 
 */
public class InterceptList implements ProxyIntercept {

    private final ArrayList<ProxyIntercept> _intercepts = new ArrayList<ProxyIntercept>();

    public void registerIntercept(ProxyIntercept intercept) {
        _intercepts.add(intercept);
    }

    public void registerIntercepts(Collection<? extends ProxyIntercept> intercepts) {
        _intercepts.addAll(intercepts);
    }

    public void removeIntercept(ProxyIntercept intercept) {
        _intercepts.remove(intercept);
    }

    @Override
    public HttpResponse getResponse(HttpRequest request, boolean https) {
        // The list's lock is held for the whole scan, including the calls into each intercept, so
        // concurrent lookups run one after another.
        synchronized (_intercepts) {
            ArrayList<ProxyIntercept> remove_list = new ArrayList<ProxyIntercept>();
            for (int i = 0; i < _intercepts.size(); i++) {
                ProxyIntercept inter = _intercepts.get(i);
                if (inter.isValid() == true) {
                    HttpResponse response = inter.getResponse(request, https);
                    if (response != null) {
                        // Invalid intercepts seen before the matching one are purged; those after
                        // it stay until a later scan reaches them.
                        removeIntercepts(remove_list);
                        return response;
                    }
                } else {
                    //prepare for removal
                    remove_list.add(inter);
                }
            }
            //remove past intercepts
            removeIntercepts(remove_list);
            return null;
        }
    }

    private void removeIntercepts(ArrayList<ProxyIntercept> remove_list) {
        _intercepts.removeAll(remove_list);
    }

    @Override
    public boolean isValid() {
        // Always valid, so an InterceptList nested in another is never purged.
        return true;
    }

    public void removeAll() {
        _intercepts.clear();
    }
}

package com.dalvinia;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractivePromptContext;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Authenticator that supplies credentials for proxy servers. */
public class ProxyAuthenticator extends Authenticator {

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // Server (non-proxy) challenges are left to other handling by returning null.
        if (getRequestorType() != RequestorType.PROXY) {
            // Only care about proxies here
            return null;
        }

        // add returns true only on the first request for a host, so saved credentials are offered
        // once; later requests, likely after they failed, go to the prompt.
        if (_authenticated_hosts.add(getRequestingHost())) {
            // First time requesting on this host - see if we have a login saved.
            PasswordAuthentication user = toPasswordAuthForm(
                    ProxyConfigurationManager.getInstance().getNetworkProxySettings().getProxyCredentials()
            );
            if (user != null) {
                return user;
            }
            // No known credentials saved - drop through to user prompt
        }

        // Either failed authentication or no saved credentials. Prompt for new user credentials.
        return toPasswordAuthForm(
                UiPromptAccess.INSTANCE.requestCredentials(
                        new InteractivePromptContext(
                                HttpAuthenticationScheme.getScheme(getRequestingScheme()),
                                getRequestingHost(),
                                getRequestingPrompt()
                        )
                )
        );
    }

    /**
     * Any missing user, username or password yields null, meaning no credentials.
     */
    private static PasswordAuthentication toPasswordAuthForm(FixedIdentity user) {
        if (user == null) {
            return null;
        }
        String username = user.getUsername();
        if (username == null) {
            return null;
        }
        String password = user.getPassword();
        if (password == null) {
            return null;
        }
        
        String user_domain = user.getDomain();
        // A non-empty domain is joined Windows style, e.g. domain "CORP" and user "bob" give
        // "CORP\bob".
        if ((user_domain != null) && (user_domain.length() > 0)) {
            username = user_domain + '\\' + username;
        }
        return new PasswordAuthentication(username, password.toCharArray());
    }

    /** Hosts for which the saved user credentials have already been offered. */
    private final Set<String> _authenticated_hosts =
            Collections.synchronizedSet(new HashSet<String>());

}

package com.dalvinia.net;

import java.io.Serializable;

/**
 * Proof that the user owns a domain: a key text that the owner publishes in a file on the
 * domain's web server. The file is fetched from the verify address, and the ownership holds when
 * the file holds the key. Sub-domains are checked with the same key on their own server.
 */
public class DomainOwnershipKey implements Serializable {
    /**
     * @param domain_name the domain, for example "example.com"
     * @param key the key text the verification file must hold
     * @param verify_path the path of the verification file on the server, for example "/key.txt"
     * @param ssl_required fetch the file over HTTPS
     */
    public DomainOwnershipKey(String domain_name, String key, String verify_path, boolean ssl_required) {
        if (domain_name == null)
            throw new NullPointerException("domain name");
        // A blank key is rejected because every string contains "", so a blank key would accept
        // any response.
        if (key == null || key.trim().length() == 0)
            throw new IllegalArgumentException("key");
        if (verify_path == null)
            throw new NullPointerException("verify path");
        _domain_name = domain_name;
        // Trimmed, so whitespace around the configured key need not appear in the file.
        _key = key.trim();
        // The path is appended straight after the domain, so it must start with '/'. For example,
        // "key.txt" becomes "/key.txt".
        _verify_path = verify_path.startsWith("/") ? verify_path : "/" + verify_path;
        _ssl_required = ssl_required;
    }

    public String getDomainName() {
        return _domain_name;
    }

    public boolean isSSLRequired() {
        return _ssl_required;
    }

    /**
     * The URL of the verification file on this domain's server.
     */
    public String getVerifyAddress() {
        return (_ssl_required ? "https://" : "http://") + _domain_name + _verify_path;
    }

    /**
     * The key for a host within this domain, checked on that host's server.
     */
    public DomainOwnershipKey createSubDomainKey(String sub_domain_name) {
        // Uses the same key, path and scheme. A null sub_domain_name throws NullPointerException
        // from the constructor.
        return new DomainOwnershipKey(sub_domain_name, _key, _verify_path, _ssl_required);
    }

    /**
     * @return TRUE when the fetched file holds the key, FALSE otherwise
     */
    public Boolean checkVerificationResponseContent(String content) {
        if (content == null)
            return Boolean.FALSE;
        // This is a case-sensitive substring test, so the key may be surrounded by other text.
        return Boolean.valueOf(content.contains(_key));
    }

    private final String _domain_name;
    private final String _key;
    private final String _verify_path;
    private final boolean _ssl_required;

    private static final long serialVersionUID = 1L;
}

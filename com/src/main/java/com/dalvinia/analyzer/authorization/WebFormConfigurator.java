/*
 * Finds where a recorded username and password appear in the requests of a test case, then binds
 * those places to an identity's sources. findUsages walks each transaction's request through a new
 * matcher. The two configurators keep accumulating matches across transactions, and assignValues
 * later binds everything that was collected.
 */
package com.dalvinia.analyzer.authorization;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.util.progress.ProgressListener;

public class WebFormConfigurator
{
    
    private final UsageConfigurator _username;
    private final UsageConfigurator _password;

    public WebFormConfigurator (String recorded_username, String recorded_password)
    {
        _username = new UsageConfigurator (recorded_username);
        _password = new UsageConfigurator (recorded_password);
    }
    
    /**
     * Returns true only if both the username and the password were found at least once in the
     * whole test case.
     */
    public boolean findUsages (HTTPTestCase testcase, final ProgressListener listener)
    {
        new TestCaseEnumerator (testcase, new TestCaseEnumerationAdapter()
        {
            @Override
            public void transaction (HttpTransaction transaction, int index)
            {
                // A new matcher is created for each transaction, so in the equal-value case the
                // alternation restarts with the username for every request.
                UsageMatcher matcher = createMatcher();
                matcher.findUsages (new HttpRequestFieldFacade (transaction));
                
                // The listener is optional and, when present, advances one step per transaction.
                if (listener != null)
                    listener.stepCompleted();
            }
        }).enumerate();
        
        return _username.hasMatches() && _password.hasMatches();
    }
    
    public FixedIdentity getRecordedIdentity()
    {
        // Both values are the recorded strings; the last two arguments are left null.
        return new FixedIdentity (_username._value, _password._value, null, null);
    }
    
    /**
     * Call findUsages first, because only the fields it collected are bound.
     */
    public void assignValues (Identity identity)
    {
        _username.assignValues (identity.getUsernameSource());
        _password.assignValues (identity.getPasswordSource());
    }
    
    UsageMatcher createMatcher()
    {
        // Equal values would always land in _username under the plain matcher's short-circuit
        // order, so the alternating matcher is used instead.
        if (_username._value.equals (_password._value))
            return new SimilarValueUsageMatcher (_username, _password);
        else
            return new UsageMatcher (_username, _password);
    }
}

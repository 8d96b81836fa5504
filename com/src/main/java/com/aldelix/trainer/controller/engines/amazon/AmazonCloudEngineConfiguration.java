/*
 * Wraps one launched Amazon instance as an engine configuration, answering host, running, finished
 * and status questions from the latest instance description. The description sits in an
 * AtomicReference that getAndSetDescription swaps when fresh data arrives. A separate termination
 * change, once set, overrides the instance state: the engine then counts as finished and not
 * running. Identity rests only on the engine identifier, so configurations for the same identifier
 * are equal even when their descriptions differ.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceState;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.util.TextFactory;

import java.util.concurrent.atomic.AtomicReference;

public class AmazonCloudEngineConfiguration extends CloudEngineConfiguration {
    private final AmazonEngineIdentifier _engine_id;
    private final AtomicReference<Instance> _description;

    @Deprecated
    public AmazonCloudEngineConfiguration(final AmazonEngineIdentifier engine_id, final Instance description){
        this(engine_id, description, null);
    }
    
    public AmazonCloudEngineConfiguration(final AmazonEngineIdentifier engine_id, final Instance description, final AmazonAMICloudMachineLaunchRecipe recipe) {
        // The testcase type comes from the recipe; without one, as through the deprecated
        // constructor, the base class receives null.
        super(recipe!=null? recipe.getTestcaseType():null);
        _engine_id=engine_id;
        _description=new AtomicReference<Instance>(description);
    }
    
    @Deprecated
    public AmazonConnection getConnection() {
        return _engine_id.getConnection();
    }
    
    @Override
    protected String getHost() {
        return _description.get().getPublicDnsName();
    }
    
    @Override
    public boolean isFinishedRunning() {
        if (_termination_state!=null)
            return true;
        final InstanceState state=_description.get().getState();
        if (state==null)
            return false;
        final Integer code=state.getCode();
        if (code==null)
            return false;
        // The mask keeps bits 32, 64 and 128 of the state code, so pending (0) and running (16)
        // give 0 while shutting-down (32) or stopped (80) give a nonzero value.
        return (code & 0xE0)!=0; //it must be in one of the final states (stopping, stopped, shutting-down, terminated)
    }
    
    @Override
    public boolean hasTerminationInitiated() {
        return _termination_state!=null || InstanceStateTest.isTerminated(_description.get().getState());
    }
    
    @Override
    public String getEngineName() {
        return getInstanceId()+" ("+getAccount().getDisplayName()+")";
    }
    
    @Override
    public String getTooltip() {
        final Instance instance=_description.get();
        String text=instance.getInstanceId();
        final String dns=instance.getPublicDnsName();
        if (dns!=null && dns.length()>0)
            text+=" ("+dns+")";
        return text;
    }
    
    @Override
    public boolean isRunning() {
        if (_termination_state!=null)
            return false;
        return InstanceStateTest.isRunning(_description.get().getState());
    }
    
    @Override
    public String getStatusDescription() {
        if (isEnabled())
            return super.getStatusDescription();
        // For a disabled engine, a recorded termination change is shown only while the description
        // still says running; otherwise the text depends on whether the engine was ever enabled,
        // falling back to a message keyed by the raw state name.
        final InstanceStateChange termination_status=_termination_state;
        final InstanceState state=_description.get().getState();
        if (termination_status!=null && InstanceStateTest.isRunning(state))
            return termination_status.getCurrentState().getName();
        else
        if (hasEnabledAtLeastOnce())
            return TextFactory.getText("AmazonCloudEngineConfiguration.disconnected", state.getName());
        return TextFactory.getText("AmazonCloudEngineConfiguration."+state.getName(), state.getName());
    }
    
    /**
     * Rejects a null description and atomically replaces the stored one, returning the previous
     * value.
     */
    public Instance getAndSetDescription(final Instance description){
        if (description==null)
            throw new NullPointerException("description");
        return _description.getAndSet(description);
    }
    
    public void setTerminationDescription(final InstanceStateChange termination_description){
        _termination_state=termination_description;
    }
    
    public String getInstanceId(){
        return _description.get().getInstanceId();
    }
    
    @Override
    public AmazonConfiguration getAccount() {
        return _engine_id.getAccount();
    }
    
    /**
     * The hash mixes the class into the identifier's hash, while equality compares identifiers
     * alone.
     */
    @Override
    public boolean equals(final Object other) {
        return other instanceof AmazonCloudEngineConfiguration && _engine_id.equals(((AmazonCloudEngineConfiguration)other)._engine_id);
    }
    
    @Override
    public int hashCode() {
        return getClass().hashCode() ^ _engine_id.hashCode();
    }
    
    /**
     * Written by setTerminationDescription and read by the status methods without locking; null
     * means no termination has been recorded.
     */
    private volatile InstanceStateChange _termination_state=null;
}

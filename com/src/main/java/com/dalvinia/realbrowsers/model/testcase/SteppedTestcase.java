/*
 * Holds a browser testcase as a tree of steps under one root CompoundStep, together with its name,
 * metadata, default page duration goal, last replay and recording. Edits go through a builder from
 * newModificationBuilder and are applied by commit, which validates the new root before swapping
 * it in and then notifies listeners through a MethodDispatcher proxy. Page counts, stat counts,
 * datasource walks and the duration estimate look only at the root's direct children through
 * getChildSteps, which also builds the root from the flat step list when the root is null. Custom
 * serialization rebuilds the transient listener dispatcher and moves the deprecated id and
 * replay-reference fields into their current fields.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.BaseStep;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToStepID;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.RealBrowserRecording;
import com.dalvinia.repository.RepositoryItemID;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.repository.RepositoryItemReferrer;
import com.dalvinia.repository.extended.ExtendedWptObjectOutputStream;
import com.dalvinia.repository.storage.UuidItemId;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.ResourceMetadata;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SteppedTestcase implements BrowserTestcase, Serializable, RepositoryItemReferrer, ToSteppedTestcase, ToStep {
	/**
	 * Starts with the configured default goal and a root holding one goto step whose URL is a
	 * prompt text.
	 */
	public SteppedTestcase() {
		initDefaultDurationGoal();
		_root_step=new CompoundStep(new SingleActionStep(new GotoUrlAction("Enter starting URL")));
	}

	/**
	 * Stores both arguments as given; a null goal is filled in lazily by getDefaultDurationGoal.
	 */
	public SteppedTestcase(final CompoundStep step,final PageDurationGoal goal) {
		this._root_step=step;
		this._default_duration_goal=goal;
	}

	@Deprecated
	public SteppedTestcase(final ArrayList<Step> steps,PageDurationGoal goal) {
		this(new CompoundStep(steps),goal);
	}

	/**
	 * A configured value above zero becomes a concrete goal; zero or a negative value means no
	 * goal, e.g. 0 gives NoPageDurationGoal.
	 */
	private void initDefaultDurationGoal() {
		int goal=SystemProperties.getInstance().getDefaultPageDurationGoal();
		if (goal>0) {
			setDefaultDurationGoal(new PageDurationGoal(goal));
		} else {
			setDefaultDurationGoal(new NoPageDurationGoal());
		}
	}

	/**
	 * The root can be null after deserialization; it is then built by wrapping the deprecated
	 * _steps list, or as an empty compound step when that list is also null.
	 */
	public List<Step> getChildSteps() {
		if (_root_step==null) {
			if (_steps!=null)
				_root_step=new CompoundStep(_steps); // convert from old-style steps
			else
				_root_step=new CompoundStep();
		}
		return _root_step.getChildSteps();
	}

	public Step getStep(ToStepID id) {
		return toStep().getStep(id);
	}

	public boolean contains(ToStepID id) {
		return _root_step.contains(id);
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name=name;
	}

	public ResourceMetadata getMetadata() {
		if (_metadata==null)
			_metadata=new ResourceMetadata();
		return _metadata;
	}

	public Object deepClone() throws CloneNotSupportedException {
		return SerializationUtils.copy(this);
	}

	/**
	 * Counts only top-level steps, so a nested compound step with several children counts as one
	 * page.
	 */
	public int getNumberPages() {
		return getChildSteps().size();
	}

	public void prepareForTest() {
	}

	/**
	 * Datasources are gathered into a set first; entries without metadata or author are skipped,
	 * and the first author equal to the argument returns true.
	 */
	public boolean hasDataSourceAuthor(Object author) {
		HashSet<DataSource<RealBrowser>> sources=new HashSet<>();
		getDatasources(sources);
		for(DataSource<RealBrowser> ds:sources) {
			if (ds!=null && ds.getMetaData()!=null && ds.getMetaData().getAuthor()!=null && ds.getMetaData().getAuthor().equals(author))
				return true;
		}
		return false;
	}

	/**
	 * targetBandwidth, recordedBandwidth and thinkTimeGenerator are ignored. The result is the
	 * sum of the think-action durations plus 50 ms for every other top-level step. Example: think
	 * 2000 ms, one click and one goto gives 2100 ms.
	 */
	public long estimateDuration(double targetBandwidth, double recordedBandwidth,ThinkTimeGenerator thinkTimeGenerator) {
		long duration=0;
		for(Step step:getChildSteps()) {
			// Only a single-action step holding a ThinkAction adds its own duration; a compound
			// step adds 50 ms even if it contains think actions.
			if (step instanceof SingleActionStep && step.getAction() instanceof ThinkAction) {
				duration+=((ThinkAction)step.getAction()).getDuration().toMilliSeconds();
			} else {
				duration+=50; //guess non-busy sequential actions take some time (obviously a terrible guess, but better than nothing)
			}
		}
		return duration;
	}

	/**
	 * Counts top-level steps with metrics enabled; children of compound steps are not counted
	 * separately.
	 */
	public int getNumberStats() {
		int statcount=0;
		for(final Step step:getChildSteps()) {
			if (step.isMetricsEnabled())
				statcount++;
		}
		return statcount;
	}
	
	/**
	 * False when no replay is stored; otherwise true only when that replay reported no errors.
	 */
	public boolean lastReplayIsSuccessful()
	{
		if(_replay == null)
			return false;
		return _replay.getErrors().size() == 0;
	}

	public boolean scanForProContent()
	{
		return true;
	}

	public boolean getProContentSupport() {
		return true;
	}

	public void getDatasources(Collection<DataSource<RealBrowser>> list) {
		for(final Step step:getChildSteps())
			step.getDatasources(list);
	}

	/**
	 * Anything other than a Step is rejected; a step with no goal of its own falls back to the
	 * testcase default.
	 */
	public PageDurationGoal getDurationGoal(Object element) {
		if (!(element instanceof Step)) {
			throw new IllegalArgumentException("Element must be a Step. Received a "+element.getClass().getSimpleName());
		}
		PageDurationGoal stepgoal=((Step)element).getDurationGoal();
		if (stepgoal!=null)
			return stepgoal;
		else
			return getDefaultDurationGoal();
	}

	/**
	 * Initialised lazily when it is null, e.g. after the two-argument constructor was given a null
	 * goal.
	 */
	public PageDurationGoal getDefaultDurationGoal() {
		if (_default_duration_goal==null)
			initDefaultDurationGoal();
		return _default_duration_goal;
	}

	public void setDefaultDurationGoal(PageDurationGoal defaultGoal) {
		_default_duration_goal=defaultGoal;
	}

	public SteppedTestcaseModificationBuilder newModificationBuilder()
	{
		// The builder starts from the current root, so edits are expressed against the tree as it
		// is now.
		return new SteppedTestcaseModificationBuilder(toStep());
	}

	/**
	 * Applies the modification to the root step, validates the result and notifies the listeners.
	 */
	public void commit(Modification<Step> modification)
	{
		// The new root is computed from the current one; _root_step is replaced only after
		// validation passes.
		Step modified_root=SteppedTestcaseModificationBuilder.modify(modification, _root_step);
		if(!Steps.validate(modified_root))
		{
			// On failure, ids are repaired on the current root, which stays in use, and the caller
			// gets an exception, so the edit is discarded.
			BaseStep.repairInvalidIds(_root_step);
			throw new IllegalArgumentException(
					"The result of this modification did not pass validation. If this keeps happening with the same testcase, consider reporting it as a bug.");
		}
		_root_step=modified_root;
		// Listeners are told only after the swap, so they see the new root.
		_listener.stepsEdited(modification);
	}

	public void addStep(final Step step) {
		final SteppedTestcaseModificationBuilder builder=newModificationBuilder();
		// Appends the single step through the same validated commit path as any other edit.
		builder.modifyStructure(Modifications.append(Collections.singletonList(step)));
		commit(builder);
	}

	//TODO: can we refactor this somehow?
	public void bringUserAttentionToSteps(Set<Step> items)
	{
		_listener.bringUserAttentionToSteps(items);
	}
	
	public BrowserTestcaseReplay getLastReplay() {
		return _replay;
	}

	public void setLastReplay(BrowserTestcaseReplay replay) {
		// The replay being replaced has its resources deleted before the new one is stored.
		if (_replay!=null) {
			_replay.deleteResources();
		}
		_replay=replay;
	}

	public boolean isUseNewBrowserForEachRepeat() {
		return _use_new_browser_each_repeat;
	}

	public void setUseNewBrowserForEachRepeat(boolean value) {
		_use_new_browser_each_repeat=value;
	}

	/**
	 * defaultReadObject leaves transient fields null because field initialisers do not run, so the
	 * dispatcher and its proxy are rebuilt here with no listeners. A legacy UUID becomes the
	 * repository id, and a legacy replay reference is resolved into _replay, then deleted and
	 * cleared so it is not written again.
	 */
	private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
		stream.defaultReadObject();
		// unpack any listeners here:
		_listener_manger=new MethodDispatcher(SteppedTestcaseChangeListener.class);
		_listener=(SteppedTestcaseChangeListener)MethodDispatcher.getImplementation(_listener_manger);
		if (_testcase_id!=null) {
			_id=new UuidItemId(_testcase_id);
			_testcase_id=null;
		}
		if (_last_replay!=null) {
			_replay=_last_replay.getItem();
			_last_replay.delete();
			_last_replay=null;
		}
	}
	
	private void writeObject(ObjectOutputStream stream) throws IOException, ClassNotFoundException {
		// When written through ExtendedWptObjectOutputStream, its context is told where this
		// object starts and finishes around the default field write; other streams get only the
		// default write.
		if (stream instanceof ExtendedWptObjectOutputStream) {
			((ExtendedWptObjectOutputStream)stream).getContext().startObject(this);
		}
		stream.defaultWriteObject();
		if (stream instanceof ExtendedWptObjectOutputStream) {
			((ExtendedWptObjectOutputStream)stream).getContext().finishObject(this);
		}
	}


	@Override
	public RepositoryItemID getId() {
		return _id;
	}

	public void setRecording(RealBrowserRecording recording) {
		_recording=recording;
	}
	
	public RealBrowserRecording getRecording() {
		return _recording;
	}
	
	
	public void addSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener)
	{
		_listener_manger.addTarget(listener);
	}
	
	public void removeSteppedTestcaseChangeListener(SteppedTestcaseChangeListener listener)
	{
		_listener_manger.removeTarget(listener);
	}
	
	
	@Override
	public void replaceDatasources(DataSourceReplacementContext context) {
		for(Step step:getChildSteps()) {
			step.replaceDatasources(context);
		}
	}

	// ---- for ToSteppedTestcase interface ----
	
	@Override
	public SteppedTestcase toSteppedTestcase() {
		return this;
	}
	
	// ---- for ToStepID interface ----
	
	@Override
	public StepID toStepID() {
		return toStep().toStepID();
	}

	// ---- for ToStep interface ----
	
	@Override
	public Step toStep() {
		return _root_step;
	}
	
	/**
	 * Transient, so readObject recreates it and the proxy below. Listeners are added to this
	 * dispatcher, and _listener is the proxy through which commit and bringUserAttentionToSteps
	 * reach them.
	 */
	private transient MethodDispatcher _listener_manger=new MethodDispatcher(SteppedTestcaseChangeListener.class);
	protected transient SteppedTestcaseChangeListener _listener=(SteppedTestcaseChangeListener)MethodDispatcher.getImplementation(_listener_manger);

	/** the name of the testcase */
	private String _name;

	/** Steps.
	 * @deprecated
	 */
	@Deprecated
	private ArrayList<Step> _steps=new ArrayList<>();

	/**
	 * After construction, only commit replaces it; getChildSteps builds it when it is null.
	 */
	private Step _root_step=null;

	/** testcase notes */
	protected ResourceMetadata _metadata=new ResourceMetadata();
	
	/**
	 * May be null until getDefaultDurationGoal initialises it.
	 */
	private PageDurationGoal _default_duration_goal;

	/**
	 * New testcases use a new browser for each repeat unless set otherwise.
	 */
	private boolean _use_new_browser_each_repeat=true;

	private RealBrowserRecording _recording=null;

	/**
	 * @deprecated
	 */
	@Deprecated
	private RepositoryItemReference<BrowserTestcaseReplay> _last_replay;
	
	/**
	 * setLastReplay deletes this replay's resources when it is replaced.
	 */
	private BrowserTestcaseReplay _replay;

	/** Deprecated - now using a repository ID */
	@Deprecated
	private UUID _testcase_id;

	/**
	 * Each new instance gets a fresh UUID-based id; readObject replaces it when legacy data
	 * carries _testcase_id.
	 */
	private RepositoryItemID _id=new UuidItemId();
	
	private static final long serialVersionUID = -6729908335803102880L;
}

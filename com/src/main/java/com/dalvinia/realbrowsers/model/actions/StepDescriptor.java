/*
 * Describes the kinds of step a test case can hold: each descriptor carries an untranslated text
 * template and an icon key, can tell whether an existing step is of its kind through is(), and can
 * build a new step through create(). Most descriptors come from singleAction(), which wraps a
 * prototype BrowserAction; SIMPLE_COMPOSITE handles compound steps, and UNKNOWN is the fallback.
 * The static block at the end fills two lists. CURRENT_DESCRIPTORS holds the kinds returned by
 * getCurrentDescriptors(). ALL_DESCRIPTORS also keeps deprecated kinds, and getDescriptor()
 * searches it in order, so a stored step of an older kind is still recognised.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.util.SerializationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Base class for creating new steps and providing descriptions of them. */
public abstract class StepDescriptor {
    /**
     * Icon file names used as image keys; a key can be shared, e.g. SELECT_FRAME and
     * SELECT_DEFAULT_FRAME both use IMAGE_SELECT_FRAME, and THINK and DO_NOTHING both use
     * BLANK_IMAGE.
     */
    private static final String IMAGE_GOTO = "action-goto.png";
    private static final String IMAGE_CLICK = "action-click.png";
    private static final String IMAGE_MOUSE = "action-mouse.png";
    private static final String IMAGE_TYPE = "action-type.png";
    private static final String IMAGE_SELECT_FRAME = "action-select-frame.png";
    private static final String IMAGE_SELECT_OPTION = "action-select-option.png";
    private static final String IMAGE_BACK = "action-back.png";
    private static final String IMAGE_FORWARD = "action-forward.png";
    private static final String IMAGE_NEW_WINDOW = "action-new-window.png";
    private static final String IMAGE_CLOSE_WINDOW = "action-close-window.png";
    private static final String IMAGE_VERIFY = "action-verify.png";
    private static final String IMAGE_UNKNOWN = "action-unknown.png";
    private static final String IMAGE_EXECUTE_SCRIPT = "action-execute-script.png";
    private static final String IMAGE_EXTRACT_VALUE = "action-extract-value.png";
    private static final String IMAGE_GROUP = "group.png";
    public static final String BLANK_IMAGE = "action-blank.png";
    
    public static final int ICON_WIDTH = 16;
    
    /**
     * The template is stored untranslated: getDescription derives display text from it on every
     * call, while actions such as ThinkAction and SwitchToNewWindowAction fetch the raw template
     * and format it with their own arguments.
     */
    private String _template_string;
    private String _image_key;
    
    public StepDescriptor(String templateString, String imageKey) {
        _template_string = templateString;
        _image_key = imageKey;
    }
    
    @Override
    public String toString() {
        return getDescription();
    }

    public String getDescription() {
        return TranslatableTemplate.getTitleString(_template_string);
    }
    
    /** Provides the English language template for describing steps */
    public String getTranslatableTemplate() {
        return _template_string;
    }
    
    /** Provides the key into the map of icons to be used for steps of this type */
    public String getImageKey() {
        return _image_key;
    }
    
    /**
     * Filled by the static block below; the deprecated HOVER and the fallback UNKNOWN are never
     * added.
     */
    private static List<StepDescriptor> CURRENT_DESCRIPTORS = new ArrayList<StepDescriptor>();
    public static List<StepDescriptor> getCurrentDescriptors() {
        // Returns the static list object itself, in the order the static block added its entries.
        return CURRENT_DESCRIPTORS;
    }
    
    /**
     * Assigned only inside the static block at the end of the class, so it stays null until class
     * initialization has finished.
     */
    private static List<StepDescriptor> ALL_DESCRIPTORS;
    
    public static StepDescriptor getDescriptor(ToStep step) {
        // The first match in list order wins; because is() uses isInstance, an action whose class
        // extends an earlier descriptor's prototype class would be claimed by that earlier
        // descriptor.
        for(StepDescriptor d : ALL_DESCRIPTORS) {
            if(d.is(step)) {
                return d;
            }
        }
        // UNKNOWN is in neither list, so it is returned only when no listed descriptor matches.
        return UNKNOWN;
    }
    public abstract boolean is(ToStep step);
    public abstract Step create(Object context);
    
    /**
     * A null prototype gives a descriptor whose is() is always false and whose create() always
     * throws, which is how UNKNOWN is built.
     */
    public static StepDescriptor singleAction(final BrowserAction prototype, String templateString, String imageKey, final boolean metrics_on_by_default) {
        return new StepDescriptor(templateString, imageKey) {
            @Override
            public boolean is(ToStep step) {
                if(prototype == null) {
                    return false;
                } else {
                    // Compares classes and not values, so every step whose action is of the
                    // prototype's class (or a subclass) matches, whatever its settings.
                    return prototype.getClass().isInstance(step.toStep().getAction());
                }
            }

            @Override
            public Step create(Object input) {
                if(prototype == null)  {
                    throw new UnsupportedOperationException("unable");
                }
                
                SingleActionStep sourceStep = null;
                // A ToStep is first unwrapped to its Step, so a wrapped step is handled the same
                // way as a plain one below.
                if(input instanceof ToStep) {
                    input = ((ToStep)input).toStep();
                }
                if (input instanceof SingleActionStep) {
                    sourceStep = (SingleActionStep)input;
                }
                // The new step receives the result of SerializationUtils.copy(prototype) rather
                // than the prototype object itself, which is shared by every call on this
                // descriptor.
                BrowserAction action = SerializationUtils.copy(prototype);
                if( sourceStep != null) {
                    // Only the locator is carried over, and only when both the old and the new
                    // action are ElementActions; for example, converting a CLICK step to a TYPE
                    // step keeps the same target element, but other settings of the old action are
                    // dropped.
                    if (sourceStep.getAction() instanceof ElementAction && action instanceof ElementAction) {
                        ((ElementAction)action).setLocator(((ElementAction)sourceStep.getAction()).getLocator());
                    }
                }
                // The cast accepts null (no source step) or any Step; input of any other type
                // makes it throw ClassCastException.
                SingleActionStep newStep = new SingleActionStep((Step)input, action);
                // Among the descriptors below, only GOTO and CLICK pass true here.
                newStep.setMetricsEnabled(metrics_on_by_default);
                return newStep;
            }
        };
    }

    
    public static final StepDescriptor GOTO = singleAction(new GotoUrlAction(), TextFactory.getText("action.goto"), IMAGE_GOTO, true);
    public static final StepDescriptor CLICK = singleAction(new ClickElementAction(), TextFactory.getText("action.click"), IMAGE_CLICK, true);
    public static final StepDescriptor TYPE = singleAction(new EnterTextAction(), TextFactory.getText("action.type"), IMAGE_TYPE, false);
    public static final StepDescriptor THINK = singleAction(new ThinkAction(), TextFactory.getText("action.think"), BLANK_IMAGE, false);
    public static final StepDescriptor SELECT_FRAME = singleAction(new SelectFrameAction(), TextFactory.getText("action.frame"), IMAGE_SELECT_FRAME, false);
    public static final StepDescriptor SELECT_DEFAULT_FRAME = singleAction(new SelectDefaultFrameAction(), TextFactory.getText("action.default_frame"), IMAGE_SELECT_FRAME, false);
    public static final StepDescriptor SELECT_OPTION = singleAction(new SelectOptionAction(), TextFactory.getText("action.option"), IMAGE_SELECT_OPTION, false);
    @Deprecated
    public static final StepDescriptor HOVER = singleAction(new HoverAction(), TextFactory.getText("action.move_mouse"), IMAGE_MOUSE, false);
    public static final StepDescriptor MOVE_MOUSE = singleAction(new MoveMouseAction(), TextFactory.getText("action.move_mouse"), IMAGE_MOUSE, false);
    public static final StepDescriptor BACK = singleAction(new BackAction(), TextFactory.getText("action.back"), IMAGE_BACK, false);
    public static final StepDescriptor FORWARD = singleAction(new ForwardAction(), TextFactory.getText("action.forward"), IMAGE_FORWARD, false);
    public static final StepDescriptor NEW_WINDOW = singleAction(new SwitchToNewWindowAction(), TextFactory.getText("action.new_window"), IMAGE_NEW_WINDOW, false);
    public static final StepDescriptor CLOSE_WINDOW = singleAction(new ReturnToPreviousWindowAction(), TextFactory.getText("action.close_window"), IMAGE_CLOSE_WINDOW, false);
    public static final StepDescriptor VERIFY = singleAction(new VerifyAction(), TextFactory.getText("action.verify"), IMAGE_VERIFY, false);
    public static final StepDescriptor INJECT_SCRIPT = singleAction(new ExecuteScriptAction(), TextFactory.getText("action.inject_script"), IMAGE_EXECUTE_SCRIPT, false);
    public static final StepDescriptor EXECUTE_SCRIPT = singleAction(new ScriptedAction(), TextFactory.getText("action.execute_script"), IMAGE_EXECUTE_SCRIPT, false);
    public static final StepDescriptor EXTRACT = singleAction(new ExtractAction(), TextFactory.getText("action.extract"), IMAGE_EXTRACT_VALUE, false);
    public static final StepDescriptor DO_NOTHING = singleAction(new DoNothingAction(), TextFactory.getText("action.do_nothing"), BLANK_IMAGE, false);
    /**
     * Matches every CompoundStep. Unlike singleAction it does not unwrap a ToStep: only an input
     * that is already a Step becomes the base of the new compound, which starts with an empty
     * child list.
     */
    public static final StepDescriptor SIMPLE_COMPOSITE = new StepDescriptor(TextFactory.getText("step.composite"), IMAGE_GROUP) {

        @Override
        public boolean is(ToStep step) {
            return step.toStep() instanceof CompoundStep;
        }

        @Override
        public Step create(Object input) {
            if(input instanceof Step) {
                return new CompoundStep((Step)input, Collections.<Step>emptyList());
            } else {
                return new CompoundStep();
            }
        }
        
    };
    public static final StepDescriptor UNKNOWN = singleAction(null, TextFactory.getText("action.unknown"), IMAGE_UNKNOWN, false);
    
    static {
        // Descriptors returned by getCurrentDescriptors()
        CURRENT_DESCRIPTORS.add(GOTO);
        CURRENT_DESCRIPTORS.add(CLICK);
        CURRENT_DESCRIPTORS.add(TYPE);
        CURRENT_DESCRIPTORS.add(MOVE_MOUSE);
        CURRENT_DESCRIPTORS.add(SELECT_OPTION);
        CURRENT_DESCRIPTORS.add(BACK);
        CURRENT_DESCRIPTORS.add(FORWARD);
        CURRENT_DESCRIPTORS.add(VERIFY);
        CURRENT_DESCRIPTORS.add(SELECT_FRAME);
        CURRENT_DESCRIPTORS.add(SELECT_DEFAULT_FRAME);
        CURRENT_DESCRIPTORS.add(NEW_WINDOW);
        CURRENT_DESCRIPTORS.add(CLOSE_WINDOW);
        CURRENT_DESCRIPTORS.add(INJECT_SCRIPT);
        CURRENT_DESCRIPTORS.add(EXECUTE_SCRIPT);
        CURRENT_DESCRIPTORS.add(EXTRACT);
        CURRENT_DESCRIPTORS.add(THINK);
        CURRENT_DESCRIPTORS.add(DO_NOTHING);
        CURRENT_DESCRIPTORS.add(SIMPLE_COMPOSITE);
        
        // Descriptors matched by getDescriptor(), including deprecated ones
        ALL_DESCRIPTORS = new ArrayList<StepDescriptor>();
        // The order here sets which descriptor getDescriptor picks when several could match.
        ALL_DESCRIPTORS.add(GOTO);
        ALL_DESCRIPTORS.add(CLICK);
        ALL_DESCRIPTORS.add(TYPE);
        ALL_DESCRIPTORS.add(THINK);
        ALL_DESCRIPTORS.add(VERIFY);
        ALL_DESCRIPTORS.add(SELECT_DEFAULT_FRAME);
        ALL_DESCRIPTORS.add(SELECT_FRAME);
        ALL_DESCRIPTORS.add(SELECT_OPTION);
        // Deprecated, but kept so that getDescriptor still recognises old hover steps.
        ALL_DESCRIPTORS.add(HOVER);
        ALL_DESCRIPTORS.add(MOVE_MOUSE);
        ALL_DESCRIPTORS.add(BACK);
        ALL_DESCRIPTORS.add(FORWARD);
        ALL_DESCRIPTORS.add(NEW_WINDOW);
        ALL_DESCRIPTORS.add(CLOSE_WINDOW);
        ALL_DESCRIPTORS.add(INJECT_SCRIPT);
        ALL_DESCRIPTORS.add(EXECUTE_SCRIPT);
        ALL_DESCRIPTORS.add(EXTRACT);
        ALL_DESCRIPTORS.add(DO_NOTHING);
        ALL_DESCRIPTORS.add(SIMPLE_COMPOSITE);
    }
}

/*
 * Each descriptor stands for one kind of element wait condition by pairing a condition class with
 * an inverted flag, a text key and a prototype instance. recognize tells whether an existing
 * condition belongs to this kind. matchPrototype builds a new condition of this kind by
 * deep-copying the prototype, carrying over the locator from an existing condition when one is
 * given. The eight static descriptors cover exists, visible, clickable and selected, each in plain
 * and inverted form, and getAll returns them in that order.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.StepCompletionModel;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * This class describes a type of element wait condition. It knows how to recognize a given condition instance.
 * It also creates new conditions of its type from its prototype.
 */
public class ElementConditionDescriptor {

  /**
   * Constructor.
   * @param condition A prototype element condition.
   * @param type The class of element condition that this element condition descriptor recognizes.
   * @param textId The key of the texts describing the condition.
   * @param inverted Is the condition an inverted condition.
   */
  public ElementConditionDescriptor(ElementCondition condition, 
      Class<? extends ElementCondition> type, String textId, boolean inverted) {
    _prototype = condition;
    _class     = type;
    _text_key  = textId;
    _inverted  = inverted;
    // Replaces the supplied locator with one whose id value is blank and sets the inverted flag,
    // so copies of the prototype start with a blank id and with this descriptor's inverted flag.
    _prototype.setLocator(new ElementIdLocator(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), ""))); // blank id by default
    _prototype.setInverted(inverted);
  }

  /** @return all condition recognizers */
  public static List<ElementConditionDescriptor> getAll() {
    // Returns the shared static list itself, not a copy.
    return DESCRIPTORS;
  }

  public String getShortDescription() {
    return TranslatableTemplate.getTitleString(getTemplateString());
  }

  public String getDescription() {
    return TextFactory.getText("WebdriverExpectedCondition.description." + _text_key);
  }

  public String getTemplateString() {
    return TextFactory.getText("ElementCondition." + _text_key);
  }

  public boolean isInverted() {
    return _inverted;
  }

  public boolean recognize(Condition condition) {
    // Matches by class, including subclasses, and by inverted flag: for example, an inverted
    // ElementVisibleCondition is recognized by NOT_VISIBLE but not by VISIBLE.
    return _class.isInstance(condition) && (condition.isInverted() == isInverted());
  }

  /**
   * Accepts a StepCompletionModel, an ElementCondition or any other object, and both return paths
   * give a fresh serialization copy of the prototype, carrying this descriptor's class and
   * inverted flag. Only when an ElementCondition is found, directly or inside the model, is its
   * locator object set on the copy; otherwise the copy keeps the blank id.
   */
  public ElementCondition matchPrototype(Object object) {
    ElementCondition result = null;

    if (object instanceof StepCompletionModel) {
      object = ((StepCompletionModel)object).getCondition();
    }

    if (object instanceof ElementCondition) {
      result = (ElementCondition)object;
    }

    if (result == null) {
      return SerializationUtils.clone(_prototype);
    }

    ElementCondition actual = SerializationUtils.clone(_prototype);
    actual.setLocator(result.getLocator());

    return actual;
  }

  /** global locator */
  private static final ElementLocator LOCATOR = new ElementIdLocator(new FixedValueSource<>(DataSourceInitializer.createUserInitiatedContext(), "id"));

  /** all condition types implemented as descriptors */
  public static final ElementConditionDescriptor EXISTS = new ElementConditionDescriptor(
      new ElementExistsCondition(LOCATOR), ElementExistsCondition.class, "exists", false);
  
  /**
   * Inverted descriptors depend on ElementCondition.evaluate flipping the result: for NOT_EXISTS,
   * a missing element causes a locator failure, which gives false and is flipped to true.
   */
  public static final ElementConditionDescriptor NOT_EXISTS = new ElementConditionDescriptor(
      new ElementExistsCondition(LOCATOR), ElementExistsCondition.class, "not_exists", true);
  
  public static final ElementConditionDescriptor VISIBLE = new ElementConditionDescriptor(
      new ElementVisibleCondition(LOCATOR), ElementVisibleCondition.class, "visible", false);
  
  public static final ElementConditionDescriptor NOT_VISIBLE = new ElementConditionDescriptor(
      new ElementVisibleCondition(LOCATOR), ElementVisibleCondition.class, "not_visible", true);
  
  public static final ElementConditionDescriptor CLICKABLE = new ElementConditionDescriptor(
      new ElementClickableCondition(LOCATOR), ElementClickableCondition.class, "clickable", false);
  
  public static final ElementConditionDescriptor NOT_CLICKABLE = new ElementConditionDescriptor(
      new ElementClickableCondition(LOCATOR), ElementClickableCondition.class, "not_clickable", true);
  
  public static final ElementConditionDescriptor SELECTED = new ElementConditionDescriptor(
      new ElementSelectedCondition(LOCATOR), ElementSelectedCondition.class, "selected", false);
  
  public static final ElementConditionDescriptor NOT_SELECTED = new ElementConditionDescriptor(
      new ElementSelectedCondition(LOCATOR), ElementSelectedCondition.class, "not_selected", true);

  private Class<? extends ElementCondition> _class;
  private String                _text_key;
  private ElementCondition      _prototype;
  private boolean               _inverted;

  private static List<ElementConditionDescriptor> DESCRIPTORS;

  static {
    // The list is filled in a static block that comes after the descriptor constants, so all eight
    // exist when they are added; this order is also the order in which getAll returns them.
    DESCRIPTORS = new ArrayList<>();

    DESCRIPTORS.add(EXISTS);
    DESCRIPTORS.add(NOT_EXISTS);
    DESCRIPTORS.add(VISIBLE);
    DESCRIPTORS.add(NOT_VISIBLE);
    DESCRIPTORS.add(CLICKABLE);
    DESCRIPTORS.add(NOT_CLICKABLE);
    DESCRIPTORS.add(SELECTED);
    DESCRIPTORS.add(NOT_SELECTED);
  }

}

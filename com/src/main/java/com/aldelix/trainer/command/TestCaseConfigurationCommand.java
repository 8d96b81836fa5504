/*
 * Applies a set of edited settings to a test case as an undoable command. Execute and undo both
 * call one swap routine that exchanges each stored value with the test case's current value. After
 * execute, the fields hold the previous settings, and a second swap restores them. A state field
 * makes execute and undo alternate, starting with execute.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.command.CommandEvent;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;

public class TestCaseConfigurationCommand extends Command {
  
  public TestCaseConfigurationCommand(HTTPTestCase test_case, String name, boolean override_restart,
          int restart_from_page, boolean override_runto, int runto_page, LoopExitCondition exit_condition, boolean keep_user_state_after_loop, boolean keep_user_state_after_testcase) {
    super("Business Case Edit", TestCaseConfigurationCommand.class);
    this._testcase = test_case;
    this._name = name;
    this._override_restart = override_restart;
    this._restart_from_page = restart_from_page;
    this._override_runto = override_runto;
    this._runto_page = runto_page;
    this._loop_exit_condition = exit_condition;
    this._keep_userstate_after_loop = keep_user_state_after_loop;
    this._keep_userstate_after_bc = keep_user_state_after_testcase;
  }
  
  /**
   * The argument is the state the command moves into; calling it with the state already recorded
   * throws, so two executes or two undos in a row fail. Each setting is read, overwritten, and its
   * old value kept in the field for the next swap.
   */
  private void configure(int state) {
    if (state == this._ready_state) throw new IllegalStateException("This operation has already been performed.");
    String tmp_name = this._testcase.getName();
    this._testcase.setName(_name);
    this._name = tmp_name;
    boolean tmp_override_restart = this._testcase.isOverrideRestartPage();
    this._testcase.setOverrideRestartPage(this._override_restart);
    this._override_restart = tmp_override_restart;
    int tmp_restart_from_page = this._testcase.getRestartPageIndex();
    this._testcase.setRestartPageIndex(this._restart_from_page);
    this._restart_from_page = tmp_restart_from_page;
    boolean tmp_override_runto = this._testcase.isOverrideRuntoPage();
    this._testcase.setOverrideRuntoPage(this._override_runto);
    this._override_runto = tmp_override_runto;
    int tmp_runto_page = this._testcase.getRuntoPageIndex();
    this._testcase.setRuntoPageIndex(this._runto_page);
    this._runto_page = tmp_runto_page;
    boolean tmp_keep_user_state_after_loop = this._testcase.isKeepUserStateAfterLoop();
    this._testcase.setKeepUserStateAfterLoop(this._keep_userstate_after_loop);
    this._keep_userstate_after_loop = tmp_keep_user_state_after_loop;
    boolean tmp_keep_user_state_after_testcase = this._testcase.isKeepUserStateAfterTestcase();
    this._testcase.setKeepUserStateAfterTestcase(this._keep_userstate_after_bc);
    this._keep_userstate_after_bc = tmp_keep_user_state_after_testcase;
    // A null exit condition leaves the test case's loop exit condition untouched and is not
    // swapped.
    if (_loop_exit_condition != null) {
    	LoopExitCondition tmp_loop_exit_condition = this._testcase.getLoopExitCondition();
    	this._testcase.setLoopExitCondition(_loop_exit_condition);
    	this._loop_exit_condition = tmp_loop_exit_condition;
    }
    this._ready_state = state;
  }

  public void execute() throws Exception {
    // The values are swapped before the event is sent, so listeners see the new configuration
    // during the event.
    configure(CommandEvent.UNDO);
    super.execute(new CommandEvent(this, CommandEvent.EXECUTE, this.getTargetClass()));
  }

  @Override
  protected void doUndo() {
    // Swaps the settings back; this is only allowed after execute, when the recorded state is
    // UNDO.
    configure(CommandEvent.EXECUTE);
  }

  @Override
  public boolean referencesObject(Object o) {
    // Matches the edited test case by equals rather than by identity.
    return _testcase.equals(o);
  }
  
  protected final HTTPTestCase _testcase;
  private String _name;
  private boolean _override_restart;
  private int _restart_from_page;
  private boolean _override_runto;
  private int _runto_page;
  private LoopExitCondition _loop_exit_condition;
  private boolean _keep_userstate_after_loop;
  private boolean _keep_userstate_after_bc;
  /**
   * Starts at EXECUTE, so the first configure call must come from execute.
   */
  private int _ready_state = CommandEvent.EXECUTE;
}

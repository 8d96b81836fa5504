package com.aldelix.command;

import java.util.List;
import java.util.Stack;

/** A command made of several commands, executed in order and
 * undone in reverse order.
 */
public class CompoundCommand extends Command {

	/**
	 * Left null by the two-argument constructor; execute, doUndo and referencesObject throw until
	 * a subclass fills it.
	 */
	protected Command[] _commands;
	
	public CompoundCommand(String name, Class<?> tableClass, Command... commands) {
		super(name, tableClass);
		_commands = commands;
	}
	
	public CompoundCommand(String name, Class<?> tableClass, Stack structStack, Command... commands) {
		super(name, tableClass, structStack);
		_commands = commands;
	}
	
	public CompoundCommand(String name, Class<?> tableClass, List commands) {
		this(name, tableClass, asArray(commands));
	}

	public static Command[] asArray(List<? extends Command> commands) {
		return commands.toArray(new Command[commands.size()]);
	}

	/** Subclasses must populate _commands. */
	public CompoundCommand(String name, Class<?> tableClass) {
		super(name, tableClass);
	}
	
	public CompoundCommand(String name, Class<?> tableClass, Stack structStack, List commands) {
		this(name, tableClass, structStack, asArray(commands));
	}

	public void execute() throws Exception {
		for (int i=0;i<_commands.length;i++) {
			Command command = _commands[i];
			execute(command);
		}
		// Only the compound itself goes onto the undo stack, so one undo reverts the whole group.
		// It does so after its children have run, so a child that throws leaves the group neither
		// announced nor undoable.
		this.execute(new CommandEvent(this,CommandEvent.EXECUTE,getTargetClass()));
	}
	
	protected void execute(Command command) throws Exception {
		// Calls the child's no-argument execute, which may push the child onto its own stack as
		// well.
		command.execute();
	}
	
	protected void doUndo() {
		// Children are reverted newest first, so later steps that rely on earlier ones are undone
		// before those earlier steps.
		for (int i=_commands.length-1;i>=0;i--) {
			Command command = _commands[i];
			command.doUndo();
		}
	}

	public boolean referencesObject(Object object) {
		for (int i=0;i<_commands.length;i++) {
			Command command = _commands[i];
			if (command.referencesObject(object))
				return true;
		}
		return false;
	}
}

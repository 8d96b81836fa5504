package com.aldelix.util.listutils;

public class ReversableEdits {
	/**
	 * Commits do nothing and undo to itself; shared across all element types.
	 */
	public final static ReversableEdit<Object>	NULL	= new ReversableEdit<Object>()
	{
		@Override
		public ReversableEdit<Object> commit(Object target) {
			return NULL;
		}
	};
	
	@SuppressWarnings("unchecked")
	public static <E> ReversableEdit<E> nullEdit() {
		// Unchecked but sound, since NULL never touches its argument.
		return (ReversableEdit<E>) NULL;
	}
	
	/**
	 * Create a {@link ReversableEdit} that is the sequential combination of two other {@code ReversableEdit}:
	 * {@code x AND y}
	 * @param first_edit The {@code ReversableEdit} to commit first.
	 * @param second_edit The {@code ReversableEdit} to commit second.
	 * @return a {@code ReversableEdit} that is the sequential combination of two other {@code ReversableEdit}.
	 */
	public static <E> ReversableEdit<E>
	merge(final ReversableEdit<E> first_edit, final ReversableEdit<E> second_edit) {
		return new ReversableEdit<E>() {
			@Override
			public ReversableEdit<E> commit(E target) {
				ReversableEdit<E> first = first_edit.commit(target);
				// The undo applies second's undo before first's, reversing the commit order, and
				// nests merges into the same reversible form.
				return ReversableEdits.merge(second_edit.commit(target), first);
			}
		};
	}
}

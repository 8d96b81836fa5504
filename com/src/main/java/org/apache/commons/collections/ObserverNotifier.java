/*
 * Fans each list event out to the observers in a shared list, calling them from the last added to
 * the first. Every method walks indexes downwards and catches IndexOutOfBoundsException, so an
 * observer that removes itself or others during a callback does not stop the walk. The two set
 * methods skip the observer that caused the change.
 */
package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

class ObserverNotifier implements ListObserver {
    /**
     * The same list object held by the owning ObservableList, not a copy.
     */
    private List _observers;  // ListObserver

    public ObserverNotifier(List listObservers) {
        _observers = listObservers;
    }

    public void elementsAdded(List list, int index, int count) {
        // Example: with observers A, B, C the calls go C, B, A; if B removes itself, i moves to 0
        // and A is still called. If the list shrank below i, get throws and that index is skipped;
        // the same catch also swallows such an exception thrown inside a callback.
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).elementsAdded(list, index, count);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public void elementRemoved(List list, Object o, int index) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).elementRemoved(list, o, index);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public void elementsRemoved(List list) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).elementsRemoved(list);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public void elementsRemoved(List list, Collection c) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).elementsRemoved(list, c);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public void elementsRetained(List list, Collection c) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).elementsRetained(list, c);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public void elementReplaced(List list, int index) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).elementReplaced(list, index);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Sends the error text and code through the same walk; the list is not changed.
     */
    public void error(List list, String text, int code) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ((ListObserver) _observers.get(i)).error(list, text, code);
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    public void setElementsRemoved(ObservableList list, Object o, int index, ListObserver src) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ListObserver lo = (ListObserver) _observers.get(i);
                // Identity comparison, so only that exact observer object is skipped.
                if (lo != src) {
                    lo.elementRemoved(list, o, index);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Same walk as elementsAdded, minus src.
     */
    public void setElementsAdded(List list, int index, int count, ListObserver src) {
        for (int i = _observers.size() - 1; i >= 0; i--) {
            try {
                ListObserver lo = (ListObserver) _observers.get(i);
                if (lo != src) {
                    lo.elementsAdded(list, index, count);
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }
}

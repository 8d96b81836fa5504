/*
 * Holds a lifespan and sharable and reusable flags as package-visible fields set by the
 * constructor.
 */
package com.aldelix.trainer.command;

class Scope {

    public Scope(int lifespan, boolean sharable, boolean reusable) {
        this._lifespan = lifespan;
        this._sharable = sharable;
        this._reusable = reusable;
    }

    int _lifespan;
    boolean _sharable;
    boolean _reusable;
}

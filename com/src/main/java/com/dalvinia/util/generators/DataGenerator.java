package com.dalvinia.util.generators;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Common class for the purpose of generating streaming
 * data. For example, generating a sequence of numbers,
 * or computer generated names, etc.
 *
 */
public abstract class DataGenerator implements Serializable
{
    private static final long serialVersionUID = -1660033142548486113L;

    /**
     * keep_going is checked by generators so that a long run can be cancelled; a cancelled run may
     * return fewer than count items.
     */
    public abstract List generate (int count, AtomicBoolean keep_going);

    /**
     * Return a default data generator. Useful as a placeholder prior to a
     * real value being set by the user. Produces a filled sequence of
     * numbers from 0 to 1000 in increments of 1.
     */
    public static final DataGenerator DEFAULT = new SequentialDataGenerator (true, 0, 1000, 1, "", "");
}

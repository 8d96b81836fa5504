package com.aldelix.trainer.model;

/**
 * How the number of virtual users of a load profile changes over the test.
 *
 * @see VUProfileStep
 */
public interface VUProfile
{
}

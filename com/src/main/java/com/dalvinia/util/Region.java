/*
 * Describes a span by its offset, its length and its end position.
 */
package com.dalvinia.util;

public interface Region
{
    int getOffset();
    int getLength();
    int getEnd();
}

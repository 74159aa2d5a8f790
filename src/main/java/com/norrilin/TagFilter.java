package com.norrilin;

/**
 * Selects the tags an operation applies to.
 */
public abstract class TagFilter {
}

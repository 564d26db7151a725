package com.lormelix.cleopatraspyramid;

/**
 * Marks the game's activity; the activity implements it and uses nothing from it.
 */
public interface Globals {
}

package com.dalradex.manager;

/**
 * Adds or edits a set meal ("addorupdate"; "ftypeid" 10000 to add, "foodid" to update; result 1
 * added, 2 updated): AUFoodActivity, which edits a dish of the set-meal type with its contents.
 */
public class AUTaochanActivity extends AUFoodActivity {
}

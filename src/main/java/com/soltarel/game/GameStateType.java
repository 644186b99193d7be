/*
 * Fixed set of game-state constants built by a private constructor, so states are compared by
 * identity; each carries a small integer value.
 */
package com.soltarel.game;

class GameStateType {
	 public static final GameStateType GST_MENU = new GameStateType(1);
	 public static final GameStateType GST_PLAY = new GameStateType(2);
	 public static final GameStateType GST_PAUSE = new GameStateType(3);
	 public static final GameStateType GST_OVER = new GameStateType(4);
	 
	 private GameStateType(int value) {
		 this.value = value;
	 }
	 
	 public int getValue() {
		 return value;
	 }
	 
	private int value = 0;
}

/*
 * An empty class with only a no-argument constructor; it holds no state and has no behaviour.
 */
package com.mm.chat.app.util;

public class AnimationController {

	public AnimationController() {
	}
}

/*
 * Callbacks for key typed, pressed and released events, each given a GLDisplay together with the
 * AWT event.
 */
package com.dalvefen.visualization;

import java.awt.event.KeyEvent;

public interface KeyEventHandler {
	public abstract void onKeyTyped( final GLDisplay glDisplay, final KeyEvent keyEvent );

	public abstract void onKeyPressed( final GLDisplay glDisplay, final KeyEvent keyEvent );

	public abstract void onKeyReleased( final GLDisplay glDisplay, final KeyEvent keyEvent );
}

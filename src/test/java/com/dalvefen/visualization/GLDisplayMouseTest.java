/*
 * Builds a GLDisplay whose handler and rotate, scale and translate tools are recording proxies.
 * Synthetic mouse events at 37,21 are dispatched through its GLJPanel on the event thread, and the
 * recorded calls and the panel cursor are compared with the expected routing. Each send clears the
 * shared calls list, so every assertion sees the calls of one event only.
 */
package com.dalvefen.visualization;

import static java.awt.event.InputEvent.*;
import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.jogamp.opengl.awt.GLJPanel;

/**
 * Mouse events made on the display's own GLJPanel and dispatched through it, as AWT delivers them
 * (modifiers as seen under X11), reach the caller's handler or the tool their masks select.
 */
public class GLDisplayMouseTest {
	private final List<String> calls = new ArrayList<String>();

	/** A handler that records "name.method x,y" and answers every cursor getter with its own cursor. */
	private MouseEventHandler recorder(String name, int cursorType) {
		// The invocation handler takes every method whose name starts with on as an event callback
		// and casts args[1] to MouseEvent. The assertSame reads the display field when the
		// callback runs, so callbacks are tied to the display made by the latest makeDisplay.
		return (MouseEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MouseEventHandler.class }, (proxy, m, args) -> {
					if (m.getName().startsWith("on")) {
						MouseEvent e = (MouseEvent) args[1];
						assertSame(display, args[0]);
						calls.add(name + "." + m.getName() + " " + e.getX() + "," + e.getY());
						return null;
					}
					return m.getReturnType() == Cursor.class ? Cursor.getPredefinedCursor(cursorType) : null;
				});
	}

	private GLDisplay display;
	private GLJPanel panel;

	private void makeDisplay(boolean withHandler) {
		// Each receiver has its own cursor type, so the panel cursor after an event shows which
		// receiver the display took it from. Passing false leaves the handler null to test routing
		// with no handler.
		display = new GLDisplay(withHandler ? recorder("handler", Cursor.HAND_CURSOR) : null,
				recorder("rotate", Cursor.MOVE_CURSOR), recorder("scale", Cursor.N_RESIZE_CURSOR),
				recorder("translate", Cursor.CROSSHAIR_CURSOR));
		// The panel is kept so events can be dispatched to the component the display listens on.
		panel = display.createGLCanvas(GLDisplay.getGLCapabilities(), true);
	}

	/** Dispatches the event through the panel and returns the calls it caused. */
	private List<String> send(int id, int modifiersEx, int button) {
		calls.clear();
		// Every event is at 37,21 with a click count of 1 and is dispatched on the event thread,
		// so calls is complete when onEventThread returns. The copy keeps later clears from
		// changing the returned list.
		TestSamples.onEventThread(() -> panel.dispatchEvent(
				new MouseEvent(panel, id, System.currentTimeMillis(), modifiersEx, 37, 21, 1, false, button)));
		return new ArrayList<String>(calls);
	}

	private int cursor() {
		return panel.getCursor().getType();
	}

	@Test
	public void routesEachGestureToTheHandlerOrTheToolItsMasksSelect() {
		makeDisplay(true);
		// presses: right + Alt (and Ctrl) rotate, left + Alt (and Ctrl) move, Ctrl + middle moves in depth
		assertEquals(List.of("rotate.onMousePressed 37,21"), send(MOUSE_PRESSED, BUTTON3_DOWN_MASK | ALT_DOWN_MASK, BUTTON3));
		assertEquals(Cursor.MOVE_CURSOR, cursor());
		assertEquals(List.of("rotate.onMousePressed 37,21"),
				send(MOUSE_PRESSED, BUTTON3_DOWN_MASK | ALT_DOWN_MASK | CTRL_DOWN_MASK, BUTTON3));
		// Adding Shift to right plus Alt takes the press from the rotate tool to the handler's
		// right-button callback.
		assertEquals(List.of("handler.onMouseRightPressed 37,21"),
				send(MOUSE_PRESSED, BUTTON3_DOWN_MASK | ALT_DOWN_MASK | SHIFT_DOWN_MASK, BUTTON3));
		assertEquals(Cursor.HAND_CURSOR, cursor());
		assertEquals(List.of("translate.onMousePressed 37,21"),
				send(MOUSE_PRESSED, BUTTON1_DOWN_MASK | ALT_DOWN_MASK | CTRL_DOWN_MASK, BUTTON1));
		assertEquals(Cursor.CROSSHAIR_CURSOR, cursor());
		assertEquals(List.of("handler.onMousePressed 37,21"), send(MOUSE_PRESSED, BUTTON1_DOWN_MASK, BUTTON1));

		// drags carry the held button's mask
		assertEquals(List.of("rotate.onMouseDragged 37,21"), send(MOUSE_DRAGGED, BUTTON3_DOWN_MASK | ALT_DOWN_MASK, NOBUTTON));
		// A drag with the middle button held and Ctrl goes to translate, the same tool that takes
		// a Ctrl middle press.
		assertEquals(List.of("translate.onMouseDragged 37,21"), send(MOUSE_DRAGGED, BUTTON2_DOWN_MASK | CTRL_DOWN_MASK, NOBUTTON));
		assertEquals(List.of("handler.onMouseDragged 37,21"), send(MOUSE_DRAGGED, BUTTON1_DOWN_MASK, NOBUTTON));

		// releases go by the button and the keys still held
		assertEquals(List.of("rotate.onMouseReleased 37,21"), send(MOUSE_RELEASED, ALT_DOWN_MASK, BUTTON3));
		// With only Meta held, a right release is not a tool gesture and goes to the handler's
		// right-button callback.
		assertEquals(List.of("handler.onMouseRightReleased 37,21"), send(MOUSE_RELEASED, META_DOWN_MASK, BUTTON3));
		assertEquals(List.of("translate.onMouseMiddleReleased 37,21"), send(MOUSE_RELEASED, CTRL_DOWN_MASK, BUTTON2));
		assertEquals(List.of("translate.onMouseReleased 37,21"), send(MOUSE_RELEASED, ALT_DOWN_MASK, BUTTON1));
		assertEquals(List.of("handler.onMouseReleased 37,21"), send(MOUSE_RELEASED, 0, BUTTON1));

		assertEquals(List.of("handler.onMouseEntered 37,21"), send(MOUSE_ENTERED, 0, NOBUTTON));
		assertEquals(List.of("handler.onMouseMoved 37,21"), send(MOUSE_MOVED, 0, NOBUTTON));
		assertEquals(List.of("handler.onMouseExited 37,21"), send(MOUSE_EXITED, 0, NOBUTTON));
		assertEquals(Cursor.HAND_CURSOR, cursor());

		// the wheel reaches the scale tool; an event older than 200 ms is dropped
		for (long age : new long[] { 0, 1000 }) {
			calls.clear();
			TestSamples.onEventThread(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MOUSE_WHEEL,
					System.currentTimeMillis() - age, 0, 37, 21, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)));
			assertEquals(age == 0 ? List.of("scale.onMouseWheelMoved 37,21") : List.of(), calls);
			assertEquals(Cursor.N_RESIZE_CURSOR, cursor());
		}

		// handlers see the coordinates times the surface scale (1 here, 2 on a high-density screen)
		MouseEvent scaled = new ScaledMouseEvent(new MouseEvent(panel, MOUSE_PRESSED, 0, BUTTON3_DOWN_MASK | ALT_DOWN_MASK,
				37, 21, 1, false, BUTTON3), new float[] { 2f, 2f });
		assertEquals(74, scaled.getX());
		assertEquals(42, scaled.getPoint().y);
		assertEquals(BUTTON3, scaled.getButton());
		assertEquals(BUTTON3_DOWN_MASK | ALT_DOWN_MASK, scaled.getModifiersEx());
	}

	@Test
	public void aMiddlePressReachesOneReceiverAndNeedsNoHandler() {
		makeDisplay(true);
		// Without Ctrl the middle press belongs to the handler; with Ctrl only translate gets it,
		// never both.
		assertEquals(List.of("handler.onMouseMiddlePressed 37,21"), send(MOUSE_PRESSED, BUTTON2_DOWN_MASK, BUTTON2));
		assertEquals(List.of("translate.onMouseMiddlePressed 37,21"),
				send(MOUSE_PRESSED, BUTTON2_DOWN_MASK | CTRL_DOWN_MASK, BUTTON2));
		makeDisplay(false);
		assertEquals(List.of("translate.onMouseMiddlePressed 37,21"),
				send(MOUSE_PRESSED, BUTTON2_DOWN_MASK | CTRL_DOWN_MASK, BUTTON2));
		// With no handler a plain middle press reaches nobody, and dispatching it must still
		// complete.
		assertEquals(List.of(), send(MOUSE_PRESSED, BUTTON2_DOWN_MASK, BUTTON2));
	}

	@Test
	public void aClickGoesByTheButtonThatClicked() {
		makeDisplay(true);
		// clicked events carry no button-down mask; X11 adds Meta for the right and Alt for the middle button
		assertEquals(List.of("handler.onMouseRightClicked 37,21"), send(MOUSE_CLICKED, META_DOWN_MASK, BUTTON3));
		assertEquals(List.of("handler.onMouseMiddleClicked 37,21"), send(MOUSE_CLICKED, ALT_DOWN_MASK, BUTTON2));
		assertEquals(List.of("handler.onMouseClicked 37,21"), send(MOUSE_CLICKED, 0, BUTTON1));
		assertEquals(Cursor.HAND_CURSOR, cursor());
	}
}

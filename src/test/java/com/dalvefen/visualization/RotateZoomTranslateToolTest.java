/*
 * Drives RotateZoomTranslateTool directly with synthetic events on a 200 × 150 GLCanvas and reads
 * the results from the fitted window's ViewSettings. A plain drag must turn the camera about the
 * rotation centre at a fixed distance. A Ctrl drag must move camera and view centre together, and
 * a wheel notch must scale the camera distance, with stale wheel events ignored.
 */
package com.dalvefen.visualization;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.concurrent.atomic.AtomicReference;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.junit.jupiter.api.Test;

import com.dalvefen.visualization.example.PreviewExample;
import com.jogamp.opengl.awt.GLCanvas;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

public class RotateZoomTranslateToolTest {
	@Test
	public void dragTurnsCtrlDragMovesAndWheelZoomsTheView() {
		ChemicalSample cs = PreviewExample.buildMolecule();
		PartRef win = TestSamples.fittedWindow(cs, 200, 150);
		ViewSettings view = cs.getViewSettings(win);
		AtomicReference<GLCanvas> canvas = new AtomicReference<>();
		TestSamples.onEventThread(() -> {
			canvas.set(new GLCanvas(GLDisplay.getGLCapabilities()));
			canvas.get().setSize(200, 150);
			// The tool is given the same sample and window whose ViewSettings the test holds as
			// view, and every assertion reads its effect from there.
			RotateZoomTranslateTool tool = new RotateZoomTranslateTool(cs, win, canvas.get(),
					new ChemicalSampleRenderer(cs, win, ChemicalSampleRenderer.UseCase.MAIN));
			Vector3dc camera = view.getCameraPosition();
			double distance = camera.distance(view.getRotationCenter());

			// a drag to the right turns the camera about the rotation centre, keeping its distance
			tool.mousePressed(mouse(canvas.get(), MouseEvent.MOUSE_PRESSED, 100, 75, 0));
			assertTrue(view.isTrackballActive());
			// The drag goes 30 pixels right with no vertical motion.
			tool.mouseDragged(mouse(canvas.get(), MouseEvent.MOUSE_DRAGGED, 130, 75, 0));
			tool.mouseReleased(mouse(canvas.get(), MouseEvent.MOUSE_RELEASED, 130, 75, 0));
			assertFalse(view.isTrackballActive());
			Vector3dc turned = view.getCameraPosition();
			// x must fall by more than one unit, not merely change.
			assertTrue(turned.x() < camera.x() - 1, "camera orbits left, the sample turns right: " + turned);
			assertEquals(distance, turned.distance(view.getRotationCenter()), 1e-6);

			// a Ctrl-drag to the right moves camera and view centre together to the left
			Vector3dc direction = new Vector3d(view.getViewCenter()).sub(turned);
			tool.mousePressed(mouse(canvas.get(), MouseEvent.MOUSE_PRESSED, 100, 75, InputEvent.CTRL_DOWN_MASK));
			assertFalse(view.isTrackballActive(), "Ctrl-drag moves, it does not turn");
			tool.mouseDragged(mouse(canvas.get(), MouseEvent.MOUSE_DRAGGED, 140, 75, InputEvent.CTRL_DOWN_MASK));
			Vector3dc moved = view.getCameraPosition();
			Vector3d shift = new Vector3d(moved).sub(turned);
			assertTrue(shift.length() > 0.5, "moved by " + shift);
			// direction × up points to the screen's right, so a negative dot product means the
			// camera moved left while the pointer moved 40 pixels right.
			assertTrue(shift.dot(new Vector3d(direction).cross(view.getCameraUp())) < 0, "the scene follows the pointer");
			assertTrue(direction.equals(new Vector3d(view.getViewCenter()).sub(moved), 1e-9), "viewing direction kept");

			// one wheel notch toward the user moves the camera 5 % away; a stale event is dropped
			double before = moved.distance(view.getViewCenter());
			// One notch multiplies the distance by 1.05, so a distance of 10 becomes 10.5.
			tool.mouseWheelMoved(wheel(canvas.get(), System.currentTimeMillis(), 1));
			assertEquals(before * 1.05, view.getCameraPosition().distance(view.getViewCenter()), 1e-6);
			// An event 1000 ms old is dropped, leaving the distance at before × 1.05.
			tool.mouseWheelMoved(wheel(canvas.get(), System.currentTimeMillis() - 1000, 1));
			assertEquals(before * 1.05, view.getCameraPosition().distance(view.getViewCenter()), 1e-6);
		});
	}

	private static MouseEvent mouse(GLCanvas c, int id, int x, int y, int modifiers) {
		// Every event uses BUTTON1, one click and the current time, so only id, position and
		// modifiers vary.
		return new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1);
	}

	private static MouseWheelEvent wheel(GLCanvas c, long when, int notches) {
		// Wheel events sit at the canvas centre 100,75 with a scroll amount of 3. when sets the
		// age the tool judges staleness by.
		return new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, when, 0, 100, 75, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, notches);
	}
}

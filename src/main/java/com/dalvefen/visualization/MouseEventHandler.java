package com.dalvefen.visualization;

import com.scigress.chemicalsample.BoundingBox;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.joml.AxisAngle4d;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mouse callbacks for a GLDisplay, plus static trackball helpers that turn pointer motion into
 * camera changes in ViewSettings.
 */
public interface MouseEventHandler {

	static final double ROTATE_SENSITIVITY_FACTOR = 8.0;
	static final float MOUSE_WHEEL_ZOOM_FACTOR = 10f;

	public abstract void onMouseClicked( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMousePressed( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMouseReleased( GLDisplay glDisplay, MouseEvent mouseEvent );

	public void onMouseRightClicked( GLDisplay glDisplay, MouseEvent mouseEvent );

	public void onMouseRightPressed( GLDisplay glDisplay, MouseEvent mouseEvent );

	public void onMouseRightReleased( GLDisplay glDisplay, MouseEvent mouseEvent );

	public void onMouseMiddleClicked( GLDisplay glDisplay, MouseEvent mouseEvent );

	public void onMouseMiddlePressed( GLDisplay glDisplay, MouseEvent mouseEvent );

	public void onMouseMiddleReleased( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMouseEntered( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMouseExited( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMouseDragged( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMouseMoved( GLDisplay glDisplay, MouseEvent mouseEvent );

	public abstract void onMouseWheelMoved( GLDisplay glDisplay, MouseWheelEvent mouseEvent );

	public abstract Cursor getClickedCursor();

	public abstract Cursor getPressedCursor();

	public abstract Cursor getReleasedCursor();

	public abstract Cursor getEnteredCursor();

	public abstract Cursor getExitedCursor();

	public abstract Cursor getDraggedCursor();

	public abstract Cursor getMovedCursor();

	/** isInCircle
	 *
	 * @param e
	 * @return boolean */
	static boolean isInCircle( MouseEvent e, ViewSettings viewSet ) {
		// Viewport is x, y, width, height; only width and height are used, so the circle is
		// centered on the window itself.
		double winWidth = viewSet.getViewport()[ 2 ];
		double winHeight = viewSet.getViewport()[ 3 ];
		double winCentX = winWidth / 2.0;
		double winCentY = winHeight / 2.0;

		double rad = 0.0;
		// Radius is 80% of half the shorter side: 800x600 gives 0.8 * 300 = 240 pixels. A point
		// exactly on the edge counts as outside.
		if ( winWidth < winHeight )
			rad = 0.8 * ( winWidth / 2.0 );
		else
			rad = 0.8 * ( winHeight / 2.0 );

		double delX = e.getX() - winCentX;
		double delY = e.getY() - winCentY;
		double mouseDist2 = delX * delX + delY * delY;
		double tbRadius2 = rad * rad;
		return mouseDist2 < tbRadius2;
	}

	/** getrotation
	 *
	 * @param e
	 * @param prevMouseX
	 * @param prevMouseY
	 * @return AxisAngle4d */
	static AxisAngle4d getRotation( MouseEvent e, int prevMouseX, int prevMouseY, ViewSettings viewSet, BoundingBox selection ) {
		// get unprojected matrix
		Matrix4d mvp = new Matrix4d( viewSet.getProjectionMatrix()).mul(
				viewSet.getViewMatrix()).mul( viewSet.getModelMatrix());
		// get Z of the point before which we always want to work (stable point of view)
		double z = getCubeEdgeZinNDC( mvp, viewSet, selection );
		// get objects coordinates for prev. vector
		Vector3d oldVector = new Vector3d();
		int[] viewport = viewSet.getViewport();
		// Mouse y grows downward while unproject expects it upward, hence viewport[3] - y. Both
		// points use the same z, so a drag maps onto one plane in front of the rotation center.
		mvp.unproject( prevMouseX, viewport[ 3 ] - prevMouseY, z, viewport, oldVector );
		// get objects coordinates for cur. vector
		Vector3d newVector = new Vector3d();
		mvp.unproject( e.getX(), viewport[ 3 ] - e.getY(), z, viewport, newVector );
		// move vectors to center of rotation
		Vector3dc rotationCenter = selection != null ? new Vector3d(selection.getCenter()) : viewSet.getRotationCenter();
		oldVector.sub( rotationCenter );
		newVector.sub( rotationCenter );
		// get rotation vector
		Vector3d rotateVector = new Vector3d();
		// With no pointer movement both vectors are equal, the cross product is zero and normalize
		// gives NaN components.
		newVector.cross( oldVector, rotateVector ).normalize();
		// get angle between vectors
		double rotAngle = oldVector.angle( newVector );

		return new AxisAngle4d( rotAngle, rotateVector ).normalize();
	}

	/** applyRotation
	 *
	 * @param viewSet
	 * @param rotation void */
	static void applyRotation( ViewSettings viewSet, AxisAngle4d rotation ) {
		// Camera position and view center are rotated about the rotation center; the up vector is
		// a direction, so it is only rotated.
		Quaterniond quat = new Quaterniond( rotation );
		// rotate eye point and move it to correct position
		viewSet.setCameraPosition( rotatePointAroundOrigin( quat, viewSet.getCameraPosition(),
				viewSet.getRotationCenter()));
		// rotate destination point and move it to correct position
		viewSet.setViewCenter(
				rotatePointAroundOrigin( quat, viewSet.getViewCenter(), viewSet.getRotationCenter()));
		// rotate the up vector; it is not translated
		Vector3d transformedUp = new Vector3d(viewSet.getCameraUp()).rotate(quat);
		viewSet.setCameraUp( transformedUp.x(), transformedUp.y(), transformedUp.z());
	}

	/** mouseDraggedInCircle
	 *
	 * @param e
	 * @param prevMouseX
	 * @param prevMouseY */
	static void mouseDraggedInCircle( MouseEvent e, int prevMouseX, int prevMouseY, ViewSettings viewSet ) {
		// A null selection makes the rotation use the view's rotation center and the full bounding
		// box size.
		AxisAngle4d rotation = getRotation( e, prevMouseX, prevMouseY, viewSet, null );
		applyRotation( viewSet, rotation );
	}

	/** rotatePointAroundOrigin
	 *
	 * @param quat Quaterniond Quaternion to rotate point around origin
	 * @param point Vector3d Point to rotate
	 * @param origin Vector3d Origin for rotation
	 * @return Vector3d Rotated point */
	static Vector3d rotatePointAroundOrigin( Quaterniond quat, Vector3dc point, Vector3dc origin ) {
		Vector3d pointCopy = new Vector3d(point);
		pointCopy.sub( origin );
		quat.transform( pointCopy );
		pointCopy.add( origin );
		return pointCopy;
	}

	/** getRotationAroundView
	 *
	 * @param e
	 * @param prevMouseX
	 * @param prevMouseY
	 * @return AxisAngle4d */
	static AxisAngle4d getRotationAroundView( MouseEvent e, int prevMouseX, int prevMouseY, ViewSettings viewSet ) {
		int[] viewport = viewSet.getViewport();
		// Offsets from the viewport center in pixels; integer division means a width of 801 gives
		// a center of 400.
		Vector3d oldVector = new Vector3d( prevMouseX - viewport[ 2 ] / 2, prevMouseY - viewport[ 3 ] / 2, 0.0 );
		Vector3d newVector = new Vector3d( e.getX() - viewport[ 2 ] / 2, e.getY() - viewport[ 3 ] / 2, 0.0 );
		// get rotation angle
		double rotAngle = oldVector.angleSigned( newVector, new Vector3d( 0.0, 0.0, 1.0 ));
		Vector3d eyeVector = new Vector3d();
		viewSet.getCameraPosition().sub( viewSet.getViewCenter(), eyeVector ).normalize();
		return new AxisAngle4d( rotAngle, eyeVector ).normalize();
	}

	/** mouseDraggedOutOfCircle
	 *
	 * @param e
	 * @param prevMouseX
	 * @param prevMouseY
	 */
	static void mouseDraggedOutOfCircle( MouseEvent e, int prevMouseX, int prevMouseY, ViewSettings viewSet ) {
		AxisAngle4d rotData = getRotationAroundView( e, prevMouseX, prevMouseY, viewSet );
		Quaterniond quat = new Quaterniond( rotData ).normalize();

		// Only the up vector changes; camera position and view center stay where they are.
		Vector3d transformedUp = new Vector3d(viewSet.getCameraUp()).rotate(quat);
		viewSet.setCameraUp( transformedUp.x(), transformedUp.y(), transformedUp.z());

		viewSet.setTrackBallActive( true );
	}

	/** getCubeEdgeZinNDC
	 *
	 * @param mvp
	 * @return double */
	static double getCubeEdgeZinNDC( Matrix4d mvp, ViewSettings viewSet, BoundingBox selection ) {
		// get the edge of the cube in front of the center of rotation
		// at which we want to work
		double cubeEdge = (selection != null ? selection.getSize() : viewSet
				.getBBoxSize()) / ROTATE_SENSITIVITY_FACTOR;

		// get vector from eye to center of rotation
		Vector3d eyeVector = new Vector3d();
		Vector3dc rotationCenter = selection != null ? new Vector3d(
				selection.getCenter()) : viewSet.getRotationCenter();
		// cubeEdge is one eighth of the box size, so a size of 16 gives 2 units.
		viewSet.getCameraPosition().sub(rotationCenter, eyeVector);

		// get scale factor
		double factor = (eyeVector.length() - cubeEdge) / eyeVector.length();
		// The working point lies cubeEdge in front of the center: at 10 units with an edge of 2,
		// factor 0.8 puts it 8 units from the camera. The 0.3 floor keeps it at least 30% of the
		// distance from the camera.
		factor = Math.max(factor, 0.3);
		eyeVector.mul(factor);

		// get objects coordinates for vector which starts at zero point
		Vector3d point3D = new Vector3d();
		viewSet.getCameraPosition().sub(eyeVector, point3D);

		// project the point in order to get Z
		Vector3d point2D = new Vector3d();
		int[] viewport = viewSet.getViewport();
		mvp.project(point3D, viewport, point2D);
		// Used unchanged as the depth for unproject by callers, so both stay on the same scale.
		return point2D.z;
	}

	/** getTranslateVector
	 *
	 * @param e
	 * @return Vector3dc */
	static Vector3dc getTranslateVector(MouseEvent e, int prevMouseX,
			int prevMouseY, ViewSettings viewSet, BoundingBox selection) {
		// get unprojected matrix
		Matrix4d mvp = new Matrix4d(viewSet.getProjectionMatrix()).mul(
				viewSet.getViewMatrix()).mul(viewSet.getModelMatrix());
		// get Z of the point at which we always want to work (stable point of
		// view)
		double z = getCubeEdgeZinNDC(mvp, viewSet, selection);
		// get objects coordinates for prev. vector

		Vector3d oldVector = new Vector3d();
		int[] viewport = viewSet.getViewport();
		mvp.unproject(prevMouseX, viewport[3] - prevMouseY, z, viewport,
				oldVector);
		// get objects coordinates for cur. vector
		Vector3d newVector = new Vector3d();
		// old - new points against the drag, so adding it to the camera makes the scene follow the
		// pointer.
		mvp.unproject(e.getX(), viewport[3] - e.getY(), z, viewport, newVector);

		// get translate vector
		return new Vector3d(oldVector).sub(newVector);
	}

	/** translate
	 *
	 * @param translateVector void */
	static void translate(ChemicalSample chemicalSample, Vector3dc translateVector, ViewSettings viewSet) {
		// move eye and destination point to new position and set final camera position
		Vector3d shiftedEye = new Vector3d(viewSet.getCameraPosition()).add(translateVector);
		// Camera and view center move by the same vector, so the viewing direction is kept; the
		// view matrix is rebuilt after both.
		viewSet.setCameraPosition(shiftedEye.x(), shiftedEye.y(), shiftedEye.z());
		Vector3d shiftedViewCenter = new Vector3d(viewSet.getViewCenter()).add(translateVector);
		viewSet.setViewCenter(shiftedViewCenter.x(), shiftedViewCenter.y(), shiftedViewCenter.z());
		viewSet.updateViewMatrix();
	}

}

package com.dalvefen.visualization;

import com.jogamp.opengl.GLAutoDrawable;
import com.scigress.chemicalsample.ChemicalSample;
import com.scigress.chemicalsample.ViewSettings;
import com.scigress.chemicalsample.datadictionary.PartRef;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Mouse listener for interacting with the view of a part in the rendered scene
 * (rotating, zooming and translating).
 */
public class RotateZoomTranslateTool extends MouseAdapter  {
	private int m_prevMouseX;
	private int m_prevMouseY;
	private ChemicalSample cs;
	private PartRef windowPartRef;
	// the parent component
	private GLAutoDrawable parent;
	private ChemicalSampleRenderer renderer;
	/**
	 * creates a rotate/zoom/translate in the rendered scene
	 * 
	 *
	 */
	public RotateZoomTranslateTool( ChemicalSample cs, PartRef windowPartRef, GLAutoDrawable parent, ChemicalSampleRenderer renderer ) {
		this.cs = cs;
		this.windowPartRef = windowPartRef;
		this.parent = parent;
		this.renderer = renderer;
	}

	@Override
	public void mousePressed( MouseEvent e ) {
		ViewSettings viewSet = cs.getViewSettings(windowPartRef);
		// Ctrl held means translate, so the trackball is switched on only without it.
		if ( !e.isControlDown()) {
			viewSet.setTrackBallActive( true );
		}
		renderer.setMouseDragged(false);
		m_prevMouseX = e.getX();
		m_prevMouseY = e.getY();
	}

	@Override
	public void mouseDragged( MouseEvent e ) {
		// Drags from any other component are ignored and the stored position stays unchanged.
		if(e.getSource() != parent)
			return;

		renderer.setMouseDragged(true);
		
		int x = e.getX();
		int y = e.getY();

		// if the control button is currently pressed then a translation will be done
		if ( e.isControlDown()) {
			// camera and view centre move so the scene follows the pointer
			ViewSettings viewSet = cs.getViewSettings(windowPartRef);
			MouseEventHandler.translate(cs, MouseEventHandler.getTranslateVector(e, m_prevMouseX, m_prevMouseY, viewSet, null), viewSet);
			parent.display();
			m_prevMouseX = x;
			m_prevMouseY = y;
		} else {
			ViewSettings viewSet = cs.getViewSettings(windowPartRef);

			if ( !viewSet.isTrackballActive()) {
				// activate the trackball if it isn't active yet
				viewSet.setTrackBallActive( true );
			}

			// The stored position is updated and the view redrawn only when the pointer actually
			// moved.
			boolean updateToChemicalSample = Math.abs( x - m_prevMouseX ) > 0 || Math.abs( m_prevMouseY - y ) > 0;
			if (updateToChemicalSample) {
				// mouse has really moved: turn the camera about the rotation centre
				MouseEventHandler.mouseDraggedInCircle(e, m_prevMouseX, m_prevMouseY, viewSet);
				viewSet.updateViewMatrix();
				m_prevMouseX = x;
				m_prevMouseY = y;
				parent.display();
			}
		}
	}

	@Override
	public void mouseReleased( MouseEvent e ) {
		renderer.setMouseDragged(false);
		m_prevMouseX = e.getX();
		m_prevMouseY = e.getY();
		// With Ctrl it always redraws; otherwise it redraws only when it switches an active
		// trackball off.
		if(e.isControlDown()) {
			parent.display();
		} else {
			ViewSettings viewSet = cs.getViewSettings(windowPartRef);
			if(viewSet.isTrackballActive()) {
				viewSet.setTrackBallActive(false);
				parent.display();
			}
		}
	}
	
	@Override
	public void mouseWheelMoved( MouseWheelEvent e ) {
		long happendAgo = System.currentTimeMillis() - e.getWhen();
		// Events older than 200 ms are dropped, so wheel events queued during a slow frame do not
		// each trigger a redraw.
		if(happendAgo>200) // ignore old events
			return;
		
		cs.getViewSettings(windowPartRef).zoom(e.getWheelRotation() / 20.0);
		parent.display();
	}

}

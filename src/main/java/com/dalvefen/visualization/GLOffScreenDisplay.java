/*
 * Renders a list of Renderer objects into an off-screen OpenGL drawable and can copy each finished
 * frame into a BufferedImage. createGLCanvas must run first: it builds the drawable and registers
 * this object as its listener, and the size getters and repaint read that drawable. repaint
 * triggers display, which clears to the background colour, calls every renderer with the MONO eye
 * and, while capture is on, reads the back buffer into the snapshot returned by getSnapshot.
 * reshape events are passed on to every renderer.
 */
package com.dalvefen.visualization;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLOffscreenAutoDrawable;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GLOffScreenDisplay implements GLEventListener {
	private static Logger m_log = LogManager.getLogger( GLOffScreenDisplay.class );

	/** a GLPbuffer Instance to render off-screen and return it as a BufferedImage */
	private GLOffscreenAutoDrawable				m_GLPbuffer;
	/**
	 * RGBA clear colour, used by clearScreen; it starts as all zeros until a setter runs.
	 */
	private float[]								m_BackgroundColor	= new float[ 4 ];
	private ArrayList< Renderer >				m_Renderers			= new ArrayList< Renderer >();

	/**
	 * Read by display after every frame; while true, each repaint replaces m_snapshot.
	 */
	private boolean								m_imageCapture;
	private boolean								m_transparentImage;
	private BufferedImage						m_snapshot			= null;

	/**
	 * Creates a GLOffScreenDisplay
	 * 
	 * @param glCapabilities GLCapabilities
	 * @param width int designated width
	 * @param height int designated height
	 * @return the off-screen drawable
	 * @throws GLException
	 */
	public GLOffscreenAutoDrawable createGLCanvas( GLCapabilities glCapabilities, int width, int height )
			throws GLException {
		// Each call replaces the previous drawable, and this listener is added only to the new
		// one.
		m_GLPbuffer = GLDrawableFactory.getFactory( GLDisplay.getGLProfile()).createOffscreenAutoDrawable( null,
				glCapabilities, null, width, height );
		m_GLPbuffer.addGLEventListener( this );
		return m_GLPbuffer;
	}

	/** @return the off-screen drawable */
	public GLOffscreenAutoDrawable getGLCanvas() {
		return m_GLPbuffer;
	}

	/** @return int */
	public int getWidth() {
		return m_GLPbuffer.getSurfaceWidth();
	}

	/** @return int */
	public int getHeight() {
		return m_GLPbuffer.getSurfaceHeight();
	}

	@Override
	public void init( GLAutoDrawable glAutoDrawable ) {
		final GL3 gl = glAutoDrawable.getGL().getGL3();

		// Back faces are culled, and LEQUAL lets a fragment at the same depth as one already drawn
		// still pass.
		gl.glEnable( GL.GL_CULL_FACE );
		gl.glCullFace( GL.GL_BACK );

		// Setup the drawing area and shading mode

		gl.glClearDepth( 1.0 );
		gl.glEnable( GL.GL_DEPTH_TEST );
		gl.glDepthFunc( GL.GL_LEQUAL );

		// initially deactivate blending and line smoothing

		gl.glDisable( GL.GL_BLEND );
		gl.glDisable( GL.GL_LINE_SMOOTH );
	}

	@Override
	public void display( GLAutoDrawable glAutoDrawable ) {
		clearScreen( glAutoDrawable );
		render( glAutoDrawable );
		if ( m_imageCapture ) {
			// Capture runs after render, so the image holds this frame's output; the cast needs a
			// GL3 context.
			m_snapshot = getRenderedImage( ( GL3 ) glAutoDrawable.getGL());
			m_log.info( "Screenshot taken" );
		}
	}

	@Override
	public void dispose( GLAutoDrawable glAutoDrawable ) {}

	@Override
	public void reshape( GLAutoDrawable glAutoDrawable, int x, int y, int width, int height ) {
		Iterator< Renderer > it = m_Renderers.iterator();
		while ( it.hasNext()) {
			it.next().reshape( glAutoDrawable, x, y, width, height );
		}
	}

	public void setBackgroundColor( float red, float green, float blue, float alpha ) {
		m_BackgroundColor[ 0 ] = red;
		m_BackgroundColor[ 1 ] = green;
		m_BackgroundColor[ 2 ] = blue;
		m_BackgroundColor[ 3 ] = alpha;
	}

	public void setBackgroundColor( float[] color ) {
		// The array must have at least four elements, in red, green, blue, alpha order.
		setBackgroundColor( color[ 0 ], color[ 1 ], color[ 2 ], color[ 3 ]);
	}

	public void clearScreen( GLAutoDrawable glAutoDrawable ) {
		GL gl = glAutoDrawable.getGL();

		gl.glClearColor( m_BackgroundColor[ 0 ], m_BackgroundColor[ 1 ], m_BackgroundColor[ 2 ], m_BackgroundColor[ 3 ]);
		// The depth buffer is cleared to 1.0, the far plane; the transparent capture path uses
		// that value to find background pixels.
		gl.glClear( GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT );
	}

	public void addRenderer( Renderer renderer ) {
		// A renderer already in the list is not added twice; list order is draw order.
		if ( !m_Renderers.contains( renderer )) {
			m_Renderers.add( renderer );
		}
	}

	public void removeRenderer( Renderer renderer ) {
		m_Renderers.remove( renderer );
	}

	public void render( GLAutoDrawable glAutoDrawable ) {
		for ( int r = 0; r < m_Renderers.size(); r++ ) {
			Renderer renderer = m_Renderers.get( r );
			renderer.render( glAutoDrawable, Renderer.Eye.MONO );
		}
	}

	/** causes the GLCanvas to be repainted */
	public void repaint() {
		// Throws NullPointerException if createGLCanvas has not run yet.
		getGLCanvas().display();
	}

	public BufferedImage getSnapshot() {
		return m_snapshot;
	}

	/**
	 * Both settings take effect on the next display; transparent selects the ARGB path with
	 * depth-based alpha.
	 */
	public void startImageCapture( boolean transparent ) {
		m_imageCapture = true;
		m_transparentImage = transparent;
	}

	public void stopImageCapture() {
		m_imageCapture = false;
	}

	private BufferedImage getRenderedImage( GL3 gl ) {
		// The frame was just drawn to the back buffer, before any buffer swap.
		gl.glReadBuffer( GL.GL_BACK );

		// temporary image buffer for snapshots
		BufferedImage imageBack = null;

		if ( m_transparentImage ) {
			imageBack = new BufferedImage( m_GLPbuffer.getSurfaceWidth(), m_GLPbuffer.getSurfaceHeight(), BufferedImage.TYPE_INT_ARGB );
			DataBufferInt dataBufferBack = ( DataBufferInt ) imageBack.getRaster().getDataBuffer();

			int[] row = new int[ m_GLPbuffer.getSurfaceWidth() ];
			float[] rowAlpha = new float[ m_GLPbuffer.getSurfaceWidth() ];
			IntBuffer rowIntBuffer = IntBuffer.wrap( row );
			FloatBuffer rowAlphaBuffer = FloatBuffer.wrap( rowAlpha );

			for ( int i = 0; i < m_GLPbuffer.getSurfaceHeight(); i++ ) {
				rowIntBuffer.rewind();
				rowAlphaBuffer.rewind();

				// A wrapped IntBuffer uses the native byte order, so each branch packs a pixel as
				// one 0xAARRGGBB int: the packed REV type on big-endian hosts, and plain bytes B,
				// G, R, A read back as a little-endian int.
				if ( rowIntBuffer.order() == ByteOrder.BIG_ENDIAN ) {
					gl.glReadPixels( 0, i, m_GLPbuffer.getSurfaceWidth(), 1, GL3.GL_BGRA, GL3.GL_UNSIGNED_INT_8_8_8_8_REV, rowIntBuffer );
				} else {
					gl.glReadPixels( 0, i, m_GLPbuffer.getSurfaceWidth(), 1, GL3.GL_BGRA, GL.GL_UNSIGNED_BYTE, rowIntBuffer );
				}
				// depth values; pixels at the far plane (background) become transparent
				gl.glReadPixels( 0, i, m_GLPbuffer.getSurfaceWidth(), 1, GL3.GL_DEPTH_COMPONENT, GL.GL_FLOAT, rowAlphaBuffer );

				// A depth of exactly 1.0 means nothing was drawn there, so alpha is cleared; every
				// other pixel is made opaque. Example: 0x80112233 at depth 1.0 becomes 0x00112233.
				for ( int j = 0; j < row.length; j++ ) {
					if ( rowAlpha[ j ] == 1.0f ) {
						row[ j ] &= 0x00FFFFFF;
					} else {
						row[ j ] |= 0xFF000000;
					}
				}

				// OpenGL row 0 is the bottom row, so row i goes to image row height - i - 1. With
				// height 100, i = 0 fills row 99, starting at 99 * width.
				System.arraycopy( row, 0, dataBufferBack.getData(), ( m_GLPbuffer.getSurfaceHeight() - i - 1 ) * m_GLPbuffer.getSurfaceWidth(),
						m_GLPbuffer.getSurfaceWidth());
			}
		} else {
			// RGBA read with the REV packing gives ints laid out as 0xAABBGGRR; TYPE_INT_BGR
			// ignores the top byte.
			imageBack = new BufferedImage( m_GLPbuffer.getSurfaceWidth(), m_GLPbuffer.getSurfaceHeight(), BufferedImage.TYPE_INT_BGR );
			DataBufferInt dataBufferBack = ( DataBufferInt ) imageBack.getRaster().getDataBuffer();

			int[] row = new int[ m_GLPbuffer.getSurfaceWidth() ];
			IntBuffer rowIntBuffer = IntBuffer.wrap( row );

			for ( int i = 0; i < m_GLPbuffer.getSurfaceHeight(); i++ ) {
				rowIntBuffer.rewind();

				if ( rowIntBuffer.order() == ByteOrder.BIG_ENDIAN ) {
					gl.glReadPixels( 0, i, m_GLPbuffer.getSurfaceWidth(), 1, GL.GL_RGBA, GL3.GL_UNSIGNED_INT_8_8_8_8_REV, rowIntBuffer );
				} else {
					gl.glReadPixels( 0, i, m_GLPbuffer.getSurfaceWidth(), 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, rowIntBuffer );
				}

				System.arraycopy( row, 0, dataBufferBack.getData(), ( m_GLPbuffer.getSurfaceHeight() - i - 1 ) * m_GLPbuffer.getSurfaceWidth(),
						m_GLPbuffer.getSurfaceWidth());
			}
		}
		return imageBack;
	}
}

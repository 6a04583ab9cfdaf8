/*
 * Runs a fixed set of VertexPipe workers that fill vertex storages in parallel, then draws those
 * storages with renderers registered per storage type. sampleChanged prepares the data source, the
 * storage manager and a fresh semaphore for every pipe. run starts one thread per pipe and blocks
 * until each has released a permit. render then uploads and draws the storages in sorted order;
 * run and render are both synchronized, so a render waits for a running pass to finish.
 */
package com.dalvefen.visualization.shader;

import com.dalvefen.framework.ui.AWTExceptionHandler;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.util.GLArrayDataServer;
import com.scigress.SCIGRESSPreferences;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main manager for creating, managing, processing and storing data and
 * parameters needed for rendering.
 */
public class VertexProcessor implements Thread.UncaughtExceptionHandler {

	private static final Logger log = LogManager
			.getLogger(VertexProcessor.class);

	/**
	 * Number of pipes, and so threads, per run; run waits for exactly this many permits.
	 */
	public static final int PARALLELIZATION_LEVEL = 4;

	private Component parent;

	private SampleDataSource sampleDataSource;

	private VertexStorageManager storageManager;

	private Semaphore semaphore;

	private ArrayList<VertexPipe> pipes;

	/**
	 * Storages whose type has no entry here are logged as errors in render instead of drawn.
	 */
	private Map<VertexStorage.Type, VBORenderer> renderers;

	public VertexProcessor(Component parent,
			SampleDataSource sampleDataSource) {
		this.parent = parent;
		this.sampleDataSource = sampleDataSource;
		renderers = new HashMap<VertexStorage.Type, VBORenderer>();
		pipes = new ArrayList<VertexPipe>();
		for (int i = 0; i < PARALLELIZATION_LEVEL; i++) {
			pipes.add(new VertexPipe());
		}
		sampleChanged(true);
	}

	public void addRenderer(VertexStorage.Type type, VBORenderer vboRenderer) {
		renderers.put(type, vboRenderer);
	}

	/**
	 * Re-create necessary structures.
	 * 
	 * @param disposeExistingStorages
	 */
	public synchronized void sampleChanged(boolean disposeExistingStorages) {
		sampleDataSource.sampleChanged();
		if (storageManager == null) {
			storageManager = new VertexStorageManager(sampleDataSource
					.getBasicVertexStorageSize(), sampleDataSource
					.getBasicIndicesStorageSize());
		} else {
			storageManager.reset(disposeExistingStorages, sampleDataSource
					.getBasicVertexStorageSize(), sampleDataSource
					.getBasicIndicesStorageSize());
		}
		int id = 1;
		// Starts with zero permits, so run's acquire succeeds only after every pipe has released
		// once.
		semaphore = new Semaphore(0);
		for (VertexPipe pipe : pipes) {
			pipe.setup(storageManager, sampleDataSource, semaphore, id++);
		}
	}

	/**
	 * Start processing VertexGenerators retrieved from
	 * {@link SampleDataSource} using {@link VertexPipe}s managed by
	 * {@link VertexStorageManager}.
	 */
	public synchronized void run() {
		for (VertexPipe pipe : pipes) {
			// Each run creates new threads, and their failures reach uncaughtException.
			Thread pipeThread = new Thread(pipe, "Vertex Pipe");
			pipeThread.setUncaughtExceptionHandler(this);
			pipeThread.start();
		}
		try {
			// If interrupted, this still waits for the pipes to finish, then keeps the interrupt.
			semaphore.acquire(PARALLELIZATION_LEVEL);
		} catch (InterruptedException e) {
			semaphore.acquireUninterruptibly(PARALLELIZATION_LEVEL);
			Thread.currentThread().interrupt();
		}
		if (SCIGRESSPreferences.isDevelopmentEnvironment()) {
			storageManager.report();
		}
	}

	/**
	 * Use processed data from {@link VertexStorage}s managed by
	 * {@link VertexStorageManager} to render prepared data via
	 * {@link VBORenderer}s.
	 * 
	 * @param drawable
	 */
	public synchronized void render(GLAutoDrawable drawable) {
		GL3 gl = drawable.getGL().getGL3();
		// Storages dropped by a storage-manager reset are destroyed first, using this drawable's
		// GL.
		storageManager.disposeUnneeded(gl);
		for (VBORenderer vboRenderer : renderers.values()) {
			vboRenderer.clear(drawable);
		}

		for (VBORenderer vboRenderer : renderers.values()) {
			vboRenderer.setBoundingBox(sampleDataSource.getBoundingBox());
		}
		// Sorted so triangle types come before lines and points and, within each group,
		// transparent storages come last.
		for (VertexStorage storage : storageManager.getSortedStorages()) {
			VBORenderer vboRenderer = renderers.get(storage.getType());
			if (vboRenderer != null) {
				GLArrayDataServer indices = storage.getIndicesData(gl,vboRenderer);
				GLArrayDataServer interleaved = storage.getInterleavedData(gl,vboRenderer);
				// Drawn only if index or vertex data holds elements; non-indexed types have null
				// indices, so the vertex data alone decides.
				if ((indices != null && indices.getElemCount() > 0)
						|| (interleaved.getElemCount() > 0)) {
					vboRenderer.display(drawable, storage.getType(),
							interleaved, indices, storage
									.getRequiredPreProcessing());
				}
			} else {
				log.error(String.format("Rendering %s not implemented yet",
						storage.getType().name()));
			}
		}
	}

	public void disposeData(GL3 gl) {
		storageManager.dispose(gl);
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String messageLead = "Rendering error";
		if (e instanceof OutOfMemoryError) {
			messageLead = "It seems your run out of memory on your graphics card";
		}
		// With a parent component the error is shown through the AWT handler; otherwise it is only
		// logged.
		if (parent != null) {
			new AWTExceptionHandler().handle(parent, e, messageLead);
		} else {
			log.error(messageLead, e);
		}
	}

}

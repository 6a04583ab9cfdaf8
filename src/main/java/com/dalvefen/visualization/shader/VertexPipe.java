/*
 * Drains vertex generators from a sample data source and writes their vertices and indices into
 * storages leased from a storage manager, on the thread that runs it. setup must be called before
 * run; VertexProcessor gives every pipe the same data source, storage manager and semaphore. run
 * keeps one storage at a time and swaps it only when the next generator no longer fits. It
 * releases one semaphore permit when it ends, so the caller can wait for all pipes.
 */
package com.dalvefen.visualization.shader;

import com.scigress.SCIGRESSPreferences;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;

public class VertexPipe implements Runnable {

	private VertexStorageManager storageManager;

	private SampleDataSource dataSource;

	private Semaphore semaphore;

	private int id;

	/**
	 * Define vertex pipe
	 * 
	 * @param storageManager
	 *            manager for VertexStorage
	 * @param dataSource
	 *            data source from which available VertexGenerators
	 *            will be retrieved
	 * @param semaphore
	 *            semaphore to be used to pass throug when done
	 * @param id
	 *            identifier of this pipe
	 */
	public void setup(VertexStorageManager storageManager,
			SampleDataSource dataSource, Semaphore semaphore, int id) {
		this.storageManager = storageManager;
		this.dataSource = dataSource;
		this.semaphore = semaphore;
		this.id = id;
	}

	/**
	 * Process VertexGenerators one by one, putting them to storages obtained
	 * from storageManager. VertexGenerators will be retrieved from the data
	 * source until <code>null</code> is returned.
	 */
	@Override
	public void run() {
		try {
			long before = System.currentTimeMillis();
			int processedAtomsCount = 0;
			int generatedVerticesCount = 0;
			int processedBondsCount = 0;
			int processedOtherCount = 0;
			// The current storage and its buffers persist across iterations, so consecutive
			// generators pack into the same storage.
			VertexStorage storage = null;
			FloatBuffer dataBuffer = null;
			IntBuffer indicesBuffer = null;
			VertexGenerator vertexGenerator = null;
			while ((vertexGenerator = dataSource.getData()) != null) {
				// Generators producing no vertices are skipped before any storage check, so they
				// never force a swap and are not counted.
				if (vertexGenerator.getGeneratedVertexCount() == 0) {
					continue;
				}
				if (storage == null
						|| !isStorageSuitable(storage, dataBuffer,
								indicesBuffer, vertexGenerator)) {
					if (storage != null) {
						storageManager.releaseStorage(storage);
					}
					storage = storageManager.getStorage(vertexGenerator
							.getRequiredStorageType(), vertexGenerator
							.getRequiredPreProcessing(), vertexGenerator
							.getGeneratedVertexCount(), vertexGenerator
							.getGeneratedIndicesCount(), vertexGenerator
							.getVertexStorageSize(), vertexGenerator
							.getIndicesStorageSize());
					dataBuffer = storage.getDataBuffer();
					indicesBuffer = storage.getIndicesBuffer();
					// A reused storage may already hold data, so the counter starts at the whole
					// vertices already written; with 9 components per element and buffer position
					// 90 it is 10, so new indices refer to vertices from 10 on.
					generatedVerticesCount = dataBuffer.position()
							/ storage.getType().getCompsPerElement();
				}
				// The returned count becomes the base for the next generator written into this
				// storage.
				generatedVerticesCount = vertexGenerator.generateVertices(
						dataBuffer, indicesBuffer, generatedVerticesCount);
				if(vertexGenerator instanceof AtomVertexGenerator){
					processedAtomsCount++;
					continue;
				}
				if(vertexGenerator instanceof BondVertexGenerator){
					processedBondsCount++;
					continue;
				}
				processedOtherCount++;
			}
			if (storage != null) {
				storageManager.releaseStorage(storage);
			}
			long after = System.currentTimeMillis();
			if(SCIGRESSPreferences.isDevelopmentEnvironment()){
				System.out.println(String.format("Processed %d atoms, %d bonds and %d other in %dms", processedAtomsCount, processedBondsCount, processedOtherCount, after-before));
			}
		} finally {
			// Released in finally, so a pipe that throws still returns its permit and the waiting
			// caller is not left blocked.
			semaphore.release();
		}
	}

	/**
	 * Fits only with matching type and preprocessing set and enough room: 100 vertices of a
	 * 9-component type need 900 remaining floats, and index space is checked only for indexed
	 * types.
	 */
	private boolean isStorageSuitable(VertexStorage storage,
			FloatBuffer dataBuffer, IntBuffer indicesBuffer,
			VertexGenerator vertexGenerator) {
		boolean suitable = false;
		if (storage.getType() == vertexGenerator.getRequiredStorageType()
				&& dataBuffer.remaining() >= vertexGenerator
						.getGeneratedVertexCount()
						* storage.getType().getCompsPerElement()
				&& (!storage.getType().isIndexed() || indicesBuffer
						.remaining() >= vertexGenerator
						.getGeneratedIndicesCount())
				&& storage.getRequiredPreProcessing().equals(
						vertexGenerator.getRequiredPreProcessing())) {
			suitable = true;
		}
		return suitable;
	}

	public int getID() {
		return id;
	}

}

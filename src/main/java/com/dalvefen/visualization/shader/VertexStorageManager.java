package com.dalvefen.visualization.shader;

import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manager of {@link VertexStorage} instances which will be used by
 * {@link VertexPipe}s to put data into.
 */
public class VertexStorageManager {

	private static final Logger log = LogManager
			.getLogger(VertexStorageManager.class);

	/**
	 * Factor by which the requested basic storage sizes may differ from the
	 * current ones before all existing storages are marked to be disposed.
	 */
	private static final int DISPOSE_THRESHOLD = 4;

	private int basicElementStorageSize;

	private int basicIndicesStorageSize;

	private ArrayList<VertexStorage> storages;

	private ArrayList<VertexStorage> toBeDisposed;

	private LinkedList<VertexStorage> available;

	/**
	 * Instantiate manager and set basic storage size in element size for
	 * VertexStorage. It can be increased if needed miss in given dimension.
	 * 
	 * @param basicElementStorageSize
	 * @param basicIndicesStorageSize
	 */
	public VertexStorageManager(int basicElementStorageSize,
			int basicIndicesStorageSize) {
		this.basicElementStorageSize = basicElementStorageSize;
		this.basicIndicesStorageSize = basicIndicesStorageSize;
		this.storages = new ArrayList<VertexStorage>();
		this.toBeDisposed = new ArrayList<VertexStorage>();
		this.available = new LinkedList<VertexStorage>();
	}

	/**
	 * Reset to receive available storages for new processing.
	 * 
	 * @param disposeExistingStorages
	 * @param basicElementStorageSize
	 * @param basicIndicesStorageSize
	 */
	public void reset(boolean disposeExistingStorages,
			int basicElementStorageSize, int basicIndicesStorageSize) {
		// Either every storage is handed over for later disposal, or each one is cleared for
		// reuse. In both cases the surviving storages become available again.
		if (disposeExistingStorages
				|| basicElementStorageSize < this.basicElementStorageSize
						/ DISPOSE_THRESHOLD
				|| basicElementStorageSize > this.basicElementStorageSize
						* DISPOSE_THRESHOLD
				|| basicIndicesStorageSize < this.basicIndicesStorageSize
						/ DISPOSE_THRESHOLD
				|| basicIndicesStorageSize > this.basicIndicesStorageSize
						* DISPOSE_THRESHOLD) {
			log
					.debug(String
							.format(
									"Recreating all VBO: requested element count: %d -> %d, requested indices count: %d -> %d",
									this.basicElementStorageSize,
									basicElementStorageSize,
									this.basicIndicesStorageSize,
									basicIndicesStorageSize));
			// Not destroyed here because no GL context is required by this call; disposeUnneeded
			// does it on the next render.
			toBeDisposed.addAll(storages);
			storages.clear();
		} else {
			for (VertexStorage storage : storages) {
				storage.reset();
			}
		}
		this.basicElementStorageSize = basicElementStorageSize;
		this.basicIndicesStorageSize = basicIndicesStorageSize;
		// A fresh copy, so storages not released in the previous run become available again.
		available = new LinkedList<VertexStorage>(storages);
	}

	/**
	 * Get new or find from existing VertexStorage not in use currently which
	 * fits requested size and other parameters. Default should be capacity for
	 * {@link #basicElementStorageSize} amount of vertices and
	 * {@link #basicIndicesStorageSize} amount of indices but storages with
	 * less capacity can be reused or new created with needed capacity.
	 * 
	 * @param type
	 * @param requiredPreProcessing
	 * @param requestedElementCount
	 * @param requestedIndicesCount
	 * @param requestedElementStorageSize
	 * @param requestedIndicesStorageSize
	 * @return
	 */
	public synchronized VertexStorage getStorage(VertexStorage.Type type,
			Set<VertexStorage.PreProcessing> requiredPreProcessing,
			int requestedElementCount, int requestedIndicesCount,
			int requestedElementStorageSize, int requestedIndicesStorageSize) {
		// First fit. The chosen storage is removed from the available list, so only one pipe
		// writes into it until it is released.
		VertexStorage storage = null;
		for (ListIterator<VertexStorage> availableIter = available
				.listIterator(); availableIter.hasNext();) {
			VertexStorage candidate = availableIter.next();
			if (candidate.getType() == type
					&& candidate.getRequiredPreProcessing().equals(
							requiredPreProcessing)
					&& candidate.getElementsRemaining() >= requestedElementCount
					&& candidate.getIndicesRemaining() >= requestedIndicesCount) {
				storage = candidate;
				availableIter.remove();
				break;
			}
		}
		if (storage == null) {
			// A new storage holds at least the requested count: requesting 5000 vertices with a
			// storage size of 2000 allocates 5000.
			int elementStorageSize = Math.max(requestedElementCount,
					requestedElementStorageSize);
			int indicesStorageSize = Math.max(requestedIndicesCount,
					requestedIndicesStorageSize);
			storage = new VertexStorage(type, requiredPreProcessing,
					elementStorageSize, indicesStorageSize);
			storages.add(storage);
		}
		return storage;
	}

	/**
	 * The storage keeps its buffer position, so another pipe that picks it up appends after the
	 * existing data.
	 */
	public synchronized void releaseStorage(VertexStorage storage) {
		available.add(storage);
	}

	/**
	 * Sorts the shared list in place and returns it.
	 */
	public Iterable<VertexStorage> getSortedStorages() {
		Collections.sort(storages);
		return storages;
	}

	/**
	 * Dispose unneeded VertexStorage instances.
	 * 
	 * @param gl
	 */
	public void disposeUnneeded(GL3 gl) {
		// Must be called with a current GL context.
		if (toBeDisposed.size() > 0) {
			log.debug(String.format("Disposing %d unneeded VBO's",
					toBeDisposed.size()));
			for (VertexStorage storage : toBeDisposed) {
				storage.dispose(gl);
			}
			toBeDisposed.clear();
		}
	}

	/**
	 * Dispose all structures.
	 * 
	 * @param gl
	 */
	public void dispose(GL3 gl) {
		// Active storages are destroyed here, and those still waiting in the disposal list.
		disposeUnneeded(gl);
		for (VertexStorage storage : storages) {
			storage.dispose(gl);
		}
		available.clear();
		storages.clear();
	}

	/**
	 * print report about used/unused data and indices used by this storage.
	 */
	public void report() {
		System.out.println("Storage report:");
		int i = 1;
		for (VertexStorage storage : storages) {
			// Reading through getDataBuffer and getIndicesBuffer also marks both unsealed, so the
			// next render uploads again. Non-indexed types report 0% index usage.
			double indicesUsage = (storage.getIndicesBuffer() != null ? Math
					.round(storage.getIndicesBuffer().position() * 100.0
							/ storage.getIndicesBuffer().capacity()) : 0);
			double dataUsage = Math.round(storage.getDataBuffer().position()
					* 100.0 / storage.getDataBuffer().capacity());
			StringBuffer sbPreProcessing = new StringBuffer(" { ");
			boolean first = true;
			for (VertexStorage.PreProcessing prep : storage
					.getRequiredPreProcessing()) {
				if (first) {
					first = false;
				} else {
					sbPreProcessing.append(", ");
				}
				sbPreProcessing.append(prep.name());
			}
			sbPreProcessing.append(" }");
			String preprocessingString = storage.getRequiredPreProcessing()
					.size() > 0 ? sbPreProcessing.toString() : "";
			if (storage.getType().isIndexed()) {
				System.out.println(String.format(
						" * %d. %.2f%% data and %.2f%% indices used by %s%s",
						i++, dataUsage, indicesUsage, storage.getType().name(),
						preprocessingString));
			} else {
				System.out.println(String.format(
						" * %d. %.2f%% data used by %s%s", i++, dataUsage,
						storage.getType().name(), preprocessingString));
			}
		}
	}
}

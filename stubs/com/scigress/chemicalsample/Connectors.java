// Stand-in for the host application's connector table (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * Every relation of the sample: each row is a connector holding an ordered member list and a type,
 * and each member is indexed to its connectors in creation order ("connector order").
 */
public class Connectors extends SamplePart {
	private static final PartRef[] NONE = new PartRef[0];
	private final List<PartRef[]> m_members = new ArrayList<PartRef[]>();
	private final List<Integer> m_types = new ArrayList<Integer>();
	private final Map<PartRef, List<PartRef[]>> m_byMember = new HashMap<PartRef, List<PartRef[]>>();

	public Connectors(ChemicalSample sample, TableID id) {
		super(sample, id);
	}

	/** Appends the connector [a, b]; nothing happens when either is null or [a, b] already exists. */
	public void connect(PartRef a, PartRef b, int type) {
		if (a == null || b == null) {
			return;
		}
		synchronized (m_sample) {
			for (PartRef[] c : connectorsOf(a)) {
				if (c.length == 2 && c[0].equals(a) && c[1].equals(b)) {
					return;
				}
			}
			addNewPart();
			PartRef[] members = { a, b };
			m_members.add(members);
			m_types.add(type);
			for (PartRef member : members) {
				m_byMember.computeIfAbsent(member, k -> new ArrayList<PartRef[]>()).add(members);
			}
		}
	}

	/** The other members of ref's connectors that belong to table, in connector order, each once. */
	public PartRef[] getConnectedObjects(PartRef ref, TableID table) {
		Set<PartRef> found = new LinkedHashSet<PartRef>();
		for (PartRef[] c : connectorsOf(ref)) {
			for (PartRef member : c) {
				if (member.getTableID() == table && !member.equals(ref)) {
					found.add(member);
				}
			}
		}
		return found.toArray(NONE);
	}

	/** The same list as getConnectedObjects. */
	public PartRef[] getConnectedObjectsInConnectorOrder(PartRef ref, TableID table) {
		return getConnectedObjects(ref, table);
	}

	/** Every member of every connector that contains ref, ref included, each once, in connector order. */
	public PartRef[] getAllConnectedObjects(PartRef ref) {
		Set<PartRef> found = new LinkedHashSet<PartRef>();
		for (PartRef[] c : connectorsOf(ref)) {
			Collections.addAll(found, c);
		}
		return found.toArray(NONE);
	}

	/** The first object of table connected to ref, or null. */
	public PartRef getOnlyConnectedObjectOfType(PartRef ref, TableID table) {
		PartRef[] found = getConnectedObjects(ref, table);
		return found.length == 0 ? null : found[0];
	}

	/** For a single-ended bond, the bond it is connected to, or null. */
	public PartRef getBondBond(PartRef bond) {
		return getOnlyConnectedObjectOfType(bond, DataDictionary.BONDID);
	}

	/** The neighbour lists from every two-ended bond in the map. */
	public AtomNeighborMap getAtomList(BondMap map) {
		AtomNeighborMap neighbors = new AtomNeighborMap();
		for (PartRef[] ends : map.m_ends.values()) {
			if (ends.length == 2) {
				neighbors.m_neighbors.computeIfAbsent(ends[0], k -> new ArrayList<PartRef>()).add(ends[1]);
				neighbors.m_neighbors.computeIfAbsent(ends[1], k -> new ArrayList<PartRef>()).add(ends[0]);
			}
		}
		return neighbors;
	}

	/** Row k: the indices of the atoms bonded to atom k, or null when it has none. maxBonds is only a hint. */
	public int[][] buildBondedAtomsArray(Atoms atoms, AtomNeighborMap n, int maxBonds) {
		int[][] bonded = new int[atoms.size()][];
		for (Map.Entry<PartRef, List<PartRef>> entry : n.m_neighbors.entrySet()) {
			int k = atoms.IDtoIndex(entry.getKey());
			if (k < 0) {
				continue;
			}
			int[] row = new int[entry.getValue().size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = atoms.IDtoIndex(entry.getValue().get(i));
			}
			bonded[k] = row;
		}
		return bonded;
	}

	/**
	 * Walks breadth-first from start through bonded, using flag as the visited mark; writes the
	 * branch's atom indices to out (start only when includeStart), flags them and returns the count.
	 */
	public int flagBranch(int[] out, int[][] bonded, int start, SelFlag flag, DFlagProperty flags, boolean includeStart) {
		int bit = flag.getSelFlag();
		int count = 0;
		ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
		flags.setFlag(start, bit, true);
		queue.add(start);
		if (includeStart) {
			out[count++] = start;
		}
		while (!queue.isEmpty()) {
			int[] next = bonded[queue.poll()];
			if (next == null) {
				continue;
			}
			for (int j : next) {
				if (j >= 0 && !flags.flagIsSet(j, bit)) {
					flags.setFlag(j, bit, true);
					out[count++] = j;
					queue.add(j);
				}
			}
		}
		if (!includeStart) {
			flags.setFlag(start, bit, false);
		}
		return count;
	}

	/** The refs of the connectors that contain ref. */
	List<PartRef> getConnectorRefs(PartRef ref) {
		List<PartRef> refs = new ArrayList<PartRef>();
		for (PartRef[] c : connectorsOf(ref)) {
			refs.add(getPartRef(m_members.indexOf(c)));
		}
		return refs;
	}

	/** Whether a and b share a connector. */
	boolean areConnected(PartRef a, PartRef b) {
		for (PartRef[] c : connectorsOf(a)) {
			for (PartRef member : c) {
				if (member.equals(b) && !member.equals(a)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<PartRef[]> connectorsOf(PartRef ref) {
		List<PartRef[]> list = ref == null ? null : m_byMember.get(ref);
		return list == null ? Collections.<PartRef[]>emptyList() : list;
	}

	@Override
	protected void rowDeleted(int idx) {
		PartRef[] members = m_members.remove(idx);
		m_types.remove(idx);
		for (PartRef member : members) {
			List<PartRef[]> list = m_byMember.get(member);
			list.remove(members);
			if (list.isEmpty()) {
				m_byMember.remove(member);
			}
		}
	}
}

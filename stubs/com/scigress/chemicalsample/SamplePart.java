// Stand-in for the host application's table base class (see README, "Stand-ins").
package com.scigress.chemicalsample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import com.scigress.chemicalsample.datadictionary.DataDictionary;
import com.scigress.chemicalsample.datadictionary.PartRef;
import com.scigress.chemicalsample.datadictionary.TableID;

/**
 * A table of the sample. Rows are PartRefs (ids from 1, never reused) in order 0..size-1; columns
 * are SampleProperty objects indexed by row. Every table has an ID column and a flag column; a
 * subclass declares its standard columns with {@link #standard} and its optional ones with
 * {@link #optional} in its constructor.
 */
public class SamplePart {
	protected final ChemicalSample m_sample;
	protected final TableID m_tableID;
	private final ArrayList<PartRef> m_rows = new ArrayList<PartRef>();
	private final Map<PartRef, Integer> m_index = new HashMap<PartRef, Integer>();
	private int m_nextID = 1;
	private final Map<String, SampleProperty> m_columns = new LinkedHashMap<String, SampleProperty>();
	private final Map<String, Function<SamplePart, SampleProperty>> m_optional = new HashMap<String, Function<SamplePart, SampleProperty>>();
	private final IDSampleProperty m_idProperty;
	private final DFlagProperty m_flags;

	public SamplePart(ChemicalSample sample, TableID tableID) {
		m_sample = sample;
		m_tableID = tableID;
		m_idProperty = new IDSampleProperty(this);
		m_flags = standard(new DFlagProperty(this));
	}

	/** Adds a column that exists from the start; returns it. */
	protected <T extends SampleProperty> T standard(T column) {
		m_columns.put(column.getName(), column);
		return column;
	}

	/** Catalogues a column that is made by getOrMakeProperty. */
	protected void optional(String name, Function<SamplePart, SampleProperty> maker) {
		m_optional.put(name, maker);
	}

	public TableID getTableID() {
		return m_tableID;
	}

	public ChemicalSample getChemicalSample() {
		return m_sample;
	}

	/** Marks the sample as changed (the displayable caches are rebuilt). */
	void changed() {
		m_sample.changed();
	}

	public int size() {
		return m_rows.size();
	}

	public PartRef getPartRef(int idx) {
		return m_rows.get(idx);
	}

	/** The row index, or -1 for null or an unknown ref. */
	public int IDtoIndex(PartRef ref) {
		Integer idx = ref == null ? null : m_index.get(ref);
		return idx == null ? -1 : idx;
	}

	public IDSampleProperty getIDProperty() {
		return m_idProperty;
	}

	public DFlagProperty getDFlagProperty() {
		return m_flags;
	}

	/** The column, or null while an optional column is absent. */
	public SampleProperty getProperty(String name) {
		SampleProperty column = m_columns.get(name);
		if (column == null && !m_optional.containsKey(name)) {
			throw new IllegalArgumentException("No column " + name + " in " + m_tableID);
		}
		return column;
	}

	/** The column, made with every row invalid if it is an absent optional column. */
	public SampleProperty getOrMakeProperty(String name) {
		synchronized (m_sample) {
			SampleProperty column = getProperty(name);
			if (column == null) {
				column = standard(m_optional.get(name).apply(this));
			}
			return column;
		}
	}

	public boolean partIsSelected(int idx, SelFlag flag) {
		return m_flags.flagIsSet(idx, flag.getSelFlag());
	}

	public boolean partIsSelected(PartRef ref, SelFlag flag) {
		return partIsSelected(IDtoIndex(ref), flag);
	}

	public boolean isSelected(PartRef ref) {
		return partIsSelected(ref, SelFlag.USELECT);
	}

	public void setPartSelected(PartRef ref, SelFlag flag, boolean on) {
		m_flags.setFlag(IDtoIndex(ref), flag.getSelFlag(), on);
	}

	/** Appends a row with the column defaults, selected (except vibrational levels). */
	public PartRef addNewPart() {
		return addRow(-1);
	}

	/** Appends a row with the column values of the template row; connectors are not copied. */
	public PartRef addNewPart(PartRef template) {
		return addRow(IDtoIndex(template));
	}

	private PartRef addRow(int templateIdx) {
		synchronized (m_sample) {
			PartRef ref = new PartRef(m_tableID, m_nextID++);
			m_index.put(ref, m_rows.size());
			m_rows.add(ref);
			for (SampleProperty column : m_columns.values()) {
				column.addRow(templateIdx);
			}
			if (templateIdx < 0 && m_tableID != DataDictionary.VIBRATIONALLEVELID) {
				m_flags.setFlag(m_rows.size() - 1, SelFlag.USELECT.getSelFlag(), true);
			}
			changed();
			return ref;
		}
	}

	/** Removes the row, compacting the table. */
	void deletePart(PartRef ref) {
		int idx = IDtoIndex(ref);
		if (idx < 0) {
			return;
		}
		m_rows.remove(idx);
		for (SampleProperty column : m_columns.values()) {
			column.removeRow(idx);
		}
		rowDeleted(idx);
		m_index.clear();
		for (int i = 0; i < m_rows.size(); i++) {
			m_index.put(m_rows.get(i), i);
		}
		changed();
	}

	/** For a view table: the view connected to win and to no row of objectTable, or null. */
	PartRef getDefaultView(PartRef win, TableID objectTable) {
		Connectors connectors = m_sample.getConnectorsTable();
		for (PartRef view : connectors.getConnectedObjects(win, m_tableID)) {
			if (connectors.getConnectedObjects(view, objectTable).length == 0) {
				return view;
			}
		}
		return null;
	}

	/** For a view table: a new own view of object in win, copied from template (defaults when null). */
	PartRef addOwnView(PartRef object, PartRef win, PartRef template) {
		synchronized (m_sample) {
			PartRef view = addNewPart(template);
			Connectors connectors = m_sample.getConnectorsTable();
			connectors.connect(view, object, 0);
			connectors.connect(view, win, 0);
			return view;
		}
	}

	/** Lets a table with row-parallel data drop row idx. */
	protected void rowDeleted(int idx) {
	}
}

// Stand-in for the host application's row reference (see README, "Stand-ins").
package com.scigress.chemicalsample.datadictionary;

/** An immutable reference to one row: its table and its id, compared by value. */
public final class PartRef {
	private final TableID m_table;
	private final int m_id;

	public PartRef(TableID table, int id) {
		m_table = table;
		m_id = id;
	}

	public TableID getTableID() {
		return m_table;
	}

	public int getID() {
		return m_id;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PartRef && ((PartRef) o).m_table == m_table && ((PartRef) o).m_id == m_id;
	}

	@Override
	public int hashCode() {
		return m_table.hashCode() * 31 + m_id;
	}

	@Override
	public String toString() {
		return m_table.getName() + "#" + m_id;
	}
}

package jpos.basscom.swing;

import javax.swing.JTable;

public class BJTable extends JTable {
	protected int DBType;
	public BJTable() {}
	public BJTable(int dbType) { DBType = dbType; }
}

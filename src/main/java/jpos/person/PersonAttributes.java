/*
 * Loads at construction, over the store connection, the reference column names and the active
 * custom data templates with their active fields. PersonInterface hands the object as it stands to
 * GSON, so every private field, names included, reaches the page.
 */
package jpos.person;

import java.util.ArrayList;
import java.util.List;

import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;

/** The person reference columns (REFTBL rows of PERSON) and custom data templates that person maintenance shows. */
public class PersonAttributes {

	/**
	 * The REFTBL.TBLIDX value the reference query filters on.
	 */
	private static final long PERSON_TBLIDX = 12L;

	/**
	 * Wraps a list, so its JSON is an object holding a list member rather than a bare array.
	 */
	public static class ItemList<T> {
		private final List<T> list = new ArrayList<>();

		public List<T> getList() {
			return list;
		}
	}

	public static class CustomDataField {
		private final String id;
		private final String name;
		private final String type;

		public CustomDataField(String id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}

		public String getId() {
			return id;
		}

		public String getType() {
			return type;
		}
	}

	public static class CustomDataTemplate {
		private final String idx;
		private final String name;
		private final ItemList<CustomDataField> fields = new ItemList<>();

		public CustomDataTemplate(String idx, String name) {
			this.idx = idx;
			this.name = name;
		}

		public String getIdx() {
			return idx;
		}

		public ItemList<CustomDataField> getFields() {
			return fields;
		}
	}

	private final ItemList<String> referenceOrds = new ItemList<>();
	private final ItemList<CustomDataTemplate> customDataTemplates = new ItemList<>();

	public PersonAttributes() {
		// Each RG_ORD becomes a name such as ref3 for RG_ORD 3, in RG_ORD order; a query failure
		// is logged and keeps what was read so far.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT RG_ORD FROM REFTBL WHERE TBLIDX = " + PERSON_TBLIDX + " AND RGIDX IS NOT NULL ORDER BY RG_ORD")) {
			while (sql.next()) {
				referenceOrds.getList().add("ref" + sql.getLong(1));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
		// The inner join leaves out templates with no active field; rows arrive sorted by template
		// name, then field order.
		try (SqlQuery sql = new SqlQuery(SP.sParams.conn, "SELECT T.TEMPLATEIDX, T.NAME, F.FIELDIDX, F.NAME, F.FIELD_TYPE FROM PERSON_CUSTOM_TEMPLATE T"
				+ " JOIN PERSON_CUSTOM_FIELD F ON F.TEMPLATEIDX = T.TEMPLATEIDX WHERE T.\"ACTIVE\" = 1 AND F.\"ACTIVE\" = 1 ORDER BY T.NAME, F.ORD")) {
			long templateIdx = 0;
			CustomDataTemplate template = null;
			while (sql.next()) {
				// A new template starts whenever the row's TEMPLATEIDX differs from the previous
				// row's, so rows (5,f1),(5,f2),(7,f3) give template 5 with two fields and template
				// 7 with one.
				if (template == null || sql.getLong(1) != templateIdx) {
					templateIdx = sql.getLong(1);
					template = new CustomDataTemplate(sql.getString(1), sql.getString(2));
					customDataTemplates.getList().add(template);
				}
				template.getFields().getList().add(new CustomDataField(sql.getString(3), sql.getString(4), sql.getString(5)));
			}
		} catch (Exception e) {
			PosUtils.logError(e);
		}
	}

	public ItemList<String> getReferenceOrds() {
		return referenceOrds;
	}

	public ItemList<CustomDataTemplate> getCustomDataTemplates() {
		return customDataTemplates;
	}
}

/*
 * Holds one REFCODE row, either built from given values or loaded from the table by its index or
 * by its group and code. load takes only the first matching row, so when nothing matches the
 * object keeps what its constructor set and the defaults ("" for code and name, 0 for numbers).
 * toString shows the code, or the name once setShowName(true) is called, which suits it for
 * display in lists.
 */
package jpos;

import java.sql.Connection;
import java.sql.SQLException;

/** A reference code (REFCODE row): its idx, group, code, name and parent (LINKIDX). */
public class Reference
{
  private long idx;
  private long groupIdx;
  private String code = "";
  private String name = "";
  private long parentIdx;
  /**
   * Extra values given to the six-argument constructor; getExtend returns "" for any index past
   * the end.
   */
  private String[] extend = new String[0];
  private boolean showName = false;

  public Reference(String name, String code, long idx)
  {
    this(name, code, idx, 0L);
  }

  public Reference(String name, String code, long idx, long parentIdx)
  {
    this.name = name;
    this.code = code;
    this.idx = idx;
    this.parentIdx = parentIdx;
  }

  public Reference(long idx, long groupIdx, String code, String name, long parentIdx, String... extend)
  {
    // Sets the name, code and indexes through the four-argument constructor, then adds the group
    // and the extra values that it does not take.
    this(name, code, idx, parentIdx);
    this.groupIdx = groupIdx;
    this.extend = extend;
  }

  /** Loads the reference code with the given RCIDX. */
  public Reference(long idx)
  {
    this(idx, false, SP.sParams.conn);
  }

  public Reference(long idx, boolean showName, Connection conn)
  {
    this.idx = idx;
    this.showName = showName;
    // Loads by index; if no row matches, idx stays as given while code and name stay "".
    load(conn, "R.RCIDX = ?", idx);
  }

  /** Loads the reference code of the group with the given code, active ones only when asked. */
  public Reference(long groupIdx, String code, boolean activeOnly)
  {
    this.groupIdx = groupIdx;
    this.code = code;
    // Loads by group and code; with activeOnly only rows with ACTIVE = 1 count, so an inactive
    // code leaves idx at 0.
    load(SP.sParams.conn, "R.RGIDX = ? AND R.CODE = ?" + (activeOnly ? " AND R.\"ACTIVE\" = 1" : ""), groupIdx, code);
  }

  private void load(Connection conn, String where, Object... params)
  {
    try (SqlQuery sql = new SqlQuery(conn,
        "SELECT R.RCIDX, R.RGIDX, R.CODE, R.NAME, COALESCE(R.LINKIDX, 0) FROM REFCODE R WHERE " + where, params))
    {
      if (sql.next())
      {
        idx = sql.getLong(1);
        groupIdx = sql.getLong(2);
        code = sql.getString(3);
        name = sql.getString(4);
        // COALESCE turns a null LINKIDX into 0, so a code with no parent has parent index 0.
        parentIdx = sql.getLong(5);
      }
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
  }

  public long getIdx()
  {
    return idx;
  }

  public long getGroupIdx()
  {
    return groupIdx;
  }

  public String getCode()
  {
    return code;
  }

  public String getName()
  {
    return name;
  }

  public long getParentIdx()
  {
    return parentIdx;
  }

  public String getExtend(int i)
  {
    // Indexes at or past the end give "" instead of throwing.
    return i < extend.length ? extend[i] : "";
  }

  /** Whether toString shows the name rather than the code. */
  public void setShowName(boolean showName)
  {
    this.showName = showName;
  }

  @Override
  public String toString()
  {
    return showName ? name : code;
  }
}

/*
 * Wraps a PreparedStatement and its ResultSet so that one try-with-resources closes both. The
 * constructor prepares the SQL, binds the parameters in order and runs the query at once, so the
 * getters read the current row after next() has returned true. executeUpdate shares the same
 * binding for statements that change rows. Column indexes start at 1, as in JDBC.
 */
package jpos;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/** A query with bound parameters and its result set, closed together. */
public class SqlQuery implements AutoCloseable
{
  private PreparedStatement stmt;
  private ResultSet rs;

  public SqlQuery(Connection conn, String sql, Object... params) throws SQLException
  {
    stmt = prepare(conn, sql, params);
    try
    {
      rs = stmt.executeQuery();
    }
    catch (SQLException e)
    {
      // If the query fails, the statement is closed before the exception is rethrown, because the
      // caller gets no object to close.
      stmt.close();
      throw e;
    }
  }

  /** Runs an insert, update or delete with bound parameters and returns the number of rows changed. */
  public static int executeUpdate(Connection conn, String sql, Object... params) throws SQLException
  {
    try (PreparedStatement ps = prepare(conn, sql, params))
    {
      // The statement is closed when this returns, whether or not the update succeeded.
      return ps.executeUpdate();
    }
  }

  private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(sql);
    for (int i = 0; params != null && i < params.length; i++)
      ps.setObject(i + 1, params[i]);
    return ps;
  }

  public boolean next() throws SQLException
  {
    return rs.next();
  }

  public int getRow() throws SQLException
  {
    return rs.getRow();
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    return rs.getMetaData();
  }

  public String getString(int col) throws SQLException
  {
    return rs.getString(col);
  }

  public String getString(String col) throws SQLException
  {
    return rs.getString(col);
  }

  public int getInt(int col) throws SQLException
  {
    return rs.getInt(col);
  }

  public int getInt(String col) throws SQLException
  {
    return rs.getInt(col);
  }

  public long getLong(int col) throws SQLException
  {
    return rs.getLong(col);
  }

  public long getLong(String col) throws SQLException
  {
    return rs.getLong(col);
  }

  public double getDouble(int col) throws SQLException
  {
    return rs.getDouble(col);
  }

  public double getDouble(String col) throws SQLException
  {
    return rs.getDouble(col);
  }

  public boolean getBoolean(int col) throws SQLException
  {
    return rs.getBoolean(col);
  }

  public boolean getBoolean(String col) throws SQLException
  {
    return rs.getBoolean(col);
  }

  public byte[] getBytes(int col) throws SQLException
  {
    return rs.getBytes(col);
  }

  public byte[] getBytes(String col) throws SQLException
  {
    return rs.getBytes(col);
  }

  public Date getDate(int col) throws SQLException
  {
    return rs.getDate(col);
  }

  public Date getDate(String col) throws SQLException
  {
    return rs.getDate(col);
  }

  public Timestamp getTimestamp(int col) throws SQLException
  {
    return rs.getTimestamp(col);
  }

  public Timestamp getTimestamp(String col) throws SQLException
  {
    return rs.getTimestamp(col);
  }

  public Timestamp getTimestamp(String col, Calendar cal) throws SQLException
  {
    return rs.getTimestamp(col, cal);
  }

  @Override
  public void close()
  {
    try
    {
      // The result set is closed before its statement; the null check covers a result set that was
      // never opened.
      if (rs != null)
        rs.close();
      stmt.close();
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
  }
}

/*
 * Keeps one text value per till and kind of setting in GENERAL_TILL_SETTINGS, keyed by
 * SP.sParams.tillnum and the enum's code. saveSettings writes the row or replaces it when the pair
 * already exists. loadSettings returns "" both when no row exists and when SETTINGS is null.
 */
package jpos;

import java.sql.Connection;
import java.sql.SQLException;

/** Settings that a device keeps for this till, in GENERAL_TILL_SETTINGS. */
public class GeneralTillSettings
{
  /** The kinds of settings, with their GENERAL_TILL_SETTINGS.SETTINGS_TYPE */
  public enum SettingsType
  {
    EFTPOS(1);

    /**
     * The stored SETTINGS_TYPE comes from this code, not the ordinal, so reordering constants does
     * not change stored keys.
     */
    public final int code;

    SettingsType(int code)
    {
      this.code = code;
    }
  }

  public static void saveSettings(SettingsType type, String settings, Connection conn) throws SQLException
  {
    SqlQuery.executeUpdate(conn,
        "UPDATE OR INSERT INTO GENERAL_TILL_SETTINGS (TILL_NAME, SETTINGS_TYPE, SETTINGS) VALUES (?, ?, ?) " +
        "MATCHING (TILL_NAME, SETTINGS_TYPE)", SP.sParams.tillnum, type.code, settings);
  }

  public static String loadSettings(SettingsType type, Connection conn) throws SQLException
  {
    try (SqlQuery sql = new SqlQuery(conn,
        "SELECT SETTINGS FROM GENERAL_TILL_SETTINGS WHERE TILL_NAME = ? AND SETTINGS_TYPE = ?", SP.sParams.tillnum, type.code))
    {
      return sql.next() ? StringUtils.nullToEmpty(sql.getString(1)) : "";
    }
  }
}

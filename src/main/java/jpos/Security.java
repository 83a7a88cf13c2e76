package jpos;

import java.awt.Component;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/** Checks the rights (GRPSEC rows of the member's workgroups) that a member has on a security item. */
public class Security
{
  /**
   * Each right's index into getSecurity's array, in the column order of the query.
   */
  public static final int READ = 0;
  public static final int WRITE = 1;
  public static final int EDIT = 2;
  public static final int DELETE = 3;

  /** The member who signed in to override a missing right. */
  public static class OverrideUser
  {
    private User user;

    public User getUser()
    {
      return user;
    }

    public void setUser(User user)
    {
      this.user = user;
    }
  }

  /** The read, write, edit and delete rights of the member on the security item. */
  public static boolean[] getSecurity(long secidx, long memidx)
  {
    // All false by default, so no matching rows or a failed query means no rights.
    boolean[] rights = new boolean[4];
    // MAX over the member's workgroups grants a right if any one group has it. With no rows, MAX
    // gives NULL, which getInt reads as 0.
    try (SqlQuery sql = new SqlQuery(SP.sParams.conn,
        "SELECT MAX(S.\"READ\"), MAX(S.\"WRITE\"), MAX(S.\"EDIT\"), MAX(S.\"DEL\") FROM GRPMEM M, GRPSEC S " +
        "WHERE M.GRPIDX = S.GRPIDX AND M.MEMIDX = ? AND S.SECIDX = ?", memidx, secidx))
    {
      if (sql.next())
      {
        for (int i = 0; i < rights.length; i++)
          rights[i] = sql.getInt(i + 1) != 0;
      }
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
    return rights;
  }

  /** @param level READ (0), WRITE (1), EDIT (2) or DELETE (3) */
  public static boolean hasSecurity(long secidx, long memidx, int level)
  {
    // A level outside 0 to 3 throws ArrayIndexOutOfBoundsException.
    return getSecurity(secidx, memidx)[level];
  }

  public static boolean hasSecurity(Component parent, long secidx, long memidx, int level, boolean overridable)
  {
    return hasSecurity(parent, secidx, memidx, level, overridable, new OverrideUser());
  }

  /** Checks the member's right; when it is missing and overridable, another member may sign in to allow it. */
  public static boolean hasSecurity(Component parent, long secidx, long memidx, int level, boolean overridable,
      OverrideUser overrideUser)
  {
    // The member's own right is checked first. The sign-in dialog only appears when that right is
    // missing.
    if (hasSecurity(secidx, memidx, level))
      return true;
    if (!overridable)
      return false;

    JTextField tfName = new JTextField(15);
    JPasswordField tfPassword = new JPasswordField(15);
    JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
    panel.add(new JLabel(SP.getRS("User_Name")));
    panel.add(tfName);
    panel.add(new JLabel(SP.getRS("Password")));
    panel.add(tfPassword);
    if (JOptionPane.showConfirmDialog(parent, panel, SP.getRS("Override_Security"), JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION)
      return false;

    User user = new User(SP.sParams);
    // The override holds only if the sign-in succeeds and that member has the same right at the
    // same level.
    if (user.attemptLogin(tfName.getText(), new String(tfPassword.getPassword()), 0, true, false)
        && hasSecurity(secidx, user.getMemidx(), level))
    {
      // Lets the caller see which member allowed the action.
      overrideUser.setUser(user);
      return true;
    }
    return false;
  }

  /** True when the licensed feature (an active SECITEM row) is on. */
  public static boolean isFeatureOn(Connection conn, long secidx)
  {
    try (SqlQuery sql = new SqlQuery(conn, "SELECT 1 FROM SECITEM WHERE SECIDX = ? AND \"ACTIVE\" = 1", secidx))
    {
      // A row exists only when the feature is active. A failed query counts as off.
      return sql.next();
    }
    catch (SQLException e)
    {
      PosUtils.logError(e);
    }
    return false;
  }
}

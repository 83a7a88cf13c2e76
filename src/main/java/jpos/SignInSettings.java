package jpos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How members sign in, from the SIGN_IN system setting, whose text is
 * "seconds of inactivity before signing out (0 for never)@fingerprint sign in (1 or 0)@workgroups that must clock on (GRPIDXs, comma separated)".
 */
public class SignInSettings
{
  private static SignInSettings instance;

  private long autoSignOutInactivitySeconds;
  private boolean fingerprintEnabled;
  private List<String> clockOnWorkgroups = new ArrayList<>();

  private SignInSettings()
  {
    // The -1 limit keeps trailing empty fields. For example, "300@1@4, 7" gives a 300 s timeout,
    // fingerprint on, and workgroups "4" and "7".
    String[] fields = SystemSettings.getInstance().getText(SystemSettings.SystemSetting.SIGN_IN).split("@", -1);
    // split always returns at least one field, so fields[0] exists even for empty text.
    autoSignOutInactivitySeconds = PosUtils.longVal(fields[0]);
    fingerprintEnabled = fields.length > 1 && PosUtils.booleanVal(fields[1]);
    if (fields.length > 2 && !fields[2].trim().isEmpty())
      clockOnWorkgroups.addAll(Arrays.asList(fields[2].trim().split("\\s*,\\s*")));
  }

  /**
   * Built once, so later changes to the setting are not seen.
   */
  public static synchronized SignInSettings getInstance()
  {
    if (instance == null)
      instance = new SignInSettings();
    return instance;
  }

  public boolean isTimeoutEnabled()
  {
    return autoSignOutInactivitySeconds > 0;
  }

  public long getAutoSignOutInactivitySeconds()
  {
    return autoSignOutInactivitySeconds;
  }

  public boolean isFingerprintEnabled()
  {
    return fingerprintEnabled;
  }

  public List<String> getClockOnWorkgroups()
  {
    // Returns the list itself, not a copy.
    return clockOnWorkgroups;
  }
}

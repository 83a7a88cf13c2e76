package bass.eftpos;

/** Stand-in for the bass.eftpos EFTPOS library (terminal driver, not available here): keeps the terminal settings. */
public interface EFTPOSSettingsPersister {
    void saveSettings(String settings);

    String loadSettings();
}

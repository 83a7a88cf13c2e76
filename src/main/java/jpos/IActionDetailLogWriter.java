package jpos;

/**
 * A line whose details are written to the user action log (see PosUtils.logUserAction).
 */
public interface IActionDetailLogWriter
{
    void writeActionDetailLog(long logidx);
}

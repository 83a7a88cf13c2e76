/*
 * Writes messages to one java.util.logging Logger per LogType. Each logger is created on first use
 * and cached in the loggers map. It has its own FileHandler, which appends to up to five rotating
 * files of about 1 MB named after the type, such as logs/transaction0.log. Parent handlers are
 * switched off, so these messages reach only the type's own files. getLogger is synchronized so
 * that two threads cannot open a second handler for the same type.
 */
package jpos.logging;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jpos.PosUtils;
import jpos.SP;

/** Logs of one kind each, written to a set of rolling files in the store's log directory. */
public class RollingLog
{
  public enum LogType
  {
    ACTIVITY, TRANSACTION, AVATAX, CAPILLARY, REST_API
  }

  private static final int FILE_SIZE = 1024 * 1024;
  private static final int FILE_COUNT = 5;
  private static final Map<LogType, Logger> loggers = new EnumMap<>(LogType.class);

  private static synchronized Logger getLogger(LogType type)
  {
    Logger logger = loggers.get(type);
    if (logger == null)
    {
      logger = Logger.getLogger("jpos." + type.name().toLowerCase());
      logger.setUseParentHandlers(false);
      // The store's log path is used only once the store parameters and that path exist, otherwise
      // "logs/" under the working directory; the file name is appended directly, so the path needs
      // its trailing separator.
      String dir = SP.sParams != null && SP.sParams.getLogpath() != null ? SP.sParams.getLogpath() : "logs/";
      try
      {
        new File(dir).mkdirs();
        FileHandler handler = new FileHandler(dir + type.name().toLowerCase() + "%g.log", FILE_SIZE, FILE_COUNT, true);
        handler.setFormatter(new SimpleFormatter());
        logger.addHandler(handler);
      }
      catch (IOException e)
      {
        PosUtils.logError(e);
      }
      // The logger is cached even when its file could not be opened, and no later call tries to
      // open the file again.
      loggers.put(type, logger);
    }
    return logger;
  }

  public static void log(LogType type, Level level, String message)
  {
    getLogger(type).log(level, message);
  }

  public static void log(LogType type, String message, Throwable thrown)
  {
    getLogger(type).log(Level.SEVERE, message, thrown);
  }
}

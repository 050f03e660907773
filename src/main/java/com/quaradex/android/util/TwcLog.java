/*
 * Filters log calls by a global level with per-tag overrides, joins variadic parameters into one
 * message, writes it to the Android system log and then posts it to registered listeners on the
 * main thread. One lock guards all shared state (level, overrides, listener list, system-log
 * flag), while the message text is built outside it. Logger fixes a tag and forwards to the static
 * methods, returning itself so calls can be chained.
 */
package com.quaradex.android.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class TwcLog
{
   // Public interface

   public static interface LogListener
   {
      public void onLog(LogLevel level, String tag, String message, Throwable throwable);
   }

   public static interface Loggable
   {
      public String toString();
   }

   public enum LogLevel
   {
      VERBOSE(Log.VERBOSE),
      DEBUG(Log.DEBUG),
      INFO(Log.INFO),
      WARN(Log.WARN),
      ERROR(Log.ERROR),
      ASSERT(Log.ASSERT);

      private int _androidLevel = Log.ASSERT;

      private LogLevel(int androidLevel)
      {
         _androidLevel = androidLevel;
      }

      public int getAndroidLevel()
      {
         return _androidLevel;
      }
   }

   public static void addLogListener(LogListener listener)
   {
      synchronized (mutex)
      {
         // Duplicates are detected with equals, so a listener registered twice is still notified
         // only once per message.
         if (!_listeners.contains(listener))
         {
            _listeners.add(listener);
         }
      }
   }

   public static void removeLogListener(LogListener listener)
   {
      synchronized (mutex)
      {
         _listeners.remove(listener);
      }
   }

   public static void setLogLevel(LogLevel level)
   {
      synchronized (mutex)
      {
         _logLevel = level;
      }
   }

   public static void setLogLevelForTag(String tag, LogLevel level)
   {
      synchronized (mutex)
      {
         _logLevelTagOverrides.put(tag, level);
      }
   }

   public static void v(String tag, Object... params)
   {
      _log(LogLevel.VERBOSE, tag, params);
   }

   public static void d(String tag, Object... params)
   {
      _log(LogLevel.DEBUG, tag, params);
   }

   public static void i(String tag, Object... params)
   {
      _log(LogLevel.INFO, tag, params);
   }

   public static void w(String tag, Object... params)
   {
      _log(LogLevel.WARN, tag, params);
   }

   public static void e(String tag, Object... params)
   {
      _log(LogLevel.ERROR, tag, params);
   }

   /**
    * Holds one tag so callers need not repeat it; each method delegates to the static method of
    * the same level.
    */
   public static class Logger
   {
      private final String tag;

      public Logger(String tag)
      {
         this.tag = tag;
      }

      public Logger v(Object... params)
      {
         TwcLog.v(this.tag, params);
         return this;
      }

      public Logger d(Object... params)
      {
         TwcLog.d(this.tag, params);
         return this;
      }

      public Logger i(Object... params)
      {
         TwcLog.i(this.tag, params);
         return this;
      }

      public Logger w(Object... params)
      {
         TwcLog.w(this.tag, params);
         return this;
      }

      public Logger e(Object... params)
      {
         TwcLog.e(this.tag, params);
         return this;
      }
   }

   // Internal

   private TwcLog() {}

   private static void _log(LogLevel logLevel, String tag, Object[] params)
   {
      synchronized (mutex)
      {
         // Calling setLogLevel(null) turns logging off entirely, including listeners.
         if (_logLevel == null)
         {
            return;
         }

         LogLevel actualLevel = _logLevel;
         LogLevel tagOverride = _logLevelTagOverrides.get(tag);

         // An override replaces the global level for that tag in either direction: with global
         // WARN and tag override DEBUG, a d() call for that tag passes (3 >= 3).
         if(_logLevelTagOverrides.containsKey(tag))
         {
            actualLevel = tagOverride;
         }

         int loggableLevel = logLevel.getAndroidLevel();
         int requiredLevel = actualLevel.getAndroidLevel();

         // Android level constants rise from VERBOSE=2 to ASSERT=7, so with the default WARN (5) a
         // d() call (DEBUG=3) is dropped here.
         if (loggableLevel < requiredLevel)
         {
            return;
         }
      }

      StringBuilder sb = new StringBuilder();
      Throwable throwable = null;

      for (Object p : params)
      {
         // The separator is added before the null check, so ("a", null, "b") yields "a  b" with
         // two spaces, while a leading null adds nothing.
         if (sb.length() > 0)
         {
            sb.append(" ");
         }

         if(p == null)
         {
            continue;
         }

         String s = null;

         if (p instanceof Throwable)
         {
            // If several Throwables are passed, the last one is handed to listeners, but every
            // stack trace is inlined into the message text.
            throwable = (Throwable) p;
            s = getExceptionStackTrace(throwable);
         }
         else
         {
            s = p.toString();
         }
         sb.append(s);
      }

      String message = sb.toString();

      // The lock is taken again only to read the shared system-log flag; formatting above ran
      // unlocked.
      synchronized (mutex)
      {
         if (_useSystemLog)
         {
            Log.println(logLevel.getAndroidLevel(), tag, message);
         }
      }
      _postLog(logLevel, tag, message, throwable);
   }

   private static void _postLog(final LogLevel level, final String tag, final String message, final Throwable throwable)
   {
      // Listeners run later on the main thread, after the system log write. A copy of the list is
      // iterated, so a listener may add or remove listeners from inside onLog.
      mHandler.post(new Runnable() {

         @Override
         public void run() {
            // onLog runs while the lock is held, so log calls on other threads wait until all
            // listeners return.
            synchronized (mutex)
            {
               for (LogListener l : new ArrayList<LogListener>(_listeners))
               {
                  l.onLog(level, tag, message, throwable);
               }
            }
         }
      });
   }

   private static String getExceptionStackTrace(Throwable ex)
   {
      StringWriter sw = new StringWriter();
      // Captures the same text printStackTrace would print, including any cause chain, as a
      // string.
      ex.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   private static final Object mutex = new Object();

   private static boolean _useSystemLog = true;
   private static LogLevel _logLevel = LogLevel.WARN;
   private static HashMap<String, LogLevel> _logLevelTagOverrides = new HashMap<String, LogLevel>();
   private static ArrayList<LogListener> _listeners = new ArrayList<LogListener>();
   /**
    * Bound to the main looper when the class loads, so every listener callback runs on the main
    * thread whichever thread logged.
    */
   private static Handler mHandler = new Handler(Looper.getMainLooper());

}

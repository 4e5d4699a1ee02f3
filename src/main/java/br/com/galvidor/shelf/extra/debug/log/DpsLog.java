/*
 * Static logging front end over android.util.Log. Each method checks whether its DpsLogCategory is
 * enabled, uses the category's tag, formats the message with String.format under Locale.US, and
 * writes at the matching level. Any UnknownHostException passed in is wrapped in
 * DpsUnknownHostException before it reaches Log. toast also logs its message as a warning and
 * shows it in a long Toast through the application context.
 */
package br.com.galvidor.shelf.extra.debug.log;

import android.util.Log;
import android.widget.Toast;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.model.Entity;

import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Initial wrapper around {@link Log} to handle logging control per LogTag.<br>
 * Will decide to ignore LogTag and not call Log method when needed.
 */
public final class DpsLog {


	public static void d(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
		}
	}

	public static void d(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
		}
	}

	public static void d(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
    }
  }

	public static void e(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.e(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void e(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
      // Android's Log drops the stack trace of any throwable whose cause chain holds an
      // UnknownHostException. The wrapper reports no cause and prints the wrapped trace itself, so
      // the trace still reaches the log.
      if (tr instanceof UnknownHostException) {
        Log.e(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) tr));
      } else {
        Log.e(category.getTag(), createFormattedString(format, args), tr);
      }
		}
	}

	public static void e(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
      if (tr instanceof UnknownHostException) {
        // An empty message is passed, so the throwable's trace carries all the content; w and wtf
        // below wrap the same way.
        Log.e(category.getTag(), "", new DpsUnknownHostException((UnknownHostException) tr));
      } else {
        Log.e(category.getTag(), "", tr);
      }
		}
	}

	public static void i(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.i(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void v(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
		}
	}

	public static void w(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.w(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void w(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
      if (tr instanceof UnknownHostException) {
        Log.w(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) tr));
      } else {
        Log.w(category.getTag(), createFormattedString(format, args), tr);
      }
		}
	}

	public static void w(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
      if (tr instanceof UnknownHostException) {
        Log.w(category.getTag(), new DpsUnknownHostException((UnknownHostException) tr));
      } else {
        Log.w(category.getTag(), tr);
      }
		}
	}

	public static void wtf(DpsLogCategory category, String format, Object... args) {
		if (category.isEnabled()) {
			Log.wtf(category.getTag(), createFormattedString(format, args));
		}
	}

	public static void wtf(DpsLogCategory category, Throwable tr, String format, Object... args) {
		if (category.isEnabled()) {
      if (tr instanceof UnknownHostException) {
        Log.wtf(category.getTag(), createFormattedString(format, args), new DpsUnknownHostException((UnknownHostException) tr));
      } else {
        Log.wtf(category.getTag(), createFormattedString(format, args), tr);
      }
		}
	}

	public static void wtf(DpsLogCategory category, Throwable tr) {
		if (category.isEnabled()) {
      if (tr instanceof UnknownHostException) {
        Log.wtf(category.getTag(), new DpsUnknownHostException((UnknownHostException) tr));
      } else {
        Log.wtf(category.getTag(), tr);
      }
		}
	}

	public static void toast(DpsLogCategory category, String format, Object... args) {
		// Unlike the other methods, a null category is accepted here and simply ignored.
		if (category != null && category.isEnabled()) {
			String msg = null;
			if (format != null) {
				msg = createFormattedString(format, args);
			}
			// Logged even when format is null, in which case a null message is written and no
			// toast is shown.
			Log.w(category.getTag(), msg);
			if (msg != null) {
				Toast.makeText(MainApplication.getAppContext(), msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	private static String createFormattedString(String format, Object... args) {
		String txtToLog;
		try {
			// Locale.US keeps number formatting fixed, so %.2f of 1.5 always gives 1.50 rather
			// than a comma decimal under other device locales.
			txtToLog = String.format(Locale.US, format, args);
		} catch (Exception e) {
			// A bad pattern, a mismatched argument such as %d given a String, or a null format is
			// caught here and the exception text is logged instead, so formatting never makes a
			// log call throw.
			txtToLog = e.toString();
		}
		return txtToLog;
	}

	public static String getName(Entity<?> entity) {
		// Uses the entity id when the name is null, so unnamed entities still get a label in log
		// lines.
		return (entity.getName() != null) ? entity.getName() : entity.getEntityId();
	}

	// Prevents the static utility methods in this class from being instantiated.
	private DpsLog() {
	}
}

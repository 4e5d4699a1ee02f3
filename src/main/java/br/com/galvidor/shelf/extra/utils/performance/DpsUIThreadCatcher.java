package br.com.galvidor.shelf.extra.utils.performance;

import android.os.Looper;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

/**
 * Class that is used to detect code that called from within UI thread incorrectly. 
 * <p/>
 * Prints the calling method and a few frames of the call stack.
 */
@SuppressWarnings({"JavadocReference", "ConstantConditions"})
public class DpsUIThreadCatcher
{
  //---------------------------------------------------------------------------------------------
  // STATICS
  //---------------------------------------------------------------------------------------------

  private static int STACK_DEPTH       = 4;
  // Index 3 is the caller of catchMeIfYouCan, on Android after the getStackTrace and
  // catchMeIfYouCan frames; moving this call into a helper shifts it.
  private static int STACK_BEGIN_INDEX = 3;

  //---------------------------------------------------------------------------------------------
  // PUBLICS
  //---------------------------------------------------------------------------------------------

  /**
   * Prints current stack when called from within UI thread
   * <p/>
   * <b>NOTE:</b> only does it when the PERFORMANCE log category is enabled.
   */
  @SuppressWarnings("ConstantConditions")
  public static void catchMeIfYouCan()
  {
    if (DpsLogCategory.PERFORMANCE.isEnabled())
    {
      if (Looper.myLooper() == Looper.getMainLooper())
      {
        int stackIndex = STACK_BEGIN_INDEX;
        // Logs the caller plus frames 4 to 6, the caller's own callers.
        int stackEndIndex =  STACK_BEGIN_INDEX + STACK_DEPTH;
        // Too short a stack for index 6 throws ArrayIndexOutOfBoundsException.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        //Get this method's caller
        StackTraceElement element = stackTraceElements[stackIndex++];
        String methodName = element.getMethodName();
        String className = element.getClassName();
        // Reported only on the main looper; off it, the call is silent.
        DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className, methodName);
        while (stackIndex < stackEndIndex)
        {
          DpsLog.w(DpsLogCategory.PERFORMANCE, stackTraceElements[stackIndex++].toString());
        }
      }
    }
  }
}

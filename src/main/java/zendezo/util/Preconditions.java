/*
 * Guards that throw on a null reference or a false condition, with a message built through
 * String.format. Both public checks pass logOnly as false, so a failing check always throws
 * NullPointerException or IllegalArgumentException.
 */
package zendezo.util;

import java.util.IllegalFormatException;

public final class Preconditions {

    private static String format(String template, Object... args) {
        template = String.valueOf(template);  // null -> "null"

        try {
            // Uses String.format's % specifiers and ignores surplus arguments: "id %s missing"
            // with the single "" argument becomes "id  missing", and a template without specifiers
            // comes back unchanged.
            return String.format(template, args);
        } catch (IllegalFormatException e) {
            // If the message format was malformed, we still want to return the message, so don't
            // allow this exception to propagate.
            FileLogger.logError("", "ZendeZo preconditions had a format exception: " + e
                    .getMessage());
        }
        // Reached only after a format exception; the raw template is returned unformatted.
        return template;
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        checkObject(reference, false, errorMessage, "");
    }

    public static void checkArgument(boolean expression,
                                     String errorMessage) {
        checkCondition(expression, false, errorMessage, "");
    }

    private static boolean checkObject(Object reference, boolean logOnly, String
            errorMessageTemplate,
                                       Object... errorMessageArgs) {
        if (reference == null) {
            String msg = format(errorMessageTemplate, errorMessageArgs);
            // With logOnly the failure is written to the error log and reported as false instead
            // of thrown.
            if (logOnly) {
                FileLogger.logError("", msg);
                return false;
            } else {
                throw new NullPointerException(msg);
            }
        }
        return true;
    }

    private static boolean checkCondition(boolean condition, boolean logOnly,
                                          String errorMessageTemplate, Object...
                                                  errorMessageArgs) {
        if (!condition) {
            String msg = format(errorMessageTemplate, errorMessageArgs);
            if (logOnly) {
                FileLogger.logError("", msg);
                return false;
            } else {
                throw new IllegalArgumentException(msg);
            }
        }
        return true;
    }
}

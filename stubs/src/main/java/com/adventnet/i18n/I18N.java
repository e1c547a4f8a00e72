/* Stand-in for the host server's I18N: looks a key up in the resource bundle ApplicationResources when the classpath
 * has one, and formats it with the arguments ({0}, {1}, ...). Without the bundle or the key, the text is the key
 * followed by its arguments. A single argument holding "@@@" stands for several arguments, as the host's event-log
 * remarks pass them. */
package com.adventnet.i18n;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public class I18N {

    private static final String BUNDLE = "ApplicationResources";
    private static final String ARGUMENT_SEPARATOR = "@@@";

    public static String getMsg(String key, Object... args) {
        if (key == null) {
            return null;
        }
        Object[] arguments = splitArguments(args);
        String pattern = lookUp(key);
        if (pattern == null) {
            return arguments.length == 0 ? key
                    : key + " " + Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(", "));
        }
        return arguments.length == 0 ? pattern : new MessageFormat(pattern, Locale.getDefault()).format(arguments);
    }

    private static Object[] splitArguments(Object[] args) {
        if (args == null) {
            return new Object[0];
        }
        if (args.length == 1 && args[0] instanceof String && ((String) args[0]).contains(ARGUMENT_SEPARATOR)) {
            return ((String) args[0]).split(ARGUMENT_SEPARATOR, -1);
        }
        return args;
    }

    private static String lookUp(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE, Locale.getDefault()).getString(key);
        } catch (MissingResourceException ex) {
            return null;
        }
    }
}

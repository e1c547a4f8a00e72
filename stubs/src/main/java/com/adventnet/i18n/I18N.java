/* Stand-in for the host server's I18N: the host's message bundles are not here, so the text of a key is the key
 * followed by its arguments. A single argument holding "@@@" stands for several arguments, as the host's event-log
 * remarks pass them. */
package com.adventnet.i18n;

import java.util.Arrays;
import java.util.stream.Collectors;

public class I18N {

    private static final String ARGUMENT_SEPARATOR = "@@@";

    public static String getMsg(String key, Object... args) {
        if (key == null) {
            return null;
        }
        Object[] arguments = splitArguments(args);
        return arguments.length == 0 ? key
                : key + " " + Arrays.stream(arguments).map(String::valueOf).collect(Collectors.joining(", "));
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
}

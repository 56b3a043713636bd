/*
 * Parses extension header values into Extension objects, and finds by reflection the parameter
 * type of a named public method.
 */
package jeus.websocket.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.websocket.Extension;

public class Util {
    public static void parseExtensionHeader(List<Extension> result, String header) {
        // Quotes are stripped first, then items split on commas and each item on semicolons into a
        // name and parameters; example: "a; x=1, b" gives a with x=1, then b with none.
        for (String extension : header.replace("\"", "").trim().split("\\s*,\\s*")) {
            String[] parts = extension.split("\\s*;\\s*");
            List<Extension.Parameter> parameters = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) {
                String[] nameValue = parts[i].split("\\s*=\\s*", 2);
                parameters.add(new Extension.Parameter() {
                    public String getName() {
                        return nameValue[0];
                    }

                    public String getValue() {
                        // A parameter written without "=" gets a null value.
                        return nameValue.length == 2 ? nameValue[1] : null;
                    }
                });
            }
            if (parts.length > 0 && !parts[0].isEmpty()) {
                result.add(new Extension() {
                    public String getName() {
                        return parts[0];
                    }

                    public List<Parameter> getParameters() {
                        return parameters;
                    }
                });
            }
        }
    }

    // What the named method takes, or Void, which nothing is an instance of
    static Class<?> getParameterType(Object object, String methodName) {
        for (Method method : object.getClass().getMethods()) {
            // Bridge methods are skipped so a generic implementation reports its declared type,
            // not Object.
            if (method.getName().equals(methodName) && !method.isBridge()) {
                return method.getParameterTypes()[0];
            }
        }
        return Void.class;
    }
}

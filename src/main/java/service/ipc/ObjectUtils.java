package service.ipc;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Prints a message as text: one "name: value" line for each public field that is set, one line for
 * each element of a repeated field.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static String print(Object message) {
        StringBuilder text = new StringBuilder();
        for (Field field : message.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value;
            try {
                value = field.get(message);
            } catch (IllegalAccessException e) {
                continue;
            }
            if (value != null && value.getClass().isArray()) {
                for (int index = 0; index < Array.getLength(value); ++index) {
                    text.append(field.getName()).append(": ").append(Array.get(value, index)).append('\n');
                }
            } else if (value != null) {
                text.append(field.getName()).append(": ").append(value).append('\n');
            }
        }
        return text.toString();
    }
}

package com.evvalor.utilities;

import java.lang.reflect.Field;

public class Types {

    /**
     * Casts the given object into the given type if possible.
     *
     * @param clazz  The class to cast the source object to.
     * @param source The source object to cast into a target object.
     * @return target The source parameter cast into a target object if such a cast is possible or null, guaranteeing no {@link ClassCastException}.
     */
    public static <Base, Target extends Base> Target safeCast(Class<Target> clazz, Base source) {
        // Null input returns null without logging.
        if (source == null) {
            return null;
        }

        if (clazz.isAssignableFrom(source.getClass())) {
            return clazz.cast(source);
        }

        // Only a real type mismatch reaches this log.
        XLog.e(Types.class, "safeCast failed: %s as %s", source.toString(), clazz.getName());

        return null;
    }

    /**
     * Matches case-insensitive string values to their appropriate {@link Enum} instances, if possible. If a match is not found, will return {@code null}
     *
     * @param enumClass The class of the enum type, or {@link Enum}.
     * @param value     The string value to match to an enum value.
     * @return The matching Enum value if a match is found, else {@code null}
     */
    public static <T extends Enum<T>> T valueOfEnum(Class<T> enumClass, String value) {
        return valueOfEnum(enumClass, value, null);
    }

    /**
     * Matches case-insensitive string values to their appropriate {@link Enum} instances, if possible. If a match is not found, will return the default value specified by {@code defaultValue}. In
     * the case of an available match, and an enum of more than one constant with the same lowercase value, the first one encountered will be returned.
     *
     * @param enumClass    The class of the enum type, or {@link Enum}.
     * @param value        The string value to match to an enum value.
     * @param defaultValue The value to return if no match is found.
     * @return The matching Enum value if a match is found, else returns {@code defaultValue} as specified by the second parameter.
     */
    public static <T extends Enum<T>> T valueOfEnum(Class<T> enumClass, String value, T defaultValue) {
        // Matches on toString(), not name(), so an overridden toString changes what matches.
        // Constants come in declaration order, so the first match wins. A null value never matches
        // and gives defaultValue.
        for (T tempValue : enumClass.getEnumConstants()) {
            if (tempValue.toString().equalsIgnoreCase(value)) {
                return tempValue;
            }
        }

        return defaultValue;
    }

    /**
     * No arguments, or all null, gives null.
     */
    public static <T> T firstNonNull(T... vals) {
        for (T val : vals) {
            if (val != null) {
                return val;
            }
        }

        return null;
    }

    /**
     * getFields lists public fields only, inherited and static ones included, one line each.
     * Example: "Point\n - x=1\n - y=2". Unreadable fields are left out.
     */
    public static String dumpPublicFields(Object obj) {
        StringBuilder dump = new StringBuilder(obj.getClass().getSimpleName());
        for (Field f : obj.getClass().getFields()) {
            try {
                Object val = f.get(obj);
                dump.append(String.format("\n - %s=%s", f.getName(), val));
            } catch (IllegalAccessException e) {
                // Skip fields that can't be read
            }
        }

        return dump.toString();
    }
}

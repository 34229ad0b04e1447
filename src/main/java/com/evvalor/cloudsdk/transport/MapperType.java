/*
 * Builds Jackson collection and map types for verifyResponse(JavaType, ...), where a plain Class
 * cannot carry element types. For example, forCollection(List.class, Foo.class) describes
 * List<Foo>. forMap always uses Map as the container.
 */
package com.evvalor.cloudsdk.transport;

import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.Collection;
import java.util.Map;

public class MapperType {
    public static CollectionType forCollection(final Class<? extends Collection> type, final Class<?> elementType) {
        return TypeFactory.defaultInstance().constructCollectionType(type, elementType);
    }

    public static MapType forMap(final Class<?> keyType, final Class<?> valueType) {
        return TypeFactory.defaultInstance().constructMapType(Map.class, keyType, valueType);
    }
}

/*
 * Replacement for the maker's library class of the same name, which cannot be had:
 * written from its callers in this project, with only the members they use.
 */
package com.garnolor.dqc.commons.serialize;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.Function;

/**
 * Plain text serializers of simple value classes: toString one way, valueOf the other; null stays
 * null both ways.
 */
public final class StringSerializerFactory {
    private StringSerializerFactory() {
    }

    /**
     * @param type String, Integer, Long, BigInteger, BigDecimal or Boolean
     */
    public static IStringSerializer getSerializer(Class<?> type) {
        Function<String, Object> parser;
        if (type == String.class) {
            parser = s -> s;
        } else if (type == Integer.class) {
            parser = Integer::valueOf;
        } else if (type == Long.class) {
            parser = Long::valueOf;
        } else if (type == BigInteger.class) {
            parser = BigInteger::new;
        } else if (type == BigDecimal.class) {
            parser = BigDecimal::new;
        } else if (type == Boolean.class) {
            parser = Boolean::valueOf;
        } else {
            throw new IllegalArgumentException("No serializer for " + type);
        }
        return new IStringSerializer() {
            @Override
            public String serialize(Object value) {
                return value == null ? null : value.toString();
            }

            @Override
            public Object deserialize(String text) {
                return text == null ? null : parser.apply(text);
            }
        };
    }
}

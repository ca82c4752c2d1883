/*
 * Wraps one shared Jackson ObjectMapper with the protobuf module registered, so protobuf message
 * classes convert to and from JSON bytes. Each method rethrows Jackson's checked IOException
 * unchecked, so callers need no try blocks.
 */
package xin.alum.aim.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;

/**
 * JSON 读写，protobuf 生成的类也能读写。失败时抛出 UncheckedIOException。
 */
public final class JSONUtils {
    /**
     * A configured ObjectMapper is thread-safe, so this one static instance serves all callers.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new ProtobufModule());

    private JSONUtils() {
    }

    public static byte[] toJSONByte(Object o) {
        try {
            return MAPPER.writeValueAsBytes(o);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike the Class overload, a TypeReference keeps generic arguments, such as the element type
     * of a List, which would otherwise be erased.
     */
    public static <T> T fromJson(byte[] json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

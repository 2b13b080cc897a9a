package com.tortavik.bsp_region_guard.storage;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Just enough of REDIS serialization protocol to talk to Redis: build a command as RESP arrays
 * of bulk strings, and read back the reply types used here. Zero dependencies.
 */
public final class Resp {

    private static final int MAX_BULK = 64 * 1024 * 1024;

    private Resp() {
    }

    /** Writes {@code *N} then N bulk strings, so any command is one write away from Redis. */
    public static void command(OutputStream out, String... args) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        buf.write(("*" + args.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        for (String a : args) bulk(buf, a);
        out.write(buf.toByteArray());
        out.flush();
    }

    /** One {@code $len} bulk string. */
    public static void bulk(OutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write(("$" + bytes.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.write('\r');
        out.write('\n');
    }

    /**
     * Reads one reply: simple strings and bulk strings as String, error as {@link Error},
     * integer as Long, arrays (published messages arrive as arrays) as List.
     */
    public static Object read(InputStream in) throws IOException {
        return value(in, next(in));
    }

    /** Reads a reply whose first byte was already taken off the stream. */
    public static Object readAfter(InputStream in, int first) throws IOException {
        return value(in, first);
    }

    private static Object value(InputStream in, int first) throws IOException {
        switch (first) {
            case '$' -> {
                int len = Integer.parseInt(line(in));
                if (len < 0) return null;
                if (len > MAX_BULK) {
                    throw new IOException("Redis reply too large: " + len + " bytes");
                }
                byte[] data = in.readNBytes(len);
                if (data.length < len) throw new EOFException("Redis closed the connection");
                next(in);
                next(in);
                return new String(data, StandardCharsets.UTF_8);
            }
            case '+' -> {
                return line(in);
            }
            case '-' -> {
                return new Error(line(in));
            }
            case ':' -> {
                return Long.parseLong(line(in));
            }
            case '*' -> {
                int count = Integer.parseInt(line(in));
                if (count < 0) return null;
                List<Object> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) list.add(read(in));
                return list;
            }
            default -> throw new IOException("Not a Redis reply (first byte " + first + ")");
        }
    }

    public static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException("Redis closed the connection");
        return b;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = next(in)) != '\r') buf.write(b);
        next(in);
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** A -ERR reply. */
    public record Error(String message) {
    }
}

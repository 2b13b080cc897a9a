/*
 * Checks Resp's framing of commands and its reading of replies on in-memory streams, with no
 * server involved.
 */
package com.tortavik.bsp_region_guard.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** RedisLink's RESP framing: commands as arrays of bulk strings (lengths in bytes), replies of each type. */
class RespTest {
    @Test
    void commandsAreFramedAndRepliesRead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bulk lengths count UTF-8 bytes: h is 1, é is 2 and CR LF is 2, giving $5, and the CR LF
        // inside the value is sent as plain data.
        Resp.command(out, "PUBLISH", "ch", "hé\r\n");
        assertEquals("*3\r\n$7\r\nPUBLISH\r\n$2\r\nch\r\n$5\r\nhé\r\n\r\n", out.toString(UTF_8));

        ByteArrayInputStream in = new ByteArrayInputStream(
                "+OK\r\n-ERR no\r\n:42\r\n$-1\r\n*3\r\n$7\r\nmessage\r\n$2\r\nch\r\n$5\r\nhé\r\n\r\n".getBytes(UTF_8));
        // Each reply type maps to a value: a simple string to String, an error to Resp.Error, an
        // integer to Long, the null bulk $-1 to null, and an array to a List.
        assertEquals("OK", Resp.read(in));
        assertEquals(new Resp.Error("ERR no"), Resp.read(in));
        assertEquals(42L, Resp.read(in));
        assertNull(Resp.read(in));
        assertEquals(List.of("message", "ch", "hé\r\n"), Resp.read(in));
        // A stream at its end, or a bulk cut short, throws EOFException; an unknown type byte
        // throws IOException.
        assertThrows(EOFException.class, () -> Resp.read(in));
        assertThrows(EOFException.class, () -> Resp.read(new ByteArrayInputStream("$5\r\nab".getBytes(UTF_8))));
        assertThrows(IOException.class, () -> Resp.read(new ByteArrayInputStream("?x\r\n".getBytes(UTF_8))));
    }
}

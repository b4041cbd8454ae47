/*
 * Reads a native crash trace in protobuf wire format, capped at 4 MiB, and checks that its process
 * id, thread id and signal agree with a GameDumpFile. It then turns the crashing thread's stack
 * into at most 48 "library+0xoffset" strings. Cursor walks the fields of a byte range, and child
 * opens the payload of the last length-delimited field as a nested message. Only when frames are
 * found are the crash's thread, signal, code and ABI filled in.
 */
package com.welvifen.ru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NativeCrashFrames {
    private static final int LIMIT = 4 * 1024 * 1024;

    // Parses a protobuf-encoded native crash trace and returns the frames of the crashing thread.
    static List<String> read(InputStream input, GameDumpFile crash) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            // The size is checked before each write, so a trace over 4,194,304 bytes throws
            // instead of growing the buffer.
            if (raw.size() + count > LIMIT) {
                throw new IOException("trace size");
            }
            raw.write(buffer, 0, count);
        }
        byte[] bytes = raw.toByteArray();
        Cursor root = new Cursor(bytes, 0, bytes.length);
        List<Cursor> threads = new ArrayList<>();
        int pid = 0;
        int tid = 0;
        int signal = 0;
        int code = 0;
        int architecture = -1;
        // A tag packs the field number with the wire type in its low three bits. So 8, 40 and 48
        // are varint fields 1, 5 and 6, while 82 and 130 are nested messages in fields 10 and 16.
        // Repeated 130 entries are kept as threads, at most 2048 of them. A field that appears
        // again overwrites the earlier value.
        while (root.next()) {
            if (root.tag == 8) {
                architecture = (int) root.value;
            }
            if (root.tag == 40) {
                pid = (int) root.value;
            }
            if (root.tag == 48) {
                tid = (int) root.value;
            }
            if (root.tag == 82) {
                // Inside the field-10 message, tag 8 supplies the signal and tag 24 the code.
                Cursor info = root.child();
                while (info.next()) {
                    if (info.tag == 8) {
                        signal = (int) info.value;
                    }
                    if (info.tag == 24) {
                        code = (int) info.value;
                    }
                }
            }
            if (root.tag == 130 && threads.size() < 2048) {
                threads.add(root.child());
            }
        }
        // Rejects traces with a different pid, a non-positive tid, or a signal outside 1–64. When
        // crash.tid is already set, the trace must also repeat that tid and signal. With crash.tid
        // 0, any positive tid passes.
        if (pid != crash.pid || tid <= 0 || signal <= 0 || signal > 64 ||
                crash.tid != 0 && (crash.tid != tid || crash.signal != signal)) {
            return Collections.emptyList();
        }
        for (Cursor thread : threads) {
            long current = -1;
            Cursor stack = null;
            // In each thread, tag 8 holds its id and tag 18 its stack message.
            while (thread.next()) {
                if (thread.tag == 8) {
                    current = thread.value;
                }
                if (thread.tag == 18) {
                    stack = thread.child();
                }
            }
            // The first thread whose id equals the crashing tid decides the outcome: its list is
            // returned even when empty, and later threads are never examined.
            if (current != tid || stack == null) {
                continue;
            }
            List<String> result = new ArrayList<>();
            // Only tag-34 entries of the stack are frames, and reading stops after 48 results.
            while (stack.next() && result.size() < 48) {
                if (stack.tag != 34) {
                    continue;
                }
                Cursor frame = stack.child();
                String library = "";
                long offset = 0;
                // Tag 8 is the offset and tag 50 the mapped path, reduced to its last segment. For
                // example, "/system/lib64/libc.so" at offset 6699 gives "libc.so+0x1a2b".
                while (frame.next()) {
                    if (frame.tag == 8) {
                        offset = frame.value;
                    }
                    if (frame.tag == 50) {
                        String path = frame.string();
                        library = path.substring(path.lastIndexOf('/') + 1);
                    }
                }
                // Names outside the pattern drop the frame. This includes the empty name left when
                // a frame has no path or its path exceeds 1024 bytes.
                if (library.matches("[A-Za-z0-9_.-]{1,80}")) {
                    result.add(library + "+0x" + Long.toHexString(offset));
                }
            }
            if (!result.isEmpty()) {
                crash.tid = tid;
                crash.signal = signal;
                crash.code = code;
                // The ABI is set only for architecture 1 or 3. Any other value, including a
                // missing field (-1), leaves crash.abi unchanged.
                if (architecture == 1) {
                    crash.abi = "arm64-v8a";
                }
                if (architecture == 3) {
                    crash.abi = "x86_64";
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    // Minimal protobuf wire-format reader over a byte range.
    private static final class Cursor {
        final byte[] bytes;
        final int end;
        int pos;
        int start;
        int tag;
        long value;

        Cursor(byte[] bytes, int position, int end) {
            this.bytes = bytes;
            pos = position;
            this.end = end;
        }

        /**
         * Decodes a little-endian base-128 varint. For example, bytes 0xAC 0x02 give 0x2C | 2 << 7
         * = 300. At shift 63, only the lowest bit may be set. A larger tenth byte, or running out
         * of bytes before a byte with a clear high bit, throws "varint".
         */
        long number() throws IOException {
            long result = 0;
            for (int shift = 0; shift < 64 && pos < end; shift += 7) {
                byte next = bytes[pos++];
                if (shift == 63 && (next & 0xfe) != 0) {
                    break;
                }
                result |= (long) (next & 0x7f) << shift;
                if ((next & 0x80) == 0) {
                    return result;
                }
            }
            throw new IOException("varint");
        }

        /**
         * A tag of zero or less throws. Varints store their value and leave start unchanged.
         * Length-delimited fields read a length prefix, and types 1 and 5 use fixed lengths of 8
         * and 4. Any other type gives -1 and throws, as does a length past end. Afterwards start
         * and pos bracket the payload.
         */
        boolean next() throws IOException {
            if (pos == end) {
                return false;
            }
            tag = (int) number();
            if (tag <= 0) {
                throw new IOException("tag");
            }
            int type = tag & 7;
            long length;
            if (type == 0) {
                value = number();
                return true;
            }
            if (type == 2) {
                length = number();
            } else {
                length = type == 1 ? 8 : type == 5 ? 4 : -1;
            }
            if (length < 0 || length > end - pos) {
                throw new IOException("field");
            }
            start = pos;
            pos += (int) length;
            return true;
        }

        /**
         * Valid only right after next returned a length-delimited field, since it reuses start and
         * pos as the nested range.
         */
        Cursor child() {
            return new Cursor(bytes, start, pos);
        }

        String string() {
            if (pos - start > 1024) {
                return "";
            }
            return new String(bytes, start, pos - start, StandardCharsets.UTF_8);
        }
    }
}

#!/usr/bin/env python3
"""Builds the /lng string resource read by Main.loadStrings from texts.txt.

Usage: python3 tools/lng.py src/main/lng/texts.txt <out file>

texts.txt: one "<id><TAB><text>" line per global id 0-528 ('#' lines and empty lines are
skipped; in a text "\\n" is a line break and "\\\\" a backslash). Output: 15 big-endian 4-byte
offsets from the file start, one per group (language * 3 + segment), then per group a 2-byte
string count, a 2-byte longest length, each length in one byte (two when >= 128: low 7 bits
| 0x80, then length >> 7) and the strings as ISO-8859-1 bytes. All five languages carry the
same texts; identical groups share one copy of the data, stored smallest first.
"""
import os
import struct
import sys

SEGMENTS = (115, 236, 178)
LANGUAGES = 5


def fail(msg):
    sys.exit("lng.py: " + msg)


def read_texts(path):
    texts = {}
    with open(path, encoding="utf-8") as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip("\r\n")
            if not line or line.startswith("#"):
                continue
            id_part, tab, text = line.partition("\t")
            if not tab or not id_part.isdigit():
                fail("%s:%d: expected <id><TAB><text>" % (path, n))
            i = int(id_part)
            if i >= sum(SEGMENTS):
                fail("%s:%d: id %d out of range" % (path, n, i))
            if i in texts:
                fail("%s:%d: id %d given twice" % (path, n, i))
            text = text.replace("\\\\", "\0").replace("\\n", "\n").replace("\0", "\\")
            bad = [ch for ch in text if ord(ch) > 255]
            if bad:
                fail("%s:%d: id %d has a character above 255: %r" % (path, n, i, bad[0]))
            texts[i] = text.encode("iso-8859-1")
    missing = [i for i in range(sum(SEGMENTS)) if i not in texts]
    if missing:
        fail("missing ids: %s" % missing)
    return texts


def group(strings):
    out = struct.pack(">HH", len(strings), max(len(s) for s in strings))
    for s in strings:
        if len(s) >= 128 * 128:
            fail("text too long (%d bytes)" % len(s))
        out += bytes([len(s)]) if len(s) < 128 else bytes([len(s) & 0x7F | 0x80, len(s) >> 7])
    return out + b"".join(strings)


def main():
    if len(sys.argv) != 3:
        fail("usage: lng.py texts.txt out")
    texts = read_texts(sys.argv[1])
    blocks, first = [], 0
    for size in SEGMENTS:
        blocks.append(group([texts[i] for i in range(first, first + size)]))
        first += size
    # Distinct groups are stored smallest first, which keeps every group start low: loadStrings
    # trusts a single skip(), and a buffered stream skips no further than the bytes it holds.
    groups = [blocks[seg] for lang in range(LANGUAGES) for seg in range(len(SEGMENTS))]
    placed, data = {}, b""
    for block in sorted(set(groups), key=lambda b: (len(b), b)):
        placed[block] = 4 * len(groups) + len(data)
        data += block
    offsets = [placed[block] for block in groups]
    os.makedirs(os.path.dirname(os.path.abspath(sys.argv[2])), exist_ok=True)
    with open(sys.argv[2], "wb") as f:
        f.write(b"".join(struct.pack(">I", o) for o in offsets) + data)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Writes src/main/resources/text.bin, the text file MenuCanvas.readLines reads (gaps.md 4.1).

Input: tools/text.txt (front end) and, if present, tools/text_community.txt (community, ids 40..79); one entry a line,
"ID<TAB>text", "\\n" in a text is a line break. Output: short n, n pairs of ints (first id, end id) for the sections
0 = labels [0,33), 1 = menu text [33,119), 2 = game text [119,200); then every id from 0 to 199 as a Java UTF string
(modified UTF-8, as DataOutputStream.writeUTF writes), an empty string where no entry is given.
Run from the project folder: python3 tools/mktext.py
"""
import os
import struct
import sys

SECTIONS = [(0, 33), (33, 119), (119, 200)]
HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', 'text.bin')


def java_utf(text):
    data = bytearray()
    for unit in struct.unpack('>%dH' % (len(text.encode('utf-16-be')) // 2), text.encode('utf-16-be')):
        if 0 < unit < 0x80:
            data.append(unit)
        elif unit < 0x800:
            data += bytes([0xc0 | unit >> 6, 0x80 | unit & 0x3f])
        else:
            data += bytes([0xe0 | unit >> 12, 0x80 | unit >> 6 & 0x3f, 0x80 | unit & 0x3f])
    if len(data) > 65535:
        sys.exit('text too long: %r' % text[:40])
    return struct.pack('>H', len(data)) + bytes(data)


def read_entries(path, entries):
    with open(path, encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line.strip():
                continue
            key, sep, text = line.partition('\t')
            if not sep or not key.isdigit():
                sys.exit('%s:%d: expected ID<TAB>text' % (path, number))
            ident = int(key)
            if not 0 <= ident < SECTIONS[-1][1]:
                sys.exit('%s:%d: id %d out of range' % (path, number, ident))
            if ident in entries:
                sys.exit('%s:%d: id %d given twice' % (path, number, ident))
            entries[ident] = text.replace('\\n', '\n')


def main():
    entries = {}
    read_entries(os.path.join(HERE, 'text.txt'), entries)
    community = os.path.join(HERE, 'text_community.txt')
    if os.path.exists(community):
        read_entries(community, entries)
    out = bytearray(struct.pack('>h', len(SECTIONS)))
    for start, end in SECTIONS:
        out += struct.pack('>ii', start, end)
    for ident in range(SECTIONS[-1][1]):
        out += java_utf(entries.get(ident, ''))
    with open(OUT, 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Swaps resource type ids 0x01 and 0x04 of package 0x7f in an aapt 1 apk and its R.java files.

aapt 1 always gives attrs type 0x01, while the app's code (AttrIds) reads its attrs at type 0x04.
Usage: swap-attr-type.py <resources.ap_> <R.java source dir>
"""
import os, re, struct, sys, zipfile

REF_TYPES = (1, 2, 7, 8)  # reference, attribute, dynamic reference, dynamic attribute


def swap_id(v):
    top = v >> 16
    if top == 0x7f01:
        return 0x7f040000 | (v & 0xffff)
    if top == 0x7f04:
        return 0x7f010000 | (v & 0xffff)
    return v


def swap_word(b, off):
    struct.pack_into('<I', b, off, swap_id(struct.unpack_from('<I', b, off)[0]))


def swap_value(b, off):  # Res_value: size u16, res0 u8, dataType u8, data u32
    if b[off + 3] in REF_TYPES:
        swap_word(b, off + 4)


def chunks(b, start, end):
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', b, start)
        yield ctype, hsize, start, size
        start += size


def fix_type_chunk(b, c, hsize):
    count, entries_start = struct.unpack_from('<II', b, c + 12)
    for i in range(count):
        off = struct.unpack_from('<I', b, c + hsize + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = c + entries_start + off
        esize, eflags = struct.unpack_from('<HH', b, e)
        if eflags & 1:  # complex: parent, count, then maps of name + Res_value
            swap_word(b, e + 8)
            n = struct.unpack_from('<I', b, e + 12)[0]
            for m in range(n):
                mp = e + esize + 12 * m
                swap_word(b, mp)
                swap_value(b, mp + 4)
        else:
            swap_value(b, e + esize)


def fix_arsc(b):
    _, hsize, size = struct.unpack_from('<HHI', b, 0)
    for ctype, chsize, p, psize in chunks(b, hsize, size):
        if ctype != 0x0200 or struct.unpack_from('<I', b, p + 8)[0] != 0x7f:
            continue
        type_strings = p + struct.unpack_from('<I', b, p + 268)[0]
        idx = type_strings + struct.unpack_from('<H', b, type_strings + 2)[0]
        first, fourth = struct.unpack_from('<I', b, idx)[0], struct.unpack_from('<I', b, idx + 12)[0]
        struct.pack_into('<I', b, idx, fourth)
        struct.pack_into('<I', b, idx + 12, first)
        for t, th, c, _ in chunks(b, p + chsize, p + psize):
            if t in (0x0201, 0x0202):
                b[c + 8] = {1: 4, 4: 1}.get(b[c + 8], b[c + 8])
            if t == 0x0201:
                fix_type_chunk(b, c, th)


def fix_xml(b):
    _, hsize, size = struct.unpack_from('<HHI', b, 0)
    for t, th, c, csize in chunks(b, hsize, size):
        if t == 0x0180:
            for w in range(c + th, c + csize, 4):
                swap_word(b, w)
        elif t == 0x0102:
            ext = c + th
            astart, asize, acount = struct.unpack_from('<HHH', b, ext + 8)
            for i in range(acount):
                swap_value(b, ext + astart + asize * i + 12)
        elif t == 0x0104:
            swap_value(b, c + th + 4)


def main(apk, rdir):
    tmp = apk + '.tmp'
    with zipfile.ZipFile(apk) as zin, zipfile.ZipFile(tmp, 'w') as zout:
        for info in zin.infolist():
            data = bytearray(zin.read(info))
            if info.filename == 'resources.arsc':
                fix_arsc(data)
            elif info.filename.endswith('.xml') and data[:2] == b'\x03\x00':
                fix_xml(data)
            zout.writestr(info, bytes(data))
    os.replace(tmp, apk)
    pattern = re.compile(r'0x7f0([14])([0-9a-f]{4})')
    for root, _, files in os.walk(rdir):
        for name in files:
            if name == 'R.java':
                path = os.path.join(root, name)
                text = open(path, encoding='utf-8').read()
                text = pattern.sub(lambda m: '0x7f0%s%s' % ('4' if m.group(1) == '1' else '1', m.group(2)), text)
                open(path, 'w', encoding='utf-8').write(text)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])

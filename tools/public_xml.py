#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: pins every resource defined under src/main/res
to its id in the given R classes, so that aapt gives them the ids the Java code holds.
Run from the project root after adding or removing a resource."""
import os, re

RS = ['src/main/java/it/fenrarel/spesaself/R.java', 'src/main/java/it/app3/android/apps/mss/R.java']
RES = 'src/main/res'
ids = {}
for path in RS:
    text = open(path).read()
    for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S):
        for name, value in re.findall(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', body):
            ids[(cls, name)] = int(value, 0)

defined = set((t, n) for t, n in ids if t == 'id')
for folder in os.listdir(RES):
    kind = folder.split('-')[0]
    for f in os.listdir(os.path.join(RES, folder)):
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
        elif f not in ('public.xml', 'ids.xml'):
            text = open(os.path.join(RES, folder, f)).read()
            for tag, name in re.findall(r'<(string|color|dimen|style|attr|string-array|integer-array|array|drawable)\s[^>]*?name="([^"]+)"', text):
                kind2 = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                defined.add((kind2, name.replace('.', '_')))

names = {}
for folder in os.listdir(RES):
    if folder.startswith('values'):
        for f in os.listdir(os.path.join(RES, folder)):
            for tag, name in re.findall(r'<(style)\s[^>]*?name="([^"]+)"', open(os.path.join(RES, folder, f)).read()):
                names[('style', name.replace('.', '_'))] = name

pins = sorted((v, t, n) for (t, n), v in ids.items() if (t, n) in defined and t != 'styleable')
with open(os.path.join(RES, 'values', 'public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py: the ids of the given R classes. -->\n<resources>\n')
    for v, t, n in pins:
        out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (t, names.get((t, n), n), v))
    out.write('</resources>\n')
with open(os.path.join(RES, 'values', 'ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for v, t, n in pins:
        if t == 'id':
            out.write('    <item type="id" name="%s"/>\n' % n)
    out.write('</resources>\n')

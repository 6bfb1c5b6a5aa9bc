"""Rewrites aapt2-only syntax in a copy of a library's res/ so that aapt v1 takes it."""
import os, re, sys

root = sys.argv[1]
paths = [os.path.join(d, f) for d, _, fs in os.walk(root) for f in fs if f.endswith('.xml')]
macros = {}
for p in paths:
    for name, value in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', open(p, encoding='utf-8').read()):
        macros[name] = value.strip()
for p in paths:
    s = t = open(p, encoding='utf-8').read()
    # macros: their values in place of the references
    s = re.sub(r'<macro name="[^"]*">[^<]*</macro>\s*', '', s)
    for _ in range(3):
        s = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
    if 'values' in os.path.basename(os.path.dirname(p)):
        # no format on an android: attr inside a styleable
        s = re.sub(r'<attr format="[^"]*" name="(android:[^"]*)"', r'<attr name="\1"', s)
        s = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', s)
        # percent dimens as items
        s = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
    else:
        # forward @id/ references: declare them where they are used
        s = re.sub(r'"@id/', '"@+id/', s)
    if s != t:
        open(p, 'w', encoding='utf-8').write(s)

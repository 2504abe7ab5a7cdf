#!/usr/bin/env python3
"""Rewrite the <excludes> block of pom.xml and the left-out table of README.md from a list of paths.
usage: set-excludes.py EXCLUDE_LIST  (run from the repository root; paths relative to src/main/java)"""
import collections, re, sys
ex = sorted({l.strip() for l in open(sys.argv[1]) if l.strip()})
pom = open('pom.xml').read()
body = '\n'.join('            <exclude>%s</exclude>' % e for e in ex)
pom = re.sub(r'(<excludes>\n).*?(\n\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), pom, count=1, flags=re.S)
open('pom.xml', 'w').write(pom)

def fold(p):
    s = p.split('/')[:-1]
    if s[:3] == ['com', 'albenex', 'pss']:
        if len(s) > 4 and s[3] == 'manager' and s[4] in ('logic', 'webserver', 'model', 'db'): return '/'.join(s[:6])
        if len(s) > 3 and s[3] == 'manager': return '/'.join(s[:5])
        return '/'.join(s[:4])
    return '/'.join(s[:3])
c = collections.Counter(fold(e) for e in ex)
table = '| folder | files |\n| --- | ---: |\n' + ''.join('| `%s` | %d |\n' % (d, n) for d, n in sorted(c.items()))
readme = open('README.md').read()
start = readme.index('<!-- left-out table -->')
end = readme.index('<!-- end of left-out table -->')
readme = readme[:start] + '<!-- left-out table -->\n' + table + readme[end:]
open('README.md', 'w').write(readme)

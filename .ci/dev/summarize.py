import re, sys, collections
log, quiet, prefixes = sys.argv[1], sys.argv[2] == '1', sys.argv[3:]
lines = open(log, errors='replace').read().split('\n')
rx = re.compile(r'^(\S+\.java):(\d+): error: (.*)$')
errs = []  # (file, line, msg, detail)
i = 0
while i < len(lines):
    m = rx.match(lines[i])
    if m:
        det = []
        j = i + 1
        while j < len(lines) and not rx.match(lines[j]) and not re.match(r'^\d+ errors?$', lines[j]):
            det.append(lines[j]); j += 1
        errs.append((m.group(1), int(m.group(2)), m.group(3), det)); i = j
    else:
        i += 1
allfiles = set(e[0] for e in errs)
print('whole tree: %d errors in %d files' % (len(errs), len(allfiles)))
mine = [e for e in errs if any(e[0].startswith(p) for p in prefixes)] if prefixes else []
if not prefixes: sys.exit(0)
files = collections.Counter(e[0] for e in mine)
print('under %s: %d errors in %d files' % (' '.join(prefixes), len(mine), len(files)))
sym = collections.Counter()
for f, l, msg, det in mine:
    s = [d.strip() for d in det if d.strip().startswith(('symbol:', 'location:'))]
    sym[msg + ' | ' + ' | '.join(s)] += 1
print('-- most frequent errors (message | symbol | location):')
for k, n in sym.most_common(60 if quiet else 200):
    print('%5d  %s' % (n, k[:300]))
if not quiet:
    print('-- files with most errors:')
    for f, n in files.most_common(40): print('%5d  %s' % (n, f))

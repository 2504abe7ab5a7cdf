#!/usr/bin/env python3
"""Iterative compile: drop files with errors until the rest compiles.
usage: fixpoint.py SRCROOT LISTFILE OUTLIST [WORKDIR]"""
import os, re, subprocess, sys, collections
src, listfile, outlist = sys.argv[1:4]
work = sys.argv[4] if len(sys.argv) > 4 else '/tmp/fixpoint'
os.makedirs(work, exist_ok=True)
JAVA = '/usr/lib/jvm/temurin-25-jdk-amd64/bin/javac'
cp = open(os.environ.get('PSS_CP', os.path.join(os.path.dirname(os.path.abspath(__file__)), '../../target/cp.txt'))).read().strip()
lombok = os.path.expanduser('~/.m2/repository/org/projectlombok/lombok/1.18.42/lombok-1.18.42.jar')
files = [l.strip() for l in open(listfile) if l.strip()]
rx = re.compile(r'^(/\S+\.java):\d+: error:')
it = 0
while True:
    it += 1
    with open(work + '/files.txt', 'w') as f:
        f.write('\n'.join(os.path.join(src, x) for x in files))
    out = work + '/out'
    subprocess.run(['rm', '-rf', out]); os.makedirs(out)
    r = subprocess.run([JAVA, '-J-Xmx6g', '-J-Xss16m', '--release', '21', '-encoding', 'UTF-8', '-Xmaxerrs', '10000000',
                        '-nowarn', '-Xlint:none', '-XDshould-stop.ifError=FLOW', '-d', out, '-cp', cp, '-sourcepath', '',
                        '-processorpath', lombok, '@' + work + '/files.txt'], capture_output=True, text=True)
    log = r.stdout + r.stderr
    open(work + '/log%d.txt' % it, 'w').write(log)
    bad = set()
    for l in log.splitlines():
        m = rx.match(l)
        if m: bad.add(os.path.relpath(m.group(1), src))
    print('iteration %d: %d files, %d with errors, rc=%d' % (it, len(files), len(bad), r.returncode), flush=True)
    if not bad:
        if r.returncode != 0: print(log[-3000:])
        break
    files = [x for x in files if x not in bad]
open(outlist, 'w').write('\n'.join(files) + '\n')

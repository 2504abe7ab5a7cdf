#!/usr/bin/env python3
"""Which first-iteration failures make a file drop out of a fixpoint run: trace.py FIXPOINT_WORKDIR com/x/Y (no .java)."""
import re,sys,os,collections
d=sys.argv[1]; target=sys.argv[2]
logs={}
for f in os.listdir(d):
    m=re.match(r'log(\d+)\.txt',f)
    if m: logs[int(m.group(1))]=open(os.path.join(d,f)).read().split('\n')
rx=re.compile(r'^/\S+?/(com/\S+|org/\S+)\.java:\d+: error:')
fail={}  # file -> (iteration, set of symbols)
for it in sorted(logs):
    cur=None
    for l in logs[it]:
        m=rx.match(l)
        if m:
            cur=m.group(1); fail.setdefault(cur,[it,set()])
            if fail[cur][0]!=it: cur=None
            continue
        if cur and 'symbol:' in l:
            s=l.split('symbol:')[1].strip().split()[-1]; fail[cur][1].add(s)
        if cur and 'package' in l and 'does not exist' in l: pass
# simple-name index of failed files
byname=collections.defaultdict(list)
for f in fail: byname[f.rsplit('/',1)[1]].append(f)
roots=collections.Counter(); seen=set()
def walk(f,depth):
    if f in seen: return
    seen.add(f)
    it,syms=fail[f]
    if it==1: roots[f]+=1; return
    for s in syms:
        for g in byname.get(s,[]):
            if fail[g][0]<it: walk(g,depth+1)
walk(target,0)
for r,_ in roots.most_common(): print(r)

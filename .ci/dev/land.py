#!/usr/bin/env python3
"""Snapshot the working tree, find the largest set of sources that compiles, stage it (snapshot content) and
write the exclusion list of the rest to /tmp/land/excl.txt; the exclusion list may not grow."""
import os, subprocess, sys, shutil
MAIN=os.path.abspath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '../..')); SNAP='/tmp/land/src'; J='src/main/java/'
def sh(*a, **k):
    for attempt in range(10):  # another git command may hold the index lock for a moment
        r = subprocess.run(a, capture_output=True, text=True, **k)
        if r.returncode == 0 or 'index.lock' not in r.stderr: break
        import time; time.sleep(1)
    r.check_returncode(); return r.stdout
shutil.rmtree('/tmp/land', ignore_errors=True); os.makedirs(SNAP)
subprocess.run(['rsync','-a','--include=*/','--include=*.java','--exclude=*', MAIN+'/'+J, SNAP+'/'], check=True)
allf=sorted(os.path.relpath(os.path.join(d,f),SNAP) for d,_,fs in os.walk(SNAP) for f in fs if f.endswith('.java'))
allf=[f for f in allf if f.count('.')==1]
# HEAD build set = HEAD tracked java minus HEAD excludes
headpom=sh('git','-C',MAIN,'show','HEAD:pom.xml')
import re
headex=set(re.findall(r'<exclude>(.*?)</exclude>',headpom))
headtracked=[l[len(J):] for l in sh('git','-C',MAIN,'ls-tree','-r','--name-only','HEAD',J).split() if l.endswith('.java')]
headbuild=set(headtracked)-headex
firstcommit=set(l[len(J):] for l in sh('git','-C',MAIN,'ls-tree','-r','--name-only',sh('git','-C',MAIN,'rev-list','--max-parents=0','HEAD').split()[-1],J).split())
# files deleted in the working tree: new files (not of the first commit) leave the commit too
deleted=[f for f in headtracked if not os.path.exists(os.path.join(MAIN,J,f))]
staged_gone=set()
for f in deleted:
    if f in firstcommit: continue  # a move of a first-commit file is staged by hand (git mv)
    sh('git','-C',MAIN,'rm','--cached','-q','--ignore-unmatch',J+f); staged_gone.add(f)
headbuild-=staged_gone
dropped=set(); restored=set()
def bring_back_deleted():
    # deleted new files that first-commit files still need stay committed, as landed
    for f in sorted(staged_gone):
        blob=sh('git','-C',MAIN,'rev-parse','HEAD:'+J+f).strip()
        sh('git','-C',MAIN,'update-index','--add','--cacheinfo','100644,%s,%s'%(blob,J+f))
        os.makedirs(os.path.dirname(os.path.join(SNAP,f)),exist_ok=True)
        open(os.path.join(SNAP,f),'w').write(sh('git','-C',MAIN,'show','HEAD:'+J+f))
    headbuild.update(staged_gone); allf.extend(sorted(staged_gone)); staged_gone.clear()
for rnd in range(8):
    if rnd==2 and staged_gone: bring_back_deleted()
    open('/tmp/land/cand.txt','w').write('\n'.join(allf)+'\n')
    subprocess.run(['python3',os.path.join(MAIN, '.ci/dev/fixpoint.py'),SNAP,'/tmp/land/cand.txt','/tmp/land/ok.txt','/tmp/land/fp'],check=True)
    ok=set(l.strip() for l in open('/tmp/land/ok.txt') if l.strip())
    regress=sorted(headbuild-ok)
    print('round',rnd,'ok',len(ok),'regressions',len(regress), regress[:10], flush=True)
    if not regress: break
    newregress=[f for f in regress if f not in firstcommit and f in restored]
    for f in newregress:  # a landed new file that fails even as landed leaves the commit until it compiles
        sh('git','-C',MAIN,'rm','--cached','-q',J+f); dropped.add(f)
    headbuild-=set(newregress)
    regress=[f for f in regress if f not in newregress]
    for f in regress:
        restored.add(f)
        os.makedirs(os.path.dirname(os.path.join(SNAP,f)),exist_ok=True)
        open(os.path.join(SNAP,f),'w').write(sh('git','-C',MAIN,'show','HEAD:'+J+f))
    allf=sorted(set(allf)|set(regress))
else:
    sys.exit('regressions remain')
# stage snapshot content of ok files
n_new=n_mod=0
for f in sorted(ok):
    blob=sh('git','-C',MAIN,'hash-object','-w',os.path.join(SNAP,f)).strip()
    sh('git','-C',MAIN,'update-index','--add','--cacheinfo','100644,%s,%s'%(blob,J+f))
# excludes: tracked-in-HEAD first-commit paths (and anything tracked) not in ok
idx=[l[len(J):] for l in sh('git','-C',MAIN,'ls-files',J).split() if l.endswith('.java')]
tracked=set(idx)
excl=sorted(tracked-ok)
grown=set(excl)-headex
gone={os.path.basename(e) for e in headex-tracked}
grown={g for g in grown if os.path.basename(g) not in gone}
# a first-commit file moved by hand (git mv) keeps its place on the list under its new name
renamed={l.split('\t')[2][len(J):] for l in sh('git','-C',MAIN,'diff','--cached','-M','--name-status','HEAD').splitlines()
         if l.startswith('R') and l.split('\t')[1][len(J):] in headex}
grown-=renamed
if grown: sys.exit('exclusion list would grow: %s'%sorted(grown)[:20])
open('/tmp/land/excl.txt','w').write('\n'.join(excl)+'\n')
print('build set',len(ok),'excluded',len(excl),'new files',len(ok-tracked),'left the commit',sorted(staged_gone|dropped))

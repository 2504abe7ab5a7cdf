#!/bin/bash
# Whole-tree compile of the working tree (every .java under src/main/java, tracked or not),
# then a summary of the errors in the files under the given path prefixes.
# usage: .ci/dev/check.sh [-q] PREFIX...    e.g. /work/dev/check.sh com/albenex/pss/util com/albenex/pss/i18n
# Full log: printed path at the end. At most 2 compiles run at once (others wait).
quiet=0; [ "$1" = -q ] && { quiet=1; shift; }
ROOT=$(cd "$(dirname "$0")/../.." && pwd); SRC=$ROOT/src/main/java
id=$$.$RANDOM; W=/tmp/check.$id; mkdir -p $W/out
( cd $SRC && find . -name '*.java' ! -name '*.[0-9]*.java' | sed 's#^\./##' | sort ) > $W/files.txt
slot=""
while [ -z "$slot" ]; do
  for s in 1 2 3; do
    exec {fd}>/tmp/check.lock.$s
    if flock -n $fd; then slot=$s; break; fi
    exec {fd}>&-
  done
  [ -z "$slot" ] && sleep 3
done
cd $SRC
/usr/lib/jvm/temurin-25-jdk-amd64/bin/javac -J-Xmx5g -J-Xss16m --release 21 -encoding UTF-8 -Xmaxerrs 10000000 -nowarn -Xlint:none \
  -XDshould-stop.ifError=FLOW -XDdiags.formatterOptions=-simpleNames -d $W/out -cp "$(cat $ROOT/target/cp.txt)" -sourcepath "" \
  -processorpath ~/.m2/repository/org/projectlombok/lombok/1.18.42/lombok-1.18.42.jar @$W/files.txt > $W/log.txt 2>&1
flock -u $fd
rm -rf $W/out
python3 $ROOT/.ci/dev/summarize.py $W/log.txt $quiet "$@"
echo "full log: $W/log.txt"

#!/bin/bash
# Runs chosen tests on a private copy of the working tree (pom, src, install), so that several people can test
# at once: the compile takes one of check.sh's slots; the started service takes turns through its own lock.
# usage: .ci/dev/itest.sh NAME TEST[,TEST...]     e.g. .ci/dev/itest.sh devices 'DevicesResourceTest,DeviceResourceTest'
# NAME picks the copy (/tmp/itest-NAME); the surefire report is printed when a test fails.
set -u
ROOT=$(cd "$(dirname "$0")/../.." && pwd); W=/tmp/itest-$1; mkdir -p $W
mkdir -p $ROOT/stubs; rsync -rlpD --checksum --delete --exclude target $ROOT/pom.xml $ROOT/src $ROOT/install $ROOT/stubs $W/
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-amd64 PATH=/usr/lib/jvm/temurin-25-jdk-amd64/bin:$PATH
cd $W
rm -rf target/test-classes  # the tests are few: always compiled afresh
slot=""
while [ -z "$slot" ]; do
  for s in 1 2 3; do
    exec {fd}>/tmp/check.lock.$s
    if flock -n $fd; then slot=$s; break; fi
    exec {fd}>&-
  done
  [ -z "$slot" ] && sleep 3
done
mvn -B -ntp -q test-compile > $W/compile.log 2>&1; rc=$?
flock -u $fd
if [ $rc != 0 ]; then grep -E "ERROR|error:" $W/compile.log | head -40; exit $rc; fi
$(command -v xvfb-run >/dev/null && echo xvfb-run -a) mvn -B -ntp test -Dmaven.main.skip=true -Dtest="$2" -Dsurefire.failIfNoSpecifiedTests=false > $W/test.log 2>&1; rc=$?
grep -E "Tests run:|FAIL|ERROR\]" $W/test.log | head -30
[ $rc != 0 ] && for f in target/surefire-reports/*.txt; do grep -q "FAILURE\|ERROR" $f && sed -n 1,60p $f; done
echo "log: $W/test.log  (service logs: /tmp/pss-home*/service.log, newest last)"
exit $rc

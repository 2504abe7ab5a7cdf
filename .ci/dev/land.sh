#!/bin/bash
# Land what compiles: .ci/dev/land.sh "commit message"
# Needs target/cp.txt (mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt).
set -e
for d in /usr/lib/jvm/temurin-25-jdk-amd64 /usr/lib/jvm/temurin-25-jdk-arm64 /usr/lib/jvm/temurin-25*; do
  if [ -x "$d/bin/javac" ]; then export JAVA_HOME="$d"; break; fi
done
export PATH="$JAVA_HOME/bin:$PATH"
ROOT=$(cd "$(dirname "$0")/../.." && pwd); cd "$ROOT"
python3 .ci/dev/land.py
python3 .ci/dev/set-excludes.py /tmp/land/excl.txt
git add pom.xml README.md src/test .ci src/main/resources
python3 ../shared/limits.py
git commit -qm "$1"
rm -rf /tmp/clone && git clone -q "$ROOT" /tmp/clone && cd /tmp/clone && mvn -B -ntp -o test 2>&1 | grep -E 'ERROR|Tests run:|BUILD|Compiling' | head -20
echo "landed: $(git -C "$ROOT" log --oneline -1)"

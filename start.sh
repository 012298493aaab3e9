#!/usr/bin/env bash
# The start: builds when the sources changed, then runs the app under Robolectric with the
# stand-ins of stubs/. Commands come from the file given, or from standard input (README.md).
set -euo pipefail
input="${1:--}"
[ "$input" = "-" ] || input="$(realpath "$input")"
cd "$(dirname "$0")"
if [ ! -f target/start.cp ] || [ -n "$(find src stubs pom.xml -newer target/start.cp -print -quit)" ]; then
  mvn -q -B -DskipTests process-test-classes dependency:build-classpath \
    -Dmdep.outputFile=target/start.cp -Dmdep.includeScope=test >&2
fi
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/idling/classes.jar:$(cat target/start.cp)" \
  standin.Start "$input"

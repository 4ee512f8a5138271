#!/usr/bin/env bash
# Starts the stand-in proxy (stubs/standin/StandInProxy.java) with target/mBans.jar in stubs/run/plugins,
# building the jar first when a source is newer. The plugin's data folder stays in stubs/run/plugins/mBans.
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/proxy.classpath ] || [ -n "$(find pom.xml src stubs/standin -newer target/mBans.jar -type f)" ]; then
    mvn -q -B package -DskipTests
fi
mkdir -p stubs/run/plugins
cp target/mBans.jar stubs/run/plugins/
cd stubs/run
exec java -cp "../../target/test-classes:$(cat ../../target/proxy.classpath)" standin.StandInProxy

#!/usr/bin/env bash
# Builds the game, starts the forum stand-in on a loopback port, and runs the game in MicroEmulator's window.
set -e
cd "$(dirname "$0")"
port=${FORUM_PORT:-8090}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
java -cp target/stubs ForumServer "$port" &
server=$!
trap 'kill $server' EXIT
java -Dfile.encoding=UTF-8 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "$(cat target/emulator.classpath):target/stubs" org.microemu.app.Main target/jokosoko.jar

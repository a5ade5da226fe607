#!/usr/bin/env bash
# Starts TrackMe in MicroEmulator's window with the stand-ins: the tracking server on port 8082
# serving stubs/sample-specs.txt, and the GPS following stubs/sample-track.txt. Closing the
# emulator stops the server.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" TrackingServer 8082 stubs/sample-specs.txt &
server=$!
trap 'kill $server' EXIT
java -Dtrackme.track=stubs/sample-track.txt -cp "$cp" org.microemu.app.Main --impl PhoneConnections --appclassloader system --propertiesjad TrackMe.jad TrackMeMidlet "$@"

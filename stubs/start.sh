#!/bin/bash
# Builds the plug-in and runs it the way its users do: the stand-in game server in ./server with the
# fresh plug-in jar in server/plugins, and the HTTP stand-in for the outside servers beside it.
# ACCEPT_TOKENS: the account tokens the stand-in auth server accepts (comma-separated).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mkdir -p server/plugins server/update-jars
rm -f server/plugins/*.jar
cp target/mineconnect-server-*.jar server/plugins/
rm -f server/plugins/*-standin.jar server/plugins/original-*.jar
STANDIN="$PWD/$(ls target/mineconnect-server-*-standin.jar)"
java -cp "$STANDIN" standin.HttpStandIn --port 8090 --jars server/update-jars --accept "${ACCEPT_TOKENS:-valid-token}" &
trap 'kill $!' EXIT
cd server
java -Dmineconnect.authServer=http://127.0.0.1:8090 -Dmineconnect.pushServer=http://127.0.0.1:8090 \
    -Dmineconnect.informationServer=http://127.0.0.1:8090/ -jar "$STANDIN"

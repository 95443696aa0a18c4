#!/usr/bin/env bash
# Runs the example app for one query type (image, audio or video) with an API key (default
# example-key; give "" to see a refused connect), against the recognition service stand-in
# started here on the ports of example/tvsync-config.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
type=${1:-image}
key=${2-example-key}
stubs/serve.sh 8080 8443 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null; do
    kill -0 $server 2>/dev/null || { echo "the stand-in did not start" >&2; exit 1; }
    sleep 1
done
mvn -q surefire:test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false -Dtype="$type" -DapiKey="$key"

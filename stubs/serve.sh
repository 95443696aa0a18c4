#!/usr/bin/env bash
# Starts the recognition service stand-in alone: stubs/serve.sh HTTP_PORT SSL_PORT [SESSION_SECONDS]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/stub.classpath -DincludeArtifactIds=msgpack-core
exec java -Dstub.keystore=target/stub-keystore.p12 -cp "target/test-classes:$(cat target/stub.classpath)" \
    stubs.RecognitionService "$@"

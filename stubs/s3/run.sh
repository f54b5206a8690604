#!/usr/bin/env bash
# Runs a command with the S3 stand-in (S3Proxy) up on https://127.0.0.1:18443, e.g. stubs/s3/run.sh mvn test.
# Makes its key pair and truststore, fetches S3Proxy through Maven and creates the bucket folder in
# stubs/s3/work (kept out of git and out of target/), then stops S3Proxy when the command ends.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work="$here/work"
mkdir -p "$work/data/Recordings"
if [ ! -f "$work/truststore.jks" ]; then
    rm -f "$work/keystore.jks"
    keytool -genkeypair -alias s3proxy -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -keystore "$work/keystore.jks" -storepass password -keypass password
    keytool -exportcert -alias s3proxy -keystore "$work/keystore.jks" -storepass password -file "$work/s3proxy.crt"
    keytool -importcert -noprompt -alias s3proxy -file "$work/s3proxy.crt" -keystore "$work/truststore.jks" -storepass password
fi
jar="$work/s3proxy-2.9.0-jar-with-dependencies.jar"
if [ ! -f "$jar" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=org.gaul:s3proxy:2.9.0:jar:jar-with-dependencies -DoutputDirectory="$work"
fi
(cd "$here" && exec java -jar "$jar" --properties s3proxy.properties > "$work/s3proxy.log" 2>&1) &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null || true' EXIT
for i in $(seq 1 60); do
    if curl -sk -o /dev/null https://127.0.0.1:18443/; then break; fi
    if ! kill -0 $pid 2>/dev/null; then cat "$work/s3proxy.log"; exit 1; fi
    sleep 0.5
done
"$@"

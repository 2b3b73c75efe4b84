#!/usr/bin/env bash
# Starts the launcher on a fresh install folder, target/install, as the installer leaves it, with
# the update server's stand-in: python3 -m http.server over a copy of stubs/server on 127.0.0.1.
# Needs `mvn package` first (target/startDesktop.jar and target/lib).
set -euo pipefail
cd "$(dirname "$0")/.."
install=target/install
java32=$(sed -n 's/^java32=//p' stubs/server/startDesktop.txt | tr -d '\r')

port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
rm -rf target/server "$install"
cp -r stubs/server target/server
sed -i "s/@PORT@/$port/" target/server/startDesktop.txt

mkdir -p "$install/customer" "$install/commonFiles/jvm/java/bin" "$install/inst"
printf customer > "$install/apso.properties"
cp target/server/startDesktop.txt "$install/customer/"
touch -d '2020-01-01 00:00:00' "$install/customer/startDesktop.txt"
cp target/startDesktop.jar "$install/commonFiles/"
cp -p "$install/commonFiles/startDesktop.jar" "$install/commonFiles/startDesktop-new.jar"
# The stand-in Java runtime: two plain files where the deploy code looks for javaw.exe and java.exe.
echo 'stand-in for javaw.exe' > "$install/commonFiles/jvm/java/bin/javaw.exe"
echo 'stand-in for java.exe' > "$install/commonFiles/jvm/java/bin/java.exe"
jar cfM "$install/commonFiles/jvm/$java32.zip" -C "$install/commonFiles/jvm/java" .
printf '2024-01-15T08:30:00+01:00[Europe/Prague]' > "$install/inst/valid"

python3 -m http.server "$port" --bind 127.0.0.1 --directory target/server > target/server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done

java --module-path target/lib --add-modules javafx.controls,javafx.fxml \
    -cp "$install/commonFiles/startDesktop.jar:target/lib/log4j-1.2.17.jar" cz.valnovik.startDesktop.Main

#!/bin/sh
# Prepares a release folder and a TLS keystore for stubs/ReleaseStub.java, the local stand-in for
# the release server (https://updates.example) and the telemetry server (https://telemetry.example),
# which do not exist here. Nothing it writes is committed; the defaults put everything in target/.
#
#   stubs/make-release.sh [release-folder] [keystore.p12] [versionCode] [versionName]
#   (defaults: target/stub-release target/stub.p12 30 0.1.29; keystore password "changeit")
#
# The APK is packed by aapt2 from the project's own manifest and resources with a higher version.
# The release description (release.properties) takes its package, versions and minSdk from that
# APK; the screenshots are plain solid-colour PNGs. The keystore holds a self-signed key for
# updates.example and telemetry.example (made only when missing); its certificate goes beside it
# in PEM (for curl --cacert).
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target/stub-release}
keystore=${2:-$root/target/stub.p12}
code=${3:-30}
name=${4:-0.1.29}
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$out"
rm -rf "$out"/*.apk "$out/release.properties" "$out"/notes-*.md "$out/screenshots" \
    "$out/telemetry-received.jsonl"
mkdir -p "$out/screenshots" "$(dirname "$keystore")"
apk="$out/Screen-Awake-Lite-$name.apk"
aapt2 compile --dir "$root/src/main/res" -o "$out/res.zip"
aapt2 link --warn-manifest-validation --manifest "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -o "$apk" --version-code "$code" --version-name "$name" --replace-version \
    --rename-manifest-package com.talnotia.screenawake.lite "$out/res.zip"
rm -f "$out/res.zip"

badging=$(aapt dump badging "$apk")
field() { printf '%s\n' "$badging" | sed -n "$1" | head -n 1; }
package=$(field "s/^package: name='\([^']*\)'.*/\1/p")
version_code=$(field "s/^package: .* versionCode='\([^']*\)'.*/\1/p")
version_name=$(field "s/^package: .* versionName='\([^']*\)'.*/\1/p")
min_sdk=$(field "s/^sdkVersion:'\([^']*\)'.*/\1/p")

cat > "$out/release.properties" <<EOF
# Release description for stubs/ReleaseStub.java (written by stubs/make-release.sh).
appId=screen-awake-lite
edition=lite
packageId=$package
versionCode=$version_code
versionName=$version_name
minSdk=${min_sdk:-33}
tag=lite-v$version_name
publishedAt=$(date -u +%Y-%m-%dT%H:%M:%SZ)
assetRoot=https://updates.example/open-source/releases/screen-awake-releases/
feed=latest-lite-current.json
EOF

cat > "$out/notes-en.md" <<EOF
Screen Awake Lite $version_name.

## What's new
- Release $version_name served by the local release stub.
EOF
cat > "$out/notes-ru.md" <<EOF
Screen Awake Lite $version_name.

## Что нового
- Выпуск $version_name с локальной заглушки сервера выпусков.
EOF

python3 - "$out/screenshots" <<'EOF'
import struct, sys, zlib

def png(path, width, height, rgb):
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff))
    with open(path, "wb") as out:
        out.write(b"\x89PNG\r\n\x1a\n"
                  + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
                  + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))

png(sys.argv[1] + "/main-en.png", 360, 640, (0x1e, 0x88, 0xe5))
png(sys.argv[1] + "/main-ru.png", 360, 640, (0x43, 0xa0, 0x47))
EOF

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=updates.example -ext SAN=dns:updates.example,dns:telemetry.example \
        -storetype PKCS12 -keystore "$keystore" -storepass changeit -keypass changeit
fi
keytool -exportcert -rfc -alias stub -keystore "$keystore" -storepass changeit \
    -file "${keystore%.p12}.pem"
echo "$out"

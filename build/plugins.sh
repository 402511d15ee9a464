#!/usr/bin/env bash
# Packs the plug-ins the app downloads from its cloud, from the stand-ins build/android.sh compiled
# into TARGET_DIR/native: TARGET_DIR/cloud/modules/libvideo.zip and sicadog.zip, where the cloud stand-in serves them. Each zip holds one folder
# (libvideo/, sicadog/) that the app unzips into its files folder, with the `ver` ini it checks.
# Usage: build/plugins.sh TARGET_DIR
set -euo pipefail
out=$1
vercode=2
stage=$out/plugins
rm -rf "$stage"
mkdir -p "$stage/libvideo" "$stage/sicadog" "$out/cloud/modules"
md5() { md5sum "$1" | cut -d' ' -f1; }

cp "$out/native/libvideo.so" "$stage/libvideo/"
printf '[sys]\nlibvideomd5=%s\nvercode=%s\n' "$(md5 "$stage/libvideo/libvideo.so")" $vercode > "$stage/libvideo/ver"

cp "$out/native/libucamsuperdog.so" stubs/ucamsuperdog/sicadog.mdb stubs/ucamsuperdog/*.mp3 "$stage/sicadog/"
printf '[sys]\nlibdogmd5=%s\nmdbmd5=%s\nvercode=%s\n' "$(md5 "$stage/sicadog/libucamsuperdog.so")" \
  "$(md5 "$stage/sicadog/sicadog.mdb")" $vercode > "$stage/sicadog/ver"

for name in libvideo sicadog; do
  rm -f "$out/cloud/modules/$name.zip"
  jar cfM "$out/cloud/modules/$name.zip" -C "$stage" $name
done

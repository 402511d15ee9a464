#!/usr/bin/env bash
# Builds what Maven can't: the resource apk (Debian's aapt2, ids kept as the committed R.java gives
# them), the file that tells Robolectric where it lies, the native stand-ins in stubs/ (gcc), the
# plug-in zips, and the host names and certificate of the cloud stand-in.
# Usage: build/android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
out=$1; jdk=$2
and=$out/android
mkdir -p "$and/com/android/tools" "$out/native" "$out/tmp"

# stable ids from R.java: "com.britelix.ucam_car:layout/activity_server = 0x7f070005"
awk '/static final class/ {type=$5} /static final int/ {split($5, kv, "[=;]"); print "com.britelix.ucam_car:" type "/" kv[1] " = " kv[2]}' \
  src/main/java/com/britelix/ucam_car/R.java > "$and/stable-ids.txt"

rm -f "$and/res.zip"
aapt2 compile --dir src/main/res -o "$and/res.zip"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link -o "$and/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --stable-ids "$and/stable-ids.txt" "${assets[@]}" "$and/res.zip"
cat > "$and/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$and/resources.ap_
PROPS

# native stand-ins: each stubs/NAME with C sources gives lib<NAME>.so
for dir in stubs/*/; do
  name=$(basename "$dir")
  ls "$dir"*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$name.so" "$dir"*.c -lpthread
done
bash build/plugins.sh "$out"

# the cloud stand-in's host names point at this machine; one self-signed certificate serves them all
hosts="sns.service.example sns.vendor.example service.example up.vendor.example updates.example api.carcloud.example"
echo "127.0.0.1 localhost $hosts" > "$out/hosts"
rm -f "$out/cloud.jks"
"$jdk/bin/keytool" -genkeypair -keystore "$out/cloud.jks" -storepass changeit -keypass changeit -alias cloud \
  -keyalg RSA -dname CN=cloud -validity 3650 -ext "SAN=$(echo dns:$hosts | sed 's/ /,dns:/g')" 2>/dev/null

#!/usr/bin/env bash
# Unpacks the support AARs (their classes into target/classes; androidx.test:monitor apart, for the
# tests) and makes R and the resources apk with Debian's aapt.
set -euo pipefail
cd target
mkdir -p classes generated-sources/r aar
for a in aars/*.aar test-aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "aar/$n" && unzip -qo "$a" -d "aar/$n"
  if [ "${a%%/*}" = aars ] && [ -f "aar/$n/classes.jar" ]; then unzip -qo "aar/$n/classes.jar" -d classes -x 'META-INF/*'; fi
done
cd ..
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S target/aar/appcompat-v7/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat -J target/generated-sources/r -F target/ipietav001a.ap_

#!/usr/bin/env bash
# Does what the Android build would: puts each AAR's classes on the class path, compiles the
# manifest and resources with Debian's aapt into the package Robolectric loads (target/journal.apk)
# with the R class that Play services reads, and makes a signed update of this app with a higher
# version code (target/update.apk) for the update runs and tests.
set -euo pipefail
cd target
for aar in aar/*.aar; do
  mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "../$(basename "$aar")")
done
mkdir -p classes && (cd classes && for jar in ../aar/*/classes.jar; do jar xf "$jar"; done && rm -rf META-INF/MANIFEST.MF)
aapt=(aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/play-services-basement/res
      --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk)
mkdir -p generated-sources/aapt
"${aapt[@]}" -F journal.apk -J generated-sources/aapt --custom-package com.google.android.gms.common
"${aapt[@]}" -F update-unsigned.apk --version-code 2 --version-name 2.0 --replace-version
apksigner sign --v4-signing-enabled false --ks ../src/test/resources/signer.p12 --ks-pass pass:signpass --in update-unsigned.apk --out update.apk

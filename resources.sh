#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes, their res
# folders into one aapt run that makes target/resources.apk and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() packages=()
mkdir -p aar classes
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -s "$dir/R.txt" ] || continue
  # aapt 1 wants ids declared as items.
  sed -i 's/<id name=/<item type="id" name=/g' "$dir"/res/values/values.xml 2>/dev/null || true
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -rf r
# Debian's aapt writes every package's R to the same file, so each library package gets its own run;
# each run also writes the same resource APK, so the ids of each R are those of the APK.
for package in "${packages[@]}"; do
  mkdir -p "r/$package"
  aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J "r/$package" --custom-package "$package"
done
javac -nowarn -d classes $(find r -name R.java)

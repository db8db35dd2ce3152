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
rm -rf r && mkdir r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.apk -J r --custom-package "${packages[0]}"
# Debian's aapt writes every --extra-packages R to the same file, so the other packages get copies of it.
for package in "${packages[@]}"; do
  mkdir -p "r/$package" && sed "s/^package .*;/package $package;/" r/R.java > "r/$package/R.java"
done
javac -nowarn -d classes r/*/R.java

#!/usr/bin/env bash
# Makes R.java for the app and for every unpacked AAR's package, and the resource apk that
# Robolectric reads. Usage: aapt.sh <unpacked AARs> <R source folder> <build folder>
set -euo pipefail
aars=$1 gen=$2 out=$3
root=$(cd "$(dirname "$0")/.." && pwd)
res=() pkgs=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] || continue
    # Debian's aapt v1 rejects two aapt2-only forms: drop the first, rewrite the second.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
        -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -0 tflite -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$out/resources.ap_"

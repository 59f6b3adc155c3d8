#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path (target/classes, or target/test-classes for test-scope AARs) and links
# the app's resources with theirs through Debian's aapt 1 into R sources and target/resources.ap_,
# the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target; u=$t/aar
rm -rf $u $t/generated-sources/r; mkdir -p $u/ids/values $t/classes $t/test-classes $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")"); d=$u/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    [ "$scope" = test ] || [ ! -d "$d/res" ] && continue
    res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt 1 reads neither <id name=".."/> nor a format on an android: attribute in a styleable, and
# wants every @id/x declared before a layout refers to it.
find $u -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' \
    -e 's/<attr format="[^"]*" \(name="android:\)/<attr \1/g' {} +
{ echo '<resources>'; grep -rhoE '"@id/[A-Za-z0-9_]+"' $u/*/res | sort -u \
    | sed 's/"@id\/\(.*\)"/<item type="id" name="\1"\/>/'; echo '</resources>'; } > $u/ids/values/ids.xml
aapt package -f -m --auto-add-overlay --max-res-version 29 -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S $u/ids \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

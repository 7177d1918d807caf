#!/bin/bash
# android-prep.sh: run by Maven at generate-sources. Unpacks the AAR dependencies (copied by
# maven-dependency-plugin to target/aar-files and target/test-aar-files), puts their classes on the
# class path (target/classes, test ones in target/test-classes), rewrites the few aapt2-only
# constructs in their res/ that Debian's aapt (v1) can't read, and runs aapt over the app's res/,
# manifest and assets plus the AARs' res/ to make R.java (the app's and each library package's) and
# the resource apk that Robolectric reads.
set -euo pipefail
base=${1:?basedir}
target=$base/target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aapt"

unpack() { # $1 = folder of .aar files, $2 = classes dir
  [[ -d $1 ]] || return 0
  for aar in "$1"/*.aar; do
    [[ -e $aar ]] || continue
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    if [[ ! -d $dir || $aar -nt $dir ]]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      [[ -d $dir/res ]] && fix_res_for_aapt1 "$dir/res"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [[ -f $jar ]] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 2>/dev/null || true
    done
  done
  return 0
}

framework_api=$(aapt dump badging "$framework" 2>/dev/null | sed -n "s/.*platformBuildVersionCode='\([0-9]*\)'.*/\1/p" | head -1)
framework_api=${framework_api:-29}

fix_res_for_aapt1() { # $1 = res folder of an AAR
  local res=$1
  # folders qualified for an API level above the framework's
  for d in "$res"/*-v[0-9]*; do
    [[ -d $d ]] || continue
    v=$(basename "$d" | grep -oE -- '-v[0-9]+' | tail -1 | tr -dc '0-9')
    if (( v > framework_api )); then rm -rf "$d"; fi
  done
  find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item type="dimen" name="\1" format="fraction">\2</item>#g'
  find "$res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
}

unpack "$target/aar-files" "$target/classes"
unpack "$target/test-aar-files" "$target/test-classes"

# aapt: the app's res first (with overlays the first -S wins), then every AAR res/ that has files
args=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
  dir=${dir%/}
  [[ -f $dir/AndroidManifest.xml ]] || continue
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then args+=(-S "$dir/res"); fi
  if [[ -s $dir/R.txt ]]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ -n $pkg ]] && packages+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[[ -d $base/src/main/assets ]] && assets=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${args[@]}" "${assets[@]}"
  --extra-packages "$extra" -J "$target/generated-sources/r" --output-text-symbols "$target/aapt"
  -F "$target/aapt/resources.ap_")
printf '%q ' "${cmd[@]}" > "$target/aapt/aapt-command.txt"
"${cmd[@]}"

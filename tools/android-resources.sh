#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars/<scope>/, puts their
# classes on the Maven class path (by extracting them into target/classes or target/test-classes),
# and runs Debian's aapt to make the R classes and the binary resource apk Robolectric reads.
# Called by exec-maven-plugin in generate-sources; needs: aapt, android-framework-res, unzip.
set -euo pipefail

basedir=$1        # ${project.basedir}
target=$2         # ${project.build.directory}
framework_res=$3  # /usr/share/android-framework-res/framework-res.apk
app_r_packages=$4 # extra R packages for the app's own code, ':'-separated (may be empty)

aars=$target/aars
gen=$target/generated-sources/r
apk=$target/resources.ap_

res_args=(-S "$basedir/src/main/res")
packages=()
if [ -n "$app_r_packages" ]; then IFS=: read -r -a packages <<< "$app_r_packages"; fi

for scope_dir in "$aars"/*/; do
  scope=$(basename "$scope_dir")
  case $scope in
    test) classes=$target/test-classes ;;
    *)    classes=$target/classes ;;
  esac
  mkdir -p "$classes"
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ] || [ ! -e "$classes/.aars-extracted" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' || [ $? -eq 11 ]; fi
      done
    fi
    # production resources and R classes only for non-test AARs; AndroidX res clash with support 28
    if [ "$scope" != test ]; then
      case $(basename "$dir") in
        androidx.*) ;;
        *) if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi ;;
      esac
      if [ -s "$dir/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages+=("$pkg")
      fi
    fi
  done
done
for scope_dir in "$aars"/*/; do
  case $(basename "$scope_dir") in test) touch "$target/test-classes/.aars-extracted" ;; *) touch "$target/classes/.aars-extracted" ;; esac
done

assets=()
if [ -d "$basedir/src/main/assets" ]; then assets=(-A "$basedir/src/main/assets"); fi

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  "${assets[@]}" \
  -I "$framework_res" \
  -J "$gen" \
  -F "$apk" \
  --extra-packages "$extra"

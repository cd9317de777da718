#!/usr/bin/env bash
# Unpacks each AAR's classes onto the class path (target/classes) and makes R for the app and
# for every library package whose classes read an R, with Debian's aapt.
# Usage: aapt.sh <target folder> <framework-res.apk>
set -e
target=$1 framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() packages=()
for aar in "$target"/aar/*.aar; do
	dir="$target/aar-unpacked/$(basename "$aar" .aar)"
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
	done
	[ -d "$dir/res" ] && res+=(-S "$dir/res")
	package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
	[ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -aqF "${package//.//}/R\$" && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${res[@]}" \
	${extra:+--extra-packages "$extra"} -J "$target/generated-sources/r" -F "$target/resources.ap_"

#!/usr/bin/env bash
# The Android build's part that Maven lacks. Unpacks the support library's AARs (copied by
# maven-dependency-plugin to target/aar-main and, for the tests only, target/aar-test) and puts
# their classes into target/classes or target/test-classes, where javac and the tests find them;
# then Debian's aapt makes R (target/generated-sources/r) and target/resources.ap_ from the app's
# manifest, resources and assets and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
packages=()
for aar in $t/aar-main/*.aar $t/aar-test/*.aar; do
	[ -e "$aar" ] || continue
	name=$(basename "$aar" .aar)
	classes=$t/classes
	if [[ $aar == $t/aar-test/* ]]; then
		[ -e "$t/aar-main/$name.aar" ] && continue
		classes=$t/test-classes
	fi
	dir=$t/aar/$name
	rm -rf "$dir"; mkdir -p "$dir"
	unzip -qo "$aar" -d "$dir"
	mkdir -p "$classes"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
	if [[ $classes == $t/classes && -d $dir/res ]]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-A src/main/assets -J $t/generated-sources/r -F $t/resources.ap_

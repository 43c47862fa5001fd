#!/usr/bin/env bash
# Builds the app into target/ and runs its Robolectric tests: bash build.sh [more mvn test arguments]
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T"
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$T/cp" -DexcludeTypes=aar
mvn -q -B -Ptools dependency:build-classpath -Dmdep.outputFile="$T/tools"
mvn -q -B dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$T/aar"
tools() { tr : '\n' <"$T/tools" | grep "$@" | paste -sd:; }

# OneSignal still calls the support library: jetify it, then unzip every aar
os=$(ls "$T"/aar/OneSignal-*.aar)
java -cp "$(tools .)" Jetify.java "$os" "$T/OneSignal.aar" && mv "$T/OneSignal.aar" "$os"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/ex/$(basename "$aar" .aar) && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$T/classes"; done
    [ -z "$(ls -A "$d/res" 2>/dev/null)" ] || res+=(-S "$d/res")
    [ ! -s "$d/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done

mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/r" -F "$T/res.apk"
javac -nowarn --release 8 -d "$T/classes" $(find "$T/r" -name R.java)

cp=$(tr : '\n' <"$T/cp" | grep -v test-parameter-injector | paste -sd:):$T/classes
kotlinc() {
    java -cp "$(tools -v android-extensions)" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect \
        -nowarn -jvm-target 1.8 -Xskip-metadata-version-check -Xnullability-annotations=@android.annotation:warn \
        -Xplugin="$(tools android-extensions)" -P plugin:org.jetbrains.kotlin.android:package=com.torsavik.onm \
        -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" -cp "$cp" "$@"
}
kotlinc -d "$T/kt" src/main/java && cp -r "$T/kt/." "$T/classes"
kotlinc -d "$T/test-classes" src/test/java
mvn -B test "$@"

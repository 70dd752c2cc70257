#!/usr/bin/env bash
# Builds the Android part that Maven cannot: unpacks the AARs, makes R and the resource table with
# Debian's aapt, compiles the Kotlin app (and stubs/android) with kotlinc 1.7.21 and the
# kotlin-android-extensions plugin, and writes Robolectric's test_config.properties.
# Maven runs it in the compile phase, after it has copied the AARs and the compiler jars to target/.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. AARs: classes into one folder of their own, resources and packages for aapt.
rm -rf "$T/aar-unpacked" "$T/aar-classes"
mkdir -p "$T/aar-unpacked" "$T/aar-classes"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/aar-classes"
  done
  # androidx AARs (permissions library's run time, Robolectric's test monitor) bring classes only:
  # their resources repeat the support library's.
  case "$name" in androidx.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# 2. R for the app and every library package, and the resource table Robolectric loads.
rm -rf "$T/r-src" "$T/r-classes"
mkdir -p "$T/r-src" "$T/r-classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -J "$T/r-src" -F "$T/resources.ap_"
javac -nowarn --release 8 -d "$T/r-classes" $(find "$T/r-src" -name '*.java')

# 3. Kotlin: the app and the stand-ins of stubs/android.
K="$T/kotlinc"
compiler_cp=$(ls "$K"/*.jar | grep -v kotlin-android-extensions | tr '\n' ':')
cp="$(cat "$T/compile.classpath"):$T/aar-classes:$T/r-classes"
rm -rf "$T/kotlin-classes"
java -cp "$compiler_cp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
  -no-stdlib -no-reflect -jvm-target 1.8 -nowarn -Xskip-metadata-version-check \
  -Xnullability-annotations=@android.annotation:warn \
  -Xnullability-annotations=@android.support.annotation:warn \
  -Xplugin="$K/kotlin-android-extensions-1.7.21.jar" \
  -P plugin:org.jetbrains.kotlin.android:package=com.obvotia.dji \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -classpath "$cp" -d "$T/kotlin-classes" src/main/java stubs/android

# 4. Everything on the class path Maven gives the tests.
mkdir -p "$T/classes"
cp -r "$T/aar-classes/." "$T/r-classes/." "$T/kotlin-classes/." "$T/classes/"

# 5. Robolectric reads the app's resources and manifest from here.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obvotia.dji
PROPS

# 6. The backend stand-in's certificate, trusted by the JVM that runs the app (see pom.xml).
if [ ! -f "$T/backend.p12" ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=shop-backend.example -ext SAN=dns:shop-backend.example,dns:media.example \
    -keystore "$T/backend.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi

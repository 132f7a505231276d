#!/usr/bin/env bash
# Build helper that pom.xml runs before compiling (args: mvn, Kotlin version). The androidx
# libraries are fetched flat, as their Gradle-made POMs stop Maven's resolution; their classes
# are unpacked into target/classes (test ones into target/test-classes), all resources are
# compiled by Debian's aapt with R.java's ids, and Robolectric's test config is written.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
# group:artifact[,artifact...]:version[:type], AAR when no type is given
MAIN="androidx.activity:activity,activity-compose,activity-ktx:1.9.3
androidx.annotation:annotation-experimental:1.4.1
androidx.annotation:annotation-jvm:1.8.1:jar
androidx.arch.core:core-common:2.2.0:jar
androidx.arch.core:core-runtime:2.2.0
androidx.autofill:autofill:1.0.0
androidx.collection:collection-jvm,collection-ktx:1.4.4:jar
androidx.compose.animation:animation-android,animation-core-android:1.7.6
androidx.compose.foundation:foundation-android,foundation-layout-android:1.7.6
androidx.compose.material:material-icons-core-android:1.6.0
androidx.compose.material:material-ripple-android:1.7.0
androidx.compose.material3:material3-android:1.3.1
androidx.compose.runtime:runtime-android,runtime-saveable-android:1.7.6
androidx.compose.ui:ui-android,ui-geometry-android,ui-graphics-android,ui-text-android,ui-unit-android,ui-util-android:1.7.6
androidx.concurrent:concurrent-futures:1.2.0:jar
androidx.core:core,core-ktx:1.13.1
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.3.0
androidx.graphics:graphics-path:1.0.1
androidx.interpolator:interpolator:1.0.0
androidx.lifecycle:lifecycle-common-java8,lifecycle-common-jvm:2.8.7:jar
androidx.lifecycle:lifecycle-livedata-core,lifecycle-process,lifecycle-runtime-android,lifecycle-runtime-compose-android,lifecycle-runtime-ktx-android,lifecycle-viewmodel-android,lifecycle-viewmodel-ktx,lifecycle-viewmodel-savedstate:2.8.7
androidx.profileinstaller:profileinstaller:1.3.1
androidx.savedstate:savedstate,savedstate-ktx:1.2.1
androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1
org.jetbrains.kotlinx:atomicfu-jvm:0.17.0:jar
com.google.guava:listenablefuture:1.0:jar"
TEST="androidx.compose.ui:ui-test-android,ui-test-junit4-android:1.7.6
androidx.test:core,runner:1.7.0
androidx.test:monitor:1.8.0
androidx.test.espresso:espresso-core,espresso-idling-resource:3.7.0
androidx.test.ext:junit:1.3.0
androidx.test.services:storage:1.6.0
androidx.concurrent:concurrent-futures-ktx:1.2.0:jar
org.hamcrest:hamcrest-library:1.3:jar
javax.inject:javax.inject:1:jar
com.google.code.findbugs:jsr305:3.0.2:jar
org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1:jar"

items() { # items DIR LIST: the list as dependency:copy artifactItems into target/DIR
  while IFS=: read -r g as v t; do
    for a in ${as//,/ }; do
      echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type><outputDirectory>$T/$1</outputDirectory></artifactItem>"
    done
  done <<< "$2"
}
mkdir -p "$T"
cat > "$T/libs-pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local</groupId><artifactId>libs</artifactId><version>1</version><build><plugins><plugin>
<artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>
$(items libs/main "$MAIN")
$(items libs/test "$TEST")
<artifactItem><groupId>org.jetbrains.kotlin</groupId><artifactId>kotlin-compose-compiler-plugin-embeddable</artifactId>
<version>$2</version><outputDirectory>$T</outputDirectory><destFileName>kotlin-compose-compiler-plugin-embeddable.jar</destFileName></artifactItem>
</artifactItems></configuration></plugin></plugins></build></project>
EOF
"$1" -B -q -f "$T/libs-pom.xml" dependency:copy

R=$T/res
rm -rf "$R" "$T/gen" && mkdir -p "$R" "$T/gen" "$T/assets"
cp -r src/main/res "$R/app"
unpack() { # unpack LIBDIR CLASSDIR: the classes of every jar and AAR in LIBDIR into CLASSDIR
  mkdir -p "$2"
  for f in "$1"/*; do
    d=$T/aar/$(basename "$f" .aar)
    case $f in
      *.jar) unzip -qo "$f" -d "$2" ;;
      *.aar) rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
          [ -f "$j" ] && unzip -qo "$j" -d "$2"
        done
        if [ "$2" = "$T/classes" ] && [ -d "$d/res" ]; then
          cp -r "$d/res" "$R/$(basename "$d")"
          PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi ;;
    esac
  done
}
PKGS=()
unpack "$T/libs/main" "$T/classes"
unpack "$T/libs/test" "$T/test-classes"

# aapt 1 lacks the <id/> shorthand and attrs newer than its framework (API 29).
known=$(aapt dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z_]*\):.*/\1/p' | sort -u)
libres=$(find "$R" -mindepth 1 -maxdepth 1 ! -name app | sort)
for x in $(grep -rhoE 'name="android:[A-Za-z_]+"' $libres | sed 's/.*android:\(.*\)"/\1/' | sort -u); do
  grep -qx "$x" <<< "$known" || find $libres -name '*.xml' -exec sed -i -E \
    "/<attr name=\"android:$x\"[^>]*\/>/d; /<item name=\"android:$x\">.*<\/item>/d" {} +
done
find $libres -name '*.xml' -exec sed -i -E 's/<id name="([^"]+)"\s*\/>/<item type="id" name="\1"\/>/g' {} +

# public.xml pins R.java's id on each of its resources that exists.
{
  echo '<resources>'
  awk '/static final class/ {t = $5} /public static int/ {sub(";", "", $6); print t, $4, $6}' \
    src/main/java/com/example/R.java | while read -r t n id; do
    v=$n; [ "$t" = style ] && v=${n//_/.}
    if grep -qs "<$t name=\"$v\"" "$R"/app/values*/*.xml || compgen -G "$R/app/$t*/$n.*" > /dev/null; then
      printf '<public type="%s" name="%s" id="0x%x"/>\n' "$t" "$v" "$id"
    fi
  done
  echo '</resources>'
} > "$R/app/values/public.xml"

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$FW" \
  -S "$R/app" $(printf -- '-S %s ' $libres) -F "$T/resources.ap_" -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
rm "$T/gen/com/example/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.example
EOF

#!/usr/bin/env bash
# Does the Android steps Maven can't (called by exec-maven-plugin in generate-sources):
#  1. When android.lock (group:artifact:version:type[:test] lines, written by the maintainers' lock-deps.py)
#     changed: ONE Maven call on a throwaway pom copies exactly those artifacts to target/android/deps.
#     Jars and AAR classes.jar/libs -> target/classes (':test' ones -> target/test-classes);
#     META-INF/*.kotlin_module kept under unique names, META-INF/services concatenated.
#  2. app res + every AAR's res -> aapt1 (Debian) against API-29 framework-res -> resources.ap_
#     and R.java for com.example and every library package (--extra-packages), compiled with javac.
#     aapt1 fixes: <id name=x/> (aapt2-only syntax) -> <item type="id">; android:ATTR unknown to
#     framework-res 29 (androidx.core's android:lStar) -> local attr compat_android_ATTR + R alias.
#  3. com/android/tools/test_config.properties for Robolectric (binary resources).
# Usage: android-prep.sh <basedir> <builddir> [mvn [args]]    Needs: apt-get install aapt android-framework-res unzip; npm
set -euo pipefail; trap 'echo "android-prep: failed at line $LINENO: $BASH_COMMAND" >&2' ERR
BASE=$1; OUT=$2; shift 2; MVN=("${@:-mvn}"); A=$OUT/android; LOCK=$BASE/android.lock
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
ASSETS=$BASE/src/main/assets; [ -d $ASSETS ] || ASSETS=$A/assets
for t in aapt unzip javac; do command -v $t >/dev/null || { echo "android-prep: missing $t (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }; done
[ -f $FW ] || { echo "android-prep: missing $FW (apt-get install android-framework-res)" >&2; exit 1; }

# 1. classes
if ! cmp -s $LOCK $A/android.lock; then
  echo "android-prep: android.lock new or changed: fetching"; rm -rf $A; mkdir -p $A
  NONE='<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><dependencies>'
    while IFS=: read -r g a v t s; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>$NONE</dependency>"
    done < $LOCK
    echo '</dependencies></project>'; } > $A/pom.xml
  "${MVN[@]}" -q -B -f $A/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory=$A/deps -Dmdep.prependGroupId=true
  cp $LOCK $A/android.lock
elif [ -f $A/prep.stamp ] && [ -z "$(find $0 $MANIFEST $BASE/src/main/res $ASSETS -newer $A/prep.stamp -print -quit)" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf $A/x $A/r-src $OUT/classes $OUT/test-classes  # no stale classes; the compile phases follow anyway
mkdir -p $A/x $A/r-src $ASSETS $OUT/classes/META-INF $OUT/test-classes/META-INF
# remixicon from npm for iconfont.RemixFontLoader: its font and its name -> codepoint css, into the assets
[ -s $ASSETS/remixicon.css ] || { (cd $A && npm pack -q remixicon@4.9.1 >/dev/null) && tar xzf $A/remixicon-4.9.1.tgz -C $ASSETS --strip-components=2 package/fonts/remixicon.css package/fonts/remixicon.ttf; }
while IFS=: read -r g a v t s; do
  n=$g.$a; f=$A/deps/$n-$v.$t; dest=$OUT/classes; [ -z "$s" ] || dest=$OUT/test-classes
  [ $t = aar ] && { unzip -qo $f -d $A/x/$n; f="$A/x/$n/classes.jar $A/x/$n/libs/*.jar"; }
  for j in $f; do
    [ -f $j ] || continue
    unzip -qo $j -d $dest -x 'META-INF/*' module-info.class 2>/dev/null || [ $? -eq 11 ]  # 11: neither present
    for e in $(unzip -Z1 $j | grep -E '^META-INF/([^/]+\.kotlin_module|services/[^/]+)$' || true); do
      case $e in
        *.kotlin_module) unzip -p $j $e > $dest/META-INF/$n-$(basename $e) ;;
        *) mkdir -p $dest/META-INF/services; { unzip -p $j $e; echo; } >> $dest/$e ;;
      esac
    done
  done
done < $LOCK

# 2. resources
FWATTRS=$A/framework-attrs.txt
[ -s $FWATTRS ] || aapt dump resources $FW | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u > $FWATTRS
VALUES=$(find $A/x -path '*/res/values*' -name '*.xml')
[ -z "$VALUES" ] || sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' $VALUES
NEWER=$( [ -z "$VALUES" ] || grep -hoE '<attr name="android:[A-Za-z0-9_]+"\s*/>' $VALUES | sed -E 's/.*android:([A-Za-z0-9_]+)".*/\1/' | sort -u | comm -23 - $FWATTRS)
for X in $NEWER; do
  echo "android-prep: android:$X unknown to framework-res 29 -> compat_android_$X"
  sed -i -E "s#<attr name=\"android:$X\"\s*/>#<attr name=\"compat_android_$X\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>#" $VALUES
done
S=(); PKGS=()
for d in $A/x/*/; do
  [ -d $d/res ] && S+=(-S $d/res)
  [ -s $d/R.txt ] && PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M $MANIFEST -S $BASE/src/main/res "${S[@]}" -A $ASSETS \
  -I $FW -J $A/r-src -F $A/resources.ap_ --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
for X in $NEWER; do  # R.styleable.Foo_android_X -> same index as Foo_compat_android_X (never has a value)
  find $A/r-src -name R.java | xargs sed -i -E "s#^(\s*)public static final int (\w+)_compat_android_$X = ([0-9]+);#&\n\1public static final int \2_android_$X = \3;#"
done
javac -nowarn -encoding UTF-8 --release 8 -d $OUT/classes $(find $A/r-src -name R.java) 2> $A/javac.log || { cat $A/javac.log >&2; exit 1; }

# 3. Robolectric build-system integration
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
mkdir -p $OUT/test-classes/com/android/tools
cat > $OUT/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF
touch $A/prep.stamp
echo "android-prep: $(wc -l < $LOCK) locked artifacts, ${#PKGS[@]} library R packages, R + resources.ap_ for $PKG"

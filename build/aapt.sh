#!/bin/sh
# Links the app's resources with Debian's aapt2: framework-res.apk plus a shim apk that carries the post-API-29
# android resources the libraries use (build/android-shim-values.xml), the unpacked AARs' res in dependency order,
# the app's src/main/res last, and the app's assets. Writes R.java for the app and the library packages whose classes
# use their R, the linked resource apk, and the test_config.properties through which Robolectric finds them.
# Run from the repository root by the app module (generate-sources).
set -e
ROOT=$(pwd)
AARS=$ROOT/build/aars/target/aars
OUT=$ROOT/app/target/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
ORDER="annotation-experimental interpolator core-runtime tracing startup-runtime profileinstaller lifecycle-runtime-android versionedparcelable core lifecycle-viewmodel-android core-ktx lifecycle-livedata-core savedstate lifecycle-viewmodel-savedstate activity lifecycle-runtime-ktx-android lifecycle-viewmodel-ktx savedstate-ktx activity-ktx runtime-android runtime-saveable-android autofill ui-util-android ui-geometry-android ui-unit-android graphics-path ui-graphics-android lifecycle-process emoji2 ui-text-android customview-poolingcontainer lifecycle-runtime-compose-android ui-android activity-compose vectordrawable vectordrawable-animated appcompat-resources cursoradapter customview drawerlayout emoji2-views-helper viewpager lifecycle-livedata-core-ktx lifecycle-livedata loader fragment appcompat cardview animation-core-android foundation-layout-android animation-android foundation-android material-icons-core-android material-ripple-android material3-android constraintlayout coordinatorlayout documentfile localbroadcastmanager print legacy-support-core-utils dynamicanimation recyclerview swiperefreshlayout transition viewpager2 play-services-basement play-services-tasks material"
PACKAGES=androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.compose.foundation:androidx.compose.material3:androidx.compose.ui:androidx.compose.ui.graphics:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.customview.poolingcontainer:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate:androidx.startup:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2:com.google.android.gms.common:com.google.android.material

mkdir -p $OUT/lib $OUT/shim/res/values $OUT/gen
if [ ! -f $OUT/shim.apk ]; then
    cp build/android-shim-values.xml $OUT/shim/res/values/values.xml
    printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $OUT/shim/AndroidManifest.xml
    aapt package -f -x -M $OUT/shim/AndroidManifest.xml -S $OUT/shim/res -F $OUT/shim.apk
fi
LIBS=""
for a in $ORDER; do
    if [ -d $AARS/$a/res ] && [ -n "$(ls $AARS/$a/res)" ]; then
        [ -f $OUT/lib/$a.zip ] || aapt2 compile --dir $AARS/$a/res -o $OUT/lib/$a.zip
        LIBS="$LIBS -R $OUT/lib/$a.zip"
    fi
done
# Debian's aapt2 predates <queries>: it links a copy of the manifest without that element.
sed '/<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml > $OUT/AndroidManifest.xml
rm -f $OUT/app.zip
aapt2 compile --dir src/main/res -o $OUT/app.zip
aapt2 link -I $FRAMEWORK -I $OUT/shim.apk --manifest $OUT/AndroidManifest.xml -A src/main/assets --java $OUT/gen \
    --extra-packages $PACKAGES --auto-add-overlay $LIBS -R $OUT/app.zip -o $OUT/app.ap_

mkdir -p app/target/test-classes/com/android/tools
cat > app/target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$OUT/app.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=com.zenmevel.epraise
PROPS

# Run by Maven in target/ (generate-sources): puts the classes of every AAR on the class path,
# makes com.zenraro.radio.kurdish.R with aapt and the resources apk that Robolectric reads.
set -e
mkdir -p aar classes r test-classes/com/android/tools
res=""
packages=""
for aar in $(tr ':' ' ' < aars.txt); do
    name=$(basename "$aar" .aar)
    if [ ! -d "aar/$name" ]; then
        unzip -q -o "$aar" -d "aar/$name"
        [ -f "aar/$name/classes.jar" ] && unzip -q -o "aar/$name/classes.jar" -d classes
        for jar in aar/"$name"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d classes
        done
    fi
    [ -d "aar/$name/res" ] && res="$res -S aar/$name/res"
    if [ -s "aar/$name/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
echo "android_resource_apk=$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties

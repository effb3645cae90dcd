#!/bin/bash
# Unpacks the AARs' classes into target/classes and links the app's resources with theirs.
set -e
t=${1:-target}; rm -rf $t/aar-x $t/generated-sources/r; mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res); late=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $a .aar); mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $t/classes
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && case $d in */androidx.*) late+=(-S $d/res);; *) res+=(-S $d/res);; esac
done
res+=("${late[@]}")  # aapt keeps the first -S dir's copy of a resource: support-library layouts/styles must beat androidx's
# aapt (v1) rejects a second definition of an enum/flag attr ("already defined with incompatible format"), and the
# androidx AARs redefine the support libraries' attrs: turn those redefinitions into plain references.
python3 - $t/aar-x <<'EOF'
import glob, re, sys
d = sys.argv[1]; A = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)
seen = {m.group(1) for f in glob.glob(d + '/*/res/values*/*.xml') if '/androidx.' not in f for m in A.finditer(open(f).read())}
ref = lambda inner: lambda m: ('<attr name="%s"/>' % m.group(1) if inner else '') if m.group(1) in seen else m.group(0)
for f in glob.glob(d + '/androidx.*/res/values*/*.xml'):
    s = open(f).read()  # outside <declare-styleable>: drop the redefinition; inside: keep a bare reference
    n = ''.join(A.sub(ref(i % 2), p) for i, p in enumerate(re.split(r'(<declare-styleable\b.*?</declare-styleable>)', s, flags=re.S)))
    if n != s: open(f, 'w').write(n)
EOF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:de.hdodenhof.circleimageview:com.jsibbold.zoomage:androidx.appcompat

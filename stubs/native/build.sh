#!/bin/sh
# Builds the stand-in native OCR engine (libocrEngine.so) and links Debian's libraries under the
# names the app loads. Usage: sh stubs/native/build.sh <outdir> <java.home>
set -e
out="$1"
jhome="$2"
src="$(dirname "$0")/ocrEngine.cpp"
mkdir -p "$out"

if [ ! -f "$out/libocrEngine.so" ] || [ "$src" -nt "$out/libocrEngine.so" ]; then
    g++ -O2 -shared -fPIC -I"$jhome/include" -I"$jhome/include/linux" \
        $(pkg-config --cflags opencv4 tesseract) "$src" -o "$out/libocrEngine.so" \
        $(pkg-config --libs opencv4 tesseract)
fi

libdir="/usr/lib/$(gcc -print-multiarch)"
ln -sf /usr/lib/jni/libopencv_java460.so "$out/libopencv_java3.so"
ln -sf "$libdir/liblept.so.5" "$out/liblept.so"
ln -sf "$libdir/libtesseract.so.5" "$out/libtess.so"
ln -sf "$libdir/libstdc++.so.6" "$out/libgnustl_shared.so"

#!/usr/bin/env bash
# Builds the JNI stand-ins in stubs/native into bin/lib<name>.so at the project root, where
# SignalProcessor.nativeLibraryPathPrefix looks. Needs gcc, a JDK and the -dev packages that
# .ci/run installs.
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
src="$root/stubs/native"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$root/bin"
cc() {	# name, libraries
	local name=$1; shift
	gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$root/bin/lib$name.so" "$src/$name.c" "$@"
}
cc dsp $(pkg-config --cflags --libs speexdsp) -lm
cc opuscodec $(pkg-config --cflags --libs opus)
cc g722 $(pkg-config --cflags --libs spandsp)
cc g729a -lbcg729
cc dvp $(pkg-config --cflags --libs libavcodec libswscale libavutil)
cc callkit -pthread
cc audio -pthread
cc qtc -pthread

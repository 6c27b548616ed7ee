# ppp.dll: on this machine against the RAS stand-in in stubs/ras, run by `mvn verify` with JDK=<java.home>;
# `make windows JDK=<a Windows JDK>` builds the real one with MinGW against rasapi32.
JDK ?= $(shell dirname $$(dirname $$(readlink -f $$(which javac))))
OUT := target/native/$(shell getconf LONG_BIT)

$(OUT)/ppp.dll: src/main/native/ppp.c stubs/ras/ras.c stubs/ras/ras.h stubs/ras/windows.h
	mkdir -p $(OUT)
	gcc -shared -fPIC -Wall -I$(JDK)/include -I$(JDK)/include/linux -Istubs/ras -o $@ src/main/native/ppp.c stubs/ras/ras.c

windows:
	mkdir -p target/native/64
	x86_64-w64-mingw32-gcc -shared -Wall -I$(JDK)/include -I$(JDK)/include/win32 -o target/native/64/ppp.dll src/main/native/ppp.c -lrasapi32

#!/bin/sh
# Regenerates build/deps.xml (flat dependency list pasted into pom.xml between the DEPS markers).
cd "$(dirname "$0")/.."
K=2.2.21
python3 build/resolve-deps.py \
  --pin org.jetbrains.kotlin:kotlin-stdlib:$K --pin org.jetbrains.kotlin:kotlin-stdlib-jdk7:$K \
  --pin org.jetbrains.kotlin:kotlin-stdlib-jdk8:$K --pin org.jetbrains.kotlin:kotlin-stdlib-common:$K \
  androidx.appcompat:appcompat:1.7.0 \
  androidx.preference:preference:1.2.1 \
  com.jakewharton.timber:timber:5.0.1 \
  com.tom-roush:pdfbox-android:2.0.27.0 \
  com.squareup.okhttp3:okhttp:4.12.0 \
  org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2 \
  com.google.android.gms:play-services-tasks:18.1.0 \
  org.bouncycastle:bcpkix-jdk15to18:1.72 \
  org.jetbrains.kotlin:kotlin-stdlib:$K > build/deps.xml

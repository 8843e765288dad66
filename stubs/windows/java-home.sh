#!/usr/bin/env bash
# Заглушка Java-папки Windows для JavaLocator: он ищет только bin\java.exe и bin\javaw.exe.
# Делает DIR/bin/java.exe и DIR/bin/javaw.exe — ссылки на java этой машины; дальше JAVA_HOME=DIR.
# Использование: stubs/windows/java-home.sh DIR
set -e
dir="${1:?Usage: java-home.sh DIR}"
java="$(readlink -f "$(command -v java)")"
mkdir -p "$dir/bin"
ln -sf "$java" "$dir/bin/java.exe"
ln -sf "$java" "$dir/bin/javaw.exe"
echo "JAVA_HOME=$dir -> $java"

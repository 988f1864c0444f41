#!/usr/bin/env bash
# Runs in generate-sources: links the parts of src/main/java that the build compiles into one folder.
# usage: select-sources.sh <src/main/java> <out dir> <list file | ALL>
# The list names paths relative to src/main/java/br/com/garnovio/japassou, one a line (a folder or a
# file); a line starting with '!' leaves that path out again; '#' starts a comment. ALL: the whole tree.
set -euo pipefail
SRC=$1 OUT=$2 LIST=$3
APP=br/com/garnovio/japassou
rm -rf "$OUT"
mkdir -p "$OUT"
cd "$SRC"
if [ "$LIST" = ALL ]; then
  files=$(find . -name '*.kt' | sed 's#^\./##')
else
  inc=() exc=()
  while read -r line; do
    line=${line%%#*}; line=$(echo "$line" | xargs)
    [ -n "$line" ] || continue
    if [ "${line:0:1}" = '!' ]; then exc+=("$APP/${line:1}"); else p="$APP/$line"; inc+=("${p%/.}"); fi
  done < "$LIST"
  files=$(for p in "${inc[@]}"; do [ -e "$p" ] && find "$p" -name '*.kt'; done | sort -u)
  for p in "${exc[@]}"; do files=$(echo "$files" | grep -v -x -e "$p" -e "$p/.*" || true); done
fi
for f in $files; do
  mkdir -p "$OUT/$(dirname "$f")"
  ln -s "$PWD/$f" "$OUT/$f"
done
echo "select-sources: $(echo "$files" | grep -c . || true) files of src/main/java"

#!/bin/sh
# Runs a query through the Kognitio unloader client (wxunloader, on the PATH):
#   run_kognitio_query_unix.sh <jobid> "<query>" "<-s server -u user -p password>" ["<temp folder>"]
# The rows go to <temp folder>/<jobid>.csv (/tmp by default); errors go to stderr.
# RunWxunloaderJob hands each value as one argument, with < > and " escaped by a backslash as on a shell line.
unescape() { printf %s "$1" | sed 's/\\\([<>"]\)/\1/g'; }
folder=${4:-/tmp}
mkdir -p "$folder" || exit 1
wxunloader $(unescape "$3") -q "$(unescape "$2")" -o "$folder/$1.csv"

#!/bin/sh
# Runs a query through the Kognitio unloader client (wxunloader, on the PATH):
#   run_kognitio_query_unix.sh <jobid> "<query>" "<-s server -u user -p password>" ["<temp folder>"]
# The rows go to <temp folder>/<jobid>.csv (/tmp by default); errors go to stderr.
# RunWxunloaderJob starts it without a shell, so its quoted words arrive split and are parsed again here.
eval "set -- $(printf %s "$*" | sed 's/\\\([<>]\)/\1/g')"
folder=${4:-/tmp}
mkdir -p "$folder" || exit 1
wxunloader $3 -q "$2" -o "$folder/$1.csv"

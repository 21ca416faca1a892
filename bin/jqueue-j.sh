#!/bin/sh
# Starts or stops the JQueue server: jqueue-j.sh start|stop <install folder>
cd "${2:-$(dirname "$0")/..}" || exit 1
mkdir -p log
case "$1" in
start)
	nohup java -Duser.language=en -Duser.country=US -jar lib/ZincAppJQueue.jar >>log/jqueue.log 2>&1 &
	echo $! >log/jqueue.pid ;;
stop)
	kill "$(cat log/jqueue.pid)" && rm -f log/jqueue.pid ;;
*)
	echo "usage: jqueue-j.sh start|stop <install folder>" >&2
	exit 1 ;;
esac

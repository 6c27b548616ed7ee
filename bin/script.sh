#!/bin/sh
# Starts and stops the GPRS link for LinuxProcConnectionManager: wvdial from PATH, its pid in /var/run/wvdial.pid.
PID=/var/run/wvdial.pid
case "$1" in
start-ppp)
	wvdial >/dev/null 2>&1 &
	echo $! >$PID
	# gives wvdial a moment to start
	sleep 1
	;;
stop-ppp)
	[ -r $PID ] && kill "$(cat $PID)"
	rm -f $PID
	;;
*)
	echo "usage: $0 start-ppp|stop-ppp" >&2
	exit 1
	;;
esac

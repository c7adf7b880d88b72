#!/bin/sh
# Daemon of the plug-in: makes the folder the plug-in keeps its files in, then waits until it is stopped.
mkdir -p /home/onrobot || exit 1
trap 'exit 0' TERM INT
while :; do
	sleep 1
done

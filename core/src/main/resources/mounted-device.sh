#!/bin/sh
# Prints the device that the directory $1 is mounted from: the Filesystem column of df -P.
# Prints nothing on stdout when df fails; its error goes to stderr.
df -P "$1" | awk 'NR == 2 { print $1 }'

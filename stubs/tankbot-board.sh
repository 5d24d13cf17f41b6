#!/usr/bin/env bash
# Stand-in for the TankBot's 6-channel board, which is a device and is not rebuilt here: with socat it makes
# a serial port (a pseudo-terminal, raw and without echo) linked at /dev/ttyUSB0, or at the path given as the
# first argument, and answers on it. Each message that arrives is sent back as one line ending in LF, with its
# commands (each ending in '.') as they came. It runs until it is stopped (Ctrl+C). A link under /dev needs root.
set -eu

zPort=${1:-/dev/ttyUSB0}

answer() {
  while IFS= read -r -d . zCmd; do
    zLine="$zCmd."
    while read -r -t 0 && IFS= read -r -d . zCmd; do zLine+="$zCmd."; done
    printf '%s\n' "$zLine"
  done
}
export -f answer

echo "TankBot board stand-in on $zPort"
exec socat PTY,link="$zPort",raw,echo=0 EXEC:'bash -c answer'

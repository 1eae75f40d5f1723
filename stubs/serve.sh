#!/bin/sh
# Media stand-in: serves the placeholder tracks beside this script (track1.wav .. track3.wav,
# 0.5 s tones, 8 kHz mono) on http://127.0.0.1:8765/, the URLs in res/values/playlist.xml.
# Without arguments it serves until stopped; with a command, it serves while that command runs,
# e.g. stubs/serve.sh mvn -B -ntp test -Dtest=StartScreen -Dscreen=Audioplayer_1591153714_a5c51b1671
dir=$(dirname "$0")
if [ $# -eq 0 ]; then
    exec python3 -m http.server 8765 --bind 127.0.0.1 --directory "$dir"
fi
python3 -m http.server 8765 --bind 127.0.0.1 --directory "$dir" >/dev/null 2>&1 &
server=$!
sleep 1
"$@"
status=$?
kill $server
exit $status

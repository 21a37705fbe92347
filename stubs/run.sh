#!/usr/bin/env bash
# STAND-IN start command (not part of the app): builds if needed, starts the model server stand-in
# (Gemini and Groq APIs) on 127.0.0.1, then runs the app under Robolectric with the device
# stand-in reading phone commands from standard input. Run from anywhere:
#   bash stubs/run.sh            (then type commands; "help" lists them)
#   printf 'screen\ntap chip_open_whatsapp\nquit\n' | bash stubs/run.sh
# Environment: JULIET_STAND_IN_PORT (default: first free port from 8765), JULIET_STAND_IN_KEY
# (default stand-in-key).
set -euo pipefail
cd "$(dirname "$0")/.."

KEY="${JULIET_STAND_IN_KEY:-stand-in-key}"
MARK=target/test-classes/ai/juliet/runtime/stubs/DeviceConsole.class

mvn_try() { mvn -o -q "$@" < /dev/null || mvn -q "$@" < /dev/null; }
if [ ! -f "$MARK" ] || [ -n "$(find src stubs pom.xml tools -newer "$MARK" -type f 2>/dev/null | head -1)" ]; then
  echo "building..." >&2
  mvn_try test-compile >&2
fi
if [ ! -s target/cp.txt ] || [ pom.xml -nt target/cp.txt ]; then
  mvn_try dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
fi
CP="target/test-classes:target/classes:$(cat target/cp.txt)"

port_busy() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
PORT="${JULIET_STAND_IN_PORT:-}"
if [ -z "$PORT" ]; then
  PORT=8765
  while port_busy "$PORT"; do PORT=$((PORT + 1)); done
fi

LOG=target/model-stand-in.out
: > "$LOG"
java -cp "$CP" ai.juliet.runtime.stubs.ModelServerStandIn "$PORT" "$KEY" < /dev/null > "$LOG" &
SERVER_PID=$!
trap 'kill "$SERVER_PID" 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  grep -q "listening on" "$LOG" && break
  kill -0 "$SERVER_PID" 2>/dev/null || { echo "model stand-in failed to start" >&2; exit 1; }
  sleep 0.1
done
echo "model stand-in $(cat "$LOG")" >&2
echo "stand-in API key for the AI brain dialog (Gemini or Groq): $KEY" >&2

java -Xmx3g -Drobolectric.usePreinstrumentedJars=false \
  -Djuliet.gemini.base_url="http://127.0.0.1:$PORT" \
  -Djuliet.groq.base_url="http://127.0.0.1:$PORT" \
  -cp "$CP" ai.juliet.runtime.stubs.DeviceConsole

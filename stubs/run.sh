#!/bin/bash
# Starts the program the way users do (java -jar target/appsdk.jar, after mvn -B package), with
# the outside parts of the cloud desktop supplied by the stand-ins in stubs/:
#   - Registry/: the desktop's registry files (AppSdk, ClinkAgent, CloudUpdate, first line
#     VersionCode=N), copied to /usr/local/ctyun/clink/Mirror/Registry/ as the desktop has them
#   - stubs/dmidecode, put first on PATH: desktop metadata from stubs/metadata.json
#   - StoreStub.java: the app-store server at metadata.json's patch_host (http://127.0.0.1:18090)
#   - AgentStub.java: the desktop agent, WebSocket server ws://127.0.0.1:9002, run under the
#     process name clink-agentd, which LinuxService looks for with netstat and pidof
# The stand-ins run in the background and are stopped when the program ends (or on Ctrl-C).
# Their logs and files go to $STUB_RUN_DIR (default /tmp/appsdk-stubs):
#   store.log  every API call and its answer;  agent.log  every message the program sends
# To send the program an agent message, write one JSON line into the FIFO agent.in, e.g.
#   echo '{"id":"1","type":10001,"data":{"command":15,"signalId":1}}' > /tmp/appsdk-stubs/agent.in
# Arguments are passed to the program. APPSDK_JAR names another jar to start, STUB_CP the
# stand-ins' classpath (default: the jar).
set -u
cd "$(dirname "$0")/.."
STUBS=$PWD/stubs
RUN=${STUB_RUN_DIR:-/tmp/appsdk-stubs}
JAR=${APPSDK_JAR:-target/appsdk.jar}
CP=${STUB_CP:-$JAR}
PORT=$(sed -n 's/.*"patch_host" *: *"http:\/\/127\.0\.0\.1:\([0-9]*\).*/\1/p' "$STUBS/metadata.json")

if [ ! -f "$JAR" ]; then
    echo "$JAR not found: run mvn -B package first" >&2
    exit 1
fi
mkdir -p "$RUN" /usr/local/ctyun/clink/Mirror/Registry
cp "$STUBS"/Registry/* /usr/local/ctyun/clink/Mirror/Registry/
[ -p "$RUN/agent.in" ] || mkfifo "$RUN/agent.in"

java -cp "$CP" "$STUBS/StoreStub.java" "$STUBS/packages.json" "$STUBS/metadata.json" "$RUN/store" \
    > "$RUN/store.log" 2>&1 &
STORE_PID=$!
(exec -a clink-agentd java -cp "$CP" "$STUBS/AgentStub.java" "$RUN/agent.in") > "$RUN/agent.log" 2>&1 &
AGENT_PID=$!
trap 'kill $STORE_PID $AGENT_PID 2>/dev/null' EXIT
trap 'exit 130' INT TERM

# wait until both stand-ins accept connections
for port in "$PORT" 9002; do
    for i in $(seq 60); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        if ! kill -0 $STORE_PID $AGENT_PID 2>/dev/null || [ "$i" = 60 ]; then
            echo "a stand-in did not start on port $port, see $RUN/store.log and $RUN/agent.log" >&2
            exit 1
        fi
        sleep 1
    done
done
echo "stand-ins ready: store http://127.0.0.1:$PORT, agent ws://127.0.0.1:9002, logs in $RUN"

PATH="$STUBS:$PATH" java -jar "$JAR" "$@"

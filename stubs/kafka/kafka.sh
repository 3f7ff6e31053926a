#!/usr/bin/env bash
# Launcher for a real Apache Kafka broker (no stand-in: Kafka's own jars from Maven Central, see
# pom.xml here), one node in KRaft mode (broker + controller), listening on 127.0.0.1 only.
#
#   stubs/kafka/kafka.sh start  [--port 19092] [--controller-port 19093] [--dir /tmp/sylero-kafka]
#   stubs/kafka/kafka.sh stop   [--dir ...]
#   stubs/kafka/kafka.sh consume --topic sylero.stage-wakeup.v1 [--port 19092] [--max 1]
#
# start resolves the classpath once (cached in <dir>/classpath), formats <dir>/data on first start,
# starts kafka.Kafka in the background (pid in <dir>/kafka.pid, log in <dir>/kafka.log) and waits
# until the broker port answers. The data survive stop/start. Needs JDK 17+ (JAVA_HOME or PATH).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cmd=${1:-}; shift || true
port=19092 cport=19093 dir=/tmp/sylero-kafka topic=sylero.stage-wakeup.v1 max=1
while [ $# -gt 0 ]; do
  case $1 in
    --port) port=$2; shift 2;; --controller-port) cport=$2; shift 2;; --dir) dir=$2; shift 2;;
    --topic) topic=$2; shift 2;; --max) max=$2; shift 2;;
    *) echo "unknown option $1" >&2; exit 2;;
  esac
done
java=${JAVA_HOME:+$JAVA_HOME/bin/}java
mkdir -p "$dir"; dir=$(cd "$dir" && pwd)
classpath() {
  if [ ! -s "$dir/classpath" ]; then
    mvn -q -B -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$dir/classpath" >&2
  fi
  cat "$dir/classpath"
}

case $cmd in
  start)
    if [ -f "$dir/kafka.pid" ] && kill -0 "$(cat "$dir/kafka.pid")" 2>/dev/null; then
      echo "kafka already running (pid $(cat "$dir/kafka.pid"))"; exit 0
    fi
    cp=$(classpath)
    cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$cport
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$cport
advertised.listeners=PLAINTEXT://127.0.0.1:$port
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$dir/data
num.partitions=1
offsets.topic.replication.factor=1
offsets.topic.num.partitions=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
auto.create.topics.enable=true
PROPS
    if [ ! -f "$dir/data/meta.properties" ]; then
      "$java" -cp "$cp" kafka.tools.StorageTool format --cluster-id="$(head -c 16 /dev/urandom | base64 | tr '+/' '-_' | tr -d '=')" \
        -c "$dir/server.properties" >"$dir/format.log" 2>&1 || { tail -n 5 "$dir/format.log" >&2; exit 1; }
    fi
    nohup "$java" -Xms256m -Xmx512m -cp "$cp" kafka.Kafka "$dir/server.properties" >"$dir/kafka.log" 2>&1 &
    echo $! > "$dir/kafka.pid"
    for _ in $(seq 1 120); do
      if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then echo "kafka on 127.0.0.1:$port (pid $(cat "$dir/kafka.pid"))"; exit 0; fi
      kill -0 "$(cat "$dir/kafka.pid")" 2>/dev/null || { tail -n 40 "$dir/kafka.log" >&2; exit 1; }
      sleep 0.5
    done
    echo "kafka did not open 127.0.0.1:$port" >&2; exit 1;;
  stop)
    if [ -f "$dir/kafka.pid" ]; then
      pid=$(cat "$dir/kafka.pid"); kill "$pid" 2>/dev/null || true
      for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
      rm -f "$dir/kafka.pid"
    fi;;
  consume)
    cp=$(classpath)
    exec "$java" -cp "$cp" org.apache.kafka.tools.consumer.ConsoleConsumer --bootstrap-server "127.0.0.1:$port" \
      --topic "$topic" --from-beginning --max-messages "$max" --property print.key=true --timeout-ms 30000;;
  *) sed -n 2,11p "$0" >&2; exit 2;;
esac

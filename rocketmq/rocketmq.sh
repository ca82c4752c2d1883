#!/usr/bin/env bash
# Runs a command beside a real RocketMQ 5.3.3 (name server on 9876, proxy with the broker inside on
# 8081/8080/10911, all on 127.0.0.1), started from Maven Central's jars and stopped afterwards.
# Where the name server already answers, the command runs against that one.
# Usage: rocketmq/rocketmq.sh mvn test
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

if port_open 9876; then
    exec "$@"
fi

[ -d "$dir/lib" ] || mvn -q -f "$dir/pom.xml" dependency:copy-dependencies -DoutputDirectory="$dir/lib"

cd "$dir"
rm -rf home
mkdir -p home/store/config
cp topics.json home/store/config/topics.json
export ROCKETMQ_HOME="$dir/home"
java_opts=(-Xmx512m -XX:+UseSerialGC -Dtls.server.mode=disabled -Duser.home="$dir/home" -cp "lib/*")

java "${java_opts[@]}" -Drmq.logback.configurationFile=rmq.namesrv.logback.xml \
    org.apache.rocketmq.namesrv.NamesrvStartup -c namesrv.conf > home/namesrv.out 2>&1 &
pids=($!)
stop() {
    kill "${pids[@]}" 2>/dev/null || true
    wait "${pids[@]}" 2>/dev/null || true
}
trap stop EXIT

wait_for() {
    for _ in $(seq 120); do
        "$@" && return 0
        sleep 1
    done
    echo "RocketMQ did not start: $*" >&2
    tail -20 home/*.out >&2
    exit 1
}
wait_for port_open 9876
java "${java_opts[@]}" org.apache.rocketmq.proxy.ProxyStartup -pm local -pc proxy.json > home/proxy.out 2>&1 &
pids+=($!)
for port in 10911 8081 8080; do
    wait_for port_open "$port"
done
wait_for grep -q "new broker registered" home/logs/rocketmqlogs/namesrv.log
echo "RocketMQ ready"

cd - > /dev/null
"$@"

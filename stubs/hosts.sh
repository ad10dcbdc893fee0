#!/usr/bin/env bash
# Brings up the local hosts that the job runner and its tests need, standing in for the cloud ones:
# PostgreSQL (+ schema), ActiveMQ Artemis (AMQP on 127.0.0.1:61616), a self-signed TLS cert + trust store,
# the Kubernetes service-account files, the Service Bus management stand-in (HTTPS :443) and the
# Kubernetes API stand-in (HTTPS :6443). Rerunnable: starts only what is not running yet.
# Usage: stubs/hosts.sh        start what is not running
#        stubs/hosts.sh stop   stop the broker and the stand-ins (PostgreSQL keeps running)
set -uo pipefail
STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(dirname "$STUBS_DIR")"
RUN="$STUBS_DIR/.run"
TLS="$RUN/tls"
ARTEMIS_VERSION=2.37.0
ARTEMIS_HOME="$RUN/apache-artemis-$ARTEMIS_VERSION"
BROKER="$RUN/broker"
SA_DIR=/var/run/secrets/kubernetes.io/serviceaccount
SB_PORT="${SB_PORT:-443}"
K8S_PORT="${K8S_PORT:-6443}"
. "$STUBS_DIR/env.sh"

die() { echo "hosts.sh: ERROR: $*" >&2; exit 1; }
listening() { ss -Hltn "sport = :$1" | grep -q .; }
# wait_port PORT SECONDS NAME [PIDFILE]: wait until PORT listens; fail early if the process died
wait_port() {
    local i
    for ((i = 0; i < $2 * 2; i++)); do
        listening "$1" && { echo "$3 is up on 127.0.0.1:$1"; return 0; }
        if [ -n "${4:-}" ] && ! kill -0 "$(cat "$4" 2>/dev/null)" 2>/dev/null; then break; fi
        sleep 0.5
    done
    die "$3 did not come up on 127.0.0.1:$1 (logs under $RUN)"
}
stop_pid() {  # stop_pid NAME PIDFILE
    local pid i
    [ -f "$2" ] || return 0
    pid="$(cat "$2")"
    if kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        for ((i = 0; i < 20; i++)); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "stopped $1 ($pid)"
    fi
    rm -f "$2"
}

if [ "${1:-start}" = stop ]; then
    stop_pid servicebus "$RUN/servicebus.pid"
    stop_pid kubernetes "$RUN/kubernetes.pid"
    if [ -x "$BROKER/bin/artemis-service" ]; then
        "$BROKER/bin/artemis-service" stop || "$BROKER/bin/artemis-service" force-stop
    fi
    exit 0
elif [ "${1:-start}" != start ]; then
    die "usage: $0 [start|stop]"
fi
mkdir -p "$RUN" "$TLS"

# 1. PostgreSQL (kept running on stop) and the schema
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | tail -1)" main start || die "could not start PostgreSQL"
    for ((i = 0; i < 60; i++)); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
    pg_isready -q -h 127.0.0.1 -p 5432 || die "PostgreSQL is not ready on 127.0.0.1:5432"
fi
echo "PostgreSQL is up on 127.0.0.1:5432"
if [ -f "$REPO/src/main/resources/schema.sql" ]; then
    PGOPTIONS="-c client_min_messages=warning" psql -h 127.0.0.1 -U postgres -d test -v ON_ERROR_STOP=1 -q -f "$REPO/src/main/resources/schema.sql" \
        || die "could not apply src/main/resources/schema.sql"
    echo "schema applied"
else
    echo "no src/main/resources/schema.sql yet: schema skipped"
fi

# 2. TLS certificate, trust store, Kubernetes service-account files
if [ ! -f "$TLS/cert.pem" ] || [ ! -f "$TLS/key.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
        -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
        -keyout "$TLS/key.pem" -out "$TLS/cert.pem" 2>/dev/null || die "could not create the TLS certificate"
    rm -f "$TLS/truststore.p12"
fi
if [ ! -f "$TLS/truststore.p12" ]; then
    keytool -importcert -noprompt -alias localhost -file "$TLS/cert.pem" -keystore "$TLS/truststore.p12" \
        -storetype PKCS12 -storepass changeit >/dev/null || die "could not create the trust store"
fi
mkdir -p "$SA_DIR"
cmp -s "$TLS/cert.pem" "$SA_DIR/ca.crt" || cp "$TLS/cert.pem" "$SA_DIR/ca.crt"
[ -s "$SA_DIR/token" ] || printf local-token >"$SA_DIR/token"

# 3. ActiveMQ Artemis broker: one acceptor, 127.0.0.1:61616 (all protocols incl. AMQP), no web console
if [ ! -x "$ARTEMIS_HOME/bin/artemis" ]; then
    echo "downloading ActiveMQ Artemis $ARTEMIS_VERSION"
    (cd "$RUN" && mvn -B dependency:copy -DoutputDirectory="$RUN" \
        -Dartifact="org.apache.activemq:apache-artemis:$ARTEMIS_VERSION:tar.gz:bin" >"$RUN/maven.log" 2>&1 \
        && tar -xzf "apache-artemis-$ARTEMIS_VERSION-bin.tar.gz" && rm "apache-artemis-$ARTEMIS_VERSION-bin.tar.gz") \
        || die "could not download ActiveMQ Artemis (see $RUN/maven.log)"
fi
if [ ! -f "$BROKER/etc/broker.xml" ]; then
    rm -rf "$BROKER"
    "$ARTEMIS_HOME/bin/artemis" create "$BROKER" --user "$BROKER_USERNAME" --password "$BROKER_PASSWORD" \
        --require-login --host 127.0.0.1 --default-port 61616 --silent --no-web --no-autotune \
        --no-amqp-acceptor --no-hornetq-acceptor --no-mqtt-acceptor --no-stomp-acceptor >"$RUN/broker-create.log" 2>&1 \
        || die "could not create the broker instance (see $RUN/broker-create.log)"
fi
if ! listening 61616; then
    "$BROKER/bin/artemis-service" start >/dev/null
    wait_port 61616 60 "Artemis broker (log: $BROKER/log/artemis.log)" "$BROKER/data/artemis.pid"
else
    echo "Artemis broker is up on 127.0.0.1:61616"
fi

# 4. the Service Bus management and Kubernetes API stand-ins
for s in "servicebus $SB_PORT" "kubernetes $K8S_PORT"; do
    set -- $s
    if ! listening "$2"; then
        nohup python3 "$STUBS_DIR/$1.py" "$2" >>"$RUN/$1.log" 2>&1 </dev/null &
        echo $! >"$RUN/$1.pid"
    fi
done
wait_port "$SB_PORT" 15 "Service Bus stand-in" "$RUN/servicebus.pid"
wait_port "$K8S_PORT" 15 "Kubernetes API stand-in" "$RUN/kubernetes.pid"

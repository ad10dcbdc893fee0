# Settings of a local run of the job runner against the stand-in hosts of stubs/hosts.sh.
# Source it: `. stubs/env.sh`. Values already set in the environment win.
STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]:-$0}")" && pwd)"

export DB_URI="${DB_URI:-jdbc:postgresql://127.0.0.1:5432/test}"
export DB_USERNAME="${DB_USERNAME:-postgres}"
export DB_PASSWORD="${DB_PASSWORD:-}"
export BROKER_URI="${BROKER_URI:-amqp://localhost:61616}"
export BROKER_USERNAME="${BROKER_USERNAME:-jobrunner}"
export BROKER_PASSWORD="${BROKER_PASSWORD:-jobrunner-local-secret}"
export COMPONENT_VERSION="${COMPONENT_VERSION:-1.127.0}"
export DOCKER_REPOSITORY="${DOCKER_REPOSITORY:-localhost:5000}"
export DOCKER_SECRETS_NAME="${DOCKER_SECRETS_NAME:-local-pull-secret}"
export KUBERNETES_SERVICE_HOST="${KUBERNETES_SERVICE_HOST:-127.0.0.1}"
export KUBERNETES_SERVICE_PORT="${KUBERNETES_SERVICE_PORT:-6443}"
export JOB_RUNNER_JAVA_OPTS="${JOB_RUNNER_JAVA_OPTS:--Dcom.ixvovex.pro.Profile=AZURE -Djavax.net.ssl.trustStore=$STUBS_DIR/.run/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12}"

#!/usr/bin/env bash
# Starts the job runner (StandaloneRunner) from the Maven build (target/classes + target/lib)
# with the local settings of stubs/env.sh; the hosts must be up (stubs/hosts.sh).
set -e
STUBS_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
REPO="$(dirname "$STUBS_DIR")"
. "$STUBS_DIR/env.sh"
# shellcheck disable=SC2086
exec java $JOB_RUNNER_JAVA_OPTS -cp "$REPO/target/classes:$REPO/target/lib/*" com.ixvovex.pro.job.runner.StandaloneRunner

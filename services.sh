#!/usr/bin/env bash
# Installs and starts, on 127.0.0.1, what the programs and their tests need: MariaDB with the
# schema, the Apache Kafka broker (9092) and the AWS stand-in of stubs/ (9443). Run it as root
# from any folder; running it again starts only what is not running yet.
set -euo pipefail
cd "$(dirname "$0")"
run=.services
mkdir -p $run/s3

listening() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }

# Waits up to a minute for a log line, or fails with the log.
wait_for() {
  for _ in $(seq 60); do grep -qs "$2" "$1" && return 0; sleep 1; done
  cat "$1"; echo "not started: $1" >&2; return 1
}

# MySQL: Debian's MariaDB, the two databases and their user
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql < schema.sql
for host in 127.0.0.1 localhost; do
  mysql -e "CREATE USER IF NOT EXISTS 'dbuser'@'$host' IDENTIFIED BY 'CHANGE_ME';
    GRANT ALL ON MGSAuroraSync.* TO 'dbuser'@'$host'; GRANT ALL ON NextResources.* TO 'dbuser'@'$host';"
done

# Kafka: a single node in KRaft mode
if ! listening 9092; then
  mvn -B -q -f kafka/pom.xml dependency:build-classpath -Dmdep.outputFile=../$run/kafka.cp
  java -cp "$(cat $run/kafka.cp)" kafka.tools.StorageTool format --ignore-formatted \
    -t nDCEOrFaTfqktRPQChQOtg -c kafka/server.properties > /dev/null
  nohup java -cp "$(cat $run/kafka.cp)" kafka.Kafka kafka/server.properties > $run/kafka.log 2>&1 &
  wait_for $run/kafka.log "Kafka Server started"
fi

# AWS: the stand-in, over HTTPS with a self-signed certificate
if ! listening 9443; then
  [ -f $run/stub.p12 ] || keytool -genkeypair -keystore $run/stub.p12 -storetype PKCS12 -storepass changeit \
    -alias stub -keyalg RSA -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -validity 3650
  mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=$run/app.cp
  nohup java -cp "$(cat $run/app.cp)" stubs/AwsStub.java 9443 $run/stub.p12 changeit $run/s3 WorkflowLog=runId \
    > $run/stub.log 2>&1 &
  wait_for $run/stub.log "listening"
fi

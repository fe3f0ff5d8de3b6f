#!/usr/bin/env bash
# Stand-in for the tool's Oracle database server: starts an H2 TCP server on localhost (port: the
# first argument, else infranet.vcol.port of ./Infranet.properties, else 1521) with its data under
# target/h2, after loading stubs/oracle-dictionary.sql and stubs/sample-data.sql into a new
# database named by infranet.vcol.sid, owned by infranet.vcol.userid and infranet.vcol.password.
# Run it from the project root after `mvn -B package`; every start begins with fresh data.
# Stop it with: kill $(cat target/h2/server.pid)
set -eu
prop() { sed -n "s/^[[:space:]]*infranet\.vcol\.$1[[:space:]]*[=:][[:space:]]*//p" Infranet.properties | tail -n 1 | tr -d '\r'; }
port=${1:-$(prop port)}
port=${port:-1521}
sid=$(prop sid)
cp=target/vcol.jar
if (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; then
  echo "localhost:$port is in use: stop the running server first" >&2
  exit 1
fi

rm -rf target/h2
mkdir -p target/h2
for script in stubs/oracle-dictionary.sql stubs/sample-data.sql; do
  java -cp "$cp" org.h2.tools.RunScript -url "jdbc:h2:./target/h2/$sid;MODE=Oracle" \
    -user "$(prop userid)" -password "$(prop password)" -script "$script"
done
nohup java -cp "$cp" org.h2.tools.Server -tcp -tcpPort "$port" -baseDir target/h2 >target/h2/server.log 2>&1 &
echo $! >target/h2/server.pid
for _ in $(seq 50); do
  if kill -0 $! 2>/dev/null && (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null; then
    echo "stand-in database $sid listening on localhost:$port (pid $!)"
    exit 0
  fi
  sleep 0.2
done
cat target/h2/server.log >&2
exit 1

#!/usr/bin/env bash
# Stand-in for the home controller's host: runs stubs/Controller.java in a network namespace of its own,
# joined to this machine by a veth pair (here 169.254.55.1/24, the controller 169.254.55.2/24), then runs
# COMMAND with IHOUSE_WIFI set to this machine's WiFi-like address and prefix. Needs root and iproute2.
# Usage: stubs/controller.sh COMMAND...
set -u
ns=ihouse-controller
here=$(cd "$(dirname "$0")" && pwd)
ip netns del $ns 2>/dev/null
ip link del ihouse0 2>/dev/null
set -e
ip netns add $ns
ip link add ihouse0 type veth peer name ihouse1 netns $ns
ip addr add 169.254.55.1/24 brd + dev ihouse0
ip link set ihouse0 up
ip -n $ns addr add 169.254.55.2/24 brd + dev ihouse1
ip -n $ns link set ihouse1 up
ip netns exec $ns java "$here/Controller.java" &
controller=$!
until ip netns exec $ns ss -Hltn 'sport = :5555' | grep -q .; do
    kill -0 $controller || exit 1
    sleep 0.1
done
set +e
IHOUSE_WIFI=169.254.55.1/24 "$@"
status=$?
kill $controller
wait $controller 2>/dev/null
ip netns del $ns
exit $status

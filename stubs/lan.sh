#!/bin/bash
# Private LAN for tests and local runs: the app's side and the module stand-ins
# (stubs/module/module_standin.py, plus stubs/push/PushServer.java when present) in two network
# namespaces of their own, joined by a veth pair on 192.0.2.0/24. Runs COMMAND on the app side.
#
# Usage (as root, from the project root):  stubs/lan.sh COMMAND [ARGS...]
#   App namespace:    192.0.2.1/24, lo up, default route over the veth (so a broadcast to
#                     255.255.255.255 reaches the modules); the push stand-in on its 127.0.0.1:443.
#   Module namespace: 192.0.2.11 ... 192.0.2.16 on the veth, lo up.
#   LAN_MODULES       overrides the stand-in's arguments (a string of --module options).
#   Logs: target/module-standin.log, target/push-server.log.
# Exits with COMMAND's exit code; on any exit it stops what it started and deletes its
# namespaces (and with them the veth pair).
set -u
[ $# -ge 1 ] || { echo "usage: $0 COMMAND [ARGS...]" >&2; exit 2; }

APP=webe-lan-app-$$ MOD=webe-lan-mod-$$ VA=wla$$ VM=wlm$$
PIDS=()

cleanup() {
  trap - EXIT INT TERM
  for p in "${PIDS[@]}"; do kill -TERM "$p" 2>/dev/null; done
  for p in "${PIDS[@]}"; do
    for _ in $(seq 50); do kill -0 "$p" 2>/dev/null || break; sleep 0.1; done
    kill -KILL "$p" 2>/dev/null; wait "$p" 2>/dev/null
  done
  ip netns del "$APP" 2>/dev/null
  ip netns del "$MOD" 2>/dev/null
}
trap 'cleanup' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

die() { echo "lan.sh: $*" >&2; exit 1; }

# Waits up to 15 s for "$@" to succeed while process $1 lives.
wait_for() {
  local pid=$1; shift
  for _ in $(seq 150); do
    "$@" && return 0
    kill -0 "$pid" 2>/dev/null || return 1
    sleep 0.1
  done
  return 1
}

mkdir -p target
ip netns add "$APP" && ip netns add "$MOD" || die "cannot create namespaces"
ip link add "$VA" netns "$APP" type veth peer name "$VM" netns "$MOD" || die "cannot create veth"
ip -n "$APP" link set lo up
ip -n "$APP" link set "$VA" up
ip -n "$APP" addr add 192.0.2.1/24 dev "$VA"
ip -n "$APP" route add default dev "$VA"
ip -n "$MOD" link set lo up
ip -n "$MOD" link set "$VM" up
for n in 11 12 13 14 15 16; do ip -n "$MOD" addr add 192.0.2.$n/24 dev "$VM"; done

DEFAULT_MODULES="\
 --module ip=192.0.2.11,type=0x4820,name=WEBE0100000001,mac=02:00:00:00:00:11,fw=1.20,addr=0x2A5,opt1=0x0800,opt2=0,reg3=0x0005,password=admin\
 --module ip=192.0.2.12,type=0x4821,name=GENI1000000002,mac=02:00:00:00:00:12,fw=1.39,addr=0x101,opt1=0x0000,password=1234,reg13=2345,reg5=30,reg6=30\
 --module ip=192.0.2.13,type=0x4821,name=TAPP1000000003,mac=02:00:00:00:00:13,fw=1.39,addr=0x102,opt1=0x0060,password=admin,reg13=2150,reg5=20,reg6=20\
 --module ip=192.0.2.14,type=0x4822,name=GSME2000000004,mac=02:00:00:00:00:14,fw=1.30,addr=0x103,opt1=0x0800,password=admin,reg7=0x52\
 --module ip=192.0.2.15,type=0x4823,name=GSMM2000000005,mac=02:00:00:00:00:15,fw=1.20,addr=0x104,reg7=30\
 --module ip=192.0.2.16,type=0x4818,name=LANM3000000006,mac=02:00:00:00:00:16,fw=1.10,addr=0x105,reg3=0x0041"
# shellcheck disable=SC2086  # the --module options are split on blanks on purpose
ip netns exec "$MOD" python3 -u stubs/module/module_standin.py ${LAN_MODULES:-$DEFAULT_MODULES} \
  > target/module-standin.log 2>&1 &
PIDS+=($!)
wait_for "${PIDS[-1]}" grep -q '^[0-9:]* ready$' target/module-standin.log \
  || die "module stand-in did not start, see target/module-standin.log"

if [ -f stubs/push/PushServer.java ]; then
  bash stubs/push/keys.sh target > target/push-server.log 2>&1 || die "stubs/push/keys.sh failed, see target/push-server.log"
  ip netns exec "$APP" java stubs/push/PushServer.java target/push-server.p12 443 target/push-registrations.log \
    >> target/push-server.log 2>&1 &
  PIDS+=($!)
  wait_for "${PIDS[-1]}" bash -c "ip netns exec '$APP' ss -Hltn 'sport = :443' | grep -q ." \
    || die "push stand-in did not start, see target/push-server.log"
fi

# In the background with our stdin, so a TERM reaches the trap at once (which then stops it too).
ip netns exec "$APP" "$@" <&0 &
PIDS=("$!" "${PIDS[@]}")
wait "${PIDS[0]}"
exit $?

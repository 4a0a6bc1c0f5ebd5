#!/bin/bash
# Starts Debian's prosody (the XMPP server the app signs in to) on loopback only, with a config of
# its own per network namespace, and registers accounts. XMPP_HOST is "localhost" (res/xml/config_pa.xml
# key xmpp_host); the app signs in with its SIP number and the upper-case MD5 of its password.
# usage: host/prosody.sh start                          start (if not running)
#        host/prosody.sh register NUMBER PASSWORD       register (or re-set) one account
#        host/prosody.sh stop
# PASSWORD is stored as given: the account stand-in (standin.server.AccountApi) passes the form the
# app sends (MD5, upper case) whenever it creates a user or sets a password.
set -e
command -v prosody >/dev/null || { apt-get install -y prosody >/dev/null 2>&1 || { apt-get update >/dev/null && apt-get install -y prosody >/dev/null; }; }
ns=$(ip netns identify $$ 2>/dev/null || true)
dir=/tmp/prosody-${ns:-host}
cfg=$dir/prosody.cfg.lua
mkdir -p "$dir/data"
cat > "$cfg" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "presence"; "posix" }
modules_disabled = { "s2s"; "http"; "tls" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
log = { info = "$dir/prosody.log"; error = "$dir/prosody.err" }
certificates = "$dir"
VirtualHost "localhost"
CFG
running() { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }
case "$1" in
start)
    if ! running; then
        prosody --config "$cfg" -D >/dev/null 2>&1 || true
        for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break; sleep 0.1; done
    fi
    ;;
register) prosodyctl --config "$cfg" register "$2" localhost "$3" >/dev/null ;;
stop) running && kill "$(cat "$dir/prosody.pid")" || true ;;
*) echo "usage: $0 start | register NUMBER PASSWORD | stop" >&2; exit 2 ;;
esac

#!/usr/bin/env bash
# Starts Debian's smbd (package samba; run as root) on 127.0.0.1:445 with the share "kyoshare"
# and the user kyosmb (password kyo-secret1) for the shared-folder tests. Does nothing when an
# SMB server already listens there. Stop it with: kill $(cat target/samba/run/smbd.pid)
set -euo pipefail
base="$(cd "$(dirname "$0")/../../../.." && pwd)"
run="$base/target/samba"
listening() { (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; }
listening && exit 0
mkdir -p "$run"/{private,lock,state,cache,run,ncalrpc,share}
sed "s#@RUN@#$run#g" "$(dirname "$0")/smb.conf" > "$run/smb.conf"
id kyosmb >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin kyosmb
printf 'kyo-secret1\nkyo-secret1\n' | smbpasswd -c "$run/smb.conf" -s -a kyosmb >/dev/null
/usr/sbin/smbd -D --configfile="$run/smb.conf" </dev/null >/dev/null 2>&1
for _ in $(seq 50); do listening && exit 0; sleep 0.2; done
echo "smbd did not start; see $run/log.smbd" >&2
exit 1

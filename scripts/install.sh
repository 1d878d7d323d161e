#!/bin/bash
# Installs the Debian packages the build and the services need, only those missing.
set -u
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v ngircd >/dev/null || [ -x /usr/sbin/ngircd ] || need+=(ngircd)
command -v javac >/dev/null || need+=(openjdk-17-jdk-headless)
command -v mvn >/dev/null || need+=(maven)
[ ${#need[@]} -eq 0 ] && exit 0

SUDO=; [ "$(id -u)" -ne 0 ] && SUDO=sudo
echo "installing: ${need[*]}"
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get install -y --no-install-recommends "${need[@]}" ||
  { $SUDO apt-get update && $SUDO apt-get install -y --no-install-recommends "${need[@]}"; } || exit 1
# the package may start the system-wide ngircd on port 6667; the project runs its own
if [[ " ${need[*]} " == *" ngircd "* ]]; then
  $SUDO service ngircd stop >/dev/null 2>&1 || true
fi
exit 0

#!/bin/sh
# Start script of an HTTP load engine instance, handed to EC2 as the instance's user data by the
# recipes of this folder. The controller puts the address of the load engine installer (a tar.gz
# of the program as the build makes it: its jar, lib/ and config/) in place of the variable below
# before the launch. The engine listens on 1099 (registry) and 1100, the ports the security group
# opens; the image needs Java 17 and curl.
set -e
mkdir -p /opt/loadengine
cd /opt/loadengine
curl -fsS -o installer.tar.gz "$INSTALLER_URL"
tar -xzf installer.tar.gz
printf '\nRmiEnginePort=1100\n' >> config/SystemProperties.properties
nohup java -cp "*:lib/*" com.aldelix.trainer.server.RemotePlaybackEngine > engine.log 2>&1 < /dev/null &

#!/usr/bin/env bash
# Starts GreenMail (com.icegreen:greenmail-standalone from Maven Central, a real SMTP/IMAP server)
# as the mail server of 001_message's email job: SMTP on 127.0.0.1:18025 with the account
# noreply / noreply-secret (auth required, so a wrong login is refused), IMAP on 127.0.0.1:18143
# where each recipient reads its mail logging in with its address as user and password.
# Usage: bash stubs/greenmail/greenmail.sh   (runs in the foreground; JAVA_HOME picks the JDK)
set -euo pipefail
cd "$(dirname "$0")"
VERSION=2.1.8
JAR=target/greenmail-standalone-$VERSION.jar
if [ ! -f "$JAR" ]; then
  mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$VERSION -DoutputDirectory=target
fi
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" \
  -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port="${GREENMAIL_SMTP_PORT:-18025}" \
  -Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port="${GREENMAIL_IMAP_PORT:-18143}" \
  -Dgreenmail.users=noreply:noreply-secret@message.local \
  -jar "$JAR"

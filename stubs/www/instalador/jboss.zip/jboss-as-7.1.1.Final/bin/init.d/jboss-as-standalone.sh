#!/bin/sh
# Stand-in data: the standalone service script, only the lines the installer edits.
if [ -z "$JBOSS_HOME" ]; then
  JBOSS_HOME=/usr/share/jboss-as
fi
export JBOSS_HOME

#!/bin/sh
# Stand-in data: the management command line launcher, only the lines the installer edits.
if [ "x$JAVA" = "x" ]; then
    if [ "x$JAVA_HOME" != "x" ]; then
        JAVA="$JAVA_HOME/bin/java"
    else
        JAVA="java"
    fi
fi
echo "jboss-cli with $JAVA"

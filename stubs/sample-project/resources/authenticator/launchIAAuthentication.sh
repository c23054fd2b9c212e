#!/bin/sh
# Starts the authenticator that fits the running Mac OS X version.
dir=`dirname "$0"`
case `sw_vers -productVersion` in
10.3*) exec "$dir/@AUTHENTICATION_10_3@" "$@" ;;
*) exec "$dir/@AUTHENTICATION_10_4@" "$@" ;;
esac

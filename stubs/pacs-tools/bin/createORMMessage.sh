#!/bin/sh
# Stand-in for the HL7 interface createORMMessage.sh -s -S <study UID> -m ORDER -e <event>: sends the order
# update to the RIS (here: a line in PACS_TOOLS_LOG).
# The work is done by cases.PacsTools (stubs/storescpreg) on the class path of the program that runs this (CLASSPATH).
exec java cases.PacsTools "$(basename "$0")" "$@"

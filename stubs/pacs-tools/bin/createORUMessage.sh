#!/bin/sh
# Stand-in for the HL7 interface createORUMessage.sh -s -S <study UID> -f <report file> -m REPORT -e <event>:
# sends the report to the RIS (here: a line in PACS_TOOLS_LOG); fails when the report file is missing.
# The work is done by cases.PacsTools (stubs/storescpreg) on the class path of the program that runs this (CLASSPATH).
exec java cases.PacsTools "$(basename "$0")" "$@"

#!/bin/sh
# Stand-in for the PACS order processor: processorder.sh -f <tag file> -u <user>. The tag file names an order
# by its study UID only, which cancels the order: its study folder and rows go.
# The work is done by cases.PacsTools (stubs/storescpreg) on the class path of the program that runs this (CLASSPATH).
exec java cases.PacsTools "$(basename "$0")" "$@"

/* Stand-in for the native "midilogger" library (JNA, MidiloggerLibrary): one line a message on stderr. */
#include <stdio.h>

void logTag(const char *tag, const char *message) {
    fprintf(stderr, "%s: %s\n", tag ? tag : "", message ? message : "");
}

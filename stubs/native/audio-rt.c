/*
 * Stand-in for the audio engine's native "audio-rt" library (JNA, TfSpec); the engine's trained
 * model is not rebuilt. getSpec gives the magnitude spectrum of Hann-windowed frames of
 * SPEC_FRAME samples (SPEC_FRAME / 2 + 1 bins each); scalePitch resamples by the pitch scale.
 */
#include <math.h>

#define SPEC_FRAME 2048
#define SPEC_BINS (SPEC_FRAME / 2 + 1)

static float pitch_scale = 1.0f;
static double cos_table[SPEC_FRAME], sin_table[SPEC_FRAME];
static int tables_ready = 0;

int getSpec(const float *audio, int audioSz, float *spec, int specSz, int *dataShape) {
    if (!tables_ready) {
        for (int i = 0; i < SPEC_FRAME; i++) {
            cos_table[i] = cos(2 * M_PI * i / SPEC_FRAME);
            sin_table[i] = sin(2 * M_PI * i / SPEC_FRAME);
        }
        tables_ready = 1;
    }
    int frames = audioSz / SPEC_FRAME;
    if (frames > specSz / SPEC_BINS) {
        frames = specSz / SPEC_BINS;
    }
    double windowed[SPEC_FRAME];
    for (int f = 0; f < frames; f++) {
        for (int n = 0; n < SPEC_FRAME; n++) {
            windowed[n] = audio[f * SPEC_FRAME + n] * (0.5 - 0.5 * cos_table[n]);
        }
        for (int k = 0; k < SPEC_BINS; k++) {
            double re = 0, im = 0;
            for (int n = 0, at = 0; n < SPEC_FRAME; n++, at = (at + k) % SPEC_FRAME) {
                re += windowed[n] * cos_table[at];
                im -= windowed[n] * sin_table[at];
            }
            spec[f * SPEC_BINS + k] = (float) sqrt(re * re + im * im);
        }
    }
    dataShape[0] = frames;
    dataShape[1] = SPEC_BINS;
    return frames * SPEC_BINS;
}

int scalePitch(const float *audio, int audioSz, float *newAudio) {
    if (audioSz <= 0) {
        return 0;
    }
    int length = (int) ((audioSz - 1) / pitch_scale) + 1;
    for (int i = 0; i < length; i++) {
        double at = i * pitch_scale;
        int left = (int) at;
        double part = at - left;
        newAudio[i] = (float) (left + 1 < audioSz ? audio[left] * (1 - part) + audio[left + 1] * part : audio[left]);
    }
    return length;
}

float getPitchScale(void) {
    return pitch_scale;
}

void reset(void) {
    pitch_scale = 1.0f;
}

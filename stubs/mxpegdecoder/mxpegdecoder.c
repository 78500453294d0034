/*
 * Stand-in for the native MxPEG decoder library (libmxpegdecoder), which is not served: it decodes no picture.
 * For each JPEG frame it reads the size from the start-of-frame marker (SOF0 or SOF2: height, then width) and
 * keeps a frame buffer of that size, filled with one solid grey, in the pixel format that MxPEGDecoder asks for
 * (ARGB_8888 as R, G, B, A bytes, or RGB_565). Only the natives that the app's live view calls are here.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_dalrono_mobotixtest_MxPEGDecoder_##name

typedef struct {
    int rgb565;
    int width;
    int height;
    unsigned char *pixels;
    size_t size;
} Parser;

/* Walks the frame's marker segments up to its start of frame; 1 with the size found, 0 without. */
static int frame_size(const unsigned char *d, int n, int *width, int *height) {
    int i = 2;
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8)
        return 0;
    while (i + 4 <= n && d[i] == 0xFF) {
        int marker = d[i + 1];
        if (marker == 0xFF) {
            i++;
            continue;
        }
        if (marker == 0xDA || marker == 0xD9)
            return 0;
        if ((marker == 0xC0 || marker == 0xC2) && i + 9 <= n) {
            *height = d[i + 5] << 8 | d[i + 6];
            *width = d[i + 7] << 8 | d[i + 8];
            return *width > 0 && *height > 0;
        }
        i += 2 + (d[i + 2] << 8 | d[i + 3]);
    }
    return 0;
}

static void fill(Parser *p) {
    size_t i;
    for (i = 0; i < p->size; i += p->rgb565 ? 2 : 4) {
        if (p->rgb565) {
            p->pixels[i] = 0x08; /* 0x4208 little-endian: red 8 of 31, green 16 of 63, blue 8 of 31 */
            p->pixels[i + 1] = 0x42;
        } else {
            p->pixels[i] = p->pixels[i + 1] = p->pixels[i + 2] = 0x40;
            p->pixels[i + 3] = 0xFF;
        }
    }
}

NATIVE(jlong, initMxPEG)(JNIEnv *env, jobject self, jboolean useRGB565) {
    Parser *p = calloc(1, sizeof(Parser));
    if (p != NULL)
        p->rgb565 = useRGB565;
    return (jlong) (intptr_t) p;
}

/* Returns the byte size of the frame's picture, 0 when the frame carries no size. */
NATIVE(jint, parseMxPEG)(JNIEnv *env, jobject self, jlong ptr, jbyteArray jpg, jint length) {
    Parser *p = (Parser *) (intptr_t) ptr;
    int width = 0, height = 0, found;
    size_t size;
    unsigned char *data;

    if (p == NULL || length > (*env)->GetArrayLength(env, jpg))
        return 0;
    data = (*env)->GetPrimitiveArrayCritical(env, jpg, NULL);
    if (data == NULL)
        return 0;
    found = frame_size(data, length, &width, &height);
    (*env)->ReleasePrimitiveArrayCritical(env, jpg, data, JNI_ABORT);
    if (!found)
        return 0;
    size = (size_t) width * height * (p->rgb565 ? 2 : 4);
    if (size != p->size) {
        unsigned char *pixels = realloc(p->pixels, size);
        if (pixels == NULL)
            return 0;
        p->pixels = pixels;
        p->size = size;
        fill(p);
    }
    p->width = width;
    p->height = height;
    return (jint) size;
}

/* A direct buffer over the frame buffer: valid until a frame of another byte size or releaseMxPEG. */
NATIVE(jobject, getMxPEGImage)(JNIEnv *env, jobject self, jlong ptr) {
    Parser *p = (Parser *) (intptr_t) ptr;
    if (p == NULL || p->pixels == NULL)
        return NULL;
    return (*env)->NewDirectByteBuffer(env, p->pixels, (jlong) p->size);
}

NATIVE(jint, getMxPEGWidth)(JNIEnv *env, jobject self, jlong ptr) {
    Parser *p = (Parser *) (intptr_t) ptr;
    return p != NULL ? p->width : 0;
}

NATIVE(jint, getMxPEGHeight)(JNIEnv *env, jobject self, jlong ptr) {
    Parser *p = (Parser *) (intptr_t) ptr;
    return p != NULL ? p->height : 0;
}

NATIVE(jint, releaseMxPEG)(JNIEnv *env, jobject self, jlong ptr) {
    Parser *p = (Parser *) (intptr_t) ptr;
    if (p != NULL) {
        free(p->pixels);
        free(p);
    }
    return 0;
}

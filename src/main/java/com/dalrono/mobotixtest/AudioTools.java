/*
 * Converts between 8 bit A-law bytes and 16 bit linear PCM stored in byte arrays. The two public
 * loops handle offsets and byte order for each sample and pass each value to linearToAlaw or
 * alawToLinear. The encoder drops the lowest three bits, finds the segment with SEGMENT_END and
 * keeps four mantissa bits. The decoder scales the segment and mantissa back up. Nothing is shared
 * between calls except the constant table.
 */
package com.dalrono.mobotixtest;

/**
 * G.711 A-law codec for the camera's audio (8 bit A-law samples to and from 16 bit linear PCM).
 */
public class AudioTools {

    /**
     * Upper bound of each of the eight segments, measured on the 13 bit magnitude that
     * linearToAlaw works on; the index of the first bound not exceeded is the segment number.
     */
    private static final int[] SEGMENT_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * Decodes samples A-law bytes from alaw[alawOff] into 2 * samples PCM bytes at pcm[pcmOff],
     * high byte first if bigEndian.
     */
    public static void alaw2pcm16(byte[] alaw, int alawOff, byte[] pcm, int pcmOff, int samples, boolean bigEndian) {
        // There are no bounds checks: alaw needs alawOff + samples entries and pcm needs pcmOff +
        // 2 * samples, or an ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < samples; i++) {
            short sample = alawToLinear(alaw[alawOff + i]);
            int p = pcmOff + 2 * i;
            // The shift by 8 keeps the sign, and each byte cast keeps only the low eight bits of
            // its half.
            byte hi = (byte) (sample >> 8);
            byte lo = (byte) sample;
            pcm[p] = bigEndian ? hi : lo;
            pcm[p + 1] = bigEndian ? lo : hi;
        }
    }

    /**
     * Encodes samples 16 bit PCM samples from pcm[pcmOff] (high byte first if bigEndian) into
     * samples A-law bytes at alaw[alawOff].
     */
    public static void pcm162alaw(byte[] pcm, int pcmOff, byte[] alaw, int alawOff, int samples, boolean bigEndian) {
        for (int i = 0; i < samples; i++) {
            int p = pcmOff + 2 * i;
            // For little endian the low byte comes first, so the two arguments are swapped.
            short sample = bigEndian ? bytesToShort16(pcm[p], pcm[p + 1]) : bytesToShort16(pcm[p + 1], pcm[p]);
            alaw[alawOff + i] = linearToAlaw(sample);
        }
    }

    /** Joins a high and a low byte into a signed 16 bit sample. */
    public static short bytesToShort16(byte hi, byte lo) {
        // The low byte is masked so its sign does not spread over the high byte, e.g. hi 0x01 and
        // lo (byte) 0x80 give 0x0180 = 384.
        return (short) ((hi << 8) | (lo & 0xFF));
    }

    /**
     * Example: sample 1000 gives pcm 125 and mask 0xD5; 125 is above 0x1F and 0x3F but not above
     * 0x7F, so the segment is 2; value = 0x20 | ((125 >> 2) & 0x0F) = 0x2F, and 0x2F ^ 0xD5 =
     * 0xFA.
     */
    private static byte linearToAlaw(short sample) {
        int pcm = sample >> 3; // A-law works on 13 bit values
        int mask;
        if (pcm >= 0) {
            mask = 0xD5; // sign bit set, even bits inverted
        } else {
            mask = 0x55;
            // A negative value is folded to one below its magnitude, e.g. -8 >> 3 is -1 and
            // becomes 0. The smallest sample, -32768, gives 4095 and so stays within the last
            // segment.
            pcm = -pcm - 1;
        }

        int segment = 0;
        while (segment < SEGMENT_END.length && pcm > SEGMENT_END[segment]) {
            segment++;
        }
        if (segment >= SEGMENT_END.length) {
            return (byte) (0x7F ^ mask); // clip to the largest value
        }

        int value = segment << 4;
        // Segments 0 and 1 share one step size, so both take bits 1 to 4. Higher segments shift by
        // the segment number, which keeps the four bits just below the segment's leading bit.
        if (segment < 2) {
            value |= (pcm >> 1) & 0x0F;
        } else {
            value |= (pcm >> segment) & 0x0F;
        }
        return (byte) (value ^ mask);
    }

    private static short alawToLinear(byte alaw) {
        // Undoes the 0x55 inversion that both encoder masks share. This leaves the sign in bit 7,
        // the segment in bits 4 to 6 and the mantissa in bits 0 to 3.
        int value = (alaw & 0xFF) ^ 0x55;
        int linear = (value & 0x0F) << 4;
        int segment = (value & 0x70) >> 4;
        // Example: 0xFA gives value 0xAF, mantissa 15 and segment 2, so linear = 240 + 0x108 =
        // 504, which is shifted by 1 to 1008 (the encoder got 1000).
        switch (segment) {
            case 0:
                linear += 8;
                break;
            case 1:
                linear += 0x108;
                break;
            default:
                linear += 0x108;
                linear <<= segment - 1;
                break;
        }
        // A set bit 7 means positive, matching mask 0xD5, which the encoder uses for non-negative
        // input.
        return (short) ((value & 0x80) != 0 ? linear : -linear);
    }
}

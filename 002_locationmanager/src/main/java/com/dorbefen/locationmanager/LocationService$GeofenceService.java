/*
 * Decodes strings by XORing each character with a keystream that is seeded from the hash of the
 * calling class and method name. On the first decryptString call, initTables builds an S-box, four
 * lookup tables and 44 round-key words. It stores them in the shared static tables array and then
 * has findCallerIndex fill slot 7 with a stack depth. decryptString reads the caller's name at
 * that depth and encrypts a 128-bit block through ten table-driven rounds once every eight
 * characters. It XORs that block's 16-bit halves into the text, so the same call from the same
 * caller on its output restores the input.
 */
package com.dorbefen.locationmanager;

public class LocationService$GeofenceService {
    // Finds the stack frame whose class and method name hash to the expected value
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int length = stackTrace.length;
            // Each frame's class name and method name are joined into one string and hashed, and
            // the scan stops at the first frame whose hash matches.
            for (int index = 1; index < length; index++) {
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    try {
                        stringBuilder = stringBuilder.append(stackTrace[index].getClassName()).append(stackTrace[index].getMethodName());
                    } catch (Exception e) {
                        // A frame that cannot be read records 4, but the scan goes on, and a later
                        // match overwrites that value.
                        tables[7] = 4;
                    }
                } finally {
                    // This check sits in finally, so it also runs when append threw, and it then
                    // tests whatever the builder held; if no frame matches, tables[7] keeps the 0
                    // that initTables stored.
                    if (stringBuilder.toString().hashCode() == 1226155114) {
                        tables[7] = index;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A failure outside the per-frame handling records 3 as the frame index.
            tables[7] = 3;
        }
    }

    /**
     * Feeds scrambleLong in the key setup of initTables.
     */
    private static final long getSeed() {
        return 427640118485074087L;
    }

    /**
     * Replaces each of the four bytes of word through sbox, for example byte 0x10 in bits 8..15
     * becomes sbox[0x10] in bits 8..15; the top byte is not masked because shifting it left by 24
     * drops its sign bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = sbox[10] << 16;
        try {
            return (sbox[word & 255] & 255) | ((sbox[word >> 8 & 255] & 255) << 8) | ((sbox[word >> 16 & 255] & 255) << 16) | (sbox[word >> 24 & 255] << 24);
        } catch (Throwable th) {
            try {
                return sbox[word & 127] >> 8;
            } catch (Throwable th2) {
                return fallback;
            }
        }
    }

    // Always empty, so copying from it fails
    private static final byte[] toBytes(long value) {
        return new byte[0];
    }

    /**
     * The return value never depends on value, because value - value is 0 for every long, so the
     * catch always adds the second constant to the first.
     */
    private static final long scrambleLong(long value) {
        long result = -2142461805199000018L;
        try {
            // always divides by zero
            long quotient = value / (value - value);
        } catch (Exception e) {
            result += 2324604128760276651L;
        }
        return result;
    }

    /**
     * Java masks shift counts to five bits, so -distance acts as 32 - distance; with distance 8,
     * 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        return (value >>> distance) | (value << (-distance));
    }

    // Decodes a string with a key stream derived from the calling class and method name
    static final String decryptString(Object obj) {
        // The tables are built lazily, so the first decode pays the setup cost.
        if (tables == null) {
            initTables();
        }

        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        // The caller's identity is part of the key, so the same input decodes differently from
        // different class and method names.
        int callerHash = (stacktrace[(Integer) tables[7]].getClassName() + stacktrace[(Integer) tables[7]].getMethodName()).hashCode();
        int[] keys = (int[]) tables[6];

        // The masked caller hash becomes the first 128-bit block of keystream input.
        int block0 = callerHash ^ keys[0];
        int block1 = callerHash ^ keys[1];
        int block2 = callerHash ^ keys[2];
        int block3 = callerHash ^ keys[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // A non-String or null argument throws here, before the try.
        char[] charArray = ((String) obj).toCharArray();
        try {
            int length = charArray.length;
            int pos = 0;
            while (pos < length) {
                // Eight characters consume 8 × 16 = 128 bits, so a new block is made at positions
                // 0, 8, 16 and so on; each block encrypts the previous one.
                if (pos % 8 == 0) {
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int offset;
                    int next;
                    // Offsets 4, 12, 20 and 28 each run two rounds, using round keys 4..35, and
                    // the lines after the loop add rounds with keys 36..39 and 40..43, for ten
                    // rounds in all.
                    for (offset = 4; offset < 36; offset = next + 4) {
                        int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[offset];
                        int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[offset + 1];
                        int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[offset + 2];
                        int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[offset + 3];
                        next = offset + 4;
                        s0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[next];
                        s1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[next + 1];
                        s2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[next + 2];
                        s3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[next + 3];
                    }
                    int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[offset];
                    int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[offset + 1];
                    int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[offset + 2];
                    int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[offset + 3];
                    int last = offset + 4;

                    // The last round uses sbox without the mixing tables, and its output is both
                    // this keystream block and the next block's input.
                    block0 = (sbox[t0 & 255] & 255) ^ ((sbox[(t1 >> 8) & 255] & 255) << 8) ^ ((sbox[(t2 >> 16) & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[last + 0];
                    block1 = (sbox[t1 & 255] & 255) ^ ((sbox[(t2 >> 8) & 255] & 255) << 8) ^ ((sbox[(t3 >> 16) & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[last + 1];
                    block2 = (sbox[t2 & 255] & 255) ^ ((sbox[(t3 >> 8) & 255] & 255) << 8) ^ ((sbox[(t0 >> 16) & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[last + 2];
                    block3 = (sbox[t3 & 255] & 255) ^ ((sbox[(t0 >> 8) & 255] & 255) << 8) ^ ((sbox[(t1 >> 16) & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[last + 3];
                }
                // A failure on one character is swallowed, and that character is left unchanged.
                try {
                    // Even positions take a word's high half and odd positions take its low half;
                    // for example pos 9 gives case 1, the low 16 bits of the block0 made at pos 8.
                    switch (pos % 8) {
                        case 0:
                            charArray[pos] = (char) ((block0 >> 16) ^ charArray[pos]);
                            break;
                        case 1:
                            charArray[pos] = (char) (block0 ^ charArray[pos]);
                            break;
                        case 2:
                            charArray[pos] = (char) ((block1 >> 16) ^ charArray[pos]);
                            break;
                        case 3:
                            charArray[pos] = (char) (block1 ^ charArray[pos]);
                            break;
                        case 4:
                            charArray[pos] = (char) ((block2 >> 16) ^ charArray[pos]);
                            break;
                        case 5:
                            charArray[pos] = (char) (block2 ^ charArray[pos]);
                            break;
                        case 6:
                            charArray[pos] = (char) ((block3 >> 16) ^ charArray[pos]);
                            break;
                        case 7:
                            charArray[pos] = (char) (block3 ^ charArray[pos]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
                pos++;
            }
        } catch (Exception e) {
        }
        // An empty input skips the loop and returns an empty string.
        return new String(charArray);
    }

    private static void initTables() {
        int index = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;

        int value = 1;
        int size = 256;

        for (index = 0; index < size; index++) {
            powers[index] = value;
            // Each step multiplies by three in the 256-element field, so powers[255 - k] is the
            // inverse of powers[k].
            value ^= (value << 1) ^ ((value >>> 7) * 283);
        }
        // Zero has no inverse and is not among the 255 powers, so its entry is set directly.
        sbox[0] = (byte) 99;
        try {
            int step = 0;
            while (step < 255) {
                int inverse = powers[255 - step];
                int doubled = inverse | (inverse << 8);
                // OR-ing the byte with itself shifted by 8 lets right shifts act as byte
                // rotations, and the byte cast keeps the low eight bits.
                sbox[powers[step]] = (byte) ((doubled ^ ((doubled >> 4) ^ ((doubled >> 5) ^ ((doubled >> 6) ^ (doubled >> 7))))) ^ 99);
                step++;
            }
            index = 0;

            while (index < 256) {
                int entry = sbox[index] & 255;
                int doubledEntry = (entry << 1) ^ ((entry >>> 7) * 283);
                // The packed column holds, from low byte to high, 2s, s, s and 3s, where s is the
                // S-box entry.
                int column = -1 & (((((entry << 8) ^ (((entry ^ doubledEntry) << 24) ^ (entry << 16))) ^ doubledEntry)));
                table0[index] = column;
                // A shift by -8 acts as a shift by 24, so table1 holds the column rotated left by
                // 8, and table2 and table3 hold it rotated by 16 and 24.
                table1[index] = (column >>> -8) | (column << 8);
                table2[index] = (column >>> -16) | (column << 16);
                table3[index] = (column >>> -24) | (column << 24);
                index++;
            }
            value = 1;
            index = 0;
            // Key expansion reads only indexes 0..9, at words 4, 8, … 40.
            while (index < 30) {
                roundConstants[index] = value;
                value = (value << 1) ^ ((value >>> 7) * 283);
                index++;
            }
        } catch (Exception e) {
        }
        byte[] key = new byte[16];
        try {
            // The source array is empty, so copying 8 bytes throws, and control passes to the
            // catch and then to finally.
            System.arraycopy(toBytes(scrambleLong(getSeed()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
            key[16] = (byte) 0;
        } catch (Exception e) {
            key[8] = (byte) 0;
            key[9] = (byte) 0;
            key[10] = (byte) 0;
            key[11] = (byte) 0;
        } finally {
            key[12] = (byte) 0;
            key[13] = (byte) 0;
            key[14] = (byte) 0;
            key[15] = (byte) 0;
        }
        int keyWords = 4;
        // Four key words give ten rounds and 4 × 11 = 44 round-key words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(4 * (rounds + 1))];
        int wordIndex = 0;
        index = 0;
        try {
            try {
                while (index < 16) {
                    // Packs four key bytes little-endian into one word.
                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = (((key[index] & 255) | ((key[index + 1] & 255) << 8)) | ((key[index + 2] & 255) << 16)) | (key[index + 3] << 24);
                    index += 4;
                    wordIndex++;
                }
            } catch (Exception e) {
            }
            int word = keyWords;
            while (word < (rounds + 1) << 2) {
                int temp = roundKeys[((word - 1) >> 2) * 4 + ((word - 1) & 3)];
                // Every fourth word, from word 4 up to word 40, is rotated, substituted and XORed
                // with the next round constant.
                if (word % keyWords == 0) {
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[(word / keyWords) - 1];
                } else if (keyWords > 6 && word % keyWords == 4) {
                    temp = subWord(sbox, temp);
                }
                roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[((word - keyWords) >> 2) * 4 + ((word - keyWords) & 3)] ^ temp;
                word++;
            }
        } catch (Exception e) {
        }

        // Layout: 0 is the S-box, 1..4 are the column tables, 5 holds the round keys, 6 holds four
        // words XORed with the caller hash, and 7 is the frame index.
        tables = new Object[]{sbox, table0, table1, table2, table3, roundKeys, new int[]{0, 0, 0, 0}, 0};
        // This runs after the assignment because findCallerIndex writes into tables[7].
        findCallerIndex();
    }

    /**
     * Stays null until the first decode and is shared by every caller.
     */
    private static Object[] tables;

    public LocationService$GeofenceService() {
    }
}

/*
 * Turns an encoded string into text by XORing its characters with a key stream from a table-driven
 * AES-128 block cipher, whose 128-bit state is seeded from the hash of one stack frame's class and
 * method name. On first use, initTables builds the S-box, four T-tables, round constants and 44
 * round-key words. It packs them with a hash mask into the shared tables array and has
 * findCallerIndex store in slot 7 which frame to hash. decrypt reads every table from that array,
 * so initTables must run before any lookup. Because each step is a plain XOR, applying it twice
 * with the same frame state gives back the input.
 */
package com.dorbefen.locationmanager;

public class HttpRequest$HttpRequest {
    /**
     * Slot layout: 0 S-box, 1 to 4 T-tables, 5 round keys, 6 hash mask, 7 the Integer frame index;
     * null until the first decrypt call builds it.
     */
    private static Object[] tables;

    /**
     * Returns a new zero-length array whatever the seed is.
     */
    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    // Decodes the characters with a key stream from table-driven AES rounds,
    // seeded with the hash of the calling frame's class and method name.
    static final String decrypt(Object encrypted) {
        // The tables are built lazily on the first call and reused by every later call.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The frame chosen by slot 7 has its class name and method name joined and hashed, so the
        // key stream, and with it the output, depends on which code sits in that frame.
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] hashMask = (int[]) tables[6];
        // Each of the four 32-bit state words starts as the frame hash XORed with one word of the
        // hash mask.
        int state0 = callerHash ^ hashMask[0];
        int state1 = callerHash ^ hashMask[1];
        int state2 = callerHash ^ hashMask[2];
        int state3 = callerHash ^ hashMask[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray gives a separate array to rewrite in place, so the argument String is left
        // as it is; a non-String argument fails the cast with ClassCastException.
        char[] chars = ((String) encrypted).toCharArray();
        // The attempt counter lets this loop body run exactly once.
        decode: for (int attempt = 0; attempt == 0; attempt = 1) {
            int length;
            int index;
            Exception failure;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception ex) {
                failure = ex;
                continue;
            }
            while (true) {
                int step;
                try {
                    // Decoding ends once every character has been visited; an empty input returns
                    // an empty string.
                    if (index >= length) {
                        break decode;
                    }
                    // every 8 characters the state is run through the rounds again
                    if (index % 8 == 0) {
                        // Initial AddRoundKey with round-key words 0 to 3.
                        int col0 = state0 ^ roundKeys[0];
                        int col1 = state1 ^ roundKeys[1];
                        int col2 = state2 ^ roundKeys[2];
                        int col3 = roundKeys[3] ^ state3;
                        int round;
                        // Each pass does two rounds. Passes start at offsets 4, 12, 20 and 28,
                        // covering round keys 4 to 35, and leave round at 36.
                        for (round = 4; round < 36; round += 4) {
                            // Taking byte 0 of col0, byte 1 of col1, byte 2 of col2 and byte 3 of
                            // col3 applies ShiftRows; the T-table lookups apply SubBytes and
                            // MixColumns together.
                            int next0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                    ^ roundKeys[round];
                            int next1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int next2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int next3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            col0 = table0[next0 & 0xff] ^ table1[next1 >> 8 & 0xff] ^ table2[next2 >> 16 & 0xff] ^ table3[next3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = table0[next1 & 0xff] ^ table1[next2 >> 8 & 0xff] ^ table2[next3 >> 16 & 0xff] ^ table3[next0 >>> 24];
                            col1 = roundKeys[round + 1] ^ mixed;
                            col2 = table0[next2 & 0xff] ^ table1[next3 >> 8 & 0xff] ^ table2[next0 >> 16 & 0xff] ^ table3[next1 >>> 24]
                                    ^ roundKeys[round + 2];
                            col3 = table0[next3 & 0xff] ^ table1[next0 >> 8 & 0xff] ^ table2[next1 >> 16 & 0xff] ^ table3[next2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // Ninth full round, using round-key words 36 to 39.
                        int next0 = table0[col0 & 0xff] ^ table1[col1 >> 8 & 0xff] ^ table2[col2 >> 16 & 0xff] ^ table3[col3 >>> 24]
                                ^ roundKeys[round];
                        int next1 = table0[col1 & 0xff] ^ table1[col2 >> 8 & 0xff] ^ table2[col3 >> 16 & 0xff] ^ table3[col0 >>> 24]
                                ^ roundKeys[round + 1];
                        int next2 = table0[col2 & 0xff] ^ table1[col3 >> 8 & 0xff] ^ table2[col0 >> 16 & 0xff] ^ table3[col1 >>> 24]
                                ^ roundKeys[round + 2];
                        int next3 = table0[col3 & 0xff] ^ table1[col0 >> 8 & 0xff] ^ table2[col1 >> 16 & 0xff] ^ table3[col2 >>> 24]
                                ^ roundKeys[round + 3];
                        // The final round at words 40 to 43 uses the plain S-box with no
                        // MixColumns, as AES does.
                        int lastOffset = round + 4;
                        // The top byte needs no 0xff mask because its sign-extension bits are
                        // shifted past bit 31.
                        int word0 = sbox[next0 & 0xff] & 0xff ^ (sbox[next1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next3 >>> 24] << 24;
                        state0 = roundKeys[lastOffset + 0] ^ word0;
                        int word1 = sbox[next1 & 0xff] & 0xff ^ (sbox[next2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next0 >>> 24] << 24;
                        state1 = roundKeys[lastOffset + 1] ^ word1;
                        int word2 = sbox[next2 & 0xff] & 0xff ^ (sbox[next3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next1 >>> 24] << 24;
                        state2 = roundKeys[lastOffset + 2] ^ word2;
                        int word3 = sbox[next3 & 0xff] & 0xff ^ (sbox[next0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[next1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[next2 >>> 24] << 24;
                        state3 = roundKeys[lastOffset + 3] ^ word3;
                    }
                    step = 0;
                } catch (Exception ex) {
                    failure = ex;
                    break;
                }
                while (true) {
                    Exception caught;
                    if (step == 0) {
                        step = 3;
                        try {
                            // Even indexes use the high 16 bits and odd indexes the low 16 bits of
                            // state word (index % 8) / 2; for example index 5 uses the low half of
                            // state2 and index 6 uses state3 >> 16. The char cast keeps only the
                            // low 16 bits, so sign extension from >> does not matter.
                            switch (index % 8) {
                                case 0:
                                    chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    // Compound ^= on a char narrows the result, so only the low 16
                                    // bits of state0 take part.
                                    chars[index] ^= state0;
                                    break;
                                case 2:
                                    chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= state1;
                                    break;
                                case 4:
                                    chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= state2;
                                    break;
                                case 6:
                                    chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= state3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception ex) {
                            caught = ex;
                            continue;
                        }
                    }
                    try {
                        // Moves to the next character, then control returns to the length check.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception ex) {
                        caught = ex;
                    }
                }
            }
        }
        return new String(chars);
    }

    /**
     * Applies the S-box to each of the four bytes of a word (AES SubWord). The 0xff masks keep
     * every index in 0 to 255, so with a 256-entry S-box the first attempt returns and the
     * fallback loop is not reached.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int fallbackDone = 0;
        int result = sbox[10] << 16;
        int primaryDone = 0;
        while (primaryDone == 0) {
            primaryDone = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Throwable ignored) {}
        }
        while (fallbackDone == 0) {
            fallbackDone = 2;
            int low = word & 0x7f;
            try {
                return sbox[low] >> 8;
            } catch (Throwable ignored) {}
        }
        return result;
    }

    // Stores in tables[7] the index of the stack frame whose class and method name hash to the expected value.
    private static final void findCallerIndex() {
        // If walking the stack throws, the retry pass stores 3 in slot 7.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Frames are scanned from index 1 upward and the first match wins; if none
                // matches, slot 7 keeps the value it held before this call.
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    append: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    tables[7] = 4;
                                    break append;
                                }
                                try {
                                    // The class name directly followed by the method name is the
                                    // same string decrypt hashes, so a frame matched here
                                    // reproduces that hash there.
                                    appended = builder.append(stackTrace[frame].getClassName())
                                            .append(stackTrace[frame].getMethodName());
                                    break;
                                } catch (Exception appendError) {
                                    // A failed append stores 4 in slot 7, and the partly built
                                    // string is still compared against the hash below.
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable error) {
                            // A Throwable escaping the inner handling is rethrown unless the text
                            // built so far already has the wanted hash.
                            if (builder.toString().hashCode() != -1882934034) {
                                throw error;
                            }
                            tables[7] = frame;
                            return;
                        }
                        if (appended.toString().hashCode() == -1882934034) {
                            tables[7] = frame;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == -1882934034) {
                        tables[7] = frame;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    private static final void initTables() {
        // powers holds successive powers of 3 in GF(2^8), which the S-box step uses to find
        // inverses.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplies by 3: power XOR (power times 2). When bit 7 is set, adding 283 XORs in
            // the reduction polynomial and clears bit 8, so the values run 1, 3, 5, 15 and so on.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is the affine constant 0x63 alone.
        sbox[0] = 99;
        int initialized = 0;
        while (initialized == 0) {
            initialized = 1;
            try {
                for (int i = 0; i < 255; i++) {
                    // 3 has order 255, so powers[255 - i] is the inverse of powers[i]; for i = 0
                    // both are 1.
                    int inverse = powers[255 - i];
                    int doubled = inverse | inverse << 8;
                    // Copying the byte into bits 8 to 15 makes each right shift act as an 8-bit
                    // rotation in the low byte, and the byte cast keeps that low byte; this is the
                    // AES affine transform.
                    sbox[powers[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    int value = sbox[i] & 0xff;
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    // From low to high, the column bytes are 2s, s, s and 3s, the MixColumns
                    // products for S-box value s.
                    int column = (value << 8 ^ ((value ^ times2) << 24 ^ value << 16) ^ times2) & ~0;
                    table0[i] = column;
                    // The other tables are the same column rotated left by 8, 16 and 24 bits; a
                    // shift by -8 acts as a shift by 24.
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column >>> -24 | column << 24;
                }
                int rcon = 1;
                // Successive doublings mod 0x11B give 1, 2, 4 through 0x80, then 0x1b and 0x36;
                // key expansion reads only the first ten of the thirty.
                for (int i = 0; i < 30; i++) {
                    roundConstants[i] = rcon;
                    rcon = (rcon >>> 7) * 283 ^ rcon << 1;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int attempted = 0;
        try {
            while (true) {
                if (attempted != 0) {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                attempted = 1;
                try {
                    System.arraycopy(emptyBytes(mixKey(seedConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = 52;
                    break;
                } catch (Exception e) {}
            }
        } finally {
            // The finally block clears bytes 12 to 15 on every exit from the key setup.
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // AES-128 needs 11 round keys of four words each, hence 44 words.
        int[] roundKeys = new int[44];
        int pass = 0;
        expand: while (pass == 0) {
            pass++;
            int word = 0;
            int offset = 0;
            load: while (true) {
                int loadStep = 0;
                while (true) {
                    if (loadStep == 0) {
                        loadStep = 2;
                        if (offset < 16) {
                            int slot = (word >> 2) * 4 + word & 3;
                            try {
                                // Each word loads four key bytes little-endian; the top byte is
                                // left unmasked because its sign bits fall off the end.
                                roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
                                        | key[offset + 3] << 24;
                                offset += 4;
                                word++;
                                break;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    int index = 4;
                    // Standard key expansion: word i is word i-4 XOR word i-1, transformed when i
                    // is a multiple of 4. For i = 4, word 3 is rotated, substituted, XORed with
                    // round constant 1 and then with word 0.
                    while (index < 44) {
                        int previous = (index - 1 >> 2) * 4 + (index - 1 & 3);
                        try {
                            int value = roundKeys[previous];
                            if (index % 4 == 0) {
                                // On little-endian words, rotating right by 8 matches the AES
                                // RotWord byte rotation.
                                value = substituteWord(sbox, rotateRight(value, 8)) ^ roundConstants[index / 4 - 1];
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = value ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
                            index++;
                        } catch (Exception e) {
                            continue expand;
                        }
                    }
                    break load;
                }
            }
            break;
        }
        int[] hashMask = {0, 0, 0, 0};
        Object[] generated = new Object[8];
        // Slot 7 starts at 0, so decrypt has an index even when no frame matches.
        generated[7] = 0;
        generated[0] = sbox;
        generated[1] = table0;
        generated[2] = table1;
        generated[3] = table2;
        generated[4] = table3;
        generated[5] = roundKeys;
        generated[6] = hashMask;
        // The array is published before findCallerIndex runs, because that method writes its
        // result into slot 7.
        tables = generated;
        findCallerIndex();
    }

    /**
     * Dividing by value - value always throws ArithmeticException, so the loop ends and every
     * input returns the sum of the two constants.
     */
    private static final long mixKey(long value) {
        long result = 3424579868256548130L;
        long shifted = 3424579868256548130L + value >> 24;
        int attempt = 0;
        while (attempt == 0) {
            attempt++;
            long zero = value - value;
            try {
                long quotient = value / zero;
            } catch (Exception e) {
                continue;
            }
            return result;
        }
        result = 3424579868256548130L + -2840357748566562580L;
        return result;
    }

    private static final int rotateRight(int value, int distance) {
        int shifted = distance + value >> 24;
        // Java uses only the low five bits of a shift distance, so << -distance equals << (32 -
        // distance); with distance 8 this is >>> 8 combined with << 24.
        return value >>> distance | value << -distance;
    }

    private static final long seedConstant() {
        return 5305472062093908276L;
    }
}

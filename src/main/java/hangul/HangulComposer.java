/*
 * Composes runs of separate Hangul jamo characters into precomposed syllables. composeText copies
 * a string into a shared input buffer while holding a read lock and the class monitor.
 * composeBuffer pads the source with zeros and rewrites table-listed codes to compatibility jamo,
 * using a sorted mapping list that initMappings builds once. It then walks the source with
 * composeSyllable, appending one output char per call and advancing by the step that call reports.
 * composeSyllable finds each jamo's index by binary search in three ascending static tables and
 * combines the indices into one syllable by arithmetic.
 */
package hangul;

import app.prefs.TextBuilder;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import app.remote.LockManager;

public abstract class HangulComposer {
    private static final char[] consonants;
    private static final char[] vowels;
    private static final char[] finalConsonants;
    /**
     * Holds the entries of jamoMappings without the zero sentinel, sorted ascending by code so
     * toCompatJamo can binary search by code; initMappings fills it on first use.
     */
    private static final List<JamoMapping> sortedMappings;
    /**
     * Stays 0 until initMappings has run; while it is 0, initMappings rebuilds the list.
     */
    private static int sortedCount = 0;
    private static final LockManager lock = new LockManager();
    private static final JamoState state = new JamoState();
    /**
     * The result holder and both buffers are reused by every composeText call, so they are only
     * touched inside its lock and synchronized block.
     */
    private static final ComposeResult result = new ComposeResult();
    private static final TextBuilder outputBuffer = new TextBuilder();
    private static final TextBuilder inputBuffer = new TextBuilder();

    /**
     * Each entry is (compatibility value, code), matching the constructor's argument order. A
     * compatibility value can appear twice, paired with two different codes. The closing (0, 0)
     * entry is the sentinel that ends the copy loop in initMappings.
     */
    private static final JamoMapping[] jamoMappings = {
        new JamoMapping(12593, 4352),
        new JamoMapping(12593, 4520),
        new JamoMapping(12594, 4353),
        new JamoMapping(12594, 4521),
        new JamoMapping(12596, 4354),
        new JamoMapping(12596, 4523),
        new JamoMapping(12599, 4355),
        new JamoMapping(12597, 4524),
        new JamoMapping(12600, 4356),
        new JamoMapping(12601, 4357),
        new JamoMapping(12601, 4527),
        new JamoMapping(12602, 4528),
        new JamoMapping(12609, 4358),
        new JamoMapping(12609, 4535),
        new JamoMapping(12610, 4359),
        new JamoMapping(12610, 4536),
        new JamoMapping(12611, 4360),
        new JamoMapping(12612, 4537),
        new JamoMapping(12613, 4361),
        new JamoMapping(12613, 4538),
        new JamoMapping(12614, 4362),
        new JamoMapping(12615, 4363),
        new JamoMapping(12615, 4540),
        new JamoMapping(12616, 4364),
        new JamoMapping(12616, 4541),
        new JamoMapping(12617, 4365),
        new JamoMapping(12618, 4366),
        new JamoMapping(12618, 4542),
        new JamoMapping(12619, 4367),
        new JamoMapping(12619, 4543),
        new JamoMapping(12620, 4368),
        new JamoMapping(12620, 4544),
        new JamoMapping(12621, 4369),
        new JamoMapping(12621, 4545),
        new JamoMapping(12622, 4370),
        new JamoMapping(12622, 4546),
        new JamoMapping(12623, 4449),
        new JamoMapping(12624, 4450),
        new JamoMapping(12625, 4451),
        new JamoMapping(12626, 4452),
        new JamoMapping(12627, 4453),
        new JamoMapping(12628, 4454),
        new JamoMapping(12629, 4455),
        new JamoMapping(12630, 4456),
        new JamoMapping(12631, 4457),
        new JamoMapping(12632, 4458),
        new JamoMapping(12633, 4459),
        new JamoMapping(12634, 4460),
        new JamoMapping(12635, 4461),
        new JamoMapping(12636, 4462),
        new JamoMapping(12637, 4463),
        new JamoMapping(12638, 4464),
        new JamoMapping(12639, 4465),
        new JamoMapping(12640, 4466),
        new JamoMapping(12641, 4467),
        new JamoMapping(12642, 4468),
        new JamoMapping(12643, 4469),
        new JamoMapping(0, 0)
    };

    /**
     * Builds the sorted list only while it is empty or uncounted, so later calls return at once;
     * callers run it before any lookup.
     */
    private static void initMappings() {
        if (sortedCount == 0 || sortedMappings.isEmpty()) {
            sortedMappings.clear();
            int index = 0;
            JamoMapping current;
            while(true) {
                current = jamoMappings[index];
                if (current.code == 0) {
                    break;
                }
                sortedMappings.add(current);
                ++index;
            }
            sortedCount = sortedMappings.size();
            // List.sort exists from API 24 on; older devices fall back to Collections.sort with
            // the same ordering.
            if (Build.VERSION.SDK_INT >= 24) {
                sortedMappings.sort(Comparator.comparingInt(HangulComposer::codeOf));
            } else {
                Collections.sort(sortedMappings, HangulComposer::compareByCode);
            }
        }
    }

    private static int codeOf(JamoMapping jamoMapping) {
        return jamoMapping.code;
    }

    /**
     * Subtracting two chars cannot overflow an int, so the difference is a valid comparator
     * result.
     */
    private static int compareByCode(JamoMapping jamoMapping, JamoMapping jamoMapping1) {
        return jamoMapping.code - jamoMapping1.code;
    }

    /**
     * Converts the whole backing array, including slots past the text's size. Zero padding there
     * is left alone because 0 is outside the searched range.
     */
    private static boolean convertCompatJamo(char[] data) {
        if (data == null || data.length <= 0) {
            return false;
        }

        initMappings();

        for (int i = 0; i < data.length; ++i) {
            char converted = toCompatJamo(data[i]);
            // A zero result means no mapping was found, so the original char is kept.
            if (converted > 0) {
                data[i] = converted;
            }
        }

        return true;
    }

    // Binary search of a conjoining jamo in the sorted mappings; 0 when not found.
    private static char toCompatJamo(char value) {
        // Only values from 4352 to 4544 are searched; anything else returns 0 at once.
        if (value >= 4352 && value <= 4544) {
            int min = 0;
            int max = sortedCount;
            while (min <= max) {
                int mid = (min + max) / 2;
                int delta = value - sortedMappings.get(mid).code;
                if (delta == 0) {
                    return sortedMappings.get(mid).compat;
                }
                if (delta < 0) {
                    max = mid - 1;
                } else {
                    min = mid + 1;
                }
            }
        }

        return 0;
    }

    // Builds one precomposed syllable from initial, vowel and optional final; step is the number of chars consumed.
    private static ComposeResult composeSyllable(ComposeResult outResult, char initial, char vowel, char finalFlag, char nextChar) {
        outResult.value = initial;
        outResult.step = 1;
        // finalToCompat lets a final-form consonant also act as this syllable's initial, while
        // finalToInitial shifts the third char into the range used by finalConsonants.
        int initialMatch = finalToCompat(initial);
        int caret = finalToInitial(finalFlag);
        int lead = binarySearch((char) initialMatch, consonants, 19);
        // When the first char is not one of the 19 initials, or the second is not one of the 21
        // vowels, the first char is emitted alone and only one char is consumed.
        if (lead < 0) {
            outResult.value = (char) initialMatch;
            outResult.step = 1;
            return outResult;
        } else {
            int midVowel = binarySearch(vowel, vowels, 21);
            if (midVowel < 0) {
                outResult.value = (char) initialMatch;
                outResult.step = 1;
                return outResult;
            } else {
                // A third char not found among the finals gives a syllable with no final (trail
                // 0), consuming two chars.
                int trail = binarySearch((char) caret, finalConsonants, 28);
                if (trail < 0) {
                    outResult.step = 2;
                    trail = 0;
                } else if (binarySearch((char) finalToCompat(nextChar), vowels, 21) < 0) {
                    outResult.step = 3;
                } else {
                    outResult.step = 2;
                    trail = 0;
                }

                // For example, lead 1, vowel 2 and trail 3 give '가' + 588 + 56 + 3, an offset of
                // 647 from '가'.
                outResult.value = (char) (midVowel * 28 + lead * 588 + '가' + trail);
                return outResult;
            }
        }
    }

    public static String composeText(String input) {
        Lock ticket = null;
        try {
            ticket = lock.readLock();
            synchronized (HangulComposer.class) {
                // The input text goes into inputBuffer, which is passed as the source. The composed
                // text is read back from outputBuffer.
                inputBuffer.setText(input);
                HangulComposer.composeBuffer(result, outputBuffer, inputBuffer);
                return outputBuffer.asString();
            }
        } finally {
            // Runs even when composing throws, so the lock obtained above is always passed back.
            lock.unlock(ticket);
        }
    }

    /**
     * The source's char array must hold at least five slots past its size, because those slots are
     * overwritten with zero. The destination is reset first, so it ends up holding only this
     * call's output.
     */
    public static boolean composeBuffer(ComposeResult composeResult, TextBuilder destination, TextBuilder source) {
        destination.reset();
        initMappings();

        // The zero padding lets composeSyllable read up to three chars past the last real one
        // without going out of bounds. It also guarantees that the lookahead past the end never
        // counts as a vowel.
        source.chars[source.size() + 0] = 0;
        source.chars[source.size() + 1] = 0;
        source.chars[source.size() + 2] = 0;
        source.chars[source.size() + 3] = 0;
        source.chars[source.size() + 4] = 0;
        convertCompatJamo(source.chars);

        int index = 0;
        // Each step is 1, 2 or 3, so the loop always advances and ends.
        while (index < source.size()) {
            HangulComposer.composeSyllable(composeResult,
                source.chars[index],
                source.chars[index + 1],
                source.chars[index + 2],
                source.chars[index + 3]);
            destination.appendChar(composeResult.value);
            index += composeResult.step;
        }

        return true;
    }

    // Maps a final consonant jamo to its compatibility jamo.
    private static char finalToCompat(char value) {
        if (value == 4520) {
            return 12593;
        }
        if (value == 4521) {
            return 12594;
        }
        if (value == 4523) {
            return 12596;
        }
        if (value == 4526) {
            return 12599;
        }
        if (value == 4527) {
            return 12601;
        }
        if (value == 4535) {
            return 12609;
        }
        if (value == 4536) {
            return 12610;
        }
        if (value == 4538) {
            return 12613;
        }
        if (value == 4539) {
            return 12614;
        }
        if (value == 4540) {
            return 12615;
        }
        if (value == 4541) {
            return 12616;
        }
        if (value == 4542) {
            return 12618;
        }
        if (value == 4543) {
            return 12619;
        }
        if (value == 4544) {
            return 12620;
        }
        if (value == 4545) {
            return 12621;
        }
        if (value == 4546) {
            return 12622;
        }
        // Values not listed, including chars that are already compatibility jamo, come back
        // unchanged.
        return value;
    }

    // Shifts final consonant jamo ranges into the compatibility jamo block.
    private static char finalToInitial(char value) {
        // For example, 4520 + 8073 = 12593, the first entry of consonants, and 4527 + 8074 =
        // 12601.
        if (value >= 4520 && value <= 4526) {
            return (char)(value + 8073);
        }
        if (value >= 4527 && value <= 4536) {
            return (char)(value + 8074);
        }
        if (value >= 4537 && value <= 4541) {
            return (char)(value + 8075);
        }
        if (value >= 4542 && value <= 4546) {
            return (char)(value + 8076);
        }
        return value;
    }

    /**
     * Searches the first lenInt entries of an ascending array and returns the index or -1. For
     * example, 12594 in consonants checks mid 9, then 4, then 1, and returns 1.
     */
    private static int binarySearch(char value, char[] arr, int lenInt) {
        int min = 0;
        int max = lenInt - 1;
        while (min <= max) {
            int mid = (min + max) / 2;
            int delta = value - arr[mid];
            if (delta == 0) {
                return mid;
            }
            if (delta < 0) {
                max = mid - 1;
            } else {
                min = mid + 1;
            }
        }

        return -1;
    }

    static {
        // All three tables must stay ascending for binarySearch to work. An entry's position is
        // the index used in the syllable arithmetic: lead index times 588, vowel index times 28,
        // plus the trail index.
        consonants = new char[]{
            12593,
            12594,
            12596,
            12599,
            12600,
            12601,
            12609,
            12610,
            12611,
            12613,
            12614,
            12615,
            12616,
            12617,
            12618,
            12619,
            12620,
            12621,
            12622
        };
        vowels = new char[]{
            12623,
            12624,
            12625,
            12626,
            12627,
            12628,
            12629,
            12630,
            12631,
            12632,
            12633,
            12634,
            12635,
            12636,
            12637,
            12638,
            12639,
            12640,
            12641,
            12642,
            12643
        };
        // Index 0 holds 0, so a zero third char is found at index 0 and adds nothing to the
        // syllable.
        finalConsonants = new char[]{
            0,
            12593,
            12594,
            12595,
            12596,
            12597,
            12598,
            12599,
            12601,
            12602,
            12603,
            12604,
            12605,
            12606,
            12607,
            12608,
            12609,
            12610,
            12612,
            12613,
            12614,
            12615,
            12616,
            12618,
            12619,
            12620,
            12621,
            12622
        };
        sortedMappings = new ArrayList<>();
    }

    protected static class JamoMapping {
        final char code;
        final char compat;

        /**
         * The first argument is the compatibility value and the second is the code that lookups
         * search on.
         */
        public JamoMapping(int compat, int code) {
            this.compat = (char)compat;
            this.code = (char)code;
        }
    }

    public static class JamoState {
        public char initial = 0;
        public char vowel = 0;
        public char tail = 0;
    }

    /**
     * step counts the source chars one composeSyllable call consumed, and value is the char it
     * emits.
     */
    public static class ComposeResult {
        public int step = 1;
        public char value = 0;
    }

}

/*
 * Tests how Utils reads a file into lists of split lines, whole lines or numbers, and how it fails
 * on a missing file or an unparsable line. It also tests the helpers that parse number lists and
 * validate a parameter.
 */
package zml.lib.utils.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zml.lib.exception.InputDataException;
import zml.lib.exception.InputDataException.InputDataExceptions;
import zml.lib.exception.ParameterException;

class UtilsTest {

    @TempDir
    Path dir;

    @Test
    void convertFileToListReadsEachSupportedType() throws Exception {
        // writeString returns the written path, and its string form is what the reader takes.
        String words = Files.writeString(dir.resolve("words.txt"), "a,b\nc\n").toString();
        List<String[]> sequences = Utils.convertFileToList(words, String[].class, ",");
        assertArrayEquals(new String[]{"a", "b"}, sequences.get(0));
        assertArrayEquals(new String[]{"c"}, sequences.get(1));
        // With String.class and no separator each line stays whole, commas included; the final
        // newline adds no empty entry.
        assertEquals(List.of("a,b", "c"), Utils.convertFileToList(words, String.class, null));
        String numbers = Files.writeString(dir.resolve("numbers.txt"), "1.5\n-2\n").toString();
        assertEquals(List.of(1.5, -2.0), Utils.convertFileToList(numbers, Double.class, null));
    }

    @Test
    void convertFileToListRejectsMissingFileAndBadNumber() throws Exception {
        InputDataException missing = assertThrows(InputDataException.class,
                () -> Utils.convertFileToList(dir.resolve("absent.txt").toString(), String.class, null));
        assertEquals(InputDataExceptions.INPUT_DATA_INVALID, missing.getInputDataException());
        String bad = Files.writeString(dir.resolve("bad.txt"), "1\nten\n").toString();
        // A single bad line fails the whole read rather than being skipped.
        assertThrows(InputDataException.class, () -> Utils.convertFileToList(bad, Double.class, null));
    }

    @Test
    void parsesAndValidatesParameters() throws Exception {
        // Spaces around the numbers are tolerated.
        assertArrayEquals(new int[]{1, 2, 3}, Utils.asIntArray("1, 2,3"));
        // The separator is a regular expression, so the pipe has to be escaped.
        assertArrayEquals(new double[]{1.5, 2.0}, Utils.asDoubleArray("1.5|2", "\\|"));
        // A passing value is returned unchanged; a failing one raises a ParameterException
        // carrying the given code and message.
        assertEquals(4, Utils.validateParameter(4, Utils.NON_NEGATIVE_INTEGER.negate(), 7, "must be positive"));
        ParameterException error = assertThrows(ParameterException.class,
                () -> Utils.validateParameter(0, Utils.NON_NEGATIVE_INTEGER.negate(), 7, "must be positive"));
        assertEquals(7, error.getErrorCode());
        assertEquals("must be positive", error.getMessage());
    }
}

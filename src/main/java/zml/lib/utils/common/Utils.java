/*
 * Provides static helpers shared across the library: emptiness checks for strings, collections and
 * arrays, conversions between delimited strings, lists and primitive arrays, Base64 encoding and
 * decoding, a random-plus-timestamp identifier, line-by-line file reading and whole-file writing.
 * The validate and require methods build on hasValue or on a caller-supplied predicate, throw
 * InputDataException or ParameterException on failure, and where they return a value it is the
 * checked argument, so calls can be used inline. The only state shared between calls is the logger
 * and the single SecureRandom instance.
 */
package zml.lib.utils.common;

import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INSUFFICIENT;
import static zml.lib.exception.InputDataException.InputDataExceptions.INPUT_DATA_INVALID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ParameterException;

public class Utils {

    /**
     * Passes only values strictly greater than zero, so 0 fails as well as negatives; the Double
     * version below behaves the same way.
     */
    public final static Predicate<Integer> NON_NEGATIVE_INTEGER = val -> val > 0;
    public final static Predicate<Double> NON_NEGATIVE_DOUBLE = val -> val > 0;


    final static DateTimeFormatter DATEFORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final Logger LOGGER = Logger.getLogger(Utils.class.getName());
    /**
     * Exclusive upper bound for the random part of getRandom, so that part has at most seven
     * digits.
     */
    private static final int BOUND = 10000000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean hasValue(String stringValue) {
        return (stringValue != null && !stringValue.isEmpty());
    }

    public static <V> boolean hasValue(Collection<V> collection) {
        return (collection != null && !collection.isEmpty());
    }

    public static <V> boolean hasValue(V[] array) {
        return (array != null && array.length > 0);
    }

    public static boolean hasValue(long[] array) {
        return (array != null && array.length > 0);
    }

    public static String asString(String[] labels) {
        return Arrays.stream(labels).collect(Collectors.joining(","));
    }

    public static int[] asIntArray(String params) {
        return asIntArray(params, ",");
    }

    /**
     * The delimiter is a regular expression handed to String.split, so characters such as "|" or
     * "." need escaping; each piece is trimmed before parsing, so "1, 2,3" gives [1,2,3], while an
     * empty piece throws NumberFormatException.
     */
    public static int[] asIntArray(String params, String delimiter) {
        return Arrays.stream(params.split(delimiter)).map(String::trim).mapToInt(Integer::parseInt).toArray();
    }

    public static double[] asDoubleArray(String params) {
        return asDoubleArray(params, ",");
    }

    public static double[] asDoubleArray(String params, String delimiter) {
        return Arrays.stream(params.split(delimiter)).map(String::trim).mapToDouble(Double::parseDouble).toArray();
    }

    /**
     * Each entry is trimmed and then parsed, so " 1.5" becomes 1.5; a non-numeric entry throws
     * NumberFormatException.
     */
    public static List<Double> asDoubleList(List<String> listData) {
        return listData.stream().map(String::trim).mapToDouble(Double::valueOf).boxed().collect(Collectors.toList());
    }


    public static String getRandom() {
        try {
            // The one-millisecond pause spaces back-to-back calls apart so the timestamp suffix
            // tends to advance between them.
            Thread.sleep(1);
        } catch (InterruptedException e) {
            // Interruption is only logged; the method still builds and returns a value.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        // The random number is written without padding and the epoch millis follow it directly, so
        // a draw of 42 at millis 1000 yields "421000" and the length of the result varies.
        return new StringBuilder().append(RANDOM.nextInt(BOUND)).append(System.currentTimeMillis()).toString();
    }

    /**
     * Uses equals to detect duplicates and keeps the first occurrence of each, in the original
     * order.
     */
    public static <V> List<V> removeDuplicate(List<V> listData) {
        return listData.stream().distinct().collect(Collectors.toList());
    }

    public static String[] asStringArray(List<Double> doubleList) {
        return doubleList.stream().map(String::valueOf).toArray(String[]::new);
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[list.size()]);
    }

    public static double[] doubleListToArray(List<Double> list) {
        return list.stream().mapToDouble(d -> d).toArray();
    }

    /**
     * Joins with "#", so ("a","b","c") gives "a#b#c"; a "#" inside a value is not escaped.
     */
    public static String getHashCaseString(String... values) {
        return String.join("#", values);
    }

    public static String getEncodedByteString(byte[] serializedObject) {
        return Base64.getEncoder().encodeToString(serializedObject);

    }

    public static byte[] getDecodedByteArray(String encodedByteString) {
        return Base64.getDecoder().decode(encodedByteString);
    }

    /**
     * Pieces are not trimmed and trailing empty pieces are dropped by split, so "a, b," gives
     * ["a"," b"]; the list is fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static List<String> CSVToList(String list) {
        return Arrays.asList(list.split(","));
    }



    public static boolean isWindows() {
        // Lower-casing makes the "windows" prefix test case-insensitive.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.startsWith("windows")) {
            return true;
        }
        return false;
    }

    /**
     * Reads the file one line at a time and turns each line into a T chosen by the type argument;
     * supported types are String[], String and Double.
     */
    public static <T> List<T> convertFileToList(String queryFilePath, Class<T> type, String delimiter) throws InputDataException {
        List<T> list = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(queryFilePath));) {
            String line;
            list = new ArrayList<T>();
            while ((line = reader.readLine()) != null) {
                // String[] needs a delimiter, which split treats as a regular expression.
                if (type.equals(String[].class)) {
                    if (delimiter != null) {
                        String[] words = line.split(delimiter);
                        list.add((T) words);
                    } else {
                        throw new ParameterException(1000, "delimiter is null");
                    }
                } else if (type.equals(String.class)) {
                    list.add((T) line);
                } else if (type.equals(Double.class)) {
                    // A blank or non-numeric line makes parseDouble throw, which the catch below
                    // converts.
                    list.add((T) (Double) (Double.parseDouble(line)));
                } else {
                    throw new InputDataException(INPUT_DATA_INVALID, "Invalid Type requested in Utils::convertFileToList()");
                }
            }
        } catch (Exception e) {
            // Every failure, whether a missing file, an unsupported type, a null delimiter or a
            // parse error, surfaces as the same "not present" message, and the underlying
            // exception is not attached.
            throw new InputDataException(INPUT_DATA_INVALID, queryFilePath + " not present");
        }
        return list;
    }

    public static <T> void validateCollection(Collection<T> collectionData, String collectionName) throws InputDataException {
        if (!hasValue(collectionData)) {
            throw new InputDataException(INPUT_DATA_INSUFFICIENT, collectionName + " cannot be empty or null");
        }
    }

    public static void validateArray(long[] array, String arrayName) throws InputDataException {
        if (!hasValue(array)) {
            throw new InputDataException(INPUT_DATA_INSUFFICIENT, arrayName + " cannot be empty or null");
        }
    }

    public static <T> void validateArray(T[] array, String arrayName) throws InputDataException {
        if (!hasValue(array)) {
            throw new InputDataException(INPUT_DATA_INSUFFICIENT, arrayName + " cannot be empty or null");
        }
    }

    public static <T> T requireNonNullParameter(T parameter, int errorCode, String parameterName) throws ParameterException {
        if (parameter == null) {
            throw new ParameterException(errorCode, parameterName + " can't be null");
        }
        return parameter;
    }

    public static <T> T requireNonNullInput(T input, String message) throws InputDataException {
        if (input == null) {
            throw new InputDataException(INPUT_DATA_INVALID, message + " can't be null");
        }
        return input;
    }

    /**
     * The predicate describes the invalid state, so the exception is thrown when it returns true,
     * e.g. x -> x < 1 rejects 0.
     */
    public static <T> T validateParameter(T parameter, Predicate<T> invalidState, int errorCode, String message) throws ParameterException {
        if (invalidState.test(parameter)) {
            throw new ParameterException(errorCode, message);
        }
        return parameter;
    }

    public static void writeToFile(String content, String file) {
        // FileWriter is opened without the append flag, so an existing file is truncated;
        // IOException is rethrown unchecked.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file));) {
            writer.write(content);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

package game.core;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Вспомогательные методы: чтение структурированных данных из байтовых буферов,
 * загрузка ресурсов и строк из JAR-архива, случайные числа.
 */
public class DataUtil {

    public static String sendNumber;

    public static String sendContent;

    public static String price;

    static final String[] resourceNames = {
        "help0", "about", "begin", "stageInf",
        "teach0", "teach1", "bossdie0", "bossdie1", "win"
    };

    public static final int[] transforms = {
        0, 6, 3, 5, 2, 7, 1, 4
    };

    public static final short[][][] stageBounds = {
        {
            {0, 9, 12, 14, 23},
            {1, 2, 1, 2}
        }
    };

    public static final short[] helpImageRanges = {
        3, 0, 4, 8
    };

    // ===== Генератор случайных чисел =====

    /** Генератор java.util.Random */
    static Random random = new Random();

    public static byte[][][] menuItems = {
        {{0, -1, 1, 2, 3, -1, 5, 0, 0}, {1, 2, 3}, {0, 0, -1, -1, -1, 0}, {1, 2, 3}, {0}, {0, 0}},
        {{0, -1, 1, 2, 0}, {1, 2, 3}, {0, -1, -1, -1, -1, 0}}
    };

    public static byte[][][] optionLevels = {
        {{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {2, 3, 4}, {5, 1, 1, 2, 1, 1}, {1, 1, 1}, {-1}, {-1, -1}},
        {{-1, -1, -1, -1, -1}, {2, 3, 4}, {5, 1, 1, 2, 1, 1}}
    };

    public static byte[][] helpPageLines = {{10}};

    public static byte[][] aboutPageLines = {{10}};

    public static byte[][] hintPageLines = {{2}};

    public static byte[][] stageTextLines = {{1}};

    /** Kind of teaching text per language: 0 loads its lines */
    public static byte[] unitTypes = {0};

    /** Номера строковых ресурсов ("N.str") */
    public static byte[] locales = {0};

    public static final int defaultLocale = 0;

    /** Загруженные байты строковых ресурсов, по одному буферу на номер ресурса */
    static final byte[][] stringCache = new byte[locales.length][];

    // ===== Вспомогательные методы =====

    /** Минимум двух int */
    public static int min(int value1, int value2) {
        return value1 > value2 ? value2 : value1;
    }

    /** Максимум двух int */
    public static int max(int value1, int value2) {
        return value1 < value2 ? value2 : value1;
    }

    /** Абсолютное значение byte */
    public static byte absByte(byte value) {
        return value >= 0 ? value : (byte) (-value);
    }

    /** Абсолютное значение int */
    public static int abs(int value) {
        return value >= 0 ? value : -value;
    }

    // ===== Чтение big-endian данных из byte[] =====

    /**
     * Читает 4-х байтное big-endian целое число.
     *
     * @param array исходный буфер
     * @param startIndex начальный индекс в буфере
     * @return значение типа int в big-endian порядке
     */
    public static int readInt(byte[] array, int startIndex) {
        // & 0xFF stops sign extension of each byte. Example: bytes 00 00 01 2C give 300.
        int v0 = array[startIndex] & 0xFF;
        int v1 = array[startIndex + 1] & 0xFF;
        int v2 = array[startIndex + 2] & 0xFF;
        int v3 = array[startIndex + 3] & 0xFF;
        return (v0 << 24) | (v1 << 16) | (v2 << 8) | v3;
    }

    // ===== Чтение структурированных данных из байтового потока =====
    // Форматы: каждый метод читает данные определённого типа.
    // Первый байт — количество элементов (или длина массива).

    /**
     * Читает двумерный массив short.
     *
     * Формат данных: [rows] → repeat(rows): [cols] → repeat(cols): (lo:byte, hi:byte) as short
     */
    public static short[][] readShortMatrix(byte[] data, short[][] ignored, int[] index) {
        // Counts are read as signed bytes. Any count above 127 comes out negative and the array
        // allocation throws. The same limit applies to every read method below.
        int rows = data[index[0]];
        index[0]++;
        short[][] result = new short[rows][];

        for (int r = 0; r < rows; r++) {
            // index[0] is shared with the caller and advanced in place, so consecutive reads
            // continue where the previous one stopped.
            int cols = data[index[0]];
            index[0]++;
            result[r] = new short[cols];

            for (int c = 0; c < cols; c++) {
                int lo = data[index[0]];
                index[0]++;
                int hi = data[index[0]];
                index[0]++;
                // Pairs are little-endian. Example: 34 12 gives 0x1234. hi keeps its sign, so F6
                // FF gives -10.
                result[r][c] = (short) ((hi << 8) | (lo & 0xFF));
            }
        }

        return result;
    }

    /**
     * Читает одномерный массив short.
     *
     * Формат: [length] → repeat(length): (lo:byte, hi:byte) as short
     */
    public static short[] readShortArray(byte[] data, short[] ignored, int[] index) {
        int length = data[index[0]];
        index[0]++;
        short[] result = new short[length];

        for (int i = 0; i < length; i++) {
            int lo = data[index[0]];
            index[0]++;
            int hi = data[index[0]];
            index[0]++;
            // Same little-endian pair layout as readShortMatrix.
            result[i] = (short) ((hi << 8) | (lo & 0xFF));
        }

        return result;
    }

    /**
     * Читает трёхмерный массив byte.
     *
     * Формат: [dim0] → repeat(dim0): [dim1] → repeat(dim1): [dim2] → repeat(dim2): byte
     */
    public static byte[][][] readByteCube(byte[] data, byte[][][] ignored, int[] index) {
        // This is laid out as the count, then each nested count, then the values, with no padding
        // between them.
        int dim0 = data[index[0]];
        index[0]++;
        byte[][][] result = new byte[dim0][][];

        for (int i = 0; i < dim0; i++) {
            int dim1 = data[index[0]];
            index[0]++;
            result[i] = new byte[dim1][];

            for (int j = 0; j < dim1; j++) {
                int dim2 = data[index[0]];
                index[0]++;
                result[i][j] = new byte[dim2];

                for (int k = 0; k < dim2; k++) {
                    byte value = data[index[0]];
                    index[0]++;
                    result[i][j][k] = value;
                }
            }
        }

        return result;
    }

    /**
     * Читает двумерный массив byte.
     *
     * Формат: [rows] → repeat(rows): [cols] → repeat(cols): byte
     */
    public static byte[][] readByteMatrix(byte[] data, byte[][] ignored, int[] index) {
        int rows = data[index[0]];
        index[0]++;
        byte[][] result = new byte[rows][];

        for (int r = 0; r < rows; r++) {
            int cols = data[index[0]];
            index[0]++;
            result[r] = new byte[cols];

            for (int c = 0; c < cols; c++) {
                byte value = data[index[0]];
                index[0]++;
                result[r][c] = value;
            }
        }

        return result;
    }

    /**
     * Читает одномерный массив byte.
     *
     * Формат: [length] → repeat(length): byte
     */
    public static byte[] readByteArray(byte[] data, byte[] ignored, int[] index) {
        int length = data[index[0]];
        index[0]++;
        byte[] result = new byte[length];

        for (int i = 0; i < length; i++) {
            byte value = data[index[0]];
            index[0]++;
            result[i] = value;
        }

        return result;
    }

    // ===== Упаковка данных (инверсия операции чтения) =====

    /** Упаковывает двумерный byte-массив в плоский буфер с префиксами длин */
    public static byte[] packByteMatrix(byte[][] matrix) {
        // Вычисляем размер: 1 (общий count) + по байту длины на строку + сумма длин всех строк
        int totalLength = 1 + matrix.length;
        // Size example: {{1,2},{3}} needs 1 + 2 + 3 = 6 bytes.
        for (int r = 0; r < matrix.length; r++) {
            totalLength += matrix[r].length;
        }

        byte[] buffer = new byte[totalLength];
        int pos = 0;

        // Lengths are cast to byte, so only rows and columns of 127 or fewer survive a
        // readByteMatrix round trip.
        buffer[pos] = (byte) matrix.length;
        pos++;

        for (int r = 0; r < matrix.length; r++) {
            buffer[pos] = (byte) matrix[r].length;
            pos++;
            for (int c = 0; c < matrix[r].length; c++) {
                buffer[pos] = matrix[r][c];
                pos++;
            }
        }

        return buffer;
    }

    /** Добавляет байт-длину к массиву */
    public static byte[] prefixLength(byte[] source) {
        // The output matches the readByteArray layout.
        byte[] result = new byte[source.length + 1];
        result[0] = (byte) source.length;
        for (int i = 1; i < result.length; i++) {
            result[i] = source[i - 1];
        }
        return result;
    }

    // ===== Вспомогательные методы для работы с индексами =====

    /**
     * Находит сегмент границы для данного значения.
     *
     * Ищет интервал: boundary[i] <= value < boundary[i+1]
     *
     * @param boundaries массив границ ⟨min, b1, b2, ..., max⟩
     * @param value искомое значение
     * @return индекс сегмента (0..N-2), или 0 если не найдено
     */
    public static int findSegment(short[] boundaries, int value) {
        int result = 0;

        // 0 is returned both for the first segment and for no match. Example with {0, 9, 12, 14,
        // 23}: value 13 gives 2, and value 30 gives 0.
        for (int i = 0; i < boundaries.length - 1; i++) {
            if (value >= boundaries[i] && value < boundaries[i + 1]) {
                result = i;
                break;
            }
        }

        return result;
    }

    /** Ищет индекс первого вхождения byte в массиве.
     * Возвращает length если не найдено. */
    public static int indexOfByte(byte[] array, int value) {
        int i;
        // A miss returns array.length, so callers must check the result before using it as an
        // index.
        for (i = 0; i < array.length && array[i] != value; i++) {
        }
        return i;
    }

    /** Ищет индекс первого вхождения short в массиве.
     * Возвращает length если не найдено. */
    public static int indexOfShort(short[] array, int value) {
        int i;
        for (i = 0; i < array.length && array[i] != value; i++) {
        }
        return i;
    }

    /** Ищет индекс первого вхождения String в массиве.
     * Возвращает length если не найдено. */
    public static int indexOfString(String[] array, String value) {
        int i;
        // A null element throws here.
        for (i = 0; i < array.length && array[i].compareTo(value) != 0; i++) {
        }
        return i;
    }

    // ===== Загрузка строк из .str ресурсов =====

    /**
     * Загружает массив строк из ресурса "N.str" по ключу.
     *
     * Байты ресурса кэшируются в stringCache после первого обращения.
     *
     * @param menuKey ключ вида "0help0" (первый символ = номер ресурса, остальное = имя записи)
     * @return массив строк записи
     */
    public static String[] loadStrings(String menuKey) {
        // Each row holds the start offset of each resourceNames entry, in the same order, plus the
        // total file size as its last element. This gives 9 names and 10 offsets, 7649 bytes in
        // total.
        short[][] buf = {{0, 2293, 2946, 3133, 3512, 5149, 6786, 7297, 7464, 7649}};

        // Первый символ ключа — номер строкового ресурса
        int locale = Integer.parseInt(menuKey.substring(0, 1));

        // Остальное — ключ записи для поиска в списке resourceNames
        int nameIndex = indexOfString(resourceNames, menuKey.substring(1, menuKey.length()));

        String[] result = null;
        StringBuffer sb = new StringBuffer();

        // Ленивая загрузка всего файла ресурса при первом обращении
        if (stringCache[locale] == null) {
            // A resource number must be below locales.length, or stringCache has no slot for it.
            stringCache[locale] = new byte[buf[locale][buf[locale].length - 1]];
            loadResource(stringCache[locale], locale + ".str", 1);
        }

        int pos = buf[locale][nameIndex];

        // Читаем количество строк
        result = new String[stringCache[locale][pos++]];

        for (int i = 0; i < result.length; i++) {
            // Каждая строка хранится как: [длина_в_символах] [символы...]
            short charLength = (short) ((stringCache[locale][pos++] << 8) | (stringCache[locale][pos++] & 0xFF));

            // Читаем символы по 2 байта (big-endian)
            for (int j = 0; j < charLength * 2; j += 2) {
                sb.append((char) ((short) ((stringCache[locale][pos++] << 8) | (stringCache[locale][pos++] & 0xFF))));
            }

            // Surrounding whitespace is removed from every string.
            result[i] = sb.toString().trim();
            sb = new StringBuffer();
        }

        return result;
    }

    /**
     * Загружает ресурс из JAR-архива.
     *
     * Открывает InputStream через getResourceAsStream, пропускает N байт,
     * читает target.length байт.
     *
     * @param target буфер для данных
     * @param resourceName имя ресурса (без "/" — добавляется автоматически)
     * @param skipBytes смещение в байтах от начала файла для пропуска
     */
    public static void loadResource(byte[] target, String resourceName, int skipBytes) {
        try {
            // Every error is swallowed. On failure the target keeps its earlier contents, which
            // are all zeros for a new buffer.
            InputStream stream = new Object().getClass().getResourceAsStream("/" + resourceName);
            DataInputStream reader = new DataInputStream(stream);
            reader.skip(skipBytes);
            // Reads until target is full, however many chunks the stream gives.
            reader.readFully(target, 0, target.length);
            reader.close();
        } catch (Exception ignored) {
        }
    }

    /** Выбирает случайное число (возвращает abs(random.nextInt())) */
    public static int nextRandomAbs() {
        // abs(Integer.MIN_VALUE) is still negative, so the result can be negative.
        return abs(random.nextInt());
    }

    /** Вырезает прямоугольник из Image.
     *
     * Создаёт новое Image используя createImage(source, x, y, width, height, 0).
     *
     * @param source исходный Image
     * @param rects прямоугольники {x, y, width, height}
     * @param frameIndex индекс первого элемента прямоугольника в rects
     */
    public static Image cropImage(Image source, short[] rects, int frameIndex) {
        // Transform 0 is Sprite.TRANS_NONE. rects holds groups of four, so frameIndex is the start
        // of a group, for example 4 for the second rectangle.
        return Image.createImage(source,
            rects[frameIndex], rects[frameIndex + 1], rects[frameIndex + 2], rects[frameIndex + 3], 0);
    }
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Класс Utils содержит вспомогательные методы (рисование с выравниванием и др.)
public final class Utils {

    private static Random random = new Random();

    /**
     * Returns a value from iMin to iMax, both included. The >>> 1 makes the random value
     * non-negative before the modulo. For example, (3, 5) yields 3, 4 or 5. iMax = iMin - 1
     * divides by zero.
     */
    public static int randomInt(int iMin, int iMax) {
        return ((random.nextInt() >>> 1) % ((iMax - iMin) + 1)) + iMin;
    }

    /*
     * Рисует строку цифр из изображения-ленты с десятью цифрами.
     * Описание параметров:
     * text - текст
     * img - изображение, используемое для рисования цифр (0, 1, 2,...)
     * x, y - координаты левой верхней точки текста
     */
    public static void drawDigits(Graphics g, String text, Image img,
            int x, int y) {
        int h = img.getHeight();
        int w = img.getWidth() / 10;
        int digit = 0;
        for (int c = 0; c < text.length(); c++) {
            digit = text.charAt(c) - '0';
            g.setClip(x + c * w, y, w, h);
            g.drawImage(img, x + (c - digit) * w, y, Graphics.TOP | Graphics.LEFT);
            resetClip(g);
        }
    }

    /*
     * Рисует текст с контуром.
     * Описание параметров:
     * text - текст
     * iX, iY - координаты рисования
     * tColor - цвет основного текста
     * oColor - цвет контура
     * justify - способ выравнивания
     */
    public static void drawOutlinedText(Graphics g, String text,
            int iX, int iY, int oColor, int tColor, int justify) {
        g.setColor(oColor);
        g.drawString(text, iX - 1, iY, justify);
        g.drawString(text, iX + 1, iY, justify);
        g.drawString(text, iX, iY - 1, justify);
        g.drawString(text, iX, iY + 1, justify);
        g.setColor(tColor);
        g.drawString(text, iX, iY, justify);
    }

    /*
     * Сбрасывает область отсечения на весь экран.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /*
     * Разбивает текст на строки не шире width пикселей,
     * дополнительно разрывая строки по символу '\n'.
     */
    public static String[] wrapText(String text, int width) {
        int lastAdded = 0;
        // The first line starts below zero by the width of its first character, so it fits
        // slightly more than the later lines.
        int currentAdded = text.length() == 0 ? 0 : -GameCanvas.font.charWidth(text.charAt(lastAdded));
        Vector lines = new Vector();
        /*
         * Тут добавляется избыточный символ -
         * он используется, как признак конца строки.
         */
        String finalText = text + '\n';
        for (int i = 0; i < finalText.length(); i++) {
            // '*', '#' and curly quotes are measured as one wide CJK glyph.
            currentAdded += (((finalText.charAt(i) != '*') &&
                    (finalText.charAt(i) != '#') &&
                    (finalText.charAt(i) != '“') &&
                    (finalText.charAt(i) != '”')) ?
                (GameCanvas.font.charWidth(finalText.charAt(i))) : (GameCanvas.font.charWidth('陶')));

            if ((currentAdded >= width) || (finalText.charAt(i) == '\n')) {
                lines.addElement(
                        new String(finalText.substring(lastAdded, i)));
                lastAdded = i;
                if (finalText.charAt(i) == '\n') {
                    lastAdded++;
                }
                currentAdded = 0;
            }
        }
        String[] wrappedLines = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            wrappedLines[i] = (String) lines.elementAt(i);
        }
        return wrappedLines;
    }

    public static Image loadImage(final String name) {
        Image img = null;
        try {
            img = Image.createImage(name);
        } catch (IOException ioe) {
            System.out.println("createImage is failed!" + name);
        }
        return img;
    }

    /*
     * Рисует изображение целиком с преобразованием, заданным frame (0..7).
     */
    public static void drawFrame(Graphics g, Image img, final byte frame,
            final int x, final int y) {
        final int M_FRAME_WIDTH = img.getWidth();
        final int M_FRAME_HEIGHT = img.getHeight();
        int transform = 0;
        switch (frame) {
            case 0:
                transform = 0;
                break;
            case 1:
                transform = 1;
                break;
            case 2:
                transform = 2;
                break;
            case 3:
                transform = 3;
                break;
            case 4:
                transform = 4;
                break;
            case 5:
                transform = 5;
                break;
            case 6:
                transform = 6;
                break;
            case 7:
                transform = 7;
                break;
            default:
                transform = 0;
                break;
        }
        g.drawRegion(img,
                0,
                0,
                M_FRAME_WIDTH,
                M_FRAME_HEIGHT,
                transform,
                x,
                y,
                Graphics.TOP | Graphics.LEFT);
    }

    /*
     * Проверяет пересечение двух прямоугольников.
     * Последний параметр не используется.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2, int ignored) {
        if ((y2 + h2 <= y1) || (y2 >= y1 + h1) ||
                (x2 + w2 <= x1) || (x2 >= x1 + w1)) {
            return false;
        }
        return true;
    }

    /*
     * Загружает строку с номером id из ресурса.
     * Формат: число строк (int), затем строки в формате UTF.
     * При ошибке возвращает null.
     */
    public static String loadString(String path, int id) {
        String strings[];
        try {
            Class c = iApp.instance.getClass();
            InputStream is = c.getResourceAsStream(path);

            //Заголовок файла... указывает только количество "строк" в нем.
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();

            strings = new String[count];
            for (int i = 0, len = strings.length; i < len; i++) {
                strings[i] = dis.readUTF();
            }
            dis.close();
            return strings[id];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

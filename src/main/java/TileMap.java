/*
 * Loads a tile map resource and draws the visible part of one layer. loadMap reads a text header
 * of layer names, then four size bytes, the tile index layers and the flag layers, and stores them
 * as [x][y] arrays; the last tile layer goes into extraLayer instead. drawMap walks only the
 * on-screen tiles for a given scroll offset. It blits each tile from a tileset image through a
 * clip of one tile's size, using the tile's flag to choose a drawing mode.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    int layerCount = 0;     // Кол-во слоёв карты
    int mapWidth = 0;       // Ширина карты (в тайлах)
    int mapHeight = 0;      // Высота карты (в тайлах)
    int tileWidth = 0;      // Ширина тайла
    int tileHeight = 0;     // Высота тайла
    /**
     * Indexed as [layer][x][y]; negative values mark empty cells, which drawMap skips.
     */
    byte[][][] tileIndices; // Слои индексов тайлов
    byte[][][] tileFlags;   // Флаги тайлов
    /**
     * Holds the last tile layer of the file, widened to int, so bytes 128 to 255 become negative
     * numbers.
     */
    int[][] extraLayer;     // Дополнительный слой
    /**
     * Screen step and source cell size used by drawMap, kept separate from the tileWidth and
     * tileHeight read from the file.
     */
    private int sourceTileSize = 16;

    public TileMap(GameCanvas game) {
        mapImage = null;
        layerCount = 0;
    }

    public final void loadMap(String path) {
        try {
            // --- Чтение имен файлов ---
            int idx = 0;
            StringBuffer sb = new StringBuffer();
            byte[] buf = new byte[1];
            String[] files = new String[6];
            boolean reading = false;

            InputStream stream = this.getClass().getResourceAsStream(path);
            int total = stream.available();

            // Header bytes: '$' starts a name, '#' ends it and stores it, and '^' ends the header;
            // other bytes outside a name are skipped. Neither marker ends up in a name, because
            // reading turns on after the append check and off before it. At most six names fit in
            // files, and the loop stops after available()/2 bytes even without a '^'.
            for (int i = 0; i < total / 2; i++) {
                stream.read(buf);

                if (new String(buf).equals("^")) {
                    break; // конец списка файлов
                }

                if (new String(buf).equals("#")) {
                    reading = false;
                    files[idx++] = sb.toString();
                    sb = new StringBuffer();
                }

                if (reading) {
                    sb.append(new String(buf));
                }

                if (new String(buf).equals("$")) {
                    reading = true;
                    sb = new StringBuffer();
                }
            }

            // --- Формируем имена карт ---
            String[] mapFiles = new String[idx - 1];
            // The last header name is dropped: the header $a#$b#$c#^ gives idx 3 and mapFiles {a,
            // b}.
            for (int i = 0; i < mapFiles.length; i++) {
                mapFiles[i] = files[i];
            }

            // --- Чтение размеров ---
            mapWidth = stream.read();
            mapHeight = stream.read();
            tileWidth = stream.read();
            tileHeight = stream.read();

            // --- Буферы данных ---
            byte[][] tiles = new byte[idx][mapWidth * mapHeight];
            // idx tile layers are read but only idx - 1 flag layers, because the extra tile layer
            // has no flags.
            for (int l = 0; l < tiles.length; l++) {
                stream.read(tiles[l]);
            }

            byte[][] flags = new byte[idx - 1][mapWidth * mapHeight];
            for (int f = 0; f < flags.length; f++) {
                stream.read(flags[f]);
            }

            stream.close();

            // --- Создаем массивы ---
            tileIndices = new byte[idx - 1][mapWidth][mapHeight];
            tileFlags = new byte[idx - 1][mapWidth][mapHeight];
            extraLayer = new int[mapWidth][mapHeight];

            // --- Разбор слоев тайлов ---
            for (int l = 0; l < tileIndices.length; l++) {
                // The file stores the data row by row, with x varying fastest, and it is stored
                // transposed as [x][y].
                int k = 0;
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        tileIndices[l][x][y] = tiles[l][k++];
                    }
                }
            }

            // --- Разбор флагов ---
            for (int l = 0; l < tileFlags.length; l++) {
                int k = 0;
                for (int y = 0; y < mapHeight; y++) {
                    for (int x = 0; x < mapWidth; x++) {
                        tileFlags[l][x][y] = flags[l][k++];
                    }
                }
            }

            // --- Дополнительный слой ---
            int z = 0;
            for (int y = 0; y < mapHeight; y++) {
                for (int x = 0; x < mapWidth; x++) {
                    // tiles[idx - 1] is the extra tile layer, which is left out of tileIndices.
                    extraLayer[x][y] = tiles[idx - 1][z++];
                }
            }

            // --- Загрузка изображения по первому имени ---
            layerCount = mapFiles.length;
            // Only the first name is loaded as an image, from /map/<name>.png; layerCount equals
            // the number of names kept.
            String imgPath = "/map/" + mapFiles[0] + ".png";
            mapImage = Utils.loadImage(imgPath);

            System.gc();
        } catch (Exception e) {
            // Any failure, such as more than six names or a missing resource, is only printed, and
            // fields set before it keep their values.
            e.printStackTrace();
        }
    }

    /**
     * Loaded by loadMap; drawMap draws from its tileset argument instead.
     */
    Image mapImage = null;

    public final void drawMap(Graphics g, Image tileset, int layer, int mapX, int mapY) {
        int tilesPerRow = tileset.getWidth() / tileWidth;
        g.setColor(0);

        // Visible range and sub-tile shift for a map drawn at (mapX, mapY). With mapX -37 and
        // tileWidth 16, startX is 2 and offsetX is -5, so column 2 starts 5 pixels left of the
        // screen. endX adds one more column for the partial tile at the right edge.
        int startX = -mapX / tileWidth;
        int endX = (-mapX + GameCanvas.screenWidth) / tileWidth + 1;
        int startY = -mapY / tileHeight;
        int endY = (-mapY + GameCanvas.screenHeight) / tileHeight + 1;
        int offsetX = -mapX / tileWidth * tileWidth + mapX;
        int offsetY = -mapY / tileHeight * tileHeight + mapY;

        for (int tx = startX; tx < endX; tx++) {
            // Columns and rows outside the map are skipped, so scrolling past an edge leaves those
            // screen cells untouched.
            if (tx >= 0 && tx < mapWidth) {
                int drawX = offsetX + (tx - startX) * sourceTileSize;

                for (int ty = startY; ty < endY; ty++) {
                    if (ty >= 0 && ty < mapHeight) {
                        int drawY = offsetY + (ty - startY) * sourceTileSize;
                        byte tileIndex = tileIndices[layer][tx][ty];
                        byte flag = tileFlags[layer][tx][ty];

                        if (tileIndex >= 0) {
                            // Cell position in the tileset, which is filled row by row: index 21
                            // with 8 tiles per row gives sx 80 and sy 32.
                            int sx = tileIndex % tilesPerRow * sourceTileSize;
                            int sy = tileIndex / tilesPerRow * sourceTileSize;

                            // флаг задаёт режим отрисовки тайла
                            if (flag == 1) {
                                // Each mode clips to one cell and draws the whole tileset, so only
                                // the chosen tile shows. Mode 1 measures the tile's y from the
                                // bottom of the tileset, mode 2 its x from the right, and mode 3
                                // both; the mode is passed as the byte argument of
                                // Utils.drawFrame.
                                g.setClip(drawX, drawY, tileWidth, tileHeight);
                                Utils.drawFrame(g, tileset, (byte) 1, drawX - sx, drawY - (tileset.getHeight() - sy - sourceTileSize));
                            } else if (flag == 2) {
                                g.setClip(drawX, drawY, tileWidth, tileHeight);
                                Utils.drawFrame(g, tileset, (byte) 2, drawX - (tileset.getWidth() - sx - sourceTileSize), drawY - sy);
                            } else if (flag == 3) {
                                g.setClip(drawX, drawY, tileWidth, tileHeight);
                                Utils.drawFrame(g, tileset, (byte) 3, drawX - (tileset.getWidth() - sx - sourceTileSize),
                                        drawY - (tileset.getHeight() - sy - sourceTileSize));
                            } else {
                                g.setClip(drawX, drawY, tileWidth, tileHeight);
                                // Flag 0, or any value other than 1 to 3, draws the tile
                                // untransformed.
                                g.drawImage(tileset, drawX - sx, drawY - sy, 0);
                            }
                        }
                    }
                }
            }
        }
    }
   
}

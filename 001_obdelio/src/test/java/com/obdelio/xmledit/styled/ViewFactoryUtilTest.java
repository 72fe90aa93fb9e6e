/*
 * Checks two image sources for styled views: ViewFactoryUtil.iconToImage reads an icon from the
 * file URI at the head of a style value list at the file's own 5 by 3 size, and StockImage draws
 * each named list bullet in black with some visible pixel.
 */
package com.obdelio.xmledit.styled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ViewFactoryUtilTest
{
    @Test
    void iconGivenByURLIsLoadedFromIt(@TempDir Path dir) throws Exception
    {
        File file = dir.resolve("icon.png").toFile();
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", file);

        // A color identifier follows the URI, and the image must still come from the file.
        StyleValue[] icon = { StyleValue.createURI(file.toURI().toString()),
                              StyleValue.createIdentifier("green") };
        Image image = ViewFactoryUtil.iconToImage(icon, new Style());

        assertEquals(5, image.getWidth(null));
        assertEquals(3, image.getHeight(null));
    }

    @Test
    void listBulletsHaveVisiblePixels()
    {
        for (String bullet : new String[] { "disc", "circle", "filled-square" }) {
            // The cast needs StockImage to hand back a BufferedImage for these names, since getRGB
            // is read from it.
            BufferedImage image = (BufferedImage) StockImage.get(bullet, Color.black, null);
            boolean opaque = false;
            for (int y = 0; y < image.getHeight(); ++y) {
                for (int x = 0; x < image.getWidth(); ++x) {
                    // Bits 24 to 31 of an ARGB value hold the alpha, so any nonzero value marks a
                    // pixel that is not fully transparent.
                    opaque |= (image.getRGB(x, y) >>> 24) != 0;
                }
            }
            assertTrue(opaque, bullet);
        }
    }
}

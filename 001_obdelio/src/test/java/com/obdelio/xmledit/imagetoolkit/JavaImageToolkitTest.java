/*
 * Writes a blank 4 by 3 JPEG to memory, asks JavaImageToolkit for a renderer for it, and checks
 * that the renderer reports the size as width then height and decodes an image of that width.
 */
package com.obdelio.xmledit.imagetoolkit;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JavaImageToolkitTest {
    @Test
    void aRendererGivesTheSizeThenTheImage() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] data = jpeg.toByteArray();

        ImageRenderer renderer = new JavaImageToolkit().getImageRenderer(data, "image/jpeg");
        assertArrayEquals(new int[] { 4, 3 }, renderer.getImageSize(data, "image/jpeg", null));

        // With both sizes 0 and SizeType.NONE, the image comes back at its own width of 4.
        Image image = renderer.createImage(data, "image/jpeg", null,
                                           0, SizeType.NONE, 0, SizeType.NONE, false, false);
        assertEquals(4, image.getWidth(null));
    }
}

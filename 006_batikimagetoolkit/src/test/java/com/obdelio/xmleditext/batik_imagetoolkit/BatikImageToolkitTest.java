/*
 * Renders a 10 by 10 SVG holding one red rectangle through the Batik image toolkit. It checks the
 * width of the resulting image and the colour of its centre pixel.
 */
package com.obdelio.xmleditext.batik_imagetoolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obdelio.util.FileUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatikImageToolkitTest
{
    @TempDir
    File dir;

    /**
     * An SVG file is drawn, although Saxon 6, on the class path, registers its parser as the
     * JAXP SAX parser.
     */
    @Test
    void drawsAnSVGFile()
        throws Exception
    {
        File svg = new File(dir, "red.svg");
        Files.writeString(svg.toPath(),
            "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'>" +
            "<rect width='10' height='10' fill='red'/></svg>");

        // The -1 sizes with SizeType.NONE are expected to keep the SVG's own size, as the width
        // check of 10 shows.
        BufferedImage image = (BufferedImage) new BatikImageToolkit()
            .getImageRenderer(FileUtil.fileToURL(svg))
            .createImage(FileUtil.fileToURL(svg), -1, SizeType.NONE, -1, SizeType.NONE,
                         true, false);

        assertEquals(10, image.getWidth());
        // 0xFFFF0000 is fully opaque red in ARGB, as returned by getRGB.
        assertEquals(0xFFFF0000, image.getRGB(5, 5));
    }
}

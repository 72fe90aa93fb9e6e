package com.renderx.xep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renderx.xep.lib.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

class FormatterImplTest
{
    private static final String FO =
        "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'>" +
        "<fo:layout-master-set><fo:simple-page-master master-name='p'>" +
        "<fo:region-body/></fo:simple-page-master></fo:layout-master-set>" +
        "<fo:page-sequence master-reference='p'><fo:flow flow-name='xsl-region-body'>" +
        "<fo:block>Hello</fo:block></fo:flow></fo:page-sequence></fo:root>";

    private static StreamSource source()
    {
        return new StreamSource(new ByteArrayInputStream(FO.getBytes(StandardCharsets.UTF_8)));
    }

    private static final class Events implements Logger
    {
        final List<String> events = new ArrayList<String>();

        public void openDocument() {}
        public void closeDocument() {}
        public void openState(String name) {}
        public void closeState(String name) {}
        public void event(String name, String value) { events.add(name + "=" + value); }
        public void info(String message) {}
        public void warning(String message) {}
        public void error(String message) { events.add("error: " + message); }
        public void exception(String reason, Exception exception) {}
    }

    @Test
    void rendersFOToPDFThroughFOP()
        throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Events logger = new Events();
        new FormatterImpl(new Properties()).render(
            source(), new FOTarget(out, "PDF", new Properties()), logger);

        assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        assertEquals(List.of("page-number=1"), logger.events);
    }

    @Test
    void refusesAFormatThatFOPDoesNotWrite()
    {
        assertThrows(IllegalArgumentException.class, () -> new FormatterImpl(new Properties())
            .render(source(), new FOTarget(new ByteArrayOutputStream(), "XPS", new Properties()),
                    new Events()));
    }
}

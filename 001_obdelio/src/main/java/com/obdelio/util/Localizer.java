package com.obdelio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * Gives the localized messages of a package.
 * <p>The messages are read from the <code>Messages.properties</code>
 * resource found beside the class passed to the constructor (typically
 * the <code>Msg</code> class of the package), then from
 * <code>Messages_</code><i>lang</i><code>.properties</code>, if any, for
 * the language of the default locale. These resources are read as UTF-8.
 * Messages having arguments use {@link MessageFormat} placeholders such as
 * <code>{0}</code>.
 */
public final class Localizer {
    private final Class<?> cls;
    private Properties messages;

    /**
     * Creates a localizer reading the messages found beside
     * <code>cls</code>.
     */
    public Localizer(Class<?> cls) {
        this.cls = cls;
    }

    /**
     * Returns the message having the given id; the id itself if there is
     * no such message.
     */
    public String msg(String id) {
        String message = getMessages().getProperty(id);
        return (message == null)? id : message;
    }

    /**
     * Returns the message having the given id, formatted using the given
     * arguments; the id itself if there is no such message.
     */
    public String msg(String id, Object... args) {
        String message = getMessages().getProperty(id);
        if (message == null) {
            return id;
        }
        if (args == null || args.length == 0) {
            return message;
        }
        return MessageFormat.format(message, args);
    }

    private synchronized Properties getMessages() {
        if (messages == null) {
            Properties props = new Properties();
            load("Messages.properties", props);
            String lang = Locale.getDefault().getLanguage();
            if (lang.length() > 0) {
                load("Messages_" + lang + ".properties", props);
            }
            messages = props;
        }
        return messages;
    }

    private void load(String name, Properties props) {
        InputStream in = cls.getResourceAsStream(name);
        if (in == null) {
            return;
        }
        try (InputStreamReader reader =
             new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            // Missing messages give their ids.
        }
    }
}

package com.obdelio.xmleditapp.desktop;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.dialog.URLChooserDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * AppFileChooser provides methods which support choosing a file or an URL.
 */
public final class AppFileChooser
    implements ChooseFile.FileChooser, ChooseURL.URLChooser
{
    private final Preferences preferences;

    // Passed as ChooseFileOptions.size, possibly updated by the chooser.
    private Dimension fileChooserSize;

    private URLChooserDialog urlChooser;
    private Component urlChooserParent;

    public AppFileChooser( Preferences preferences )
    {
        this.preferences = preferences;
        // The value -1,-1 means no stored size. This same Dimension object is handed to every
        // chooser as options.size, so saveFileChooserSize can recognize it by identity.
        this.fileChooserSize = new Dimension( -1, -1 );
    }

    ////////////////////////////////////////////////////////////////////////
    // ChooseURL.URLChooser
    // ChooseFile.FileChooser
    ////////////////////////////////////////////////////////////////////////
    /*
    The main trick of these methods is to propagate the file chooser size
    to be stored in user preferences.
    */

    /**
     * Implements {@link ChooseURL.URLChooser#chooseOpenFileURL} interface.
     */
    public URL chooseOpenFileURL( Component parent, URL current,
                                  ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        boolean useURLChooser =
            preferences.getBoolean( "useURLChooser", false );

        // The URL chooser is used when the preference asks for it, or when the current URL is not
        // a file URL. Only the file-chooser branch persists the dialog size.
        if( !useURLChooser &&
            (current == null || URLUtil.isFileURL(current)) ) {

            URL url = ChooseURL.chooseURL(
                parent, current, false, false, options );

            saveFileChooserSize( options );
            return url;
        } else {
            URLChooserDialog chooser = getURLChooser( parent );
            return selectURL( chooser, false, false, current, options );
        }
    }

    /**
     * Implements {@link ChooseURL.URLChooser#chooseSaveFileURL} interface.
     */
    public URL chooseSaveFileURL( Component parent, URL current,
                                  ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        boolean useURLChooser =
            preferences.getBoolean( "useURLChooser", false );

        if( !useURLChooser &&
            (current == null || URLUtil.isFileURL(current)) ) {

            URL url = ChooseURL.chooseURL(
                parent, current, false, true, options );

            saveFileChooserSize( options );
            return url;
        } else {
            URLChooserDialog chooser = getURLChooser( parent );
            return selectURL( chooser, false, true, current, options );
        }
    }

    /**
     * Implements {@link ChooseURL.URLChooser#chooseOpenDirectoryURL} interface.
     */
    public URL chooseOpenDirectoryURL( Component parent, URL current,
                                       ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        boolean useURLChooser =
            preferences.getBoolean( "useURLChooser", false );

        if( !useURLChooser &&
            (current == null || URLUtil.isFileURL(current)) ) {

            URL url = ChooseURL.chooseURL(
                parent, current, true, false, options );

            saveFileChooserSize( options );
            return url;
        } else {
            URLChooserDialog chooser = getURLChooser( parent );
            return selectURL( chooser, true, false, current, options );
        }
    }

    /**
     * Implements {@link ChooseURL.URLChooser#chooseSaveDirectoryURL} interface.
     */
    public URL chooseSaveDirectoryURL( Component parent, URL current,
                                       ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        boolean useURLChooser =
            preferences.getBoolean( "useURLChooser", false );

        if( !useURLChooser &&
            (current == null || URLUtil.isFileURL(current)) ) {

            URL url = ChooseURL.chooseURL(
                parent, current, true, true, options );

            saveFileChooserSize( options );
            return url;
        } else {
            URLChooserDialog chooser = getURLChooser( parent );
            return selectURL( chooser, true, true, current, options );
        }
    }

    /**
     * Maximum number of entries kept by addLastOpenedURL.
     */
    private static final int URL_HISTORY_CAPACITY = 10;

    public URLChooserDialog getURLChooser( Component parent ) {
        // One dialog is cached per parent. A different parent discards the previous dialog and
        // whatever state it held.
        if( urlChooser == null || urlChooserParent != parent ) {
            urlChooser = new URLChooserDialog( parent, true );
            urlChooserParent = parent;
        }

        return urlChooser;
    }

    private static URL selectURL(
        URLChooserDialog chooser,
        boolean directories,
        boolean save,
        URL current,
        ChooseFileOptions options )
    {
        URL urlDirectory = null;
        String baseName = null;

        if( current != null ) {
            urlDirectory = URLUtil.getParent( current );

            // A base name is proposed only when saving or choosing an open template. An empty base
            // name, as for a URL ending with '/', becomes null.
            if( save ||
                (options != null && options.selectOpenTemplate) ) {

                baseName = URLUtil.getRawBaseName( current );
                if( baseName != null && baseName.length() == 0 ) {
                    baseName = null;
                }
            }
        }

        // The filters and size in options are not passed to the URL chooser.
        return chooser.selectURL(
            null, directories, save, urlDirectory, baseName, null );
    }

    private ChooseFileOptions getChooseFileOptions( ChooseFileOptions options )
    {
        if( options == null ) {
            options = new ChooseFileOptions();
        }

        // Only unset fields are filled in, so values chosen by the caller win.
        if( options.nativeDialog == null ) {
            options.nativeDialog = 
                 getUseNativeFileChooser( preferences ) ?
                 Boolean.TRUE : Boolean.FALSE;
        }

        if( options.size == null ) {
            // Both stored dimensions must be positive. Otherwise the shared Dimension is reset to
            // -1,-1.
            int[] size = preferences.getInts( "fileChooserSize", null );
            if( size != null && size[0] > 0 && size[1] > 0 ) {
                fileChooserSize.width = size[0];
                fileChooserSize.height = size[1];
            } else {
                fileChooserSize.width = fileChooserSize.height = -1;
            }

            // The size is set only when the caller gave none. A caller-supplied Dimension is
            // therefore never persisted by saveFileChooserSize.
            options.size = fileChooserSize;
        }

        return options;
    }

    public static boolean getUseNativeFileChooser( Preferences preferences ) {
        // Native dialogs default to on for macOS and off elsewhere.
        if( SystemUtil.IS_MAC_OS ) {
            return preferences.getBoolean( "useNativeFileChooser", true );
        } else {
            return preferences.getBoolean( "useNativeFileChooser", false );
        }
    }

    private void saveFileChooserSize( ChooseFileOptions options ) {
        // This is an identity test, so only the shared Dimension, which the chooser may have
        // resized, gets stored.
        if( options != null && options.size == fileChooserSize ) {
            //size possibly modified by the chooser.

            Preferences preferences = this.preferences;

            if( fileChooserSize.width > 0 && fileChooserSize.height > 0 )
            {
                preferences.putInts(
                    "fileChooserSize", new int[] {
                        fileChooserSize.width, fileChooserSize.height } );
            } else {
                // A non-positive size removes the key instead of storing it.
                preferences.remove( "fileChooserSize" );
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // ChooseFile.FileChooser
    ////////////////////////////////////////////////////////////////////////

    /**
     * Implements {@link ChooseFile.FileChooser#chooseOpenFile} interface.
     */
    public File chooseOpenFile( Component parent, File current,
                                ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        File file = ChooseFile.chooseFile(
            parent, current, false, false, options );

        saveFileChooserSize( options );
        return file;
    }

    /**
     * Implements {@link ChooseFile.FileChooser#chooseSaveFile} interface.
     */
    public File chooseSaveFile( Component parent, File current,
                                ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        File file = ChooseFile.chooseFile(
            parent, current, false, true, options );

        saveFileChooserSize( options );
        return file;
    }

    /**
     * Implements {@link ChooseFile.FileChooser#chooseOpenDirectory} interface.
     */
    public File chooseOpenDirectory( Component parent, File current,
                                     ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        File file = ChooseFile.chooseFile(
            parent, current, true, false, options );

        saveFileChooserSize( options );
        return file;
    }

    /**
     * Implements {@link ChooseFile.FileChooser#chooseSaveDirectory} interface.
     */
    public File chooseSaveDirectory( Component parent, File current,
                                     ChooseFileOptions options )
    {
        options = getChooseFileOptions( options );

        File file = ChooseFile.chooseFile(
            parent, current, true, true, options );

        saveFileChooserSize( options );
        return file;
    }

    ////////////////////////////////////////////////////////////////////////
    // High-level dialogs
    ////////////////////////////////////////////////////////////////////////
    // selectOpenURL and selectOpenFile
    //-----------------------------------------------------------------------

    /**
     * See {@link #selectOpenFile(App, URL[]) selectOpenFile}.
     */
    public URL selectOpenURL( App app ) {
        return selectOpenURL( app, null, null );
    }

    /**
     * See {@link #selectOpenFile(App, URL[]) selectOpenFile}.
     */
    public URL selectOpenURL( App app, boolean readOnlyFlag[] ) {
        return selectOpenURL( app, readOnlyFlag, null );
    }

    /**
     * See {@link #selectOpenFile(App, URL[]) selectOpenFile}.
     *
     * <i>readOnlyFlag</i> may be null; if not null the URLChooser
     * is configured to display a <i>Read Only</i> check box.
     */
    public URL selectOpenURL( App app, boolean readOnlyFlag[], URL[] urls )
    {
        URL url;

        final boolean useURLChooser =
            preferences.getBoolean( "useURLChooser", false );

        if( !useURLChooser ) {
            // In this branch readOnlyFlag is neither shown nor changed.
            File file = selectOpenFile( app, urls );
            if( file == null ) {
                return null;
            }

            url = FileUtil.fileToURL( file );
        } else {
            url = null;

            if( urls == null ) {
                OpenedDocument doc = app.getActiveOpenedDocument();
                if( doc != null && !doc.isSaveAsNeeded() ) {
                    url = doc.getLocation();
                }

                if( url == null ) {
                    url = getLastOpenedURL( app );
                }
            } else if( urls.length > 0 ) {
                url = urls[0];
            }

            if( url == null ) {
                // Untitled file in the user's home directory.
                url = FileUtil.fileToURL( untitledFile(null) );
            }

            URLChooserDialog chooser = getURLChooser( app.getFrameHost() );

            JCheckBox readOnlyBox = null;
            // When readOnlyFlag is non-null it must have at least one element. Element 0 is both
            // the initial check state and the result.
            if( readOnlyFlag != null ) {
                readOnlyBox = new JCheckBox(
                    Msg.msg("openDocReadOnly") );

                readOnlyBox.setSelected( readOnlyFlag[0] );
                chooser.setAccessory( readOnlyBox );
            }

            if( urls == null ) {
                // A null urls is replaced by the opened-files history.
                urls = getLastOpenedURLs( app );
            }

            // Only the parent directory of url is passed, not its name.
            url = chooser.selectOpenFile(
                (url == null) ? null : URLUtil.getParent(url), urls );

            // The accessory is removed after use because the chooser is cached and reused by other
            // calls.
            if( readOnlyBox != null ) {
                readOnlyFlag[0] = readOnlyBox.isSelected();
                chooser.setAccessory( null );
            }
        }

        return url;
    }

    /**
     * Default document: an untitled file with the specified extension
     * ("xml" by default) in the user's home directory.
     */
    private static File untitledFile( String ext ) {
        return new File( SystemUtil.homeDir(), untitledBaseName(ext) );
    }

    private static String untitledBaseName( String ext ) {
        // A leading dot is dropped, and null, "" or "." falls back to "xml". For example, ".dita"
        // gives the localized untitled name followed by ".dita".
        if( ext != null && ext.startsWith(".") ) {
            ext = ext.substring( 1 );
        }
        if( ext == null || ext.length() == 0 ) {
            ext = "xml";
        }

        StringBuilder sb =
            new StringBuilder( Msg.msg("untitled") );
        sb.append( '.' ); //NOI18N
        sb.append( ext );
        return sb.toString();
    }

    /**
     * See {@link #selectOpenFile(App, URL[]) selectOpenFile}.
     */
    public File selectOpenFile( App app ) {
        return selectOpenFile( app, null );
    }

    /**
     * <p>Allows the user to choose an existing file on the
     * <i>file system</i>.
     *
     *<p>The current file in the dialog is determined based on the following
     * sequence of actions (the first action that applies and returns a non-null
     * value is used).
     *<ol>
     * <li>If parameter <i>urls</i> is non-null, the first file URL it
     *     contains.
     * <li>Otherwise,
     *  <ol>
     *   <li>If there is an active OpenedDocument which does not need a
     *       "Save As", then its location
     *   <li>Otherwise, the most recently opened file
     *  </ol>
     * <li>If current file is still null, an untitled file
     *     in the user's home directory. See the <i>untitledFile</i> notes
     *     above.
     *</ol>
     *<p>
     * "*.xml" is always part of the list of file filters.
     *<p>
     * In addition, if any URL of <i>urls</i> (or of the recently opened
     * files when <i>urls</i> is null) has an extension, then
     * this extension is added to the list of file filters. As a consequence,
     * the first file filter may not be "*.xml".
     *
     * @param urls may be null.
     * @return null if the user abandoned (e.g. by clicking on <i>Cancel</i>).
     */
    public File selectOpenFile( App app, URL[] urls )
    {
        File file = null;

        if( urls != null ) {
            // The first file URL wins and non-file URLs are skipped. If none is found, the history
            // is not consulted and the untitled file is used.
            for( URL url : urls ) {
                if( URLUtil.isFileURL(url) ) {
                    file = URLUtil.urlToFile( url );
                    break;
                }
            }
        } else {
            OpenedDocument doc = app.getActiveOpenedDocument();
            if( doc != null && !doc.isSaveAsNeeded() ) {
                file = URLUtil.urlToFile( doc.getLocation() );
            }

            if( file == null ) {
                file = getLastOpenedFile( app );
            }
        }

        if( file == null ) {
            file = untitledFile( null );
        }

        ChooseFileOptions options = getChooseFileOptions( null );

        // Passing false means no filter is preselected for open dialogs.
        addFileFilters( app, options, null, urls, false );

        File chosen = ChooseFile.chooseFile(
            app.getFrameHost(), file, false, false, options );

        saveFileChooserSize( options );
        return chosen;
    }

    private static void addFileFilters(
        App app, ChooseFileOptions options,
        File file, URL[] urls, boolean removeAllFileFilter )
    {
        List<FilterByExtension> filterList;
        filterList = new ArrayList<FilterByExtension>();

        FilterByExtension initialFilter = null;
        FilterByExtension f;

        // A filter from the given file comes first in the list. It becomes the active filter only
        // when removeAllFileFilter is true.
        if( file != null && 
            (f=FilterByExtension.create(file)) != null ) {

            filterList.add( f );
            initialFilter = f;
        }

        if( urls == null ) {
            urls = getLastOpenedURLs( app );
        }

        int n = urls.length;
        for( int i = 0; i < n; ++i ) {
            f = FilterByExtension.create( urls[i] );

            // Duplicates are dropped through FilterByExtension equality. Order is: file, history,
            // then "xml" last unless already present. For example, a history of a.xsl and b.xml
            // gives filters xsl, xml.
            if( f != null && !filterList.contains(f) ) {
                filterList.add( f );
            }
        }

        f = new FilterByExtension( "xml" );
        if( !filterList.contains(f) ) {
            filterList.add( f );
        }

        // Only selectSaveFile passes true, so only save dialogs preselect a filter.
        if( !removeAllFileFilter ) {
            initialFilter = null;
        }

        options.filterList = filterList;
        options.activeFilter = initialFilter;
    }

    //-----------------------------------------------------------------------
    // selectSaveURL and selectSaveFile
    //-----------------------------------------------------------------------

    /**
     * See {@link #selectSaveFile(App, File, String) selectSaveFile}.
     *
     * @return null if the user abandoned (e.g. by clicking on <i>Cancel</i>).
     */
    public URL selectSaveURL( App app, URL current )
    {
        boolean useURLChooser = preferences.getBoolean( "useURLChooser", false );
        return selectSaveURL( app, current, null, useURLChooser );
    }

    /**
     * See {@link #selectSaveFile(App, File, String) selectSaveFile}.
     *
     * @return null if the user abandoned (e.g. by clicking on <i>Cancel</i>).
     */
    public URL selectSaveURL( App app, URL current, String saveFileExtension )
    {
        boolean useURLChooser = preferences.getBoolean( "useURLChooser", false );
        return selectSaveURL( app, current, saveFileExtension, useURLChooser );
    }

    /**
     * See {@link #selectSaveFile(App, File, String) selectSaveFile}.
     *
     * @return null if the user abandoned (e.g. by clicking on <i>Cancel</i>).
     */
    public URL selectSaveURL(
        App app, URL current, String saveFileExtension, boolean useURLChooser)
    {
        URL url;

        // In this branch the extension check and the overwrite confirmation happen inside
        // selectSaveFile.
        if( !useURLChooser ) {
            File file = selectSaveFile(
                app, (current == null) ? null : URLUtil.urlToFile(current),
                saveFileExtension );

            if( file == null ) {
                return null;
            }

            url = FileUtil.fileToURL( file );
        } else {
            URL urlDirectory = null;
            String baseName = null;
            if( current != null ) {
                urlDirectory = URLUtil.getParent( current );
                // A base name is proposed only when the caller supplied current. Fallbacks
                // contribute only a directory.
                baseName = URLUtil.getRawBaseName( current );
            } else {
                OpenedDocument doc = app.getActiveOpenedDocument();
                if( doc != null && !doc.isSaveAsNeeded() ) {
                    current = doc.getLocation();
                } else {
                    current = null;
                }

                if( current == null ) {
                    current = getLastOpenedURL( app );
                    if( current == null ) {
                        // Only the parent directory of this untitled file is used, which is the
                        // user's home directory.
                        current = FileUtil.fileToURL(
                            untitledFile( saveFileExtension ) );
                    }
                }

                if( current != null ) {
                    urlDirectory = URLUtil.getParent( current );
                }
            }

            URLChooserDialog chooser = getURLChooser( app.getFrameHost() );

            url = chooser.selectSaveFile(
                urlDirectory, baseName, getLastOpenedURLs(app) );

            if( url == null ) {
                return null;
            }

            // The extension is added before the existence test, so the confirmation concerns the
            // URL actually written.
            url = checkSaveFileExtension( preferences, url, saveFileExtension );

            if( URLUtil.exists(url) ) {
                boolean ok = Alert.confirm( app.getFrameHost(),
                    Msg.msg("overwriteFile", URLUtil.toLabel(url)) );
                if( !ok ) {
                    return null;
                }
            }
        }

        return url;
    }

    private static URL checkSaveFileExtension(
        Preferences preferences, URL url, String saveFileExtension )
    {
        if( saveFileExtension != null && 
            preferences.getBoolean( "ensureSaveFileHasExtension", true ) )
        {
            // An empty path is returned unchanged. Any existing extension, even one different from
            // saveFileExtension, is kept.
            String path = url.getPath();
            int n = path.length();
            if( n == 0 ) {
                return url;
            }

            String ext = URIComponent.getRawExtension( path );
            if( ext != null && ext.length() > 0 ) {
                return url;
            }

            // The extension is quoted because it is inserted into the raw URL path.
            ext = URIComponent.quotePath( saveFileExtension );
            return URLUtil.setRawExtension( url, ext );
        }

        return url;
    }

    /**
     *<p>Lets the user choose a file on the file system to save to. When
     * the Swing file chooser is used and the user's choice is an existing
     * file, asks for confirmation before overwriting it.
     *
     *<p>The current file in the dialog is determined based on the following
     * sequence of actions (the first action that applies and returns a non-null
     * value is used).
     *<ol>
     * <li>If parameter <i>file</i> is non-null, then <i>file</i>
     * <li>Otherwise,
     *  <ol>
     *   <li>If there is an active OpenedDocument which does not need a
     *       "Save As", then its location
     *   <li>Otherwise, the most recently opened file
     *   <li>Otherwise, an untitled file in the user's home directory (see
     *       {@link #untitledFile untitledFile} for details).
     *  </ol>
     *  The current file is then an untitled file having extension
     *  <i>saveFileExtension</i>, or "xml" if <i>saveFileExtension</i> is null,
     *  in the parent directory of the file found above.
     *</ol>
     *<p>
     * "*.xml" is always part of the list of file filters.
     * <p>In addition, if parameter <i>file</i> or any recently opened file has
     * an extension, then this extension is added to the list of file filters.
     * As a consequence, the first file filter may not be "*.xml".
     *
     * @return null if the user abandoned (e.g. by clicking on <i>Cancel</i>).
     */
    public File selectSaveFile(
        App app, File file, String saveFileExtension )
    {
        final File current;

        if( file != null ) {
            current = file;
        } else {
            OpenedDocument doc = app.getActiveOpenedDocument();
            File f;
            if( doc != null && !doc.isSaveAsNeeded() ) {
                f = URLUtil.urlToFile( doc.getLocation() );
            } else {
                f = null;
            }

            if( f == null ) {
                f = getLastOpenedFile( app );
                if( f == null ) {
                    f = untitledFile( null );
                }
            }

            // Only the directory of the fallback file is kept, with an untitled name. For example,
            // with an active /home/u/a.xml and "dita", the result is /home/u/untitled name plus
            // ".dita".
            current = new File(
                f.getParent(), untitledBaseName(saveFileExtension) );
        }

        ChooseFileOptions options = getChooseFileOptions( null );
        // The chooser does not reject existing files. The overwrite confirmation for the Swing
        // chooser is done below.
        options.allowOverwrite = true;
        addFileFilters( app, options, file, null, true );

        file = ChooseFile.chooseFile( 
            app.getFrameHost(), current, false, true, options );

        saveFileChooserSize( options );

        // The identity test against Boolean.FALSE holds because getChooseFileOptions assigns only
        // the Boolean.TRUE or Boolean.FALSE constants to options created here.
        if( file != null && options.nativeDialog == Boolean.FALSE ) {
            //Only the Swing file chooser result is checked for a missing
            //extension and an existing file.

            file = checkSaveFileExtension(
                preferences, file, saveFileExtension );

            if( file.exists() ) {
                boolean ok = Alert.confirm( app.getFrameHost(),
                    Msg.msg("overwriteFile", file) );
                if( !ok ) {
                    file = null;
                }
            }
        }

        return file;
    }

    private static File checkSaveFileExtension(
        Preferences preferences, File file, String saveFileExtension )
    {
        if( saveFileExtension != null && 
            preferences.getBoolean( "ensureSaveFileHasExtension", true ) )
        {
            String path = file.getPath();
            String ext = FileUtil.getExtension( path );

            // A file that already has any extension is returned unchanged.
            if( ext != null && ext.length() > 0 ) {
                return file;
            }

            return new File( FileUtil.setExtension(path, saveFileExtension) );
        }
        return file;
    }

    ////////////////////////////////////////////////////////////////////////
    // Utilities
    ////////////////////////////////////////////////////////////////////////

    public static URL[] getLastOpenedURLs( App app ) {
        return app.getPreferences().getURLs(
            "lastOpenedFiles", URLUtil.EMPTY_LIST );
    }

    public static URL getLastOpenedURL( App app ) {
        URL[] urls = getLastOpenedURLs( app );
        // Index 0 is the most recent entry, because addLastOpenedURL prepends.
        return (urls.length == 0) ? null : urls[0];
    }

    public static URL getLastOpenedFileURL( App app )
    {
        URL[] urls = getLastOpenedURLs( app );
        // Non-file URLs in the history are skipped, so the result may not be the most recent
        // entry.
        for( URL url : urls ) {
            if( URLUtil.isFileURL(url) ) {
                return url;
            }
        }

        return null;
    }

    public static File getLastOpenedFile( App app ) {
        URL url = getLastOpenedFileURL( app );
        return (url == null) ? null : URLUtil.urlToFile( url );
    }

    public static void addLastOpenedURL( App app, URL url ) {
        URL[] array = getLastOpenedURLs( app );

        // An existing occurrence is removed first so that url moves to the front without
        // duplicating. The list is trimmed to 9 before prepending, so it never exceeds 10 entries.
        array = ArrayUtil.remove( array, url );

        while( array.length >= URL_HISTORY_CAPACITY ) {
            array = ArrayUtil.removeAt( array, array.length-1 );
        }

        array = ArrayUtil.prepend( array, url );

        Preferences preferences = app.getPreferences();
        preferences.putURLs( "lastOpenedFiles", array );
    }

    public static void removeLastOpenedURL( App app, URL url ) {
        URL[] array = getLastOpenedURLs( app );
        array = ArrayUtil.remove( array, url );

        Preferences preferences = app.getPreferences();
        // An empty history removes the key rather than storing an empty list.
        if( array.length == 0 ) {
            preferences.remove( "lastOpenedFiles" );
        } else {
            preferences.putURLs( "lastOpenedFiles", array );
        }
    }

    public static void removeLastOpenedFileUnlessExists(
        App app, URL url )
    {
        File file = URLUtil.urlToFile( url );
        // The entry is dropped when no local file can be derived, or when it is not an existing
        // regular file.
        if( file == null || !file.isFile() ) {
            removeLastOpenedURL( app, url );
        }
    }

    /**
     * For example, "a.dita" gives "dita", while null or no extension gives "xml".
     */
    public static String extensionOrXML( URL url ) {
        String ext = null;
        if( url != null ) {
             ext = URLUtil.getExtension( url );
        }
        if( ext == null || ext.length() == 0 ) {
            ext = "xml";
        }

        return ext;
    }
}

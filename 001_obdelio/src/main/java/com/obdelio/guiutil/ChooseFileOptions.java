package com.obdelio.guiutil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import javax.swing.filechooser.FileFilter;

/**
 * Options of the file and URL choosers of {@link ChooseFile} and
 * {@link ChooseURL}. Unset fields mean: use the defaults.
 */
public class ChooseFileOptions
{
    /**
     * Title of the chooser dialog. Null means a title depending on the kind
     * of choice.
     */
    public String title;

    /**
     * The {@link FileFilter}s offered by the chooser, in this order.
     * Elements are generally {@link FilterByExtension}s.
     */
    @SuppressWarnings("rawtypes")
    public List filterList;

    /**
     * The filter initially selected, or null.
     */
    public FileFilter activeFilter;

    /**
     * When saving, do not ask for a confirmation before overwriting an
     * existing file.
     */
    public boolean allowOverwrite;

    /**
     * Use the native dialog of the platform. Null means the default.
     */
    public Boolean nativeDialog;

    /**
     * Size of the chooser dialog; the chooser updates it with its final
     * size. Null, or a negative width or height, means the default size.
     */
    public Dimension size;

    /**
     * When opening a file, propose the base name of the current file, like
     * when saving.
     */
    public boolean selectOpenTemplate;

    /**
     * Display a preview of the selected image file.
     */
    public boolean previewImages;

    /**
     * Adds a {@link FilterByExtension} having the given extensions, unless
     * an equal filter is already listed, and returns the listed filter.
     */
    @SuppressWarnings("unchecked")
    public FilterByExtension addFilter(String... extensions)
    {
        if (filterList == null) {
            filterList = new ArrayList<FileFilter>();
        }
        FilterByExtension filter = new FilterByExtension(extensions);
        int index = filterList.indexOf(filter);
        if (index >= 0) {
            return (FilterByExtension) filterList.get(index);
        }
        filterList.add(filter);
        return filter;
    }

    /**
     * Adds (if needed) a {@link FilterByExtension} having the given
     * extensions and makes it the active filter.
     */
    public void setActiveFilter(String... extensions)
    {
        activeFilter = addFilter(extensions);
    }
}

package com.obdelio.xmledit.styledview;

/**
 * <blockquote><font color=red>Not public API.</font></blockquote>
 *
 */
public interface ContainerView
{

}

/*
 * Service contract for quitting the application, registered under the "quitAction" part
 * identifier.
 */
package com.obdelio.xmleditapp.desktop;

public interface QuitApplicationService {
    public static final String PART_ID = "quitAction";

    //--------------------------------------------------------------------------

    boolean quitApplication(boolean force);
}

/*
 * Outcomes a hook can report: unknown, vetoed, success, failed or canceled.
 */
package com.obdelio.xmleditapp.desktop;

public enum HookStatus
{
    UNKNOWN,

    VETOED,

    SUCCESS,

    FAILED,

    CANCELED
}

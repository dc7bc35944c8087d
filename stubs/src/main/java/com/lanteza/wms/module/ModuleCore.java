// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.module;

/**
 * The server's core module; the plug-in names it only as the category of its play log.
 */
public class ModuleCore
{
}

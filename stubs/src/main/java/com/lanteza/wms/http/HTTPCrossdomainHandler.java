// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.http;

/**
 * The server's cross-domain policy handler; the plug-in names it only as a log category.
 */
public class HTTPCrossdomainHandler
{
}

package org.galdevo.utils;

/**
 * Keys of the server's localized log messages.
 */
public enum LogKeys {
    export_ExportManager_NoLoaderExtensions
}

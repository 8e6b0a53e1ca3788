package com.evtero.notas.utils;

import androidx.core.content.FileProvider;

/**
 * FileProvider declared in the Manifest is enough so this can be empty.
 */

public class FileProviderBackups extends FileProvider {
}

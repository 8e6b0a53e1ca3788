/*
 * Holds the app's shared constants: request codes, screen ids, file and folder names, provider
 * authorities and notification ids. The note and backup classes read them instead of repeating
 * literals. A backup that BackupService writes with DATABASE_NAME and ZIP_NAME is found again by
 * BackupManager only while those names stay as they are here.
 */
package com.evtero.notas.utils;

public class Constants {
    // VARIABLES
    // GENERALES
    public static final String KANK = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static final int RC_REQUEST = 10101;
    public static final String SKU_PREMIUM = "premium_notes";
    public static final String DISTRIBUTOR = "GooglePlay";
    public static final String PACKAGE_NAME = "YOUR_SALT_PHRASE";
    public static final int DUPLICATE_NOTE = 18;
    /**
     * modoCompartir passes this to checkPermission when the txt-file share mode is chosen, on both
     * the ReadNoteFragment path and the ListFolderActivity path.
     */
    public static final int COMPARTIR_PLUS = 16;
    public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    public static final int VOICE_RECOGNITION_DUPLICATE_NOTE_CODE = 1123;

    /**
     * Authority that Nota.shareNoteAsTxt hands to FileProvider.getUriForFile, so it must match a
     * provider declared in the manifest.
     */
    public static final String FILE_PROVIDER = "com.evtero.notas.fileprovider";
    /**
     * Authority BackupService uses to build the content URI of the backup zip it offers for
     * sharing.
     */
    public static final String AUTO_BACKUPS_FILE_PROVIDER = "com.evtero.notas.backupsprovider";

    // BBDD VARIABLES
    public static final int DATABASE_VERSION = 3;
    /**
     * Relative to Environment.getDataDirectory(), which BackupService prepends to it.
     */
    public static final String DATABASE_PATH = "/data/com.evtero.notas/databases/";
    /**
     * BackupService copies this file, zips it and then deletes the copy. BackupManager accepts a
     * .db file only if it has this name or BACKUP_PLUS_STYLE.
     */
    public static final String DATABASE_NAME = "notas.db";//Base de datos
    public static final String BACKUP_PLUS_STYLE = "notasplus.db";//Backup de BBDD estilo Plus

    // Import/Export folder names and path limits
    public static final String EXPORT_TXT_DEFAULT_FOLDER = "nnotes_txt";
    public static final int FOLDER_MAX_DEPTH_LEVEL = 5;
    public static final String BACKUP_DEFAULT_FOLDER = "nnotes_backup";

    // PERMISSIONS
    public static final int PERMISSIONS_REQUEST_BACKUP_GENERAL = 23;
    public static final int PERMISSIONS_REQUEST_EXPORT_BACKUP = 10;
    public static final int PERMISSIONS_REQUEST_RESTORE_BACKUP = 11;
    public static final int PERMISSIONS_REQUEST_EXPORT_NOTE = 12;
    public static final int PERMISSIONS_REQUEST_IMPORT_NOTE = 13;
    public static final int PERMISSIONS_REQUEST_EXPORT_FOLDER = 14;
    public static final int PERMISSIONS_REQUEST_EXPORT_FOLDER_SEND = 24;
    public static final int PERMISSIONS_REQUEST_OPEN_TXT = 15;
    public static final int PERMISSIONS_REQUEST_ATTACH_TXT = 16;
    public static final int PERMISSIONS_REQUEST_IMPORT_FREE_NOTES = 17;
    public static final int PERMISSIONS_REQUEST_CREATE_FOLDER = 18;
    public static final int PERMISSIONS_REQUEST_READ_FOLDERS = 19;
    public static final int PERMISSIONS_REQUEST_RESTORE_FREE_BACKUP = 20;
    public static final int SHOW_IMPORT_FREE_NOTES = 0;
    public static final int PERMISSIONS_REQUEST_ACCESS_TXT = 21;
    public static final int PERMISSIONS_REQUEST_ACCESS_ATTACH_TXT = 22;
    public static final int PERMISSIONS_REQUEST_SHARE_FILES = 25;

    // ACTIVITIES / FRAGMENTS
    public static final int MAIN_ACTIVITY = 2000;
    /**
     * modoCompartir switches on this value and on LIST_FOLDER_ACTIVITY to decide which screen asks
     * for permission. Any other value does nothing when the txt mode is chosen.
     */
    public static final int READ_NOTE_FRAGMENT = 1000;
    public static final int EXPORT_TXT_ACTIVITY = 4000;
    public static final int SEARCH_RESULTS_ACTIVITY = 5000;
    public static final int LIST_FOLDER_ACTIVITY = 3000;

    // AUTOBACKUP JOB
    public static final String BACKUP_KEY = "NNotesAutoBackup";
    public static final int BACKUP_JOB_ID = 1;

    // INTENTS RESULTS
    public static final int RESULT_OK = 0;
    /**
     * Request codes that editarNota and abrirNota pass to startActivityForResult.
     */
    public static final int PANTALLA_EDITAR = 1;
    public static final int PANTALLA_VER = 2;
    public static final int PANTALLA_AJUSTES = 3;
    public static final int ABRO_PANTALLA = 0;
    public static final int EDITAR_N = 10;
    public static final int ABRIR = 11;
    public static final int COMPARTIR = 12;
    public static final int IMPORTAR_TXT = 13;
    public static final int EXPORTAR_TXT = 14;
    public static final int CONTRASENA = 15;
    public static final int READ = 17;
    public static final int RENAME_FOLDER = 19;
    public static final int SETTINGS = 30;

    // AUTO BACKUP NOTIFICATION
    public static final int AUTOBACKUP_ID = 9;
    /**
     * BackupService writes the zip under this name inside a folder named after the current
     * timestamp, and BackupManager finds zips only by this exact name.
     */
    public static final String ZIP_NAME = "nnotes_backup.zip";
    // FIN VARIABLES
}

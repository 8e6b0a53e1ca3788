package com.evtero.notas.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Busca todos los archivos posibles de backups en un directorio y sus subdirectorios.
 * Busca archivos "nnotes_backup.zip", "notas.db" y "notasplus.db" y los anyade a un ArrayList.
 */

public class BackupManager {

    // VARIABLES
    private final boolean debug = false;
    private static final String LOG_TAG = "BackupManager";
    /**
     * The list is static and each constructor call replaces it. Every search, including the
     * recursive ones, appends to this one shared list.
     */
    private static ArrayList<BackupFile> listaBds;
    // FIN VARIABLES

    // CONSTRUCTOR
    public BackupManager() {
        listaBds = new ArrayList<>();
    }// FIN CONSTRUCTOR


    /** Metodo que se llama leyendo todos los archivos que hay en el directorio y va buscando solo
     * los backups que se encuentan. */
    public ArrayList<BackupFile> buscarBackupsTodoTipo(File directory, int pLevel) {
        // Crear una lista de archivos con el arreglo de todos los archivos en el directorio
        File[] fileList = directory.listFiles();
        // Si esta lista no es nula
        if (fileList != null) {
            // Ir uno por uno por cada archivo
            for (int i = 0; i < fileList.length; i++) {

                // Si es un archivo
                if (fileList[i].isFile()) {
                    // Si termina en .db
                    if (fileList[i].getName().endsWith(".db")) {
                        if (fileList[i].getName().equals(Constants.BACKUP_PLUS_STYLE)) {
                            listaBds.add(new BackupFile(fileList[i].getPath(),
                                    fileList[i].getName(),
                                    new Date(fileList[i].lastModified())));

                        } // Fin if Constants.BACKUP_PLUS_STYLE
                        else if (fileList[i].getName().equals(Constants.DATABASE_NAME)) {
                            listaBds.add(new BackupFile(fileList[i].getPath(),
                                    fileList[i].getName(),
                                    new Date(fileList[i].lastModified())));

                        }// Fin if Constants.DATABASE_NAME
                    } // Fin if endsWith ".db"

                    // Si termina en .zip
                    else if (fileList[i].getName().endsWith(".zip")) {
                        // Si backup es nnotes_backup.zip
                        if (fileList[i].getName().equals(Constants.ZIP_NAME)) {
                            listaBds.add(new BackupFile(fileList[i].getPath(),
                                    fileList[i].getName(),
                                    new Date(fileList[i].lastModified())));

                        }// Fin if Constants.ZIP_NAME
                    } // Fin if endsWith ".zip"
                } // Fin if File

                // Si es un directorio
                else if (fileList[i].isDirectory() && !fileList[i].getName().contains(".")) {
                    // The return value is not needed because the recursive call adds to the same
                    // static list.
                    buscarBackupsTodoTipo(fileList[i], pLevel + 1);
                } // Fin if Directory

            } // Fin recorrer cada archivo

        } // Fin if fileList no nula

        return listaBds;

    } // FIN buscarBackups

} // FIN clase BackupManager

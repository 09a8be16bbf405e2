/*
 * Packs the app's my-files folder into one zip and unpacks such a zip into a folder. createZipFile
 * walks the tree with collectFiles and streams each file through copy into an entry named by its
 * path under the folder. moveFileTo reads the entries back, checks that each one lands inside the
 * target folder, and writes it with the same copy loop.
 */
package com.obtanor.atworkseries.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The "my files" folder (the app folder holding invoices, estimates, customers, reports and
 * exports): zipped for upload, and restored from a downloaded zip.
 */
public class FileUtils2 {

    public static File getMyFilesDirectory(Context context) {
        return AppUtils.getExternalAppDir(context);
    }

    /**
     * Zips every file under the my-files folder, with paths relative to it, into a file in the
     * app's external files dir. Returns null when the folder holds no files.
     */
    public static File createZipFile(Context context) throws IOException {
        File dir = getMyFilesDirectory(context);
        List<File> files = new ArrayList<File>();
        // Only plain files are gathered, so empty folders get no entry and are not recreated on
        // restore.
        collectFiles(dir, files);
        if (files.isEmpty()) {
            return null;
        }
        File zipFile = new File(AppUtils.getExternalAppFilesDir(context), "myfiles.zip");
        String root = dir.getAbsolutePath();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // The name drops the folder path and its separator: with root /x/files,
                // /x/files/invoices/a.pdf becomes invoices/a.pdf.
                out.putNextEntry(new ZipEntry(file.getAbsolutePath().substring(root.length() + 1)));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
        return zipFile;
    }

    /**
     * Installs a downloaded zip: its entries are unpacked into destDir, replacing files of the
     * same name.
     */
    public static void moveFileTo(File src, File destDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(src));
        try {
            ZipEntry entry;
            // Canonical paths resolve .. and links, so an entry such as ../other/file is compared
            // by where it would really be written.
            String destPath = destDir.getCanonicalPath();
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
                    // Files unpacked before the rejected entry stay on disk; the exception stops
                    // the rest.
                    throw new IOException("Zip entry is outside the destination folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Entries may come without their folder entries, so parents are created for
                    // each file.
                    target.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(target);
                    try {
                        // The zip stream reports end of data at the end of the current entry, so
                        // copy writes only this entry.
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    private static void collectFiles(File dir, List<File> files) {
        File[] children = dir.listFiles();
        // listFiles gives null when dir is missing or not a folder, which adds nothing.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buff = new byte[8192];
        int len;
        while ((len = in.read(buff)) > 0) {
            out.write(buff, 0, len);
        }
    }
}

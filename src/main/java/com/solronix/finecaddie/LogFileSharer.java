/*
 * Packs a file or a whole directory tree into one zip archive, then offers it through an
 * ACTION_SEND chooser limited to one fixed app package. zipFile writes the archive and reports
 * success as a boolean. zipDirectory recurses through subdirectories and names each entry by its
 * path relative to the input's parent. shareFile attaches the archive, using a FileProvider
 * content URI on Android 7.0 and later and a file URI before that.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogFileSharer {

    private Context context;

    public LogFileSharer(Context context) {
        this.context = context;
    }

    /**
     * Entry names are the file paths with their first sourcePathLength characters removed.
     * Example: zipping /sdcard/logs gives sourcePathLength 7 for /sdcard, so /sdcard/logs/a.txt
     * becomes the entry '/logs/a.txt', keeping the leading separator.
     */
    private void zipDirectory(ZipOutputStream zipStream, File inputFile, int sourcePathLength) throws IOException{
        // listFiles returns null for an unreadable directory; the resulting NullPointerException
        // reaches zipFile's catch, which reports false.
        File[] tFileList = inputFile.listFiles();

        for (int index = 0; index < tFileList.length; index++) {
            if (!tFileList[index].isDirectory()) {
                int bufferSize = 2048;
                byte data[] = new byte[bufferSize];
                String tFilePath = tFileList[index].getPath();
                int originLocalFileNameLength = tFilePath.length();
                String tZipEntryPath = tFilePath.substring(sourcePathLength, originLocalFileNameLength);
                FileInputStream fileInputStream = new FileInputStream(tFilePath);
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(fileInputStream, bufferSize);

                ZipEntry zipEntry = new ZipEntry(tZipEntryPath);
                // The entry keeps the file's modification time rather than the time of zipping.
                zipEntry.setTime(tFileList[index].lastModified());

                zipStream.putNextEntry(zipEntry);

                int byteCount;
                while ((byteCount = bufferedInputStream.read(data, 0, bufferSize)) != -1) {
                    zipStream.write(data, 0, byteCount);
                }
                // Only the input file is closed; the zip stream stays open for the following
                // entries.
                bufferedInputStream.close();
            } else { // 디렉토리이면 재귀호출(재귀호출때, 포함된 파일 및 디렉토리 하나씩 확인)
                zipDirectory(zipStream, tFileList[index], sourcePathLength);
            }
        }
    }

    /**
     * Returns the last '/'-separated segment. '/a/b.txt' gives 'b.txt', and 'logs/' gives 'logs'
     * because split drops trailing empty strings. '/' yields no segments at all, hence the empty
     * result.
     */
    public String getFileName(String path) {
        String[] tPath = path.split("/");
        if(tPath.length == 0) {
            return "";
        }
        return tPath[tPath.length -1];
    }

    /**
     * Returns true only if every step succeeded. Any exception, including a missing input, is
     * printed and reported as false, and the output file may then be left partly written.
     */
    public boolean zipFile(String filePath, String outputPath) {
        File inputFile = new File(filePath);
        int bufferSize = 2048;
        byte data[] = new byte[bufferSize];

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(outputPath);
            ZipOutputStream zipStream = new ZipOutputStream(
                    new BufferedOutputStream(fileOutputStream));

            if (!inputFile.isDirectory()) {
                FileInputStream fileInputStream = new FileInputStream(filePath);
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(fileInputStream, bufferSize);

                ZipEntry zipEntry = new ZipEntry(getFileName(filePath));
                zipEntry.setTime(inputFile.lastModified());
                zipStream.putNextEntry(zipEntry);

                int byteCount;
                while ((byteCount = bufferedInputStream.read(data, 0, bufferSize)) != -1) {
                    zipStream.write(data, 0, byteCount);
                }
                bufferedInputStream.close();

            } else { // 디렉토리이면 재귀호출(재귀호출때, 포함된 파일 및 디렉토리 하나씩 확인)
                // Measuring against the parent keeps the top directory's own name as the first
                // part of each entry. For a path with no parent, getParent returns null, which
                // ends in the false result.
                int sourcePathLength = inputFile.getParent().length();
                zipDirectory(zipStream, inputFile, sourcePathLength);
            }

            // Closing finishes the archive by writing its central directory; until then the output
            // is not a valid zip.
            zipStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void shareFile(String path) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        File shareFile = new File(path);
        if(shareFile.exists()) {
            // From Android 7.0, a file URI handed to another app throws FileUriExposedException,
            // so this branch shares a content URI and grants the receiver read access.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("application/zip");
                emailIntent.setAction(Intent.ACTION_SEND);
                emailIntent.setPackage("com.google.android.gm");

                // The authority must match the one under which the FileProvider is declared in the
                // manifest, and the file must lie in one of its configured paths.
                Uri fileUrl = FileProvider.getUriForFile(context,
                        "com.solronix.finecaddie.fileprovider",
                        shareFile);
                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUrl);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Finelog file");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "It is used only for debugging purposes and is discarded immediately after use.");
                context.startActivity(Intent.createChooser(emailIntent, "Share File"));
            }else {

                try {
                    emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setData(Uri.parse("mailto:"));

                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing Finelog file");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "It is used only for debugging purposes and is discarded immediately after use.");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
                    emailIntent.setType("application/zip");
                    emailIntent.setPackage("com.google.android.gm");
                    // This later setType replaces 'application/zip', so the intent is sent with
                    // type message/rfc822.
                    emailIntent.setType("message/rfc822");
                    Intent chooser = Intent.createChooser(emailIntent, "Send Email");
                    context.startActivity(chooser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}

/*
 * Starts authenticated downloads through Android's DownloadManager and keeps the enqueued ids in a
 * static list. When a completion broadcast is passed to downloadCompleted, it checks that the id
 * is one of these, then copies the finished file into the public Downloads directory and registers
 * the copy with DownloadManager in place of the original entry. downloadFile must run before
 * downloadCompleted for a given id, because completions for ids not in the list are ignored. The
 * target name comes from the download title. It passes through sanitizeFilename, then
 * createSecureFile and createFileFromInputStream, which check names with isSecureFilename and
 * paths with isPathSafe against the Downloads directory.
 */
package br.com.calvelio.EASY2Go;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Has only static members, so there is one id list per process, shared by every caller.
 */
public class UploadDownloadHelper {

    private static final String TAG = "UploadDownloadHelper";
    /**
     * Used both as the request description and as the description passed to addCompletedDownload
     * for the copied file.
     */
    private static final String downloadDescription = "Anexo do EASY2go";
    /**
     * Filled by downloadFile's token callback and drained by downloadCompleted, which removes each
     * id it accepts, so a second broadcast for the same id is ignored.
     */
    private static List<Long> downloadIds = new ArrayList<>();
    
    // Security patterns
    private static final Pattern UNSAFE_FILENAME_PATTERN = Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1f]");
    /**
     * The pattern above covers reserved Windows characters and code points 0x00 to 0x1f;
     * sanitizeFilename replaces those with an underscore and isSecureFilename rejects names
     * containing them.
     */
    private static final Pattern PATH_TRAVERSAL_PATTERN = Pattern.compile("\\.\\.[/\\\\]");

    /**
     * The permission request returns at once and the URL check comes after it, so even a blob: URL
     * triggers the prompt.
     */
    public static void downloadFile(final Activity activity, final String url, final String userAgent) {
        // Request permission
        requestStoragePermissionIfNotProvided(activity);
        // Ignore WebView blob endpoints
        if (url.startsWith("blob:")) {
            return;
        }
        // The token arrives through a listener, so this catch covers only exceptions thrown while
        // getAccessToken itself runs, not ones from a callback invoked later.
        try {
            // Get access token
            AuthorizationHandler.getInstance().getAccessToken(activity, new AuthorizationHandler.IAccessTokenListener() {
                @Override
                public void onSuccess(String accessToken) {
                    // DownloadManager.Request accepts only http and https URIs, which is why blob:
                    // URLs were dropped above.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.addRequestHeader("User-Agent", userAgent);
                    // DownloadManager fetches the file itself, so the bearer token must travel as
                    // a request header.
                    request.addRequestHeader("Authorization", "Bearer " + accessToken);
                    request.setDescription(downloadDescription);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    
                    DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    // This id comes back as EXTRA_DOWNLOAD_ID in the completion broadcast, and
                    // recording it is what lets downloadCompleted accept that broadcast.
                    long downloadId = downloadManager.enqueue(request);
                    downloadIds.add(downloadId);
                    Toast.makeText(activity, "Baixando o arquivo", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(Exception e) {
                    // On failure nothing is enqueued and no toast is shown.
                    Logger.e(TAG, "Erro ao obter token de acesso para download", e);
                }
            });
        } catch (Exception exception) {
            Logger.e(TAG, "Erro no download de arquivo", exception);
        }
    }

    /**
     * The cursor is closed before every return that happens while it is still open, and after its
     * last read.
     */
    public static void downloadCompleted(Context context, Intent intent) {
        // A missing extra gives 0, which is then treated like any other id by the checks below.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        // No row means DownloadManager no longer knows this id, so there is no status or title to
        // read.
        if (!cursor.moveToFirst()) {
            Log.e("downloadCompleted", "Linha vazia.");
            cursor.close();
            return;
        }

        // prevent error and triggering multiple times
        if (! downloadIds.contains(downloadId)) {
            Log.e("downloadCompleted", "Ignorando conclusão de download não relacionada ao aplicativo.");
            cursor.close();
            return;
        }

        // Stop tracking this download.
        downloadIds.remove(downloadId);

        // The id was removed above before this status check, so a failed download is forgotten as
        // well. remove(downloadId) boxes the long and removes by value, not by index.
        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        if (DownloadManager.STATUS_SUCCESSFUL != cursor.getInt(columnIndex)) {
            Log.e("downloadCompleted", "Download falhou.");
            cursor.close();
            return;
        }

        // Get download file, description and sanitize
        String downloadedFilePath = downloadManager.getUriForDownloadedFile(downloadId).getPath();
        // The title becomes the target file name. For example, "../a/b:c.txt" comes out of
        // sanitizeFilename as "ab_c.txt".
        String fileDescription = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
        cursor.close();
        String safeFileDescription = sanitizeFilename(fileDescription);
        
        if (safeFileDescription == null || safeFileDescription.trim().isEmpty()) {
            Log.e(TAG, "Nome de arquivo inválido após sanitização: " + fileDescription);
            return;
        }
        
        // Every later path check compares against this directory.
        File downloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        
        // Security: Use secure file creation instead of direct instantiation
        File file = createSecureFile(downloadDirPath, safeFileDescription);
        // Null means the name failed isSecureFilename or isPathSafe, for instance because it
        // contains '&' or '$', which sanitizeFilename leaves in place. The file then stays where
        // DownloadManager stored it.
        if (file == null) {
            Logger.security(TAG, "Falha na criação de arquivo seguro: " + safeFileDescription);
            return;
        }
        
        String newDownloadFilePath = file.getAbsolutePath();
        
        // Move file if not in downloads path.
        if (! downloadedFilePath.startsWith(newDownloadFilePath)) {
            // Reached only when the stored path does not begin with the planned path. The content
            // is streamed through the content resolver rather than renamed on disk.
            try {
                // Passing the planned path means that an existing file of that name makes
                // createFileFromInputStream choose a numbered variant instead of overwriting it.
                File secureFile = createFileFromInputStream(context.getContentResolver().openInputStream(downloadManager.getUriForDownloadedFile(downloadId)), newDownloadFilePath, downloadDirPath);
                if (secureFile != null) {
                    file = secureFile;
                    // The MIME type is read before remove, because the id is gone afterwards.
                    // remove also deletes DownloadManager's own copy, so the new entry points only
                    // at the copied file.
                    String downloadMimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);

                    // Remove file from download after moved
                    downloadManager.remove(downloadId);
                    // Add downloaded file to android download file manager
                    downloadManager.addCompletedDownload(file.getName(), downloadDescription, false, downloadMimeType, file.getAbsolutePath(), file.length(), true);
                }
            }
            catch (FileNotFoundException e) {
                Log.e(TAG, "Arquivo não encontrado: " + e.getMessage());
            }
            catch (SecurityException e) {
                Log.e(TAG, "Erro de segurança no download: " + e.getMessage());
            }
        }
    }
    
    /**
     * Uses request code 1. The user's answer arrives later through the activity's permission
     * callback, which nothing here waits for.
     */
    public static void requestStoragePermissionIfNotProvided(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    /**
     * Returns the written file, or null on any validation or I/O failure. The validation returns
     * below happen before the copy starts; once copying begins, the finally block closes both
     * streams.
     */
    private static File createFileFromInputStream(InputStream inputStream, String filePath, File baseDirectory) {
        File file = new File(filePath);
        
        // Security: Validate path to prevent path traversal attacks
        if (!isPathSafe(file.getAbsolutePath(), baseDirectory.getAbsolutePath())) {
            Log.e(TAG, "Tentativa de criar arquivo fora do diretório permitido: " + filePath);
            return null;
        }
        
        int count = 0;
        // Bounds the search to 1000 numbered names; if all of them exist, the timestamp fallback
        // below runs.
        int maxTries = 1000; // Prevent infinite loop
        
        while (file.exists() && count < maxTries) {
            count++;
            // Parte sempre do nome pedido, para que o contador não se acumule (a-1, a-2, ...)
            String name = new File(filePath).getName();
            // The split only tells whether an extension exists, and the regex then inserts the
            // counter before the last dot. For example, if "report.pdf" is taken, count 1 gives
            // "report-1.pdf", while "notes" gives "notes-1".
            String[] split = name.split("\\.");
            if (split.length > 1) {
                String regex = "(\\.[^.]+)$";
                String replace = "-" + count + "." + split[split.length - 1];
                name = name.replaceFirst(regex, replace);
                file = new File(baseDirectory, name);
            } else {
                file = new File(baseDirectory, name + "-" + count);
            }
            
            // Re-validate path after modification
            if (!isPathSafe(file.getAbsolutePath(), baseDirectory.getAbsolutePath()) || !isSecureFilename(file.getName())) {
                // Names rebuilt from the base directory are checked again, because they no longer
                // come from the path that was validated on entry.
                Logger.security(TAG, "Caminho gerado inválido detectado");
                return null;
            }
        }
        
        // Fallback: use timestamp if too many attempts
        if (file.exists()) {
            // Reached only when all 1000 numbered names exist. The last candidate is reused, so
            // "report.pdf" becomes "report-1000-" followed by the current milliseconds and ".pdf".
            String timestamp = String.valueOf(System.currentTimeMillis());
            String name = file.getName();
            String regex = "(\\.[^.]+)$";
            String replace = "-" + timestamp + "$1";
            name = name.replaceFirst(regex, replace);
            file = new File(baseDirectory, name);
            
            if (!isPathSafe(file.getAbsolutePath(), baseDirectory.getAbsolutePath()) || !isSecureFilename(file.getName())) {
                Logger.security(TAG, "Caminho final inválido detectado");
                return null;
            }
        }
        
        OutputStream outputStream = null;
        try {
            // Create parent directories if needed
            File parentDir = file.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                // The result of mkdirs is not checked; if it fails, FileOutputStream then throws,
                // and that is caught as an IOException.
                parentDir.mkdirs();
            }
            
            // Make the file writable by everyone
            file.setWritable(true, false);
            
            outputStream = new FileOutputStream(file);
            // Copies in 8 KB chunks. read returns -1 at the end of the stream, which ends the
            // loop.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            outputStream.close();
            // Nulling the output stream keeps the finally block from closing it again. The input
            // stream is not nulled, so it is closed a second time there.
            outputStream = null;
            inputStream.close();
            
            return file;
        } catch (IOException ex) {
            Log.e(TAG, "Erro de I/O ao criar arquivo: " + ex.getMessage());
            return null;
        } catch (SecurityException ex) {
            Log.e(TAG, "Erro de segurança ao criar arquivo: " + ex.getMessage());
            return null;
        } finally {
            // Ensure resources are closed
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "Erro ao fechar InputStream: " + ex.getMessage());
            }
            
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                Log.e(TAG, "Erro ao fechar OutputStream: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Sanitizes filenames to prevent path traversal and other security attacks
     */
    private static String sanitizeFilename(String filename) {
        // Returns null for null or blank input, and for any input that becomes empty after
        // stripping.
        if (filename == null || filename.trim().isEmpty()) {
            return null;
        }
        
        // Remove any path traversal attempts
        String sanitized = filename.replaceAll("\\.\\.", "")
                                  .replaceAll("[/\\\\]", "")
                                  .replaceAll("%2e%2e", "")
                                  .replaceAll("%2f", "")
                                  .replaceAll("%5c", "");
        
        // Apply path traversal pattern removal
        sanitized = PATH_TRAVERSAL_PATTERN.matcher(sanitized).replaceAll("");
        
        // Remove unsafe filename characters
        sanitized = UNSAFE_FILENAME_PATTERN.matcher(sanitized).replaceAll("_");
        
        // Remove control characters and trim
        sanitized = sanitized.trim()
                           .replaceAll("[\\p{Cntrl}\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}]", "");
        
        // Limit filename length (most filesystems support 255 chars)
        if (sanitized.length() > 255) {
            // Keeps the first 255 characters, so a longer name loses its extension.
            sanitized = sanitized.substring(0, 255);
        }
        
        // Prefix reserved system filenames
        if (isReservedFilename(sanitized)) {
            // The match ignores case and includes names with an extension, so "con.txt" becomes
            // "file_con.txt".
            sanitized = "file_" + sanitized;
        }
        
        // The percent-sequence removals above match lowercase only, so "%2E%2E" survives to this
        // point. isSecureFilename later rejects any '%'.
        return sanitized.isEmpty() ? null : sanitized;
    }
    
    /**
     * Validates that the file path is within allowed boundaries
     */
    private static boolean isPathSafe(String filePath, String allowedDirectory) {
        // True only when the canonical form of filePath is inside allowedDirectory or is that
        // directory. Canonicalisation resolves symbolic links, so a link inside the directory that
        // points outside fails.
        if (filePath == null || allowedDirectory == null) {
            return false;
        }
        
        // Check for suspicious patterns
        if (filePath.contains("..") || filePath.contains("~") || filePath.contains("%")) {
            Logger.security(TAG, "Caracteres suspeitos detectados no caminho");
            return false;
        }
        
        // The suspicious-character check above runs on the raw path, so a '..', '~' or '%'
        // anywhere in it rejects the path, including in the base directory part.
        try {
            File file = new File(filePath).getCanonicalFile();
            File allowedDir = new File(allowedDirectory).getCanonicalFile();
            
            // Ensure the file is within the allowed directory
            String filePathStr = file.getCanonicalPath();
            String allowedDirStr = allowedDir.getCanonicalPath();
            
            // Normalize path separators for comparison
            filePathStr = filePathStr.replace('\\', '/');
            allowedDirStr = allowedDirStr.replace('\\', '/');
            
            // Ensure allowed directory ends with separator
            if (!allowedDirStr.endsWith("/")) {
                allowedDirStr += "/";
            }
            
            // Ensure file path ends with separator if it's a directory
            if (!filePathStr.endsWith("/") && !file.isFile()) {
                // A path that is not an existing regular file gets a trailing slash. A
                // not-yet-created "/d/a.pdf" becomes "/d/a.pdf/", which still starts with "/d/".
                // The slash added to the base stops "/d2/a.pdf" from counting as inside "/d".
                filePathStr += "/";
            }
            
            return filePathStr.startsWith(allowedDirStr) || filePathStr.equals(allowedDirStr.replaceAll("/$", ""));
            
        } catch (IOException e) {
            Logger.security(TAG, "Erro ao validar caminho - acesso negado");
            return false;
        }
    }
    
    /**
     * Checks if filename is a reserved system filename
     */
    private static boolean isReservedFilename(String filename) {
        // Compares the whole name, or the part before a dot, against device names. "COM1" and
        // "com1.log" match, but "CONSOLE" does not.
        if (filename == null) return false;
        
        String upperFilename = filename.toUpperCase();
        
        // Check for reserved filenames on Windows and other systems
        String[] reservedNames = {
            "CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
        };
        
        for (String reserved : reservedNames) {
            if (upperFilename.equals(reserved) || upperFilename.startsWith(reserved + ".")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Creates a File object securely with path validation
     */
    private static File createSecureFile(File baseDir, String filename) {
        // Only joins the two parts and checks them. Nothing is created on disk, and whether the
        // file already exists is not examined here.
        if (baseDir == null || filename == null || filename.trim().isEmpty()) {
            return null;
        }
        
        // Additional validation before file creation
        if (!isSecureFilename(filename)) {
            Logger.security(TAG, "Nome de arquivo inseguro detectado");
            return null;
        }
        
        try {
            File file = new File(baseDir, filename);
            
            // Final security check
            if (!isPathSafe(file.getAbsolutePath(), baseDir.getAbsolutePath())) {
                Logger.security(TAG, "Caminho inseguro detectado na criação");
                return null;
            }
            
            return file;
        } catch (SecurityException e) {
            Logger.security(TAG, "Erro de segurança na criação de arquivo: " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "Argumento inválido na criação de arquivo: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Logger.e(TAG, "Erro inesperado na criação segura de arquivo: " + e.getClass().getSimpleName(), e);
            return null;
        }
    }
    
    /**
     * Additional validation for filename security
     */
    private static boolean isSecureFilename(String filename) {
        // Stricter than sanitizeFilename. Besides the characters UNSAFE_FILENAME_PATTERN covers,
        // it rejects '~', '%', '$', '&', ';', '`' and any two consecutive dots, even with no slash
        // after them.
        if (filename == null || filename.trim().isEmpty()) {
            return false;
        }
        
        // Check for dangerous patterns
        String[] dangerousPatterns = {
            "..", "./", "..\\", "~", "%", "$", "&", "|", ";", "`"
        };
        
        String lowerFilename = filename.toLowerCase();
        for (String pattern : dangerousPatterns) {
            if (lowerFilename.contains(pattern)) {
                return false;
            }
        }
        
        // Ensure reasonable filename length
        if (filename.length() > 255) {
            return false;
        }
        
        // Must contain only safe characters: those that sanitizeFilename keeps (spaces and accents too)
        return !UNSAFE_FILENAME_PATTERN.matcher(filename).find();
    }

}

/*
 * The program runs the 7-Zip command line for one of three actions named by the first argument. It
 * can rebuild every jar under a directory, also pack the classes and lib folders into .7z
 * archives, or extract a .7z archive. For the zip actions, main creates a _TEMP work folder inside
 * the source. recompressAllJars then walks the tree, extracts each jar into a mirrored folder
 * under _TEMP, deletes the original jar, rebuilds it with compressJar, and finally removes _TEMP.
 * compressFolderWithCleanup empties a folder only after 7za exits with 0. Each external call
 * merges stderr into stdout and drains it into the log before reading the exit code.
 */
package build.javatask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductPackCreator {

    private static final Logger LOGGER = Logger.getLogger(ProductPackCreator.class.getName());
    /**
     * Pairs a path, relative to some base, with a byte size; toString renders both as "Path :
     * <path> Size : <size>".
     */
    static class FileInfo {
        Path relativePath;
        long size;

        FileInfo(Path relativePath, long size) {
            this.relativePath = relativePath;
            this.size = size;
        }

        @Override
        public String toString() {
            return "Path : " + relativePath.toString() + " Size : " + size;
        }
    }

     /**
     * Expects the action type, the source path and optionally the path of the 7z executable.
     * WINZIP / LINUXZIP recompress the jars under the source directory; LINUXZIP also archives the classes and lib folders.
     * UNZIP extracts the given .7z archive next to itself and deletes the archive on success.
     */
    public static void main(String[] args) throws IOException {
        // Fewer than two arguments ends the process with exit code 1, and an unknown action below
        // ends it with exit code 2.
        if (args.length < 2) {
            LOGGER.log(Level.SEVERE, "Please provide the action type and source directory path as an argument.");
            System.exit(1);
        }

        LOGGER.log(Level.INFO, "Action Type : {0}", args[0]);
        LOGGER.log(Level.INFO, "Source directory path : {0}", args[1]);

        String sevenzaPath = null;
        // The executable path is read only when exactly three arguments are given, so with four
        // arguments sevenzaPath stays null and each helper falls back to its default command name.
        if(args.length == 3) {
            sevenzaPath = args[2];
            LOGGER.log(Level.INFO, "7za Path : {0}", sevenzaPath);
        }
        // Actions are matched case-insensitively, so "WinZip" and "LINUXZIP" both select this
        // branch.
        if ("winzip".equalsIgnoreCase(args[0]) || "linuxzip".equalsIgnoreCase(args[0])) {
            Path source = Paths.get(args[1]);
            // The work folder is created inside the source directory and removed at the end of
            // recompressAllJars.
            Path tmpPathToExtract = Paths.get(source.toFile().getAbsolutePath() + File.separator + "_TEMP");
            tmpPathToExtract.toFile().mkdirs();

            recompressAllJars(source, tmpPathToExtract);
            if ("linuxzip".equalsIgnoreCase(args[0])) {
                // An IllegalArgumentException from these calls is not caught here, so a missing
                // lib folder under a source not named classes ends the program with that exception
                // after the jars were already rebuilt.
                compressFolderWithCleanup(source.resolve("classes"), "classes", sevenzaPath);
                compressFolderWithCleanup(source.resolve("lib"), "lib", sevenzaPath);

            }
        } else if("unzip".equalsIgnoreCase(args[0])) {
            Path zipFile = Paths.get(args[1]).toAbsolutePath();
            // target folder
            Path destDir = Paths.get(zipFile.toFile().getParent() + File.separator + zipFile.getFileName().toString().replace(".7z", ""));
            if (!Files.exists(destDir)) {
                Files.createDirectories(destDir);
            }
            int status = unzipWith7ZA(zipFile, destDir, sevenzaPath);
            // The archive is deleted only when 7z exits with 0; the boolean delete result is
            // logged, not checked.
            if(status == 0) {
                LOGGER.log(Level.INFO, "File deletion status : {0}", zipFile.toFile().delete());
            }
        } else {
            LOGGER.log(Level.SEVERE, "INVALID action type provided.");
            System.exit(2);
        }

    }

    /**
     * Names are compared with the jar's file name alone, exactly and case-sensitively, so a
     * matching jar in any subfolder is skipped.
     */
    static List<String> jarsToExcludeFromUltraLevelCompression = List.of("AdventNetUpdateManagerInstaller.jar");
    /**
     * Returns the 7z exit code, or -1 when starting or waiting for the process throws. A null
     * sevenzaPath runs "7z". "x" keeps stored paths, -o sets the output folder and -y answers yes
     * to prompts such as overwrites.
     */
    private static int unzipWith7ZA(Path zipFile, Path destDir, String sevenzaPath) {
        int exitCode = -1;
        try {
            LOGGER.log(Level.INFO, "Going to extract file {0} to {1}", new Object[]{zipFile.toFile().getName(), destDir.toFile().getCanonicalPath()});
            try {
                File archiveFile = zipFile.toFile();
                LOGGER.log(Level.INFO, "Archive size : {0}", archiveFile.length());
                ProcessBuilder builder = new ProcessBuilder(
                        sevenzaPath != null ? sevenzaPath : "7z",
                        "x",archiveFile.getCanonicalPath(),
                        "-o" + destDir.toFile().getCanonicalPath(),
                        "-y"
                );
                builder.redirectErrorStream(true);
                LOGGER.log(Level.INFO, "CMD TO EXECUTE : {0} ", builder.command());
                Process process = builder.start();

                // Output is read to the end before waitFor, so the child never blocks on a full
                // pipe.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, "[INFO - 7za Output] {0}", line);
                    }
                }

                exitCode = process.waitFor();
                if (exitCode == 0) {
                    LOGGER.log(Level.INFO, "Extraction successful for: {0}", archiveFile.getName());
                } else {
                    LOGGER.log(Level.WARNING, "Extraction failed with code {0}", exitCode);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Invoking 7za for extraction failed...!", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invoking 7za for extraction failed...!", e);
        }
        return exitCode;
    }

    /**
     * Writes folderPath's contents into <archiveName>.7z in the parent folder, e.g. "src/classes"
     * becomes "src/classes.7z", then deletes the folder's entries but keeps the folder itself.
     */
    public static void compressFolderWithCleanup(Path folderPath, String archiveName, String sevenzaPath) {
        // Validate input
        if (!folderPath.endsWith("classes") && !Files.isDirectory(folderPath)) {
            if(folderPath.getParent().endsWith("classes") && archiveName.equals("lib")) {
                LOGGER.log(Level.INFO, "Skipping lib folder compression as it is not required for classes compression.");
                return;
            }
            throw new IllegalArgumentException("Provided path is not a directory: " + folderPath);
        }

        // Archive is created next to the folder being compressed
        Path archiveFile = folderPath.getParent().resolve(archiveName + ".7z");
        try {
            ProcessBuilder builder = new ProcessBuilder(
                    sevenzaPath != null ? sevenzaPath : "7za",
                    "a", archiveFile.toAbsolutePath().toString(), folderPath.toAbsolutePath().toString() + "/*",
                    "-mx9", "-xr!*.o", "-xr!*.d"
            );
            builder.directory(folderPath.toFile());

            // Redirect output/error stream
            builder.redirectErrorStream(true);
            Process process = builder.start();

            // The merged output is drained before waitFor so that a full pipe cannot stall 7za.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.log(Level.INFO, "[INFO - 7za Output] {0}", line);
                }
            }

            // Wait for process to complete
            int exitCode = process.waitFor();
            // A non-zero exit code leaves the folder untouched, so its files are never lost when
            // archiving fails.
            if(exitCode == 0) {
                LOGGER.log(Level.INFO, "Compression successful: {0}", archiveFile);

                // Cleanup after successful compression
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folderPath)) {
                    for (Path path : stream) {
                        if (!path.equals(archiveFile)) {
                            cleanupRecursively(path);
                        }
                    }
                }
            } else {
                LOGGER.log(Level.SEVERE, "Compression failed with exit code: {0}", exitCode);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error during compression", e);
        }
    }

    /**
     * Deletes depth first so a directory is empty before its own delete. Each failure is logged
     * and the walk continues; a child that could not be removed makes the parent's delete fail and
     * log too.
     */
    private static void cleanupRecursively(Path path) {
        try {
            LOGGER.log(Level.INFO, "Going to delete :: {0}" , path);
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                    for (Path entry : entries) {
                        cleanupRecursively(entry);
                    }
                }
            }
            Files.delete(path);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while trying to delete ", e);
        }

    }

    /**
     * Each jar is rebuilt in place. Files.walk failures propagate as IOException, while failures
     * of 7z for one jar only leave that jar unchanged or, if extraction succeeded, already
     * deleted.
     */
    private static void recompressAllJars(Path source, Path tempPathToExtract) throws IOException {
        String tempPath = tempPathToExtract.toFile().getAbsolutePath();
        Files.walk(source)
        .filter(path -> path.toFile().getAbsolutePath().endsWith(".jar"))
        .forEach(jarFilePath -> {
            String jarFileName = jarFilePath.getFileName().toString();

            LOGGER.log(Level.INFO,"JAR FILE NAME : " + jarFileName);
            if (jarsToExcludeFromUltraLevelCompression.contains(jarFileName)) {
                LOGGER.log(Level.INFO,"Skipping {0} jar from ultra level compression ..", jarFileName);
            } else {
                // The filter guarantees a ".jar" suffix, so lastIndexOf finds a dot. The folder keeps the
                // jar's path under the source, so "sub/app.jar" is extracted to "_TEMP/sub/app_TMP".
                String relativeJarPath = source.relativize(jarFilePath).toString();
                String extractJarToTmpFolder = tempPath + File.separator + relativeJarPath.substring(0, relativeJarPath.lastIndexOf(".")) + "_TMP";
                LOGGER.log(Level.INFO,"DESTINATION DIR : " + extractJarToTmpFolder);
                new File(extractJarToTmpFolder).mkdirs();
                Path extractJarToTmpFolderPath = new File(extractJarToTmpFolder).toPath();
                // Passing null means extraction of jars always uses the default "7z" command,
                // whatever path was given on the command line.
                int status = unzipWith7ZA(jarFilePath, extractJarToTmpFolderPath, null);
                // The original jar is removed before compressJar writes to the same path, so 7z
                // creates a new zip instead of adding entries into the old jar.
                if(status == 0) {
                    LOGGER.log(Level.INFO,"File deletion status : " + jarFilePath.toFile().delete());
                    compressJar(extractJarToTmpFolderPath, jarFilePath.toFile().getAbsolutePath());
                }
            }
        });
        // Runs after every jar is processed, removing the whole _TEMP tree including all extracted
        // folders.
        deleteRecursively(Paths.get(tempPath));
    }

    private static void compressJar(Path compressFolder, String destinationPath) {
        try {
            LOGGER.log(Level.INFO, "Going to compress folder {0} to {1}", new Object[]{compressFolder, destinationPath});
            try {
                File archiveFile = new File(destinationPath);
                // Builds a zip with Deflate at level 5. -mcu=on stores names as UTF-8, and the
                // -mtc, -mtm and -mta switches turn off storing creation, modification and access
                // times. The "*" suffix puts the extracted entries at the jar root, so entry paths
                // match the original layout.
                ProcessBuilder builder = new ProcessBuilder(
                        "7z", "a",
                        "-tzip",
                        "-mm=Deflate",
                        "-mx5",
                        "-mcu=on",
                        "-mtc=off",
                        "-mtm=off",
                        "-mta=off",
                        archiveFile.getAbsolutePath(),
                        compressFolder.toFile().getAbsolutePath() + File.separator + "*"
                );
                builder.redirectErrorStream(true);
                Process process = builder.start();
                LOGGER.log(Level.INFO, "CMD TO EXECUTE : {0} ", builder.command());

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LOGGER.log(Level.INFO, "[INFO - 7z Output] {0}", line);
                    }
                }

                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    LOGGER.log(Level.INFO, "JAR compression successful for: {0}", archiveFile.getName());
                } else {
                    LOGGER.log(Level.WARNING, "JAR compression failed with code {0}", exitCode);
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Invoking 7z command failed...!", e);
            }

        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Invoking 7z command failed...!", e);
        }
    }
    
    /**
     * Does nothing when the path is missing. Reverse order sorts "a/b/c" before "a/b" before "a",
     * because a child's path extends its parent's, so files go before their folders. A failed
     * delete is logged and the rest continue.
     */
    private static void deleteRecursively(Path path) throws IOException {
            if (Files.exists(path)) {
                Files.walk(path)
                        .sorted(Comparator.reverseOrder()) // Delete children before parents
                        .forEach(p -> {
                            try {
                                Files.delete(p);
                            } catch (IOException e) {
                                LOGGER.log(Level.SEVERE,"Failed to delete: " + p + " - " + e.getMessage());
                            }
                        });
            } 
    }

}

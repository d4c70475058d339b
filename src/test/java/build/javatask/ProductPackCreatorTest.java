/*
 * Tests each ProductPackCreator action by building jars and folders under a JUnit temporary
 * folder, running the program either in-process through main or as a separate JVM, and checking
 * the results with the 7z and 7za tools looked up on the path. runProgram starts a child JVM in a
 * chosen working directory, so relative arguments and exit codes can be checked. exec runs any
 * such command and waits for it. jar and write build the inputs, while entries and filesIn read
 * back what the program left behind.
 */
package build.javatask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each job of ProductPackCreator with the real 7z and 7za on folders made here. */
public class ProductPackCreatorTest {

    /**
     * Each test gets a fresh root folder, which is deleted afterwards, so tests can reuse names
     * such as dist.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void winzipRepacksEveryJarButTheExcludedOne() throws Exception {
        Path dist = tmp.newFolder("dist").toPath();
        Path app = jar(dist.resolve("app.jar"), "a.txt", "alpha");
        Path nested = jar(dist.resolve("sub/app.jar"), "b/b.txt", "beta");
        // The excluded jar takes the first name in the program's own exclusion list, so the test
        // follows whatever that list holds.
        Path excluded = jar(dist.resolve(ProductPackCreator.jarsToExcludeFromUltraLevelCompression.get(0)), "c.txt", "gamma");
        byte[] appBefore = Files.readAllBytes(app);
        byte[] nestedBefore = Files.readAllBytes(nested);
        byte[] excludedBefore = Files.readAllBytes(excluded);

        ProductPackCreator.main(new String[]{"winzip", dist.toString()});

        // Repacking must change the bytes of each included jar while keeping its entries and text,
        // as the next assertions check.
        assertFalse(Arrays.equals(appBefore, Files.readAllBytes(app)));
        assertFalse(Arrays.equals(nestedBefore, Files.readAllBytes(nested)));
        assertEquals(Map.of("a.txt", "alpha"), entries(app));
        assertEquals(Map.of("b/b.txt", "beta"), entries(nested));
        // The excluded jar must stay byte for byte the same, and no _TEMP working folder may be
        // left in dist.
        assertArrayEquals(excludedBefore, Files.readAllBytes(excluded));
        assertFalse(Files.exists(dist.resolve("_TEMP")));
    }

    @Test
    public void linuxzipOnARelativeFolderArchivesClassesAndLibAndEmptiesThem() throws Exception {
        Path dist = tmp.newFolder("dist").toPath();
        write(dist.resolve("classes/pkg/A.class"), "A");
        write(dist.resolve("classes/native.o"), "object");
        write(dist.resolve("lib/readme.txt"), "L");

        // This runs as a child process in the temporary root, so the relative name dist resolves
        // there, and the mixed-case action must still exit with 0.
        assertEquals(0, runProgram(tmp.getRoot().toPath(), "LinuxZip", "dist"));

        // The archive must hold only pkg/A.class, so the .o file is expected to be left out of
        // classes.7z even though it is removed from the folder.
        assertEquals(Set.of("pkg/A.class"), filesIn(dist.resolve("classes.7z")));
        assertEquals(Set.of("readme.txt"), filesIn(dist.resolve("lib.7z")));
        assertEquals(Collections.emptySet(), filesIn(dist.resolve("classes")));
        assertEquals(Collections.emptySet(), filesIn(dist.resolve("lib")));
    }

    @Test
    public void linuxzipWithoutLibFailsUnlessTheFolderIsClasses() throws Exception {
        Path noLib = tmp.newFolder("nolib").toPath();
        write(noLib.resolve("classes/A.class"), "A");
        // A folder that has classes but no lib must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> ProductPackCreator.main(new String[]{"linuxzip", noLib.toString()}));

        Path classes = tmp.newFolder("classes").toPath();
        write(classes.resolve("A.class"), "A");
        // lib is skipped here, so this returns without an exception.
        ProductPackCreator.main(new String[]{"linuxzip", classes.toString()});
    }

    @Test
    public void unzipOnABareArchiveNameExtractsBesideItAndDeletesIt() throws Exception {
        Path root = tmp.getRoot().toPath();
        write(root.resolve("in/notes.txt"), "notes");
        // Archiving from inside in stores the entry as plain notes.txt, and ../pack.7z places the
        // archive in the root.
        assertEquals(0, exec(root.resolve("in"), "7za", "a", "../pack.7z", "notes.txt"));

        // The bare name is resolved against the child's working directory, and the archive is
        // extracted into a folder named after it without the .7z suffix.
        assertEquals(0, runProgram(root, "unzip", "pack.7z"));

        assertEquals("notes", Files.readString(root.resolve("pack/notes.txt")));
        assertFalse(Files.exists(root.resolve("pack.7z")));
    }

    @Test
    public void unzipKeepsTheArchiveWhen7zFailsOrCannotStart() throws Exception {
        // The file is not a real archive, so 7z fails, and the file must survive without main
        // throwing.
        Path unreadable = write(tmp.getRoot().toPath().resolve("broken.7z"), "not an archive");
        ProductPackCreator.main(new String[]{"unzip", unreadable.toString()});
        assertTrue(Files.exists(unreadable));

        // The third argument names a 7z program that does not exist, so starting it fails, and the
        // archive must still be kept.
        ProductPackCreator.main(new String[]{"unzip", unreadable.toString(), tmp.getRoot() + "/no-such-7z"});
        assertTrue(Files.exists(unreadable));
    }

    @Test
    public void tooFewArgumentsExitWith1AndAnUnknownActionWith2() throws Exception {
        // These run in a separate JVM so the exit status can be read: one argument gives 1, and
        // the unknown action zip gives 2.
        assertEquals(1, runProgram(tmp.getRoot().toPath(), "winzip"));
        assertEquals(2, runProgram(tmp.getRoot().toPath(), "zip", tmp.getRoot().toString()));
    }

    private static int runProgram(Path workDir, String... args) throws Exception {
        // The child uses the java binary of the running JVM and this test run's class path.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ProductPackCreator.class.getName()));
        command.addAll(Arrays.asList(args));
        return exec(workDir, command.toArray(new String[0]));
    }

    private static int exec(Path workDir, String... command) throws Exception {
        // Output is merged and discarded so the child cannot block on a full pipe, and waitFor
        // returns its exit code.
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    /** The files under a folder, or in a 7z archive once extracted, by their relative paths. */
    private Set<String> filesIn(Path folderOrArchive) throws Exception {
        Path folder = folderOrArchive;
        // An archive is extracted by 7z x into a new empty folder, used as the working directory,
        // so only its contents are listed.
        if (!Files.isDirectory(folderOrArchive)) {
            folder = tmp.newFolder().toPath();
            assertEquals(0, exec(folder, "7z", "x", folderOrArchive.toString()));
        }
        Path root = folder;
        try (Stream<Path> files = Files.walk(root)) {
            // Only regular files count, so a folder holding only empty subfolders yields an empty
            // set.
            return files.filter(Files::isRegularFile).map(f -> root.relativize(f).toString()).collect(Collectors.toSet());
        }
    }

    private static Map<String, String> entries(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            // Directory entries are skipped, toMap throws on a duplicate name, and an IOException
            // inside the lambda is rethrown unchecked.
            return zip.stream().filter(e -> !e.isDirectory()).collect(Collectors.toMap(e -> e.getName(), e -> {
                try {
                    return new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }));
        }
    }

    private static Path jar(Path file, String entry, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // The jar gets exactly one entry with the text as UTF-8 bytes.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Parent folders are created first, and writeString returns the path itself for chaining.
        return Files.writeString(file, text);
    }
}

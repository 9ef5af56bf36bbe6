/*
 * Tests that the packer merges a main jar and library jars into one output jar, both through
 * Main.main with its command-line flags and through Pack.run directly. Each test builds small
 * one-entry jars under a per-test temporary folder with the jar helper, runs the packer, then
 * opens the output with JarFile and checks entries through read and manifest attributes. The usage
 * test instead starts a separate JVM and inspects its exit code and combined output.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every input and
     * output jar is private to one test.
     */
    @Rule
    public TemporaryFolder m_Tmp = new TemporaryFolder();

    // --- the three jobs, through Main.main as a user runs them ---

    @Test
    public void packsMainJarWithEachLibjar() throws IOException {
        String app = jar("app.jar", mainManifest(), "app.txt", "app").getPath();
        String a = jar("a.jar", null, "a.txt", "a").getPath();
        String b = jar("b.jar", null, "b.txt", "b").getPath();
        File out = new File(m_Tmp.getRoot(), "out.jar");

        // -libjar is given once per library; both a and b must land in the output alongside the
        // main jar's entry.
        Main.main(new String[] {"-mainjar", app, "-libjar", a, "-libjar", b, "-destjar", out.getPath()});

        try (JarFile packed = new JarFile(out)) {
            assertEquals("app", read(packed, "app.txt"));
            assertEquals("a", read(packed, "a.txt"));
            assertEquals("b", read(packed, "b.txt"));
            assertEquals("app.Main", packed.getManifest().getMainAttributes().getValue("Main-Class"));
        }
    }

    @Test
    public void packsEveryJarUnderDirectoryOnly() throws IOException {
        String app = jar("app.jar", mainManifest(), "app.txt", "app").getPath();
        m_Tmp.newFolder("jars", "sub");
        // The jar sits one level down in jars/sub, so finding it shows subdirectories are
        // searched.
        jar("jars/sub/lib.jar", null, "lib.txt", "lib");
        // A valid jar whose name ends in .zip, so its entry must not appear in the output.
        jar("jars/other.zip", null, "zip.txt", "zip");
        File out = new File(m_Tmp.getRoot(), "out.jar");

        Main.main(new String[] {"-mainjar", app, "-directory", m_Tmp.getRoot() + "/jars", "-destjar", out.getPath()});

        try (JarFile packed = new JarFile(out)) {
            assertEquals("app", read(packed, "app.txt"));
            assertEquals("lib", read(packed, "lib.txt"));
            assertNull("only files ending in .jar are packed", packed.getEntry("zip.txt"));
        }
    }

    @Test
    public void missingDestjarPrintsUsageAndExits255() throws Exception {
        // Locates the classes directory or jar holding Main, used as the child JVM's class path.
        String classes = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String java = System.getProperty("java.home") + "/bin/java";
        // No -destjar is passed; stderr is merged into stdout so the usage text is captured
        // wherever it is printed.
        Process p = new ProcessBuilder(java, "-cp", classes, "pack.Main", "-mainjar", "app.jar")
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so the child cannot stall on a full pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(255, p.waitFor());
        assertTrue(output, output.contains("Usage 1: java -jar pack.jar -mainjar"));
        assertTrue(output, output.contains("Usage 2: java -jar pack.jar -mainjar"));
    }

    // --- the rules the jobs rest on ---

    @Test
    public void firstEntryOfANameWins() throws IOException {
        String app = jar("app.jar", mainManifest(), "same.txt", "from main").getPath();
        String lib = jar("lib.jar", null, "same.txt", "from lib").getPath();
        File out = new File(m_Tmp.getRoot(), "out.jar");

        // The main jar's entries are written first, so the library's same.txt is skipped.
        new Pack().run(app, Collections.singletonList(lib), out.getPath());

        try (JarFile packed = new JarFile(out)) {
            assertEquals("from main", read(packed, "same.txt"));
        }
    }

    @Test
    public void libraryManifestIsDroppedEvenWhenMainHasNone() throws IOException {
        String app = jar("app.jar", null, "app.txt", "app").getPath();
        String lib = jar("lib.jar", mainManifest(), "lib.txt", "lib").getPath();
        File out = new File(m_Tmp.getRoot(), "out.jar");

        new Pack().run(app, Collections.singletonList(lib), out.getPath());

        try (JarFile packed = new JarFile(out)) {
            // The main jar has no manifest and the library's is not used in its place, so the
            // output has none.
            assertNull(packed.getEntry(JarFile.MANIFEST_NAME));
            assertEquals("lib", read(packed, "lib.txt"));
        }
    }

    @Test
    public void wrappedClassPathIsDroppedWholeAndLaterHeadersStayWhole() throws IOException {
        Manifest mf = new Manifest();
        Attributes attrs = mf.getMainAttributes();
        attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // values longer than 72 bytes, which the Manifest writer wraps onto continuation lines
        String wrapped = String.join("-", Collections.nCopies(12, "long-value"));
        // 12 copies of the 20-character path joined by spaces give 251 characters, spanning
        // several continuation lines.
        attrs.put(Attributes.Name.CLASS_PATH, String.join(" ", Collections.nCopies(12, "lib/some-library.jar")));
        attrs.put(Attributes.Name.MAIN_CLASS, "app.Main");
        attrs.putValue("Created-By", wrapped);
        String app = jar("app.jar", mf, "app.txt", "app").getPath();
        File out = new File(m_Tmp.getRoot(), "out.jar");

        new Pack().run(app, Collections.emptyList(), out.getPath());

        try (JarFile packed = new JarFile(out)) {
            Attributes kept = packed.getManifest().getMainAttributes();
            assertFalse(kept.containsKey(Attributes.Name.CLASS_PATH));
            assertEquals("app.Main", kept.getValue(Attributes.Name.MAIN_CLASS));
            assertEquals(wrapped, kept.getValue("Created-By"));
            // Exactly Manifest-Version, Main-Class and Created-By remain; a leftover Class-Path
            // continuation line read as its own header would raise the count.
            assertEquals(3, kept.size());
        }
    }

    private static Manifest mainManifest() {
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "app.Main");
        return mf;
    }

    /** Writes a jar under the temporary folder with the manifest, if any, and one text entry. */
    private File jar(String path, Manifest mf, String name, String text) throws IOException {
        File file = new File(m_Tmp.getRoot(), path);
        // Given a manifest, JarOutputStream writes it as the first entry; without one the jar has
        // no manifest entry, which the library-manifest test depends on.
        try (JarOutputStream out = mf == null ? new JarOutputStream(new FileOutputStream(file))
                : new JarOutputStream(new FileOutputStream(file), mf)) {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String read(JarFile jar, String name) throws IOException {
        // Decodes the named entry's bytes as UTF-8 to compare with the text the jar helper wrote.
        return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
    }
}

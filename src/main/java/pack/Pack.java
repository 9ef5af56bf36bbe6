/*
 * Merges a main jar and library jars into one output jar, copying entries in input order and
 * keeping only the first entry for each name. The main jar is read first, so its manifest and
 * classes win. Library manifests are skipped, and the main manifest is rewritten without its
 * Class-Path header. Each entry is read fully into memory, given a fresh CRC and written with its
 * compressed size cleared. The output stream, the current input stream and the set of written
 * names are fields shared by all methods during one call to run.
 */
package pack;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Pack {
    
    private ZipOutputStream jout;
    /**
     * The input jar being read. readZipEntry and handleManifest read from it, so they only work
     * while addJar has it open.
     */
    private ZipInputStream jin;
    /**
     * Entry names already written. It is reset on each run, and only names are compared, not
     * contents.
     */
    private Set<String> m_InsertedFiles;
    
    public void run(String main_jar, List<String> library_jars, String ret_jar) throws IOException {
        m_InsertedFiles = new HashSet<String>();
        openJarOutput(ret_jar);
        try {
            addJar(main_jar, true); // put main as first file
            for(String lib_jar : library_jars) {
                addJar(lib_jar, false);
            }
        } finally {
            // Closed even when a jar fails, so the output file may hold only the entries written
            // so far.
            jout.close();
        }
    }
    
    private void openJarOutput(String ret_jar) throws IOException {
        jout = new JarOutputStream(new FileOutputStream(ret_jar));
    }

    private void addJar(String jar, boolean is_main_jar) throws IOException {
        jin = new ZipInputStream(new FileInputStream(jar));
        try {
            while (true) {
                ZipEntry entry = jin.getNextEntry();
                if (entry == null) {
                    break;
                }

                System.out.println("Name: " + entry.getName());

                // Only the main jar's manifest reaches the output; a library's manifest is
                // dropped.
                if (isManifest(entry) && ! is_main_jar) {
                    continue;
                } else if (isManifest(entry)) {
                    handleManifest(entry);
                } else {
                    // For example, when two library jars both hold the same class file, only the
                    // copy from the earlier jar is kept.
                    if (m_InsertedFiles.contains(entry.getName())) {
                        continue; 
                    }                 
                
                    m_InsertedFiles.add(entry.getName());
                    // The whole entry is buffered so its CRC is known before putNextEntry. The
                    // source entry object is reused, so its name and other header fields carry
                    // over.
                    byte[] buffer = readZipEntry(entry);                                        
                    entry.setCrc(calcCrc32(buffer));
                    // the entry is recompressed, so the source compressed size no longer applies
                    entry.setCompressedSize(-1);
                    jout.putNextEntry(entry);                                

                    // now write the content of the entry
                    int size = buffer.length;
                    int count = 0;                

                    // Writes in chunks of at most 4096 bytes, e.g. 10000 bytes go out as 4096,
                    // 4096 and 1808.
                    while (count < size) {
                        int len = size - count;
                        if (len > 4096) {
                            len = 4096;
                        }

                        jout.write(buffer, count, len);
                        count += len;
                    }                

                    jout.flush();
                    jout.closeEntry();
                    // Closes the input entry so the next getNextEntry starts at the following
                    // entry.
                    jin.closeEntry();
                }
            }
        } finally {
            jin.close();
        }
    }

    private boolean isMainEntry(ZipEntry entry) {
        if (entry.getName().startsWith("META-INF")) {
            return true;
        }


        return false;
    }

    private boolean isManifest(ZipEntry entry) {
        if (entry.getName().equals("META-INF/MANIFEST.MF")) {
            return true;
        }

        return false;
    }

    private void handleManifest(ZipEntry entry) throws IOException {
        // Skips a second entry with the manifest's name, so at most one manifest is written.
        if (m_InsertedFiles.contains(entry.getName())) {
            return;
        }        
        
        m_InsertedFiles.add(entry.getName());

        String mf = readManifest(entry);

        String new_mf = modifyManifest(mf);

        // The character count equals the byte count because each char is cast to exactly one byte
        // below.
        entry.setSize(new_mf.length());
        entry.setCompressedSize(-1);
        
        // now write new manifest
        int size = new_mf.length();
        int count = 0;

        byte[] buffer = new byte[size];

        for (int i = 0; i < size; i++) {
            // The cast keeps the low 8 bits of each char. readManifest built each char from one
            // byte, so this gives back the original bytes.
            buffer[i] = (byte) new_mf.charAt(i);
        }

        entry.setCrc(calcCrc32(buffer));
        jout.putNextEntry(entry);                                

        while (count < size) {
            int len = size - count;
            if (len > 4096) {
                len = 4096;
            }

            jout.write(buffer, count, len);
            count += len;
        }                

        jout.flush();
        jout.closeEntry();
        jin.closeEntry();                
    }

    /**
     * CRC-32 over the whole buffer, stored in the entry header before the entry is written.
     */
    private long calcCrc32(byte[] buffer) {
        CRC32 crc = new CRC32();
        crc.update(buffer);

        return crc.getValue();
    }

    /**
     * Reads from the current position of jin until read returns -1 at the end of the current
     * entry. The bytes are collected in a list, then copied into an array of exact length.
     */
    private byte[] readZipEntry(ZipEntry entry) throws IOException {
        List<Byte> bytes = new ArrayList<Byte>();

        while (true) {
            byte[] buffer = new byte[4 * 1024];
            int len = jin.read(buffer);
            if (len == -1) {
                break;
            }

            // now copy them to main bytes 
            for (int i = 0; i < len; i++) {
                bytes.add(buffer[i]);
            }
        }

        byte[] ret = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            ret[i] = bytes.get(i);
        }

        return ret;
    }

    private String readManifest(ZipEntry entry) throws IOException {
        StringBuilder ret = new StringBuilder();

        byte[] bytes = readZipEntry(entry);

        for (int i = 0; i < bytes.length; i++) {
            // A byte above 127 becomes a char from 0xFF80 to 0xFFFF, which handleManifest's byte
            // cast turns back into the same byte.
            ret.append((char) bytes[i]);
        }

        return ret.toString();
    }

    // now modify it... remove class-path
    private String modifyManifest(String mf) {
        // Lines are split on "\n" and stripped of trailing white space, so "\r" endings are dropped
        // and every kept line is rewritten ending in "\n". The leading space that marks a
        // continuation line stays, or the wrapped header would be broken.
        String[] lines = mf.split("\n");
        StringBuilder ret = new StringBuilder();

        // For example, "Main-Class: a", "Class-Path: x.jar", " y.jar", "Foo: b" gives "Main-Class:
        // a\nFoo: b\n". Class-Path starts the skip, the indented line stays skipped, and Foo ends
        // it.
        boolean eating_class_path = false;
        for (String line : lines) {
            line = line.stripTrailing();
            // Blank lines, including those that were only white space or "\r", become a bare
            // newline, so the blank line that ends a section is kept.
            if (line.equals("")) {
                ret.append("\n");
                continue;
            }

            // Only tokens[0], the text before the first colon, is used. A line without a colon
            // yields the whole line.
            String[] tokens = line.split(":");
            // Inside Class-Path, a line that does not start with a space is a new header and ends
            // the skip. A line starting with a space is a continuation and is dropped.
            if (eating_class_path && !line.startsWith(" ")) {
                eating_class_path = false;
            }

            String key = tokens[0].trim();
            // This runs after the reset, so a Class-Path header right after another Class-Path
            // block starts the skip again.
            if (key.equals("Class-Path")) {
                eating_class_path = true;
            }

            if (!eating_class_path) {
                ret.append(line);
                ret.append("\n");
            }
        }

        return ret.toString();
    }
}

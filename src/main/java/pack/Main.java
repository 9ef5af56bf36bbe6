/*
 * Reads command-line flags in name/value pairs, then passes a main jar, a list of library jars and
 * an output path to Pack to merge them. With -directory, each file ending in .jar found
 * recursively under that directory is added to the library list after any -libjar values. An
 * exception during the run prints its stack trace and exits with status 1.
 */
package pack;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Main {
        
    /**
     * Set only by -directory, and decides whether the directory is scanned before packing.
     */
    private boolean m_FullDirectory;
    private String m_Directory;
    private String m_MainJar;
    private String m_ResultJar;    
    
    public static void main(String [] args) {                
        Main m = new Main();
        try {
            m.run(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }        
    }

    /**
     * Library jars in the order given: -libjar values first, then jars found by the directory
     * scan. On a name clash in Pack, the earlier jar's entry wins.
     */
    private List<String> m_LibJars = new ArrayList<>();
    
    private void run(String[] args) {
        parseArgs(args);
        
        if (m_FullDirectory) {
            runOnDirectory();
        } else {
            runOnSpecifiedFiles();
        }
    }
    
    /**
     * Returns the value after a flag, or an empty string when the flag is the last argument, so a
     * trailing flag does not throw.
     */
    private String safeGet(String[] args, int index) {
        if (index >= args.length)
            return "";
        else
            return args[index];
    }
    
    private void parseArgs(String[] args) {
        m_FullDirectory = false;
        boolean [] found = new boolean[2];
        // Steps by two because each flag is followed by its value, so an unrecognised token is
        // skipped along with the token after it. A repeated -directory, -destjar or -mainjar keeps
        // the last value.
        for (int i=0; i<args.length; i += 2) {
            String curr = args[i];            
            if(curr.equals("-directory")) {
                m_FullDirectory = true;
                m_Directory = safeGet(args, i+1);
            } else if (curr.equals("-libjar")) {                
                m_LibJars.add(safeGet(args, i+1));
            } else if (curr.equals("-destjar")) {
                m_ResultJar = safeGet(args, i+1);
                found[0] = true;
            } else if (curr.equals("-mainjar")) {
                m_MainJar = safeGet(args, i+1);
                found[1] = true;
            }
        }
        
        // found[0] marks -destjar and found[1] marks -mainjar. Both are required, and -directory
        // does not count toward either.
        if(! (found[0] && found[1])) {
            showHelp();
        }
    }
    
    private void runOnSpecifiedFiles() {
        Pack p = new Pack();
        try {
            p.run(m_MainJar, m_LibJars, m_ResultJar);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }
    
    private void runOnDirectory() {          
        File directory = new File(m_Directory);
        findJarFilesInDirectory(directory);
        runOnSpecifiedFiles();
    }
    
    /**
     * Depth-first walk that descends into each subdirectory where listFiles returns it. A null
     * from listFiles, as for a path that is not a readable directory, becomes an exception.
     */
    private void findJarFilesInDirectory(File f) {
        File [] files = f.listFiles();
        if (files == null) {
            throw new IllegalArgumentException("Cannot list directory " + f);
        }
        for(File file : files) {            
            if(file.isDirectory()) {
                findJarFilesInDirectory(file);
            } else {
                if(file.getName().endsWith(".jar")) {
                    addFile(file);
                }
            }
        }        
    }
    
    private void addFile(File file) {
        this.m_LibJars.add(file.getAbsolutePath());
    }
    
    private void showHelp() {                
        println("Usage 1: java -jar pack.jar -mainjar p2pmatrixmult.jar -libjar gson.jar -libjar hello.jar -destjar p2pmm_packed.jar");
        println("Usage 2: java -jar pack.jar -mainjar p2pmatrixmult.jar -directory jars -destjar p2pmm_packed.jar");
        // Exits here so run never goes on to pack with missing paths.
        System.exit(-1);
    }
    
    private void println(String line) {
        System.out.println(line);
    }
}

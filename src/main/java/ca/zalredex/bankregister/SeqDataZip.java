package ca.zalredex.bankregister;

import ca.zalredex.helpers.CLIOpts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <p>
 * writes files in append-only mode. The file structure is:</p>
 * SeqDataZip[timestamp, n_zipped_data_bytes, zipdata] ...
 * 
 */
public class SeqDataZip implements Closeable {
    /**
     * Every archive starts with these 15 bytes, followed by records of an 8-byte big-endian
     * timestamp, a 4-byte big-endian length and that many bytes of a one-entry zip.
     */
    public final static byte[] SDZ_SIGNATURE = "SeqDataZip-v100".getBytes();
    public final static String FILE_NAME_EXT = ".sdz";
    
    private RandomAccessFile raf;
    
    public SeqDataZip(File f) throws IOException {
        // With "rwd", each write to the file content is pushed to storage before the call returns.
        // After this constructor the file pointer sits just past the signature.
        raf = new RandomAccessFile(f, "rwd");
        // open or create.. if  it exists but length=0, create empty archive.
        if (0!=raf.length()) {
            byte[] keysig = new byte[SDZ_SIGNATURE.length];
            // A file shorter than the signature leaves zeros in keysig and is rejected below.
            raf.read(keysig, 0, keysig.length);
            // A non-empty file with a different header is rejected rather than appended to.
            if (0 != Arrays.compare(keysig, SDZ_SIGNATURE)) {
                raf.close();
                throw new IOException(f.getAbsolutePath()+": doesn't look like a SeqDataZip formatted file");
            }
        } else
            raf.write(SDZ_SIGNATURE);
    }
    
    static public byte[] zipBytes(String storedName, FileTime ft, byte[] data) throws IOException {
        // zip uncompressed data to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Builds a complete one-entry zip in memory. The close below writes the central directory;
        // without it the bytes are not a readable zip.
        ZipOutputStream zos = new ZipOutputStream(bos);
        ZipEntry e = new ZipEntry(storedName);
        e.setSize(data.length);
        e.setCreationTime(ft);
        zos.putNextEntry(e);
        zos.write(data);
        zos.closeEntry();
        // The stream must be closed before toByteArray, or the returned bytes are incomplete.
        zos.close();
        return bos.toByteArray();
    }
    
    public static class EntryInfo {
        String name; // entry name
        long offset, size, compressed_size;
    }
    
    /**
     * Unzips the first entry of an in-memory zip and fills in the entry's name,
     * uncompressed size and compressed size.
     * @param compressed_data zip bytes as stored on disk
     * @param ei receives the name, size, and compressed size
     * @return the uncompressed data
     * @throws IOException 
     */
    static public byte[] unzipBytes(byte[] compressed_data, EntryInfo ei) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed_data);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ZipInputStream zis = new ZipInputStream(bis);
        // Only the first entry is read; any further entries in the bytes are ignored.
        ZipEntry ze = zis.getNextEntry(); // is on entry[0]
        ei.name = ze.getName();
        
        // read the data
        byte[] buff = new byte[2048];
        int n_bytes = 0;
        while (0 < (n_bytes = zis.read(buff)))
            os.write(buff, 0, n_bytes);
        // Read after the data loop: for an entry written with a trailing data descriptor, the
        // compressed size is known only once the entry has been consumed.
        ei.compressed_size = ze.getCompressedSize();
        zis.close();
        ei.size = os.size();
        return os.toByteArray();
    }

    /**
     * Adds a file to the sdz archive. The archive must be writable.
     * @param f the file to add.
     * @return EntryInfo of the added entry, or null on failure
     */
    public EntryInfo addFile(final File f) {
        long fileoffset = -1;
        byte[] unziped_data;
        try {
            EntryInfo ei = new EntryInfo();
            unziped_data = Files.readAllBytes(f.toPath());
            
            // create a zip file structure in memory to insert in sdz file
            byte[] ziped_data = zipBytes(f.getName(), FileTime.fromMillis(f.lastModified()), unziped_data);

            if (raf.length() == 0)
                raf.write(SDZ_SIGNATURE);
            else
                raf.seek(raf.length());

            // Start of the record header. A failure after this point truncates the file back here,
            // so entries() never meets a partial record.
            fileoffset = raf.getFilePointer();
            raf.writeLong(f.lastModified());
            raf.writeInt(ziped_data.length);
            raf.write(ziped_data);
            
            // With the 15-byte signature, the first record starts at 15 and its zip data at 27.
            ei.offset = fileoffset + 4 + 8; // offset of the zip data, past timestamp and length
            ei.compressed_size = ziped_data.length;
            ei.size = unziped_data.length;
            return ei;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            // drop the partially written entry
            if (fileoffset != -1)
                try {raf.setLength(fileoffset);} catch (IOException ex) {ex.printStackTrace();}
        }
        return null;
    }
    
    /**
     * Opens, appends one file and closes. Returns false if the archive can't be opened or the add
     * fails.
     */
    public static boolean addFile(File sdz, File newdata) {
        try (SeqDataZip sdzFile = new SeqDataZip(sdz);) {
            return null == sdzFile.addFile(newdata) ? false : true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Timestamps are shown in the default time zone and locale.
     */
    static SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    
    
    /**
     * Inner class: it reads through the enclosing archive's file, so it must be used before
     * close(). Name and data are loaded together on first use.
     */
    public class Entry {
        final int entry_number;
        final long timeMillis, offset;
        final int n_bytes;
        private byte[] data=null;
        private String name;
        
        private Entry(int i, long offs, int sz, long tim) {
            entry_number = i;
            offset = offs;
            n_bytes = sz;
            timeMillis = tim;
        }
        
        /**
         * Moves the shared file pointer. addFile and entries() seek before their own reads.
         */
        private void unzip() throws IOException {
            raf.seek(offset);
            byte[] bytes = new byte[n_bytes];
            raf.readFully(bytes);
            EntryInfo ei = new EntryInfo();
            data = unzipBytes(bytes, ei);
            name = ei.name;
        }
        
        public String getName() throws IOException {
            if (name==null)
                unzip();
            return name;
        }
        
        public byte[] getData() throws IOException {
            if (data==null)
                unzip();
            return data;
        }
        
        /**
         * Frees the cached bytes; a later getName or getData reads and unzips the record again.
         */
        public void dispose() {
            data = null;
            name = null;
        }
    }
    
    public Entry [] entries() throws IOException {
        // A file smaller than the signature plus one 12-byte record header holds no entries.
        if (raf.length() < SDZ_SIGNATURE.length+4+8)
            return new Entry [0];

        raf.seek(SDZ_SIGNATURE.length);
        Vector<Entry> entries = new Vector<>(100);
        
        int i_entry=0;
        while (true) {
            // Fewer than 12 trailing bytes make these reads throw EOFException.
            long timeMillis = raf.readLong();
            int n_bytes = raf.readInt();
            long offs = raf.getFilePointer();
            // skipBytes returns less than asked when the file ends early.
            if (n_bytes != raf.skipBytes(n_bytes))
                throw new IOException("sdz file is truncated!");
            entries.add(new Entry(i_entry, offs, n_bytes, timeMillis));
            // Records must end exactly at end of file.
            if (raf.getFilePointer() == raf.length())
                break;
            ++i_entry;
        }
        // List.sort is stable, so equal timestamps keep file order. entry_number keeps the
        // position in the file, not in this sorted order.
        entries.sort((Entry a, Entry b)->Long.compare(a.timeMillis, b.timeMillis));
        return entries.toArray(new Entry[entries.size()]);
    }
    
    @Override
    public void close() throws IOException {
        raf.close();
    }

    enum MODE {NONE, LIST, ADD, EXTRACT, EXTRACT_ALL_TO_TEMP, TEST};
    private final static String USAGE_MSG = "usage:\n"+" SeqDataZip <-l|-a|-t|-x|-X> [-s search-dir] -f{file-name} [file1 [file2 [..]]]";
    private final static String ERR_MSG_CAN_T_MIX_OPERATING_MODES = "can't mix operating modes: a,x,l,t.";
    private final static String ERR_MSG_ONE_ARCHIVE_FILE_ONLY = "only one archive file can be used at a time.";
    private final static String ERR_MSG_EXITING_DUE_TO_MISSING_INPUT_FILES = "exiting due to missing input files";
    private final static String ERR_MSG_NEED_FILES_TO_ADD = "need files to add";

    /**
     * Never returns; code after a call to it does not run.
     */
    private static void errExit(String msg) {
        System.err.println(msg);
        System.exit(1);
    }
    
    /**
     * <pre>Usage:
     * SeqDataZip cmd [file1 [file2 [...]]]
     * 
     * Add files to arch sdz archive
     *    SeqDataZip -a -farch file1 [file2 [...]]
     * Extract all
     *    SeqDataZip -x -farch
     * Extract some files
     *    SeqDataZip -x -farch filename1 [filename2 [...]]
     * Test that the saved files contents matches that of orig file.
     *    SeqDataZip -t -farch filename1 [filename2 [...]]
     * Test - same as above but locate orig extracted files in source dir srcDirPath
     *    SeqDataZip -t -s srcDirPath -farch filename1 [filename2 [...]]
     * List all
     *    SeqDataZip -l -farch 
     * List named entries in arch
     *    SeqDataZip -l -farch filename1 [filename2 [...]]
     * Extract all the archive to temp files, then wait for key press.
     *    SeqDataZip -X -farch 
     *
     * </pre>
     * @param args the command line arguments
     * @throws java.io.IOException
     */
    public static void main(String[] args) throws IOException {
        
        CLIOpts opts = new CLIOpts("sdz", args);
        MODE mode = MODE.NONE;
        String sdz_file_name = null;
        String newfiles_search_path="";
        int chopt = -1;
        int exit_code = 0;
        while (-1 != (chopt=opts.getopt("altf:xs:X"))) {
            switch (chopt) {
                case 'a':
                case 'l':
                case 'x':
                case 'X':
                case 't':
                    // Only one of -a, -l, -t, -x, -X may be given.
                    if (mode != MODE.NONE)
                        errExit(ERR_MSG_CAN_T_MIX_OPERATING_MODES);
                    mode = chopt == 'a' ? MODE.ADD : 
                           chopt == 'l' ? MODE.LIST : 
                           chopt == 't' ? MODE.TEST : 
                           chopt == 'X' ? MODE.EXTRACT_ALL_TO_TEMP : MODE.EXTRACT;
                    break;
                case 'f':
                    if (sdz_file_name != null)
                        errExit(ERR_MSG_ONE_ARCHIVE_FILE_ONLY);
                    sdz_file_name = opts.optarg();
                    break;
                case 's':
                    newfiles_search_path = opts.optarg();
                    // The entry name is appended directly to this path in test mode, so it needs a
                    // trailing separator.
                    if (!newfiles_search_path.endsWith(File.separator))
                        newfiles_search_path += File.separator;
                    break;
                default:
                    errExit(USAGE_MSG);
            }
        }
        
        List<String> argFileNames = Arrays.asList(opts.getArgs());
        Vector<String> processedEntries = new Vector<>();
        
        // all modes are going to use this
        //    -f, and filelist
        if (sdz_file_name==null)
            errExit(USAGE_MSG);
        File sdz_file = new File(sdz_file_name);
        
        switch (mode) {
            case NONE:
                errExit(USAGE_MSG);
                break;
            case TEST:
            case LIST:
                // 1. list files in SDZ archive. if no files list specified, list all, otherwise match names.
                // 2. if test mode, try to load original local file if it exists, test matches archive copy
                {
                    SeqDataZip sdzFile = new SeqDataZip(sdz_file);
                    Entry [] entries = sdzFile.entries();
                    int noVerifyCount = 0, verifyCount=0;

                    // Every entry is unzipped, even unmatched ones, because the name is only known
                    // after unzipping. dispose keeps one entry's data in memory at a time.
                    for (Entry e : entries) {
                        String ename = e.getName();
                        byte[] data = e.getData();
                        if (0==argFileNames.size() || argFileNames.contains(ename)) {
                            processedEntries.add(ename);
                            // Prints the record offset, file-order number, date, then uncompressed
                            // and compressed sizes.
                            System.out.printf("@%08d #%-5d  %s  [%5d/%5d]  %s", e.offset, e.entry_number, df.format(new Date(e.timeMillis)), data.length, e.n_bytes, ename);
                            // testing entry
                            if (mode==MODE.TEST) {
                                boolean verifies = false;
                                File f2test = new File(newfiles_search_path+ename);
                                if (f2test.exists()) {
                                    byte[] data2 = Files.readAllBytes(f2test.toPath());
                                    verifies = 0==Arrays.compare(data, data2);
                                    if (!verifies)
                                        ++noVerifyCount;
                                    else
                                        ++verifyCount;
                                    System.out.print(verifies ? " verified." : " INVALID DATA!");
                                } else {
                                    // A missing comparison file counts as a failed verification.
                                    System.out.print(" NO FILE EXISTS TO COMPARE TO!");
                                    ++noVerifyCount;
                                }
                            }
                            System.out.println("");
                        }
                        e.dispose();
                    }
                    sdzFile.close();
                    if (0!=noVerifyCount)
                        System.err.println(noVerifyCount+" file(s) failed verification");
                    if (mode==MODE.TEST)
                        System.out.printf("%d file(s) verified.\n", verifyCount);
                }   break;

            case EXTRACT:
                {
                    SeqDataZip sdzFile = new SeqDataZip(sdz_file);
                    for (Entry e : sdzFile.entries()) {
                        String ename = e.getName();
                        if (0==argFileNames.size() || argFileNames.contains(ename)) {
                            processedEntries.add(ename);
                            // Creates the output file, so an existing file is never overwritten.
                            // null means the name would land outside the current directory.
                            File ofname = getUniqueFile(ename);
                            if (ofname == null) {
                                System.err.printf("error: '%s' (#%d) can't be extracted to the current directory.\n", ename, e.entry_number);
                                exit_code = 1;
                                e.dispose();
                                continue;
                            }
                            Files.write(ofname.toPath(), e.getData());
                            System.out.printf("extracted '%s' (#%d) as '%s'\n", ename, e.entry_number, ofname.getName());
                            // Restores the timestamp stored in the record.
                            ofname.setLastModified(e.timeMillis);
                        }
                        e.dispose();
                    }
                    sdzFile.close();
                }   break;
                
            case EXTRACT_ALL_TO_TEMP:
                {
                    SeqDataZip sdzFile = new SeqDataZip(sdz_file);
                    // each entry goes to its own temp file, deleted on exit
                    sdzFile.extractAll().forEach((File f)-> System.out.printf("extracted '%s'\n", f.getAbsolutePath()));
                    sdzFile.close();
                    System.out.println("press ENTER to continue.");
                    // The temp files are deleted when the JVM exits, so this keeps them available
                    // until ENTER is pressed.
                    System.in.read();
                }   break;
                
            case ADD:
                // 1. fail with error message if any input files don't exist.
                // 2. sort list of input files by date ascending. the sdz file always sorted by date ascending when listed.
                // 3. append files to add to the sdz file
                {
                    if (argFileNames.size() == 0)
                        errExit(ERR_MSG_NEED_FILES_TO_ADD);
                    boolean exit_with_missing_files=false;
                    Vector<File> input_files = new Vector<>(argFileNames.size());
                    for (String inputname : argFileNames) {
                        File sf = new File(inputname);
                        // Every missing name is reported before exiting, and nothing is added if
                        // any is missing.
                        if (!sf.exists()) {
                            System.err.println(inputname + ": not found!");
                            exit_with_missing_files=true;
                        }
                        input_files.add(sf);
                    }
                    if (exit_with_missing_files)
                        errExit(ERR_MSG_EXITING_DUE_TO_MISSING_INPUT_FILES);
                    // Appending oldest first keeps file order close to the timestamp order
                    // entries() sorts by.
                    input_files.sort((File a,File b)->Long.compare(a.lastModified(), b.lastModified()));
                    SeqDataZip sdzFile = new SeqDataZip(sdz_file);
                    for (File f : input_files) {
                        EntryInfo ei = sdzFile.addFile(f);
                        if (null==ei) {
                            // Files added before the failing one stay in the archive.
                            sdzFile.close();
                            errExit("failed to add '"+f.getAbsolutePath()+"'");
                        }
                        System.out.printf("added '%s' @%d [%d/%d]\n", f.getAbsolutePath(), ei.offset, ei.size, ei.compressed_size);
                    }
                    sdzFile.close();
                }   break;
            default:
                break;
            }

        // In add mode the arguments are input paths, not entry names, so they are not checked
        // against the archive.
        if (mode != MODE.ADD)
            for (String validFileName : argFileNames) {
                if (!processedEntries.contains(validFileName)) {
                    System.err.println("error: '"+validFileName+"' not found in archive.");
                    exit_code = 1;
                }
            }
        System.exit(exit_code);
    }

    private static File getUniqueFile(String ename) {
        String suffixedName = ename;
        int maxMumberedFiles = 1;

        // the extracted file must stay inside the current directory
        try {
            Path base = Paths.get("").toAbsolutePath().normalize();
            Path target = base.resolve(ename).normalize();
            // Rejects names that resolve outside the current directory (absolute or via ".."), and
            // empty or "." names that resolve to it.
            if (!target.startsWith(base) || target.equals(base))
                return null;
        } catch (InvalidPathException ex) {
            return null;
        }
        
        // suffix the filename until a non-existent file is found
        File ofname = null;
        while (true) {
            ofname = new File(suffixedName);
            try {
                // createNewFile checks and creates in one step. If "a.csv" exists, "a.csv.1" is
                // tried, then "a.csv.2", and so on.
                if (ofname.createNewFile())
                    break;
            } catch (IOException ex) {
                ex.printStackTrace();
                return null;
            }
            suffixedName = ename+"."+maxMumberedFiles++;
        }
        return ofname;
    }

    public Vector<File> extractAll() throws IOException {
        Vector<File> archiveFiles = new Vector<>();
        for (Entry e : entries()) {
            // The entry name becomes the temp file's suffix. Files are returned in timestamp
            // order.
            Path tmpFile = Files.createTempFile(null, e.getName());
            Files.write(tmpFile, e.getData());
            File f = tmpFile.toFile();
            f.deleteOnExit();
            archiveFiles.add(f);
            e.dispose();
        }
        return archiveFiles;
    }
}

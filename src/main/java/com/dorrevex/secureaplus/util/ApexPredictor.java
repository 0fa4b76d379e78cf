/*
 * Scores an APK whose package is installed by using a TensorFlow model. loadModel decrypts
 * model.bin from app storage into an APEXSerialModel and builds the inference graph from its
 * bytes. scanApk checks the file's hash and size against the model's whitelist, reads class names
 * from classes.dex and the package's requested permissions, and turns them into a 0/1 feature
 * vector; it then compares the model output with the model's threshold. The model, whitelist,
 * class set and permission set are instance state shared across calls, so scanApk returns only an
 * empty string until loadModel succeeds. ZIP, I/O and missing-package failures in scanApk are
 * logged and yield an empty string.
 */
package com.dorrevex.secureaplus.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.dorrevex.secureaplus.R;

import app.log.Logger;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class ApexPredictor {

    private ContentResolver resolver;
    private Context context;
    private Activity activity;

    /**
     * Class and permission sets are refilled per scan by loadApkInfo and read by
     * buildFeatureVector; whitelist is set by loadModel.
     */
    private HashSet<String> classNameSet;
    private HashSet<String> permissionSet;
    private HashSet<String> whitelist;

    // Loaded model holding the class, permission and whitelist arrays and the threshold
    private APEXSerialModel model;
    private TensorFlowInferenceInterface tfInterface;

    private String modelPath;

    /**
     * Key for both decryption steps in loadModel: the file stream, and the SealedObject read from
     * it.
     */
    private static final SecretKey BLOWFISH_KEY = new SecretKeySpec("BLOWFISH_KEY_PLACEHOLDER".getBytes(), "Blowfish");

    public ApexPredictor(Activity a, Context c, ContentResolver cr) {
        super();
        activity = a;
        context = c;
        resolver = cr;
        modelPath = context.getFilesDir() + "/model.bin";
    }

    /**
     * Returns -1 before loadModel has built the graph; scanApk then reports scan_result_0 for any
     * threshold of -1 or more. Otherwise it feeds the vector as a batch of one with shape [1, n],
     * runs output_node0 and returns the second output value, which scanApk compares with
     * model.thold.
     */
    private float predict(float[] input) {
        if (tfInterface == null)
            return -1F;

        // Get output size
        final long outputSize = tfInterface.graphOperation("output_node0").output(0).shape().size(1);

        // Create output array
        final String outputNodeArray [] = {"output_node0"};
        // Sized from dimension 1 of the node's shape, so it matches what fetch copies out.
        float[] outputNode0 = new float[(int) outputSize];

        // Feed in dense input
        // feed(inputName, floatArray, dim1, dim2, dim3, dimN)
        tfInterface.feed("dense_1_input", input, 1, input.length);

        tfInterface.run(outputNodeArray,false);
        tfInterface.fetch("output_node0", outputNode0);

        return outputNode0[1];
    }

    // Searches classes.dex for class names and returns a list of them, or null if the dex is malformed.
    private List<String> readClassNames(Uri uri) throws IOException {

        // The URI path is opened directly as a file, so it must name the APK on disk.
        String path = uri.getPath();
        List<String> classNames = new ArrayList<>();

        // First, read the mapped string offsets, and the mapped type identifiers, and the size of the string table.
        ZipFile apk = new ZipFile(new File(path));
        ZipEntry dexEntry = apk.getEntry("classes.dex");
        if (dexEntry == null) {
            throw new IOException("Failed to find classes.dex");
        }

        DexStreamReader reader = new DexStreamReader(apk.getInputStream(dexEntry));
        // The first 0x48 bytes of the DEX header hold string_ids size/offset at 0x38/0x3C and
        // type_ids size/offset at 0x40/0x44, each a little-endian int.
        byte [] headerData = reader.readRange(0, 0x48);
        DexBuffer headerReader = new DexBuffer(headerData);
        int stringListSize = headerReader.readIntLE(0x38); int stringListOffset  = headerReader.readIntLE(0x3C);
        int stringListEnd  = stringListOffset + stringListSize * 4;
        int classListSize  = headerReader.readIntLE(0x40); int classListOffset   = headerReader.readIntLE(0x44);
        // getSize() is -1 when the ZIP does not record the size, and fitsIn then rejects every
        // range, so the method returns null.
        long dexSize = dexEntry.getSize();
        // Each id entry is 4 bytes, and the long multiply keeps a huge count from wrapping before
        // the check; e.g. offset 0x70 with 10 entries requires 0x70 + 40 <= dexSize.
        if (!fitsIn(stringListOffset, (long) stringListSize * 4, dexSize)
                || !fitsIn(classListOffset, (long) classListSize * 4, dexSize)) {
            return null;
        }
        int classListEnd   = classListOffset  + classListSize * 4;
        byte [] stringIdsRange, typeIdsRange;
        DexBuffer typeIdsReader, stringIdsReader;
        // DexStreamReader only moves forward, so the table at the lower offset is read first. In
        // both branches typeIdsReader holds the type_ids bytes and stringIdsReader the string_ids
        // bytes.
        if (stringListOffset < classListOffset) {
            // array of string idxs should be first
            stringIdsRange  = reader.readRange(stringListOffset, stringListEnd - stringListOffset);
            typeIdsRange    = reader.readRange(classListOffset,   classListEnd - classListOffset);
            typeIdsReader   = new DexBuffer(typeIdsRange);
            stringIdsReader = new DexBuffer(stringIdsRange);
        } else {
            // array of type idxs should be second
            typeIdsRange    = reader.readRange(classListOffset,   classListEnd - classListOffset);
            stringIdsRange  = reader.readRange(stringListOffset, stringListEnd - stringListOffset);
            typeIdsReader   = new DexBuffer(typeIdsRange);
            stringIdsReader = new DexBuffer(stringIdsRange);
        }

        // Now actually read the strings
        List<Integer> stringOffsets = new ArrayList<Integer>();

        int stringId = 0;
        try {
            while (stringId < classListSize * 4) {
                // Each type_ids entry is a string index; times 4, it is a byte position in
                // string_ids, whose entry is the file offset of that type's string data. E.g.
                // entry 7 reads string_ids bytes 28 to 31.
                int stringIdx      = ByteBuffer.wrap(typeIdsReader.getData(),   stringId, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 4;
                int stringOffset   = ByteBuffer.wrap(stringIdsReader.getData(), stringIdx, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                stringOffsets.add(stringOffset);
                stringId += 4;
            }
            // Sorting lets one forward readRange cover every string from the lowest offset to the
            // highest. A repeated offset would add its name twice, which the HashSet in
            // loadApkInfo absorbs.
            Collections.sort(stringOffsets);
            // A dex with no type ids gives an empty list, not null, so every class feature stays
            // 0.
            if (stringOffsets.isEmpty()) {
                return classNames;
            }
            // Both id tables are already consumed, so string data lying before either of them
            // makes readRange throw an IOException that propagates to scanApk.
            long firstOffset = stringOffsets.get(0);
            long lastOffset = stringOffsets.get(stringOffsets.size() - 1);
            // The 255 extra bytes leave room for the last string. If that string starts within 255
            // bytes of the end of the dex, the method returns null here. If it is longer than 255
            // bytes, indexing runs past the buffer and ends in the catch below.
            if (!fitsIn(firstOffset, lastOffset - firstOffset + 255, dexSize)) {
                return null;
            }

            // preload the relevant data into memory
            byte [] stringData = reader.readRange(stringOffsets.get(0),
                stringOffsets.get(stringOffsets.size() - 1) - stringOffsets.get(0) + 255);
            int baseOffset = stringOffsets.get(0);
            for (int offset : stringOffsets) {
                // A ULEB128 length (in UTF-16 units, one byte while under 128) comes first; the
                // bytes up to the terminating 0 are decoded as UTF-8.
                int start = offset - baseOffset;
                // Skips the ULEB128 length: bytes with the top bit set continue it, and start++
                // also steps past the final byte. E.g. length 5 is the single byte 0x05, while
                // length 200 is 0xC8 0x01.
                while ((stringData[start++] & 0x80) != 0) { }
                int end = start;
                while (stringData[end] != 0) end++;
                String str = new String(stringData, start, end - start, "UTF-8");
                // Only reference types start with 'L'. 'Landroid/app/Activity;' is stored as
                // 'Landroid/app/Activity', and primitive or array descriptors such as 'I' or '[B'
                // are skipped.
                if (str.length() > 0 && str.charAt(0) == 'L') {
                    if (str.charAt(str.length() - 1) == ';') classNames.add(str.substring(0,str.length() - 1));
                    else classNames.add(str);
                }
            }
            return classNames;
        } catch (IndexOutOfBoundsException e) {
            Logger.log(e);
            return null;
        }
    }

    /**
     * All three values must be non-negative and the range must end at or before size; e.g.
     * fitsIn(100, 40, 130) is false because 140 > 130.
     */
    private static boolean fitsIn(long start, long len, long size) {
        return start >= 0 && len >= 0 && size >= 0 && start + len <= size;
    }

    /**
     * A null class list returns early with no class set, so the APK gets no feature vector.
     */
    private void loadApkInfo(String packageName, Uri uri) throws NameNotFoundException, IOException {

        List<String> classList = readClassNames(uri);
        // Cleared first, so a failed parse cannot leave the previous scan's classes behind for
        // buildFeatureVector.
        classNameSet = null;
        if(classList == null)
            return;
        // Throws NameNotFoundException when the package is not installed, and scanApk catches it.
        String[] permArray = getRequestedPermissions(context, packageName);

        permissionSet = new HashSet<String>(Arrays.asList(permArray));
        classNameSet = new HashSet<String>(classList);
    }

    /**
     * Entries have the form "<sha256>_<size>", e.g. "<hash>_4096". A null hash or zero size is
     * never whitelisted, nor is anything before loadModel has set whitelist.
     */
    private boolean isWhitelisted(String sha256, long size) {
        if(sha256 == null || size == 0)
            return false;

        String entry = sha256 + "_" + String.valueOf(size);

        if(whitelist != null && whitelist.contains(entry))
            return true;

        return false;
    }

    /**
     * Queries PackageManager with GET_PERMISSIONS; a package that requests no permissions yields
     * an empty array rather than null.
     */
    private String[] getRequestedPermissions(Context c, String packageName) throws NameNotFoundException {
        PackageManager pm = c.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        if ((pi != null) && (pi.requestedPermissions != null))
            return pi.requestedPermissions;
        else
            return new String[0];
    }

    /**
     * Lays out classArr.length class flags followed by permArr.length permission flags, each 1
     * when present and 0 otherwise. E.g. classes [A,B,C] and permissions [P,Q], with the APK
     * having B and P, give [0,1,0,1,0]. Returns null until loadModel and a successful loadApkInfo
     * have run.
     */
    private float[] buildFeatureVector() {
        if (permissionSet == null || classNameSet == null || model == null)
            return null;

        float[] matchArr = new float[model.classArr.length + model.permArr.length];
        // Stores API classes
        for (int x = 0; x < model.classArr.length; x++) {
            String s = model.classArr[x];
            if (classNameSet.contains(s)) {
                matchArr[x] = 1F;
            }
        }

        // Stores permissions
        for (int x = 0; x < model.permArr.length; x++) {
            String s = model.permArr[x];
            if (permissionSet.contains(s)) {
                // Permission flags are offset past all the class flags.
                matchArr[x + model.classArr.length] = 1F;
            }
        }

        return matchArr;
    }

    /**
     * Returns the scan_result_0 text for a whitelisted file or a prediction at or below the
     * threshold, and the scan_result_1 text above it. It returns an empty string when no vector
     * can be built or a caught exception occurs.
     */
    public String scanApk(Uri uri, String packageName, String sha256, long size) {
        String scanResult = "";
        try {
            // Check if target is in whitelist
            if(isWhitelisted(sha256, size)) {
                scanResult = context.getText(R.string.scan_result_0).toString();
                return scanResult;
            }

            // Builds a vector of features to compare against the model
            loadApkInfo(packageName, uri);
            float[] featureVector = buildFeatureVector();
            if (featureVector != null) {

                float prediction = predict(featureVector);
                Logger.log("prediction = " + Float.toString(prediction));
                // The comparison is strict: a prediction equal to thold gets scan_result_0.
                if (prediction > model.thold) {
                    scanResult = context.getText(R.string.scan_result_1).toString();
                } else {
                    scanResult = context.getText(R.string.scan_result_0).toString();
                }
            }
        } catch (ZipException e) { // file selected is not a proper APK file
            Logger.error("APEXLOG ERROR: file scanned is not an apk file");
        } catch (IOException x) {
            // The missing-classes.dex message from readClassNames skips the stack-trace log, but
            // both cases still log the generic error line.
            if (!x.getMessage().equals("Failed to find classes.dex")) {
                Logger.log(x);
            }
            Logger.error("APEXLOG ERROR: APEXPredict.run() failed.");
        } catch (NameNotFoundException e) {
            Logger.log(e);
            Logger.error("APEXLOG ERROR: APEXPredict.run() failed (package name not found).");
        }
        return scanResult;
    }

    // Returns the version of the loaded model
    public int[] loadModel() throws IOException {
        // Stays {-1, -1} when the cipher or the model class cannot be set up or decryption fails;
        // I/O errors reading model.bin are thrown instead.
        int[] modelVersion= {-1, -1};
        try {
            // Read encrypted model from internal storage
            Cipher blowfishCipher = Cipher.getInstance("Blowfish");
            blowfishCipher.init(Cipher.DECRYPT_MODE, BLOWFISH_KEY);
            // model.bin is read from app-private storage and decrypted as it streams; the
            // ObjectInputStream then yields a SealedObject, which is unsealed with the same
            // cipher.
            CipherInputStream cis = new CipherInputStream(new BufferedInputStream(context.openFileInput("model.bin")), blowfishCipher);
            SealedObject sealedModel;
            try (ObjectInputStream ios = new ObjectInputStream(cis)) {
                sealedModel = (SealedObject) ios.readObject();
            }
            model = (APEXSerialModel) sealedModel.getObject(blowfishCipher);

            // Load byte array into tensorflow model
            tfInterface = new TensorFlowInferenceInterface(new ByteArrayInputStream(model.byteArr));

            modelVersion[0] = model.verMaj;
            modelVersion[1] = model.verMin;
            // Replaces any earlier whitelist; a model with an empty whitelist array whitelists
            // nothing.
            whitelist = new HashSet<>(Arrays.asList(model.whitelistArr));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidKeyException | ClassNotFoundException
                | IllegalBlockSizeException | BadPaddingException e) {
            Logger.log(e);
            return modelVersion;
        }
        return modelVersion;
    }

    /**
     * Forward-only reader over the classes.dex entry stream. filePosition counts the bytes
     * consumed so far, and each readRange skips ahead to the requested start and reads exactly len
     * bytes.
     */
    private class DexStreamReader {

        private BufferedInputStream is;
        private int filePosition;

        DexStreamReader(InputStream stream) {
            is = new BufferedInputStream(stream);
            filePosition = 0;
        }

        byte [] readRange(int start, int len) throws IOException {
            // A negative length returns null instead of throwing.
            if (len < 0) return null;
            byte[] data = new byte[len];

            int filePositionAtStart = filePosition;
            // Ranges must be requested at rising offsets; asking for an earlier one throws.
            if (filePositionAtStart > start) throw new IOException("Attempt to read stream at position already passed by pointer.");
            int needToSkip = start - filePositionAtStart;
            int needToSkipNow = needToSkip;
            int skipped;
            int i = 0;
            // skip() may skip fewer bytes than asked, so retry a bounded number of times
            do {
                skipped = (int) is.skip(needToSkipNow);
                needToSkipNow -= skipped;
                i++;
            } while (needToSkipNow != 0 && i < 100);
            // A single read call: BufferedInputStream may return fewer than len bytes, and that,
            // or -1 at end of stream, throws below.
            int rd = is.read(data, 0, len);
            int readTotal = rd + needToSkip;
            // Adds both the skipped and the read bytes, so later starts stay measured from the
            // beginning of the dex.
            filePosition = filePositionAtStart + readTotal;
            if (rd != len) throw new IOException("Failed to read expected number of bytes from stream.");
            return data;
        }
    }

    /**
     * Wraps a byte array for little-endian int reads; getData exposes the array itself for the
     * id-table lookups in readClassNames.
     */
    private class DexBuffer {
        private byte[] data;
        private int length;

        DexBuffer(byte[] _data) {
            data = _data;
            length = data.length;
        }
        int readIntLE(int offset) {
            // Rejects offsets where four bytes don't fit: with length 0x48, offset 0x44 is the
            // last allowed, since 0x44 + 3 = 71 < 72.
            if (offset + 3 >= length) throw new IndexOutOfBoundsException();
            return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }
        byte [] getData() {
            return data;
        }
    }

}

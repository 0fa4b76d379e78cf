/*
 * Model maker, not part of the app: writes the asset src/main/assets/data/apexmobilemodel.bin in the
 * format ApexPredictor.loadModel reads, then reads it back the same way and prints the scores of
 * three feature vectors through the stand-in TensorFlowInferenceInterface.
 * Rerun from the project root (x86_64 or aarch64 Linux, TensorFlow Java 1.1.0 in ~/.m2):
 *   M=~/.m2/repository; P=linux-$(uname -m | sed s/aarch64/arm64/)
 *   CP=$M/org/tensorflow/tensorflow-core-api/1.1.0/tensorflow-core-api-1.1.0.jar:$M/org/tensorflow/ndarray/1.0.0/ndarray-1.0.0.jar:$M/org/tensorflow/tensorflow-core-native/1.1.0/tensorflow-core-native-1.1.0.jar:$M/org/tensorflow/tensorflow-core-native/1.1.0/tensorflow-core-native-1.1.0-$P.jar:$M/org/bytedeco/javacpp/1.5.11/javacpp-1.5.11.jar:$M/com/google/protobuf/protobuf-java/3.21.9/protobuf-java-3.21.9.jar
 *   javac -d target/model-maker -cp $CP src/main/java/com/dorrevex/secureaplus/util/APEXSerialModel.java stubs/lib/java/org/tensorflow/contrib/android/TensorFlowInferenceInterface.java stubs/model/com/dorrevex/secureaplus/util/MakeApexModel.java
 *   java -Dorg.bytedeco.javacpp.cachedir=target/javacpp -cp target/model-maker:$CP com.dorrevex.secureaplus.util.MakeApexModel src/main/assets/data/apexmobilemodel.bin
 */
package com.dorrevex.secureaplus.util;

import com.google.protobuf.CodedOutputStream;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.contrib.android.TensorFlowInferenceInterface;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MakeApexModel {

    // Dex type descriptors without the trailing ';', then requested permissions: one feature each.
    static final String[] CLASSES = {"Landroid/telephony/SmsManager", "Ldalvik/system/DexClassLoader", "Landroid/app/admin/DevicePolicyManager"};
    static final String[] PERMISSIONS = {"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS", "android.permission.READ_CONTACTS"};
    // "<SHA256 HEX UPPER>_<size>": stubs/server/data/samples/clean.bin
    static final String[] WHITELIST = {"CF407C989B199460BDC48A93BB6B43B7CFCE6CB75A18E64FA965CDC38452CE7F_25"};
    static final double THRESHOLD = 0.5;
    static final int VER_MAJ = 1, VER_MIN = 0;

    public static void main(String[] args) throws Exception {
        int n = CLASSES.length + PERMISSIONS.length;
        // output_node0 = softmax(dense_1_input x W + b), width 2. Every feature adds 2 to logit 1
        // and b is {0, -3}, so output[1] = sigmoid(2 * matches - 3): 0.05, 0.27, 0.73, 0.95, ...
        // Two or more matches score above THRESHOLD.
        float[][] w = new float[n][2];
        for (float[] row : w)
            row[1] = 2F;
        byte[] graphDef;
        try (Graph g = new Graph()) {
            Ops tf = Ops.create(g);
            Placeholder<TFloat32> input = tf.withName("dense_1_input").placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, n)));
            Operand<TFloat32> logits = tf.math.add(tf.linalg.matMul(input, tf.constant(w)), tf.constant(new float[] {0F, -3F}));
            tf.withName("output_node0").nn.softmax(logits);
            // Map entries (node attrs) sorted by key, so a rerun writes the same bytes.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CodedOutputStream cos = CodedOutputStream.newInstance(bos);
            cos.useDeterministicSerialization();
            g.toGraphDef().writeTo(cos);
            cos.flush();
            graphDef = bos.toByteArray();
        }

        APEXSerialModel model = new APEXSerialModel(graphDef, CLASSES.length, PERMISSIONS.length, WHITELIST.length, THRESHOLD, VER_MAJ, VER_MIN);
        System.arraycopy(CLASSES, 0, model.classArr, 0, CLASSES.length);
        System.arraycopy(PERMISSIONS, 0, model.permArr, 0, PERMISSIONS.length);
        System.arraycopy(WHITELIST, 0, model.whitelistArr, 0, WHITELIST.length);

        // The key and transformation ApexPredictor uses: the SealedObject is sealed with the cipher,
        // then written through a CipherOutputStream on the same cipher.
        SecretKey key = new SecretKeySpec("BLOWFISH_KEY_PLACEHOLDER".getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        SealedObject sealed = new SealedObject(model, cipher);
        try (ObjectOutputStream oos = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(args[0]), cipher))) {
            oos.writeObject(sealed);
        }

        // Read back as loadModel does and score: no match, one class, one class and one permission.
        Cipher dec = Cipher.getInstance("Blowfish");
        dec.init(Cipher.DECRYPT_MODE, key);
        APEXSerialModel read;
        try (ObjectInputStream ois = new ObjectInputStream(new CipherInputStream(new BufferedInputStream(new FileInputStream(args[0])), dec))) {
            read = (APEXSerialModel) ((SealedObject) ois.readObject()).getObject(dec);
        }
        TensorFlowInferenceInterface tfi = new TensorFlowInferenceInterface(new ByteArrayInputStream(read.byteArr));
        float[][] vectors = {new float[n], new float[n], new float[n]};
        vectors[1][0] = 1F;
        vectors[2][0] = vectors[2][CLASSES.length] = 1F;
        for (float[] v : vectors) {
            float[] out = new float[(int) tfi.graphOperation("output_node0").output(0).shape().size(1)];
            tfi.feed("dense_1_input", v, 1, v.length);
            tfi.run(new String[] {"output_node0"}, false);
            tfi.fetch("output_node0", out);
            System.out.println("version " + read.verMaj + "." + read.verMin + " score " + out[1] + (out[1] > read.thold ? " infected" : " clean"));
        }
    }
}

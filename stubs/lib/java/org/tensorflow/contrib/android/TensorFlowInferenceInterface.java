/*
 * Stand-in for TensorFlow's Android inference class (its AAR needs Android-only natives), written
 * from the app's caller ApexPredictor: only the members it calls, handed on to TensorFlow Java
 * (org.tensorflow:tensorflow-core-api). Feeds are held until run, which fetches the named outputs
 * for fetch to copy out.
 */
package org.tensorflow.contrib.android;

import org.tensorflow.Graph;
import org.tensorflow.GraphOperation;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TensorFlowInferenceInterface {

    private final Graph g;
    private final Session sess;

    private final List<String> feedNames = new ArrayList<>();
    private final List<Tensor> feedTensors = new ArrayList<>();
    private final List<String> fetchNames = new ArrayList<>();
    private Result fetchTensors;

    // Loads a frozen GraphDef from the stream.
    public TensorFlowInferenceInterface(InputStream is) {
        g = new Graph();
        try {
            g.importGraphDef(GraphDef.parseFrom(is));
        } catch (IOException e) {
            g.close();
            throw new RuntimeException("Failed to load model from the input stream", e);
        }
        sess = new Session(g);
    }

    public GraphOperation graphOperation(String operationName) {
        GraphOperation operation = g.operation(operationName);
        if (operation == null)
            throw new IllegalArgumentException("Node '" + operationName + "' does not exist in model");
        return operation;
    }

    // feed(inputName, floatArray, dim1, dim2, ...)
    public void feed(String inputName, float[] src, long... dims) {
        feedNames.add(inputName);
        feedTensors.add(TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src, true, false)));
    }

    // Runs the graph on the pending feeds, which are then released. No statistics are kept.
    public void run(String[] outputNames, boolean enableStats) {
        if (fetchTensors != null)
            fetchTensors.close();
        fetchTensors = null;
        fetchNames.clear();
        Session.Runner runner = sess.runner();
        for (int i = 0; i < feedNames.size(); i++)
            runner.feed(feedNames.get(i), feedTensors.get(i));
        for (String o : outputNames) {
            fetchNames.add(o);
            runner.fetch(o);
        }
        try {
            fetchTensors = runner.run();
        } finally {
            for (Tensor t : feedTensors)
                t.close();
            feedNames.clear();
            feedTensors.clear();
        }
    }

    // Copies a float output of the last run into dst.
    public void fetch(String outputName, float[] dst) {
        int i = fetchNames.indexOf(outputName);
        if (i < 0)
            throw new RuntimeException("Node '" + outputName + "' was not provided to run(), so it cannot be read");
        ((TFloat32) fetchTensors.get(i)).copyTo(DataBuffers.of(dst, false, false));
    }
}
